package solnotra.zpe.exceptions;

/**
 * Raised when a value is not of the data type that an operation needs.
 */
public class IncorrectDataTypeException extends ZPERuntimeException {
	public IncorrectDataTypeException(String expected, String where) {
		super("Incorrect data type in " + where + ", expected " + expected + ".");
	}
}
