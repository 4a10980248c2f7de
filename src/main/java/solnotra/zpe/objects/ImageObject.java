package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * The built-in object Image.
 */
public class ImageObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public ImageObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Image");
	}
}
