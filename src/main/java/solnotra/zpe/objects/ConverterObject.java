/*
 * Exposes three native methods that convert whole numbers between bases, using ObjectArguments to
 * read and check each argument. The two output methods turn a number into base-2 or base-16 text,
 * and to_decimal parses text in a given base back into a number.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

/**
 * The built-in object Converter: whole numbers between bases. to_binary(n), to_hexadecimal(n)
 * and to_decimal(text, base).
 */
public class ConverterObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public ConverterObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Converter");
		// The cast to long truncates toward zero, so 5.9 gives "101", and a negative number keeps
		// its sign, so -5 gives "-101".
		addNativeMethod("to_binary", args -> new ZPEString(Long.toString((long) ObjectArguments.number(args, 0, "Converter.to_binary"), 2)));
		addNativeMethod("to_hexadecimal", args -> new ZPEString(Long.toString((long) ObjectArguments.number(args, 0, "Converter.to_hexadecimal"), 16)));
		addNativeMethod("to_decimal", args -> {
			String text = ObjectArguments.text(args, 0, "Converter.to_decimal").trim();
			// The base is truncated to an int; Long.parseLong also throws NumberFormatException
			// for a base outside 2 to 36, so that case reaches the same error.
			int base = ObjectArguments.integer(args, 1, "Converter.to_decimal");
			try {
				return new ZPENumber(Long.parseLong(text, base));
			} catch (NumberFormatException e) {
				throw new ZPERuntimeException("Converter.to_decimal: " + text + " is not a number in base " + base + ".");
			}
		});
	}
}
