/*
 * Holds a named value with its owner, scope and declared type. A declared type is checked by
 * setValue and by the five-argument constructor; the three-argument constructor leaves the type
 * untyped.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A named value held by a function, object or record, with its scope and the type that it was
 * declared with (118 when untyped).
 */
public class ZPEVariable implements Serializable {
	private static final long serialVersionUID = -6563905413770373180L;

	public String name;
	public ZPEType value;
	/**
	 * The default scope is not 1, the value that ZPEObject.checkAccess refuses to outside code.
	 */
	public byte scope = 2;
	public ZPEPropertyWrapper owner;
	private byte type = MIXED_TYPE;

	public ZPEVariable(String name, ZPEType value, ZPEPropertyWrapper owner) {
		this.name = name;
		this.value = value;
		this.owner = owner;
	}

	public ZPEVariable(String name, ZPEType value, byte scope, ZPEPropertyWrapper owner, byte type) {
		this(name, value, owner);
		this.scope = scope;
		this.type = type;
		// The initial value must already fit the declared type, or construction fails.
		check(value);
	}

	public ZPEType getValue() {
		return value;
	}

	public void setValue(ZPEType value) {
		check(value);
		this.value = value;
	}

	public byte getAssignedType() {
		return type;
	}

	private void check(ZPEType v) {
		// A null value always passes, whatever the declared type.
		if (v != null && !ZPEHelperFunctions.isOfType(v, type)) {
			throw new IncorrectDataTypeException(ZPEHelperFunctions.typeByteToString(type), "the assignment to " + name);
		}
	}
}
