package solnotra.zpe.objects;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

/**
 * The built-in object Colour: new Colour(r, g, b) or new Colour("#rrggbb"), black by default.
 * to_hex gives "#rrggbb" and get_rgb the list [r, g, b].
 */
public class ColourObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	private final int[] rgb = new int[3];

	public ColourObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Colour");
		addNativeMethod("to_hex", args -> new ZPEString(String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2])));
		addNativeMethod("get_rgb", args -> {
			ZPEList l = new ZPEList();
			for (int c : rgb) {
				l.add(new ZPENumber(c));
			}
			return l;
		});
	}

	@Override
	public void construct(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		ZPEType[] args = ZPEKit.arguments(runtime, arguments);
		if (args.length == 1) {
			String hex = args[0].toString();
			if (!hex.matches("#[0-9a-fA-F]{6}")) {
				throw new ZPERuntimeException("Colour: " + hex + " is not a colour of the form #rrggbb.");
			}
			int v = Integer.parseInt(hex.substring(1), 16);
			rgb[0] = v >> 16;
			rgb[1] = (v >> 8) & 255;
			rgb[2] = v & 255;
		} else if (args.length > 0) {
			for (int i = 0; i < 3; i++) {
				rgb[i] = ObjectArguments.integer(args, i, "Colour");
				if (rgb[i] < 0 || rgb[i] > 255) {
					throw new ZPERuntimeException("Colour: " + rgb[i] + " is not between 0 and 255.");
				}
			}
		}
	}
}
