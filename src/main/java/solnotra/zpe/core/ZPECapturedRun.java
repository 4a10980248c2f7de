package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Public facade for code outside the core package (ZEN server, daemon, web parser): runs YASS
 * code as global code in a new runtime of a given permission level and keeps what it printed to
 * standard output, what it returned and the error that stopped it. Runs are served one at a time,
 * because System.out is swapped while one runs.
 */
public final class ZPECapturedRun {
	/** What the code printed. */
	public final String output;
	/** The text of the value of a top-level return, or null when nothing was returned. */
	public final String returned;
	/** The message of the error that stopped the code, or null when it ran to the end. */
	public final String error;

	private ZPECapturedRun(String output, String returned, String error) {
		this.output = output;
		this.returned = returned;
		this.error = error;
	}

	public static synchronized ZPECapturedRun run(String code, HashMap<String, ZPEType> variables, int permissionLevel) {
		PrintStream console = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		String returned = null;
		String error = null;
		try (PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8)) {
			System.setOut(capture);
			ZPEType value = new ZPERuntimeEnvironment(permissionLevel).runCode(code, variables);
			if (value != null && !(value instanceof Undefined) && !value.toString().isEmpty()) {
				returned = value.toString();
			}
		} catch (ExitHalt | BreakPointHalt e) {
			// exit() and breakpoints end the code without an error
		} catch (Exception | StackOverflowError e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			System.setOut(console);
		}
		return new ZPECapturedRun(buffer.toString(StandardCharsets.UTF_8), returned, error);
	}

	/**
	 * What the code printed, without its last line break, followed by the returned value on a
	 * line of its own when there is one.
	 */
	public String text() {
		String out = output.replaceFirst("\\R$", "");
		if (returned == null) {
			return out;
		}
		return out.isEmpty() ? returned : out + System.lineSeparator() + returned;
	}
}
