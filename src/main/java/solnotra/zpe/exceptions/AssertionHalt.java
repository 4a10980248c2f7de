package solnotra.zpe.exceptions;

/**
 * Raised by a failing assert statement.
 */
public class AssertionHalt extends ZPERuntimeException {
	public AssertionHalt(String expression, String message) {
		super("Assertion failed: " + expression + (message.isEmpty() ? "" : " (" + message + ")"));
	}
}
