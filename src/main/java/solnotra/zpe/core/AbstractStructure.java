package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

import java.io.Serializable;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The definition of a structure: its body of properties (16), methods (12), static methods (112)
 * and nested definitions, and the name of the structure it inherits from.
 */
public class AbstractStructure implements Serializable {
	private static final long serialVersionUID = -1407227313546484914L;

	transient ZPERuntimeEnvironment runtime;
	String name;
	String inherits;
	public IAST code;
	public byte access;

	public AbstractStructure(ZPERuntimeEnvironment runtime, String name, IAST body, byte scope, String inherits) {
		this.runtime = runtime;
		this.name = name;
		this.code = body;
		this.access = scope;
		this.inherits = inherits;
	}

	ZPEStructure instantiate(ZPEFunction owner) {
		return instantiate(owner.ownerRuntime, owner);
	}

	ZPEStructure instantiate(ZPEModule owner) {
		return instantiate(owner.runtime, owner);
	}

	private ZPEStructure instantiate(ZPERuntimeEnvironment rt, ZPEPropertyWrapper owner) {
		runtime = rt;
		ZPEStructure s = new ZPEStructure(rt, owner, name);
		try {
			build(s, owner);
		} catch (ZPEException | ZPERuntimeException e) {
			throw new ZPERuntimeException("The structure " + name + " could not be created. " + e.getMessage());
		} catch (Exception e) {
			throw new ZPERuntimeException("The structure " + name + " could not be created.");
		}
		return s;
	}

	private void build(ZPEStructure s, ZPEPropertyWrapper owner) throws Exception {
		if (inherits != null && !inherits.isEmpty()) {
			AbstractStructure base = findStructure(inherits, owner);
			if (base == null) {
				throw new ZPERuntimeException("The inherited structure " + inherits + " is not defined.");
			}
			base.runtime = runtime;
			base.build(s, owner);
		}
		for (IAST n = code; n != null; n = n.next) {
			if (n.type == ASSIGN) {
				byte type = n.left != null && n.left.type == TYPE ? (Byte) n.left.value : MIXED_TYPE;
				s.setProperty(n.middle.id, runtime.evaluateExpression((IAST) n.value, runtime.getCurrentFunction()), n.scope, type);
			} else if (n.type == FUNCTION || n.type == STATIC_FUNCTION) {
				ZPEFunction f = runtime.astToFunction(n);
				f.parent = s;
				s.setProperty(n.id, f, n.scope, MIXED_TYPE);
			} else if (n.type == STRUCTURE) {
				s.abstractStructureMap.put(n.id, new AbstractStructure(runtime, n.id, (IAST) n.value, n.scope, n.middle == null ? "" : n.middle.id));
			} else if (n.type == RECORD) {
				s.abstractRecordMap.put(n.id, new AbstractRecord(n.id, (IAST) n.value, n.scope));
			}
		}
	}

	private static AbstractStructure findStructure(String id, ZPEPropertyWrapper from) {
		for (ZPEPropertyWrapper p = from; p != null; p = p.getParent()) {
			if (p instanceof ZPEEntity && ((ZPEEntity) p).hasStructure(id)) {
				return ((ZPEEntity) p).abstractStructureMap.get(id);
			}
		}
		return null;
	}

	public boolean hasStaticFunction(String id) {
		return findStatic(id) != null;
	}

	public ZPEFunction getStaticFunction(String id) throws ZPEException {
		try {
			return runtime.astToFunction(findStatic(id));
		} catch (ZPEException e) {
			throw e;
		} catch (Exception e) {
			throw new ZPERuntimeException("The static function " + id + " could not be created.");
		}
	}

	private IAST findStatic(String id) {
		for (IAST n = code; n != null; n = n.next) {
			if (n.type == STATIC_FUNCTION && id.equals(n.id)) {
				return n;
			}
		}
		AbstractStructure base = inherits == null || inherits.isEmpty() ? null : runtime.getCurrentFunction().getAbstractStructure(inherits);
		if (base == null) {
			return null;
		}
		base.runtime = runtime;
		return base.findStatic(id);
	}
}
