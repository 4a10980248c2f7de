package solnotra.zpe.exceptions;
import solnotra.zpe.interfaces.ZPEException;
/**
 * Raised when YASS source does not compile; the message names the fault.
 */
public class CompileException extends ZPEException {
	public CompileException(String message) {
		super(message);
	}
}
