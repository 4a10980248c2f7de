package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.zpe.exceptions.ZPERuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The client of the ZULE package store at ZPEInstance.ZULE_URL. A package is a file of the store
 * named after it: YASS source (NAME.yas) is compiled into the library directory as NAME.yex; any
 * other file (a compiled .yex or a plug-in jar) is saved there as it is.
 */
class ZULEPackageManager {

	/**
	 * Downloads the package into the library directory.
	 *
	 * @throws Exception if the store has no such package or cannot be reached
	 */
	static void install(String name) throws Exception {
		String file = null;
		for (String f : ZPEOnline.listFolder(ZPEInstance.ZULE_URL).keySet()) {
			if (packageName(f).equals(name)) {
				file = f;
			}
		}
		if (file == null) {
			throw new IOException("No such package " + name);
		}
		byte[] data = ZPEOnline.download(ZPEInstance.ZULE_URL + "/" + file);
		new File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY).mkdirs();
		if (file.endsWith(".yas")) {
			ZPEKit.compile(new String(data, StandardCharsets.UTF_8), ZPEInstance.LIBRARY_IMPORT_DIRECTORY + name + ".yex", name, "ZULE", false);
		} else {
			Files.write(Path.of(ZPEInstance.LIBRARY_IMPORT_DIRECTORY, file), data);
		}
		System.out.println("Package " + name + " has been installed.");
	}

	/**
	 * Prints the name of each package that the store offers.
	 *
	 * @throws ZPERuntimeException if the store cannot be reached
	 */
	static void list() throws MalformedJSONException {
		Map<String, String> files;
		try {
			files = ZPEOnline.listFolder(ZPEInstance.ZULE_URL);
		} catch (IOException e) {
			throw new ZPERuntimeException(e.getMessage());
		}
		for (String f : files.keySet()) {
			System.out.println(packageName(f));
		}
	}

	private static String packageName(String file) {
		int dot = file.lastIndexOf('.');
		return dot > 0 ? file.substring(0, dot) : file;
	}
}
