package solnotra.zpe.editor;

import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbar;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.windows.BalfWindow;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.gui.CodeRunner;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The editor window: a code area holding a YASS file, a File, Run and Help menu, an output area
 * showing what a run prints and its errors, and a footer with the file and the state of the run.
 */
public class ZPEEditor extends BalfWindow {
	private static final long serialVersionUID = 1L;

	private static final Color BACKGROUND = new Color(43, 45, 48);
	private static final Color FOREGROUND = new Color(214, 216, 220);

	private final JTextArea code = new JTextArea();
	private final JTextArea output = new JTextArea(8, 80);
	private final BalfFooter footer;
	private final JMenuItem runItem;
	/** The file being edited; null for a new one. */
	private File file;

	/**
	 * @param path the file to open, or null for a new one; a missing file is made on saving
	 */
	public ZPEEditor(String path) {
		super("ZPE Editor", 20);
		setSize(960, 680);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = UIUtils.roundFrame(this, 20, BACKGROUND);
		setContentPane(content);
		BalfTitleBar titleBar = new BalfTitleBar(this, 20, BACKGROUND, FOREGROUND);
		titleBar.setCloseListener(e -> dispose());

		BalfMenuBar menu = new BalfMenuBar(BACKGROUND, FOREGROUND);
		BalfMenuBar.Menu fileMenu = new BalfMenuBar.Menu("File", menu);
		item(fileMenu, menu, "New", "ctrl N", e -> open(null));
		item(fileMenu, menu, "Open", "ctrl O", e -> choose(false));
		item(fileMenu, menu, "Save", "ctrl S", e -> save());
		item(fileMenu, menu, "Save As", "ctrl shift S", e -> choose(true));
		BalfMenuBar.Menu runMenu = new BalfMenuBar.Menu("Run", menu);
		runItem = item(runMenu, menu, "Run", "F5", e -> run());
		BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menu);
		item(helpMenu, menu, "About", null, e -> about());
		menu.add(fileMenu);
		menu.add(runMenu);
		menu.add(helpMenu);
		titleBar.attachMenu(menu);

		code.setName("code");
		code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		code.setTabSize(4);
		code.setBackground(new Color(30, 31, 34));
		code.setForeground(FOREGROUND);
		code.setCaretColor(Color.WHITE);
		code.setBorder(new EmptyBorder(8, 10, 8, 10));
		output.setName("output");
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		output.setBackground(new Color(24, 25, 27));
		output.setForeground(FOREGROUND);
		output.setBorder(new EmptyBorder(6, 10, 6, 10));
		BalfScrollbar codePane = new BalfScrollbar(code);
		codePane.setPreferredSize(new Dimension(900, 420));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, codePane, new BalfScrollbar(output));
		split.setResizeWeight(0.7);
		// The plain divider paints nothing of its own, so the pane's colour shows
		BasicSplitPaneUI plain = new BasicSplitPaneUI();
		split.setUI(plain);
		plain.getDivider().setBorder(null);
		split.setBorder(null);
		split.setDividerSize(5);
		split.setBackground(BACKGROUND);

		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(titleBar, BorderLayout.NORTH);
		top.add(menu, BorderLayout.SOUTH);
		footer = new BalfFooter("", BACKGROUND, FOREGROUND, 20, this);
		content.add(top, BorderLayout.NORTH);
		content.add(split, BorderLayout.CENTER);
		content.add(footer, BorderLayout.SOUTH);
		open(path == null ? null : new File(path));
	}

	public static void StartEditor() throws Exception {
		StartEditor(null);
	}

	/**
	 * Opens an editor on the file (null for a new one) and returns once it is closed.
	 */
	public static void StartEditor(String path) throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			ZPEEditor editor = new ZPEEditor(path);
			editor.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					closed.countDown();
				}
			});
			editor.setVisible(true);
		});
		closed.await();
	}

	private static JMenuItem item(BalfMenuBar.Menu parent, BalfMenuBar menu, String text, String key, ActionListener action) {
		BalfMenuBar.MenuItem item = new BalfMenuBar.MenuItem(text, menu);
		item.setName(text);
		if (key != null) {
			item.setAccelerator(KeyStroke.getKeyStroke(key));
		}
		item.addActionListener(action);
		parent.add(item);
		return item;
	}

	/**
	 * Shows the file in the code area; a missing file, or null, gives an empty one.
	 */
	private void open(File f) {
		file = f;
		output.setText("");
		try {
			code.setText(f != null && f.isFile() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : "");
			status("Ready");
		} catch (IOException e) {
			code.setText("");
			status("Cannot read the file: " + e.getMessage());
		}
		code.setCaretPosition(0);
		setTitle("ZPE Editor - " + (file == null ? "Untitled" : file.getName()));
	}

	/**
	 * Asks for a file to open, or to save to.
	 */
	private void choose(boolean saving) {
		JFileChooser chooser = new JFileChooser(file == null ? null : file.getAbsoluteFile().getParentFile());
		if ((saving ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		if (saving) {
			file = chooser.getSelectedFile();
			setTitle("ZPE Editor - " + file.getName());
			save();
		} else {
			open(chooser.getSelectedFile());
		}
	}

	private void save() {
		if (file == null) {
			choose(true);
			return;
		}
		try {
			Files.writeString(file.toPath(), code.getText(), StandardCharsets.UTF_8);
			status("Saved");
		} catch (IOException e) {
			status("Cannot save: " + e.getMessage());
		}
	}

	/**
	 * Runs the code away from the event thread; Run is off until the run has ended.
	 */
	private void run() {
		if (!runItem.isEnabled()) {
			return;
		}
		runItem.setEnabled(false);
		output.setText("");
		status("Running");
		String source = code.getText();
		Thread t = new Thread(() -> {
			String state = CodeRunner.run(source, true, CodeRunner.appendingTo(output));
			SwingUtilities.invokeLater(() -> {
				status(state);
				runItem.setEnabled(true);
			});
		}, "ZPE editor run");
		t.setDaemon(true);
		t.start();
	}

	private void about() {
		BalfAboutDialog about = new BalfAboutDialog("ZPE Editor", "Edits and runs YASS programs.\nZPE version " + ZPECore.getVersionNumber() + " (" + ZPECore.getVersionName() + ")", null);
		about.setLocationRelativeTo(this);
		// Done only hides the dialog; disposing it lets the program end once the editor is closed
		about.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				about.dispose();
			}
		});
		about.setVisible(true);
	}

	private void status(String state) {
		footer.setText(file == null ? "Untitled" : file.getPath());
		footer.setStatusText(state);
	}
}
