package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * The built-in object ZENClient.
 */
public class ZENClientObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public ZENClientObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "ZENClient");
	}
}
