/*
 * Keeps the abstract structure and record definitions of a function, object or module, keyed by
 * id, and turns them into instances for an owner. Each generate method looks up node.id without
 * checking for it first, so use hasStructure or hasRecord to find out whether the id is defined.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPERecord;

import java.util.HashMap;

/**
 * Something in which structures and records can be defined: a function, an object or a module.
 */
public abstract class ZPEEntity implements ZPEPropertyWrapper, ZPEType {
	private static final long serialVersionUID = 1771452265911893711L;

	/**
	 * ZPEFunction.getInstanceOfMe hands these same maps to each copy, so a definition added
	 * through one copy is seen by all of them.
	 */
	public HashMap<String, AbstractStructure> abstractStructureMap = new HashMap<>();
	public HashMap<String, AbstractRecord> abstractRecordMap = new HashMap<>();

	public boolean hasRecord(String id) {
		return abstractRecordMap.containsKey(id);
	}

	public boolean hasStructure(String id) {
		return abstractStructureMap.containsKey(id);
	}

	public ZPERecord generateRecord(IAST node, ZPEFunction owner) throws ZPERuntimeException {
		// node.value must be an IAST; it is passed on to instantiate.
		return abstractRecordMap.get(node.id).instantiate(owner, (IAST) node.value);
	}

	public ZPEStructure generateStructure(IAST node, ZPEFunction owner) {
		return abstractStructureMap.get(node.id).instantiate(owner);
	}

	public ZPEStructure generateStructure(IAST node, ZPEModule owner) {
		return abstractStructureMap.get(node.id).instantiate(owner);
	}
}
