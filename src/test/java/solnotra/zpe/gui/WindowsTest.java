package solnotra.zpe.gui;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.editor.ZPEEditor;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Drives the three windows through their own controls; needs a display (run under xvfb-run).
 */
class WindowsTest {

	@BeforeEach
	void needsDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	@Test
	void editorShowsItsFileRunsItAndSaves(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("prog.yas");
		Files.writeString(file, "print(\"from file\")");
		ZPEEditor editor = get(() -> {
			ZPEEditor e = new ZPEEditor(file.toString());
			e.setVisible(true);
			return e;
		});
		try {
			JTextArea code = find(editor, "code");
			JTextArea output = find(editor, "output");
			JMenuItem run = find(editor, "Run");
			assertEquals("print(\"from file\")", get(code::getText));

			onEdt(() -> code.setText("function main() { print(1 + 2) return \"done\" }"));
			onEdt(run::doClick);
			waitFor(() -> get(run::isEnabled));
			assertEquals("3\nReturned: done\n", get(output::getText));

			onEdt(() -> code.setText("print(1 +"));
			onEdt(run::doClick);
			waitFor(() -> get(run::isEnabled));
			String error = get(output::getText);
			assertTrue(error.startsWith("Error: Syntax error on line 1"), error);

			onEdt(((JMenuItem) find(editor, "Save"))::doClick);
			assertEquals("print(1 +", Files.readString(file));
		} finally {
			onEdt(editor::dispose);
		}
	}

	@Test
	void consoleRunsTypedLinesInOneShell() throws Exception {
		Thread shell = new Thread(() -> ZPECore.startConsole(new String[]{"-g", "--console"}));
		shell.start();
		waitFor(() -> console() != null);
		ConsoleWindow window = console();
		type(window.area, "x = 40");
		type(window.area, "print(x + 2)");
		waitFor(() -> get(window.area::getText).equals("> x = 40\n> print(x + 2)\n42\n> "));
		// Closing the window ends the shell's input (exit() would end the test's JVM)
		onEdt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		shell.join(10_000);
		assertFalse(shell.isAlive());
	}

	@Test
	void commandWindowRunsTheLineOnEnter() throws Exception {
		CommandWindow window = get(() -> {
			CommandWindow w = new CommandWindow();
			w.setVisible(true);
			return w;
		});
		try {
			onEdt(() -> {
				window.input.setText("print(\"hi\") return 6 * 7");
				window.input.postActionEvent();
			});
			waitFor(() -> get(window.input::isEditable));
			assertEquals("hi\nReturned: 42\n", get(window.result::getText));
		} finally {
			onEdt(window::dispose);
		}
	}

	private static ConsoleWindow console() {
		return (ConsoleWindow) Arrays.stream(Window.getWindows()).filter(w -> w instanceof ConsoleWindow && w.isShowing()).findFirst().orElse(null);
	}

	/**
	 * Waits for the prompt, then types the line at the end of the area and presses Enter.
	 */
	private static void type(JTextArea area, String line) throws InterruptedException {
		waitFor(() -> get(area::getText).endsWith("> "));
		onEdt(() -> {
			area.setCaretPosition(area.getDocument().getLength());
			area.replaceSelection(line);
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Component c, String name) {
		if (name.equals(c.getName())) {
			return (T) c;
		}
		Component[] children = c instanceof JMenu m ? m.getMenuComponents() : c instanceof Container k ? k.getComponents() : new Component[0];
		for (Component child : children) {
			T found = find(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	private static void onEdt(Runnable r) {
		get(() -> {
			r.run();
			return null;
		});
	}

	private static <T> T get(Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result.get();
	}
}
