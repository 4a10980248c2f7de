package solnotra.zpe.exceptions;

/**
 * A breakdown inside the interpreter itself.
 */
public class InternalException extends ZPERuntimeException {
	public InternalException(String message) {
		super(message);
	}
}
