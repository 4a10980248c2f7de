package solnotra.zpe.exceptions;

/**
 * An error raised while a YASS program runs. Unchecked, so any part of the runtime may raise it.
 */
public class ZPERuntimeException extends RuntimeException {
	public ZPERuntimeException(String message) {
		super(message);
	}
}
