package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A name and a value. Also used as the index value of a range, a[x:y].
 */
public class Pair implements ZPEType, Serializable {
	private static final long serialVersionUID = -6160434046436466183L;

	private final Object name;
	private final Object value;

	public Pair(Object name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + " => " + value;
	}
}
