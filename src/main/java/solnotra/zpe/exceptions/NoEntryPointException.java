package solnotra.zpe.exceptions;

/**
 * Raised when a compiled program has no main or start function.
 */
public class NoEntryPointException extends ZPERuntimeException {
	public NoEntryPointException() {
		super("No entry point (main or start function) was found.");
	}
}
