package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEType;

/**
 * A reference to a function (&amp;name): a user function or a built-in one, called through a
 * variable.
 */
public class FunctionReference implements ZPEType {
	private static final long serialVersionUID = 6283316402536931458L;

	private final transient ZPERuntimeEnvironment runtime;
	private final transient ZPEFunction owner;
	private String id;
	private transient Object reference;

	public FunctionReference(ZPERuntimeEnvironment runtime, ZPEFunction owner) {
		this.runtime = runtime;
		this.owner = owner;
	}

	public void setRef(String id, Object reference) {
		this.id = id;
		this.reference = reference;
	}

	public ZPEType execute(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		if (reference instanceof ZPEFunction) {
			return runtime.runFunction(((ZPEFunction) reference).getInstanceOfMe(), runtime.generateArguments(arguments));
		}
		return runtime.evaluateFunction(id, arguments);
	}

	/**
	 * @return the function itself, or a new instance of the user function that a reference names
	 */
	public static ZPEFunction asFunction(ZPEType v) {
		if (v instanceof FunctionReference && ((FunctionReference) v).reference instanceof ZPEFunction) {
			return ((ZPEFunction) ((FunctionReference) v).reference).getInstanceOfMe();
		}
		return (ZPEFunction) v;
	}

	@Override
	public String toString() {
		return "&" + id;
	}
}
