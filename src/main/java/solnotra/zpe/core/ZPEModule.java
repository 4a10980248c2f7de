/*
 * Builds a module by walking the linked list of body nodes through next. Function nodes become
 * functions whose parent is this module, assignments are evaluated into module variables, and
 * structure and record nodes fill the structure and record maps; any other node type is skipped.
 * The module puts itself into runtime.modules under its name before the body is read. A variable
 * the module lacks is looked up in the runtime's global function, which is also its parent.
 */
package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A module: a named group of functions (mod~f()), variables (mod~x) and structures
 * (new mod::S()). It registers itself with the runtime when it is created.
 */
public class ZPEModule extends ZPEEntity {
	private static final long serialVersionUID = -1870389318290536474L;

	/**
	 * Not serialised, so a deserialised module has no runtime until one is set.
	 */
	transient ZPERuntimeEnvironment runtime;
	String name;
	public BinarySearchTree<String, ZPEFunction> functions = new BinarySearchTree<>();
	BinarySearchTree<String, ZPEVariable> variables = new BinarySearchTree<>();

	public ZPEModule(ZPERuntimeEnvironment runtime, String name, IAST body) {
		this.runtime = runtime;
		this.name = name;
		// The registration comes before the try, so it is in place while the body's expressions
		// are evaluated.
		runtime.modules.put(name, this);
		try {
			for (IAST n = body; n != null; n = n.next) {
				if (n.type == FUNCTION) {
					ZPEFunction f = runtime.astToFunction(n);
					f.parent = this;
					functions.put(n.id, f);
				} else if (n.type == ASSIGN) {
					// Evaluated once, when the module is built, in the runtime's current function.
					setProperty(n.middle.id, runtime.evaluateExpression((IAST) n.value, runtime.getCurrentFunction()));
				} else if (n.type == STRUCTURE) {
					// A structure node without a middle node passes "" as the last argument.
					abstractStructureMap.put(n.id, new AbstractStructure(runtime, n.id, (IAST) n.value, n.scope, n.middle == null ? "" : n.middle.id));
				} else if (n.type == RECORD) {
					abstractRecordMap.put(n.id, new AbstractRecord(n.id, (IAST) n.value, n.scope));
				}
			}
		} catch (ZPERuntimeException e) {
			// Runtime errors pass through unchanged; any other exception becomes a
			// ZPERuntimeException naming the module.
			throw e;
		} catch (Exception e) {
			throw new ZPERuntimeException("The module " + name + " could not be created. " + e.getMessage());
		}
	}

	public ZPEType getStructure(String id, ZPEFunction current) {
		if (!hasStructure(id)) {
			throw new ZPERuntimeException("The module " + name + " has no structure " + id + ".");
		}
		// Each call instantiates the structure again, so callers get a new instance each time.
		return abstractStructureMap.get(id).instantiate(this);
	}

	@Override
	public ZPEType getVariable(String id) {
		ZPEVariable v = variables.get(id);
		return v != null ? v.value : runtime.globalFunction.getVariable(id);
	}

	@Override
	public void setProperty(String id, ZPEType value) {
		// Always replaces any earlier variable with a new untyped one, so no declared type is
		// checked here.
		variables.put(id, new ZPEVariable(id, value, this));
	}

	@Override
	public ZPEPropertyWrapper getParent() {
		return runtime.globalFunction;
	}

	@Override
	public String toString() {
		return "module " + name;
	}
}
