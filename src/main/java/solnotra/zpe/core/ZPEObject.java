/*
 * Holds an object's properties as ZPEVariables and runs its methods. getInnerValue reads a
 * property or calls a method, after checkAccess refuses private properties to outside code, and
 * leaves the result in returnValue for getReturnValue to read. A call looks first for a YASS
 * function stored as a property, then for a Java method added with addNativeMethod. Variable
 * lookup falls back through the parent chain.
 */
package solnotra.zpe.core;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * An object: named properties, some of which hold methods. Built-in objects add methods written
 * in Java with addNativeMethod. Iterating an object gives its property names.
 */
public class ZPEObject extends ZPEEntity implements Iterable<ZPEType> {
	private static final long serialVersionUID = 8137394883128731645L;

	/**
	 * A method of a built-in object, written in Java.
	 */
	@FunctionalInterface
	public interface NativeMethod {
		ZPEType call(ZPEType[] arguments) throws ZPEException, ExitHalt, BreakPointHalt;
	}

	protected transient ZPERuntimeEnvironment runtime;
	public ZPEPropertyWrapper parent;
	public String id;
	public boolean anonymous = false;
	public BinarySearchTree<String, ZPEVariable> properties = new BinarySearchTree<>();
	/**
	 * Kept apart from properties, so native methods never appear in iteration, toString or
	 * isEmpty.
	 */
	private final transient Map<String, NativeMethod> nativeMethods = new HashMap<>();
	/**
	 * Shared state overwritten by every getInnerValue, so read it with getReturnValue straight
	 * after that call.
	 */
	protected ZPEType returnValue;

	public ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String id) {
		this.runtime = runtime;
		this.parent = parent;
		this.id = id;
	}

	protected void addNativeMethod(String name, NativeMethod method) {
		nativeMethods.put(name, method);
	}

	/**
	 * Runs the constructor with the arguments of new: the method _construct, when there is one.
	 */
	public void construct(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		// The arguments are evaluated even when there is no constructor to receive them.
		ZPEType[] args = ZPEKit.arguments(runtime, arguments);
		ZPEType c = getVariable("_construct");
		// getVariable also searches the parents, so the containsKey test makes only this object's
		// own _construct run.
		if (properties.containsKey("_construct") && c instanceof ZPEFunction) {
			runtime.runFunction(((ZPEFunction) c).getInstanceOfMe(), args);
		}
	}

	/**
	 * Reads a property (a 4 node) or calls a method (a 3 node); the result is then read with
	 * getReturnValue.
	 */
	public ZPEObject getInnerValue(IAST node, ZPEFunction current) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		// Only a property that exists can be refused; native methods are never private.
		checkAccess(node.id, current);
		ZPEVariable v = properties.get(node.id);
		// A YASS function property wins over a native method of the same name.
		if (node.type == CALL) {
			ZPEType[] args = runtime.generateArguments((IAST) node.value);
			if (v != null && v.value instanceof ZPEFunction) {
				// Runs a fresh instance whose parent is this object, not the stored function
				// itself.
				ZPEFunction f = ((ZPEFunction) v.value).getInstanceOfMe();
				f.parent = this;
				returnValue = runtime.runFunction(f, args);
			} else if (nativeMethods.containsKey(node.id)) {
				returnValue = nativeMethods.get(node.id).call(args);
			} else {
				throw new ZPERuntimeException("The object " + id + " has no method " + node.id + ".");
			}
		} else {
			// A missing property reads as UNDEFINED here, whereas getVariable would search the
			// parents and may return null.
			returnValue = v == null ? ZPECore.UNDEFINED : v.value;
		}
		return this;
	}

	/**
	 * Refuses a private property to code outside this object.
	 */
	void checkAccess(String name, ZPEFunction current) {
		ZPEVariable v = properties.get(name);
		// current is dereferenced only when the property is private (scope 1), so it must be
		// non-null in that case.
		if (v != null && v.scope == 1 && current.getParentObject() != this) {
			throw new ZPERuntimeException("The property " + name + " of " + id + " is private.");
		}
	}

	public ZPEType getReturnValue() {
		return returnValue;
	}

	public boolean hasInnerValue(IAST node, ZPEFunction current) {
		// Unlike getVariable, this does not look at the parents.
		return properties.containsKey(node.id) || nativeMethods.containsKey(node.id);
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRuntime(ZPERuntimeEnvironment runtime) {
		this.runtime = runtime;
	}

	@Override
	public ZPEType getVariable(String name) {
		ZPEVariable v = properties.get(name);
		if (v != null) {
			return v.value;
		}
		// Returns null only when no object up the chain has the name.
		return parent == null ? null : parent.getVariable(name);
	}

	@Override
	public void setProperty(String name, ZPEType value) {
		ZPEVariable v = properties.get(name);
		if (v != null) {
			// An existing property keeps its scope and declared type, so setValue checks the new
			// value against that type.
			v.setValue(value);
		} else {
			// A new property gets the default scope and no declared type.
			properties.put(name, new ZPEVariable(name, value, this));
		}
	}

	public void setProperty(String name, ZPEType value, byte scope, byte type) {
		// Replaces any existing property outright and checks the value against the given type.
		properties.put(name, new ZPEVariable(name, value, scope, this, type));
	}

	@Override
	public ZPEPropertyWrapper getParent() {
		return parent;
	}

	@Override
	public Iterator<ZPEType> iterator() {
		// A snapshot of the names in the tree's key order, so later changes do not affect an
		// iterator already made.
		List<ZPEType> names = new ArrayList<>();
		for (String name : properties.keySet()) {
			names.add(new ZPEString(name));
		}
		return names.iterator();
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder(anonymous ? "{" : id + " {");
		boolean first = true;
		for (ZPEVariable v : properties.values()) {
			// Methods are left out: for example, an object p with x holding 1 and a function m
			// prints as "p {x: " followed by the text of x's value and "}".
			if (!(v.value instanceof ZPEFunction)) {
				out.append(first ? "" : ", ").append(v.name).append(": ").append(v.value);
				first = false;
			}
		}
		return out.append("}").toString();
	}
}
