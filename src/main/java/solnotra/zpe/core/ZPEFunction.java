package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.StackFrameDepthExceeded;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECoreType;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.HashMap;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A YASS function: its code, parameters, local variables and the functions and structures
 * defined inside it. The global code of a program runs as the function "Global".
 */
public class ZPEFunction extends ZPEEntity {
	private static final long serialVersionUID = -3406460286419386117L;

	public String name;
	public IAST code;
	public transient ZPERuntimeEnvironment ownerRuntime;
	public ZPEPropertyWrapper parent;
	public byte scope = 2;
	public byte[] returnTypes;
	public Object documentation;
	public boolean acceptInfiniteParams = false;
	public boolean mustReturn = false;
	public ZPEType lastReturn;
	public int breakBubbles = 0;
	public ArrayList<String> parameterNames = new ArrayList<>();
	HashMap<String, Byte> parameterTypes = new HashMap<>();
	public BinarySearchTree<String, ZPEVariable> variableMap = new BinarySearchTree<>();
	public BinarySearchTree<String, ZPEFunction> functionMap = new BinarySearchTree<>();
	public HashMap<String, ZPEStructure> structureMap = new HashMap<>();

	/**
	 * @param direct true when node is the statement chain itself, false when node is a function
	 *               definition whose body is its left
	 */
	public ZPEFunction(ZPERuntimeEnvironment runtime, String name, IAST node, boolean direct) {
		this.ownerRuntime = runtime;
		this.name = name;
		this.code = direct ? node : node.left;
	}

	public ZPEFunction getInstanceOfMe() {
		ZPEFunction f = new ZPEFunction(ownerRuntime, name, code, true);
		f.parent = parent;
		f.scope = scope;
		f.returnTypes = returnTypes;
		f.documentation = documentation;
		f.acceptInfiniteParams = acceptInfiniteParams;
		f.parameterNames = new ArrayList<>(parameterNames);
		f.parameterTypes = parameterTypes;
		f.functionMap = functionMap;
		f.abstractStructureMap = abstractStructureMap;
		f.abstractRecordMap = abstractRecordMap;
		f.structureMap = structureMap;
		for (String p : parameterNames) {
			if (variableMap.containsKey(p)) {
				f.variableMap.put(p, new ZPEVariable(p, variableMap.get(p).value, f));
			}
		}
		return f;
	}

	public ZPEType run() throws ZPERuntimeException, ExitHalt, BreakPointHalt {
		ownerRuntime.pushToCallStack(this);
		mustReturn = false;
		lastReturn = null;
		breakBubbles = 0;
		try {
			if (this == ownerRuntime.globalFunction) {
				hoistDefinitions();
			}
			traverse(code);
		} catch (BreakPointHalt e) {
			// The call stack is kept, so that the breakpoint can list the variables of each function
			throw e;
		} catch (ZPEException | IndexOutOfBoundsException e) {
			ownerRuntime.removeFromCallStack();
			throw new ZPERuntimeException(e.getMessage());
		} catch (RuntimeException | ExitHalt e) {
			ownerRuntime.removeFromCallStack();
			throw e;
		} catch (StackOverflowError e) {
			// Java's own stack ran out before the runtime's depth limit was reached
			ownerRuntime.removeFromCallStack();
			throw new StackFrameDepthExceeded();
		}
		ownerRuntime.removeFromCallStack();
		ZPEType result = lastReturn;
		mustReturn = false;
		lastReturn = null;
		if (returnTypes != null && result != null && !matchesReturnType(result)) {
			throw new IncorrectDataTypeException(ZPEHelperFunctions.typeByteToString(returnTypes[0]), "the return of " + name);
		}
		return result;
	}

