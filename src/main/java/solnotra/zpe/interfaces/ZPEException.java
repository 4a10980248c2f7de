package solnotra.zpe.interfaces;

/**
 * The checked exception that a YASS program can raise and catch with try/catch.
 */
public class ZPEException extends Exception {
	public ZPEException(String message) {
		super(message);
	}
}
