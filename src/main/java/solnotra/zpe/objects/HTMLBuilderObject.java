package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * The built-in object HTMLBuilder.
 */
public class HTMLBuilderObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public HTMLBuilderObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "HTMLBuilder");
	}
}
