package solnotra;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Reading and writing files.
 */
public class FileHelperFunctions {

	/**
	 * @return the text of the file in UTF-8, or null when it cannot be read
	 */
	public static String readFileAsString(String path) {
		return readFileAsString(path, "utf-8");
	}

	/**
	 * @return the text of the file in the given encoding, or null when it cannot be read
	 */
	public static String readFileAsString(String path, String encoding) {
		try {
			return Files.readString(new File(path).toPath(), Charset.forName(encoding));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes text to a file, replacing it or adding to its end.
	 */
	public static boolean writeFile(String path, String text, boolean append) {
		try {
			if (append) {
				Files.writeString(new File(path).toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} else {
				Files.writeString(new File(path).toPath(), text, StandardCharsets.UTF_8);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void writeByteFile(String path, byte[] data) throws IOException {
		Files.createDirectories(new File(path).getAbsoluteFile().toPath().getParent());
		Files.write(new File(path).toPath(), data);
	}
}
