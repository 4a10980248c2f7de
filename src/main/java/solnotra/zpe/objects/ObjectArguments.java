package solnotra.zpe.objects;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

/**
 * Reads the arguments given to the methods of the built-in objects, with an error that names
 * the method when one is missing or of the wrong kind.
 */
final class ObjectArguments {

	private ObjectArguments() {
	}

	static ZPEType value(ZPEType[] args, int i, String method) {
		if (args == null || i >= args.length || args[i] == null) {
			throw new ZPERuntimeException(method + " needs " + (i + 1) + " argument(s).");
		}
		return args[i];
	}

	static String text(ZPEType[] args, int i, String method) {
		return value(args, i, method).toString();
	}

	static double number(ZPEType[] args, int i, String method) {
		ZPEType v = value(args, i, method);
		if (v instanceof ZPENumber) {
			return ((ZPENumber) v).doubleValue();
		}
		try {
			return Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new ZPERuntimeException(method + " needs a number, not " + v + ".");
		}
	}

	static int integer(ZPEType[] args, int i, String method) {
		return (int) number(args, i, method);
	}
}
