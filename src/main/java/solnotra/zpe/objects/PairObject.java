/*
 * Stores a name and a value that are set when a script constructs the object and are read back
 * through two native getters. The construct method evaluates the constructor arguments and fills
 * the fields in order. toString joins both fields with an arrow.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

/**
 * The built-in object Pair: new Pair(name, value), read back with get_name and get_value.
 */
public class PairObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields start as UNDEFINED, so new Pair() or new Pair(name) leaves the fields it was not
	 * given undefined.
	 */
	private ZPEType name = ZPECore.UNDEFINED;
	private ZPEType value = ZPECore.UNDEFINED;

	public PairObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Pair");
		// The getters return the stored objects themselves, not copies from copyOfMe.
		addNativeMethod("get_name", args -> name);
		addNativeMethod("get_value", args -> value);
	}

	@Override
	public void construct(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		// Constructor arguments are evaluated here; any after the second are ignored.
		ZPEType[] args = ZPEKit.arguments(runtime, arguments);
		if (args.length > 0) {
			name = args[0];
		}
		if (args.length > 1) {
			value = args[1];
		}
	}

	@Override
	public String toString() {
		// A pair built with "a" and 1 prints as "a => 1".
		return name + " => " + value;
	}
}
