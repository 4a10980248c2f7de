package solnotra.zpe.exceptions;

/**
 * Raised when calls nest deeper than the runtime allows.
 */
public class StackFrameDepthExceeded extends ZPERuntimeException {
	public StackFrameDepthExceeded() {
		super("The maximum stack depth was exceeded.");
	}
}
