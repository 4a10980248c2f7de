package solnotra.zpe.gui;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfSearchBox;
import solnotra.ui.components.BalfTitleBar;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.editor.ZPEEditor;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

	@Test
	void menuItemsToggleShowTheirIconAndStayWhenMirrored() {
		onEdt(() -> {
			BalfMenuBar bar = new BalfMenuBar(Color.WHITE, Color.BLACK);
			BalfMenuBar.CheckBoxMenuItem check = new BalfMenuBar.CheckBoxMenuItem("Wrap", bar);
			for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				check.dispatchEvent(new MouseEvent(check, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
			assertTrue(check.isSelected());

			BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), shot = new BufferedImage(120, 30, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 256; i++) {
				red.setRGB(i % 16, i / 16, Color.RED.getRGB());
			}
			BalfMenuBar.MenuItem open = new BalfMenuBar.MenuItem("Open", new ImageIcon(red), bar);
			open.setSize(120, 30);
			open.paint(shot.getGraphics());
			assertEquals(Color.RED.getRGB(), shot.getRGB(10, 10));

			BalfMenuBar.Menu file = new BalfMenuBar.Menu("File", bar);
			bar.add(file);
			JMenu stock = bar.toJMenuBar().getMenu(0);
			file.add(open);
			assertEquals(file.getPopupMenu(), open.getParent());
			assertEquals("Open", stock.getItem(0).getText());
		});
	}

	@Test
	void titleBarFooterAndSearchBoxFollowTheirSettings() {
		BalfLafManager laf = BalfLafManager.getInstance();
		onEdt(() -> {
			JFrame frame = new JFrame();
			BalfTitleBar bar = new BalfTitleBar(frame, 20, Color.BLACK, Color.WHITE);
			BalfFooter footer = new BalfFooter("hi", Color.WHITE, Color.BLACK, 20, frame);
			BalfSearchBox box = new BalfSearchBox(10);
			frame.add(bar, BorderLayout.NORTH);
			frame.add(box, BorderLayout.CENTER);
			frame.add(footer, BorderLayout.SOUTH);
			frame.setSize(900, 300);
			frame.setVisible(true);
			try {
				int[] calls = {0};
				BalfLafManager.ThemeChangeListener counter = () -> calls[0]++;
				laf.addThemeChangeListener(counter);
				laf.removeThemeChangeListener(counter);
				laf.setTheme(null);
				assertEquals(1, calls[0]);

				// Off macOS a disabled maximise button (right panel, button row, second) is hidden
				bar.disableMaximise(true);
				Component max = ((Container) ((Container) bar.getComponent(1)).getComponent(1)).getComponent(1);
				max.dispatchEvent(new MouseEvent(max, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				assertFalse(bar.isMaximised);

				BalfMenuBar menu = new BalfMenuBar(Color.WHITE, Color.BLACK);
				BalfMenuBar.Menu file = new BalfMenuBar.Menu("File", menu);
				menu.add(file);
				bar.attachMenu(menu);
				bar.setThemeColours(Color.RED, Color.GREEN);
				assertEquals(Color.GREEN, file.getForeground());

				laf.toggleDarkMode(true);
				assertEquals(laf.getDarkColorForeground(), footer.getComponent(0).getForeground());

				List<String> got = new ArrayList<>();
				box.addSuggestion(new BalfSearchBox.SearchSuggestion("print", "print"));
				box.addSearchSuggestionListener(text -> got.add("suggested " + text));
				box.addKeyPressListener(text -> got.add("typed " + text));
				box.setText("pr");
				box.replaceSelection("x");
				box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				assertEquals(List.of("typed prx"), got);
			} finally {
				laf.toggleDarkMode(false);
				frame.dispose();
			}
		});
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
