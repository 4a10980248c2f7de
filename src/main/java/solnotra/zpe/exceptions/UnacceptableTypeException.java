package solnotra.zpe.exceptions;

/**
 * Raised when a value cannot be used in the way that was asked.
 */
public class UnacceptableTypeException extends ZPERuntimeException {
	public UnacceptableTypeException(String message) {
		super(message);
	}
}
