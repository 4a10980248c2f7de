/*
 * Wraps one BufferedImage behind native methods that open, measure and save it. The open method
 * loads the image into the shared field. The size getters and save reach that field only through
 * opened, so each of them fails with a script error until an open has succeeded.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPENumber;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * The built-in object Image: open(path) reads an image through javax.imageio, get_width and
 * get_height give its size and save(path) writes it in the format named by the file's extension.
 */
public class ImageObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the image is not serialized; a deserialized object has no image until open is
	 * called again.
	 */
	private transient BufferedImage image;

	public ImageObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Image");
		addNativeMethod("open", args -> {
			String path = ObjectArguments.text(args, 0, "Image.open");
			try {
				// ImageIO.read returns null when no installed reader accepts the file, which the
				// next check turns into an error. A null result also clears any image opened
				// earlier, while an IOException leaves the earlier image in place.
				image = ImageIO.read(new File(path));
			} catch (IOException e) {
				throw new ZPERuntimeException("Image.open: " + path + " could not be read. " + e.getMessage());
			}
			if (image == null) {
				throw new ZPERuntimeException("Image.open: " + path + " is not an image that can be read.");
			}
			return new ZPEBoolean(true);
		});
		addNativeMethod("get_width", args -> new ZPENumber(opened("get_width").getWidth()));
		addNativeMethod("get_height", args -> new ZPENumber(opened("get_height").getHeight()));
		addNativeMethod("save", args -> {
			String path = ObjectArguments.text(args, 0, "Image.save");
			// The format is the text after the last dot, so "out/pic.png" gives "png"; with no
			// dot, lastIndexOf gives -1 and the whole path is taken as the format.
			String format = path.substring(path.lastIndexOf('.') + 1);
			try {
				// ImageIO.write returns false when no writer handles the format. The error from
				// opened is not an IOException, so it passes through this catch unchanged.
				if (!ImageIO.write(opened("save"), format, new File(path))) {
					throw new ZPERuntimeException("Image.save: there is no writer for the format " + format + ".");
				}
			} catch (IOException e) {
				throw new ZPERuntimeException("Image.save: " + path + " could not be written. " + e.getMessage());
			}
			return new ZPEBoolean(true);
		});
	}

	private BufferedImage opened(String method) {
		if (image == null) {
			throw new ZPERuntimeException("Image." + method + ": no image is open.");
		}
		return image;
	}
}
