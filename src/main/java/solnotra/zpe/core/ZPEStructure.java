package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * An instance of a structure, defined in YASS or built in (the objects in solnotra.zpe.objects).
 */
public class ZPEStructure extends ZPEObject {
	private static final long serialVersionUID = -4200906006553406563L;

	public ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String id) {
		super(runtime, parent, id);
	}
}
