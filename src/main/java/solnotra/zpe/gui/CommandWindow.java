package solnotra.zpe.gui;

import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfScrollbar;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.windows.BalfWindow;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * The quickfire command window: one line of input; Enter runs what was typed and shows what it
 * printed, returned or failed with below it.
 */
public class CommandWindow extends BalfWindow {
	private static final long serialVersionUID = 1L;

	final BalfSearchBox input = new BalfSearchBox("Type YASS code and press Enter", 20);
	final JTextArea result = new JTextArea(6, 40);

	public CommandWindow() {
		super("ZPE Quickfire", 20);
		setSize(640, 280);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = UIUtils.roundFrame(this, 20, ConsoleWindow.BACKGROUND);
		setContentPane(content);
		BalfTitleBar titleBar = new BalfTitleBar(this, 20, ConsoleWindow.BACKGROUND, ConsoleWindow.FOREGROUND);
		titleBar.setCloseListener(e -> dispose());

		input.setName("input");
		input.setPreferredSize(new Dimension(600, 36));
		input.setBackground(Color.WHITE);
		input.addActionListener(e -> run());

		result.setName("result");
		result.setEditable(false);
		result.setLineWrap(true);
		result.setWrapStyleWord(true);
		result.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		result.setBackground(new Color(30, 31, 34));
		result.setBorder(new EmptyBorder(6, 8, 6, 8));
		result.setForeground(ConsoleWindow.FOREGROUND);

		JPanel body = new JPanel(new BorderLayout(0, 10));
		body.setOpaque(false);
		body.setBorder(new EmptyBorder(10, 14, 14, 14));
		body.add(input, BorderLayout.NORTH);
		body.add(new BalfScrollbar(result), BorderLayout.CENTER);
		content.add(titleBar, BorderLayout.NORTH);
		content.add(body, BorderLayout.CENTER);
	}

	/**
	 * Runs the line away from the event thread; the input takes no new line until it has ended.
	 */
	private void run() {
		String code = input.getText();
		if (!input.isEditable() || code.isBlank()) {
			return;
		}
		input.setEditable(false);
		result.setText("");
		Thread t = new Thread(() -> {
			String state = CodeRunner.run(code, false, CodeRunner.appendingTo(result));
			SwingUtilities.invokeLater(() -> {
				if (result.getText().isEmpty()) {
					result.setText(state);
				}
				input.setEditable(true);
				input.selectAll();
			});
		}, "ZPE quickfire run");
		t.setDaemon(true);
		t.start();
	}
}
