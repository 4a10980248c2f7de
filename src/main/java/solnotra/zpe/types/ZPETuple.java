/*
 * Holds a fixed-length array of values, each position checked against a declared type byte when it
 * is written. Every position starts as UNDEFINED. Writes through either setValue reach the int
 * overload, which enforces the declared type. Reads, iteration and printing go straight to the
 * values array.
 */
package solnotra.zpe.types;

import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A fixed-size sequence whose elements each have a declared type.
 */
public class ZPETuple extends ZPEMemberType implements Iterable<ZPEType>, Serializable {
	private static final long serialVersionUID = 7209870012893468917L;

	/**
	 * Kept as given; its length fixes the tuple's size.
	 */
	private final byte[] types;
	private final ZPEType[] values;

	public ZPETuple(byte[] types) {
		this.types = types;
		this.values = new ZPEType[types.length];
		// Every position starts as UNDEFINED until a value is set.
		Arrays.fill(values, ZPECore.UNDEFINED);
	}

	public Object getIndex(ZPENumber index) {
		// The index is truncated, so 1.7 reads position 1; an index outside the array throws
		// ArrayIndexOutOfBoundsException.
		return values[index.intValue()];
	}

	public void setValue(ZPEType value, ZPENumber index) {
		setValue(value, index.intValue());
	}

	public void setValue(ZPEType value, int index) {
		// OBJECT_TYPE and MIXED_TYPE positions accept any value; any other position needs an exact
		// type match, or IncorrectDataTypeException names the declared type.
		if (types[index] != OBJECT_TYPE && types[index] != MIXED_TYPE && ZPEHelperFunctions.getDataType(value) != types[index]) {
			throw new IncorrectDataTypeException(ZPEHelperFunctions.typeByteToString(types[index]), "tuple");
		}
		values[index] = value;
	}

	@Override
	public Iterator<ZPEType> iterator() {
		// Iterates over a fixed-size list view of the array, whose iterator does not support
		// remove.
		return Arrays.asList(values).iterator();
	}

	@Override
	public String toString() {
		// Two positions holding 1 and an unset value print as "(1, undefined)".
		StringBuilder out = new StringBuilder("(");
		for (int i = 0; i < values.length; i++) {
			out.append(i > 0 ? ", " : "").append(values[i]);
		}
		return out.append(")").toString();
	}
}
