package solnotra.zpe.types;

import solnotra.zpe.core.ZPEMemberType;

import java.io.Serializable;

/**
 * The value of something that has not been defined.
 */
public class Undefined extends ZPEMemberType implements Serializable {
	private static final long serialVersionUID = 5113305532186418236L;

	@Override
	public String toString() {
		return "undefined";
	}
}
