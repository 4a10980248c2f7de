package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Runs YASS code for the editor and the command window: while it runs, what it prints to standard
 * output and error goes to the given stream, followed by the value it returned or the error that
 * stopped it. Runs are served one at a time, because System.out and System.err are swapped.
 */
public final class CodeRunner {

	private CodeRunner() {
	}

	/**
	 * @param asProgram run as -r does (global code, then main); otherwise as -i "code" does
	 * @return how the run ended, for a status line
	 */
	public static synchronized String run(String code, boolean asProgram, PrintStream to) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		System.setOut(to);
		System.setErr(to);
		try {
			ZPEType value = ZPEKit.runProgram(code, ZPEInstance.USER_DEFINED_PERMISSION_LEVEL, asProgram);
			if (value != null && !(value instanceof Undefined) && !value.toString().isEmpty()) {
				to.println("Returned: " + value);
			}
			return "Finished";
		} catch (ExitHalt e) {
			return "Ended by exit()";
		} catch (BreakPointHalt e) {
			return "Stopped at a breakpoint";
		} catch (Exception | StackOverflowError e) {
			to.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
			return "Failed";
		} finally {
			to.flush();
			System.setOut(out);
			System.setErr(err);
		}
	}

	/**
	 * A stream whose text is appended to the area on the Swing event thread.
	 */
	public static PrintStream appendingTo(JTextArea area) {
		return onEventThread(area::append);
	}

	/**
	 * A stream whose text is handed to the sink on the Swing event thread.
	 */
	static PrintStream onEventThread(Consumer<String> sink) {
		return new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				String s = new String(b, off, len, StandardCharsets.UTF_8);
				SwingUtilities.invokeLater(() -> sink.accept(s));
			}
		}, true, StandardCharsets.UTF_8);
	}
}
