package solnotra.zpe.exceptions;

/**
 * Raised when a compiled file needs a password that was not given or does not match.
 */
public class PasswordException extends Exception {
	public PasswordException() {
		super("The password for the compiled file is missing or wrong.");
	}
}
