package solnotra.zpe.gui;

import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfScrollbar;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.windows.BalfWindow;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The console window: a text area that works as a terminal. What is printed is put before the
 * line being typed; text before that line cannot be edited; Enter hands the line to whatever
 * reads standard input. Closing the window ends that input.
 */
public class ConsoleWindow extends BalfWindow {
	private static final long serialVersionUID = 1L;

	static final Color BACKGROUND = new Color(43, 45, 48);
	static final Color FOREGROUND = new Color(214, 216, 220);

	final JTextArea area = new JTextArea();
	/** Where the line being typed starts. */
	private int inputStart = 0;
	/** Set while the window itself changes the text, which the filter then lets through. */
	private boolean writing = false;
	private final LineInput input = new LineInput();
	private final PrintStream output = CodeRunner.onEventThread(this::show);

	ConsoleWindow() {
		super("ZPE Console", 20);
		setSize(820, 520);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = UIUtils.roundFrame(this, 20, BACKGROUND);
		setContentPane(content);
		BalfTitleBar titleBar = new BalfTitleBar(this, 20, BACKGROUND, FOREGROUND);
		titleBar.setCloseListener(e -> dispose());

		area.setName("console");
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		area.setBackground(new Color(30, 31, 34));
		area.setForeground(FOREGROUND);
		area.setCaretColor(Color.WHITE);
		area.setLineWrap(true);
		area.setBorder(new EmptyBorder(8, 10, 8, 10));
		((AbstractDocument) area.getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
				replace(fb, offset, 0, s, a);
			}

			@Override
			public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
				if (writing || offset >= inputStart) {
					fb.remove(offset, length);
				}
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
				if (writing || offset >= inputStart) {
					fb.replace(offset, length, s, a);
				} else {
					// Typing into the text above goes to the end of the line being typed
					fb.insertString(fb.getDocument().getLength(), s, a);
					area.setCaretPosition(fb.getDocument().getLength());
				}
			}
		});
		area.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "enterLine");
		area.getActionMap().put("enterLine", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enterLine();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				input.close();
			}
		});

		content.add(titleBar, BorderLayout.NORTH);
		content.add(new BalfScrollbar(area), BorderLayout.CENTER);
		content.add(new BalfFooter("YASS interactive console: type exit() or close the window to leave", BACKGROUND, FOREGROUND, 20, this), BorderLayout.SOUTH);
	}

	/**
	 * Opens a console window and runs the shell with standard input, output and error going
	 * through it. Returns when the shell ends, with the streams put back and the window closed.
	 */
	public static void run(Runnable shell) {
		ConsoleWindow[] window = new ConsoleWindow[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				window[0] = new ConsoleWindow();
				window[0].setVisible(true);
				window[0].area.requestFocusInWindow();
			});
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		System.setIn(window[0].input);
		System.setOut(window[0].output);
		System.setErr(window[0].output);
		try {
			shell.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
			SwingUtilities.invokeLater(window[0]::dispose);
		}
	}

	/**
	 * Puts printed text in before the line being typed.
	 */
	private void show(String s) {
		writing = true;
		try {
			area.getDocument().insertString(inputStart, s, null);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		} finally {
			writing = false;
		}
		inputStart += s.length();
		area.setCaretPosition(area.getDocument().getLength());
	}

	private void enterLine() {
		int end = area.getDocument().getLength();
		String line;
		try {
			line = area.getDocument().getText(inputStart, end - inputStart);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		writing = true;
		area.append("\n");
		writing = false;
		inputStart = area.getDocument().getLength();
		area.setCaretPosition(inputStart);
		input.add(line + "\n");
	}

	/**
	 * Standard input made of the lines entered; it blocks until a line comes and ends once the
	 * window is closed.
	 */
	private static class LineInput extends InputStream {
		private final BlockingQueue<byte[]> lines = new LinkedBlockingQueue<>();
		/** The line being read; null once the input has ended. */
		private byte[] current = new byte[0];
		private int pos = 0;

		void add(String line) {
			lines.add(line.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void close() {
			// An empty line marks the end
			lines.add(new byte[0]);
		}

		@Override
		public int read() {
			return fill() ? current[pos++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0) {
				return 0;
			}
			if (!fill()) {
				return -1;
			}
			int n = Math.min(len, current.length - pos);
			System.arraycopy(current, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public int available() {
			return current == null ? 0 : current.length - pos;
		}

		private boolean fill() {
			while (current != null && pos >= current.length) {
				try {
					current = lines.take();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
				pos = 0;
				if (current.length == 0) {
					current = null;
				}
			}
			return current != null;
		}
	}
}
