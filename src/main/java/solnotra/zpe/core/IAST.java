package solnotra.zpe.core;

import java.io.Serializable;

/**
 * A node of the YASS syntax tree. The type is the byte code of the construct (see YASSByteCodes);
 * the meaning of id, value, left, middle and next depends on the type. Statements and list
 * elements are chained through next.
 */
public class IAST implements Serializable {
	private static final long serialVersionUID = 3471908716548317203L;

	public byte type;
	public String id;
	public Object value;
	public IAST left;
	public IAST middle;
	public IAST next;
	public byte scope;
	public byte[] returnTypes;

	public IAST() {
	}

	public IAST(byte type) {
		this.type = type;
	}

	/**
	 * @return the last node of the chain that starts at node
	 */
	public static IAST getLast(IAST node) {
		while (node.next != null) {
			node = node.next;
		}
		return node;
	}
}
