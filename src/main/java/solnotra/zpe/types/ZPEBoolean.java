/*
 * Wraps one Java boolean as a script value, with equality, hashing and printing all based on that
 * value.
 */
package solnotra.zpe.types;

import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;

/**
 * The boolean type.
 */
public class ZPEBoolean extends ZPEMemberType implements Serializable {
	private static final long serialVersionUID = -1180325542383957207L;

	private boolean value;

	public ZPEBoolean(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	/**
	 * @return a new boolean with the opposite value; this one is unchanged
	 */
	public ZPEBoolean invert() {
		return new ZPEBoolean(!value);
	}

	@Override
	public ZPEType copyOfMe() {
		// Gives a new instance with the same value.
		return new ZPEBoolean(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares the values, so two separate true instances are equal, and hashCode
		// agrees with this.
		return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(value);
	}
}