	private boolean matchesReturnType(ZPEType result) {
		for (byte t : returnTypes) {
			if (ZPEHelperFunctions.isOfType(result, t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Functions, structures and records of the global code are defined before any of it runs, so
	 * that they can be used before the line that defines them.
	 */
	private void hoistDefinitions() throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		for (IAST n = code; n != null; n = n.next) {
			if (isHoisted(n)) {
				IAST rest = n.next;
				n.next = null;
				try {
					ownerRuntime.globalTraverse(n);
				} finally {
					n.next = rest;
				}
			}
		}
	}

	private static boolean isHoisted(IAST n) {
		return n.type == FUNCTION || n.type == STRUCTURE || n.type == RECORD;
	}

	/**
	 * Runs a chain of statements until its end, a return or a break.
	 */
	public ZPEType traverse(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		ZPEType result = null;
		boolean hoisted = this == ownerRuntime.globalFunction && node == code;
		for (IAST n = node; n != null && !mustReturn && breakBubbles == 0; n = n.next) {
			if (hoisted && isHoisted(n)) {
				continue;
			}
			if (ownerRuntime.traverseAction != null) {
				ownerRuntime.traverseAction.run();
			}
			result = ZPERuntimeEnvironment.constructTraverse(n, this, ownerRuntime);
		}
		return result;
	}

	public boolean mustBreak() {
		if (breakBubbles > 0) {
			breakBubbles--;
			return true;
		}
		return false;
	}

	public void addParameter(String name) {
		if (!parameterNames.contains(name)) {
			parameterNames.add(name);
		}
	}

	public void addParameter(String name, byte type) {
		addParameter(name);
		parameterTypes.put(name, type);
	}

	public ArrayList<String> getParameterNames() {
		return parameterNames;
	}

	public void setParameter(String name, ZPEType value) {
		byte type = parameterTypes.getOrDefault(name, MIXED_TYPE);
		if (value != null && !ZPEHelperFunctions.isOfType(value, type)) {
			throw new IncorrectDataTypeException(ZPEHelperFunctions.typeByteToString(type), "the parameter " + name + " of " + this.name);
		}
		variableMap.put(name, new ZPEVariable(name, value, this));
	}

	/**
	 * Runs an assignment node (16): the target is middle, the value is value and an optional
	 * type tag is in left.
	 */
	public void assignVariable(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		ZPEType value = ownerRuntime.evaluateExpression((IAST) node.value, this);
		if (value instanceof ZPECoreType) {
			// Values of the built-in types are stored as copies, so that two variables never share one
			value = ((ZPECoreType) value).copyOfMe();
		}
		IAST target = node.middle;
		if (target.type == INDEX) {
			ZPEType base = target.left.type == VARIABLE ? getVariable(target.left.id) : ownerRuntime.evaluateExpression(target.left, this);
			ZPERuntimeEnvironment.setIndex(base, ownerRuntime.evaluateExpression((IAST) target.value, this), value);
		} else if (target.type == MEMBER) {
			ZPEType owner = target.middle.type == THIS ? getParentObject() : ownerRuntime.evaluateExpression(target.middle, this);
			if (!(owner instanceof ZPEObject)) {
				throw new IncorrectDataTypeException("object or structure", "assignment");
			}
			((ZPEObject) owner).checkAccess(((IAST) target.value).id, this);
			((ZPEObject) owner).setProperty(((IAST) target.value).id, value);
		} else if (node.left != null && node.left.type == TYPE) {
			variableMap.put(target.id, new ZPEVariable(target.id, value, node.scope, this, (Byte) node.left.value));
		} else {
			setProperty(target.id, value);
		}
	}

	@Override
	public ZPEType getVariable(String name) {
		ZPEVariable v = variableMap.get(name);
		if (v != null) {
			return v.value;
		}
		if (parent != null) {
			return parent.getVariable(name);
		}
		if (this != ownerRuntime.globalFunction) {
			return ownerRuntime.globalFunction.getVariable(name);
		}
		ZPEVariable c = ZPEInstance.CONSTANTS.get(name);
		return c == null ? null : c.value;
	}

	public ZPEVariable getRawVariable(String name) {
		return variableMap.get(name);
	}

	public boolean hasVariable(String name) {
		return getVariable(name) != null;
	}

	@Override
	public void setProperty(String name, ZPEType value) {
		ZPEVariable v = variableMap.get(name);
		if (v != null) {
			v.setValue(value);
		} else {
			variableMap.put(name, new ZPEVariable(name, value, this));
		}
	}

	public void removeProperty(String name) {
		variableMap.remove(name);
	}

	@Override
	public ZPEPropertyWrapper getParent() {
		return parent;
	}

	public void setParent(ZPEFunction parent) {
		this.parent = parent;
	}

	/**
	 * Finds a function by name here, then in the enclosing functions, module and objects. A name
	 * of the form module~name is looked up in that module.
	 */
	public ZPEFunction getFunction(String name) {
		if (name.contains("~")) {
			String[] parts = name.split("~");
			ZPEModule m = ownerRuntime.modules.get(parts[0]);
			return m == null ? null : m.functions.get(parts[1]);
		}
		if (functionMap.containsKey(name)) {
			return functionMap.get(name);
		}
		if (parent instanceof ZPEFunction) {
			return ((ZPEFunction) parent).getFunction(name);
		}
		if (parent instanceof ZPEModule) {
			return ((ZPEModule) parent).functions.get(name);
		}
		if (parent instanceof ZPEObject) {
			ZPEType method = parent.getVariable(name);
			if (method instanceof ZPEFunction) {
				return (ZPEFunction) method;
			}
		}
		return null;
	}

	/**
	 * @return the object that this function is a method of, or null
	 */
	public ZPEObject getParentObject() {
		ZPEPropertyWrapper p = parent;
		while (p != null && !(p instanceof ZPEObject)) {
			p = p.getParent();
		}
		return (ZPEObject) p;
	}

	public AbstractStructure getAbstractStructure(String id) {
		for (ZPEPropertyWrapper p = this; p != null; p = p.getParent()) {
			if (p instanceof ZPEEntity && ((ZPEEntity) p).hasStructure(id)) {
				return ((ZPEEntity) p).abstractStructureMap.get(id);
			}
		}
		return ownerRuntime.globalFunction.abstractStructureMap.get(id);
	}

	@Override
	public String toString() {
		return "function " + name + "(" + String.join(", ", parameterNames) + ")";
	}
}
