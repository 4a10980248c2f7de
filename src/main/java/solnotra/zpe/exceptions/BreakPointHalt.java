package solnotra.zpe.exceptions;

/**
 * Raised by a breakpoint while debugging, so that the variables can be listed.
 */
public class BreakPointHalt extends Exception {
	public BreakPointHalt() {
		super("Breakpoint reached.");
	}
}
