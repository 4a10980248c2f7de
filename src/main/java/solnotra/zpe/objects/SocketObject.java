package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * The built-in object Socket.
 */
public class SocketObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public SocketObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Socket");
	}
}
