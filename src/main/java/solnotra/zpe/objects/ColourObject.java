package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * The built-in object Colour.
 */
public class ColourObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public ColourObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Colour");
	}
}
