package solnotra.zpe.exceptions;
import solnotra.zpe.interfaces.ZPEException;
/**
 * Raised when no transpiler is available for the requested language.
 */
public class TranspilerNotFoundException extends ZPEException {
	public TranspilerNotFoundException(String message) {
		super(message);
	}
}
