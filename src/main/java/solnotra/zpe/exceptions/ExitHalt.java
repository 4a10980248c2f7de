package solnotra.zpe.exceptions;

/**
 * Raised by exit(); its message is the exit code of the process.
 */
public class ExitHalt extends Exception {
	public ExitHalt(int code) {
		super(String.valueOf(code));
	}
}
