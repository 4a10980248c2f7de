package solnotra.zpe.exceptions;

/**
 * Raised when an array is given a value of another data type.
 */
public class IncorrectArrayDataType extends ZPERuntimeException {
	public IncorrectArrayDataType(byte given, byte expected) {
		super("A value of type " + given + " cannot be stored in an array of type " + expected + ".");
	}
}
