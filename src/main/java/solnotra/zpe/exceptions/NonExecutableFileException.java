package solnotra.zpe.exceptions;

/**
 * Raised when a file is not a compiled YASS program.
 */
public class NonExecutableFileException extends ZPERuntimeException {
	public NonExecutableFileException() {
		super("The file is not an executable compiled file.");
	}
}
