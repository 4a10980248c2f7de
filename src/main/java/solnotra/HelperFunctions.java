package solnotra;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * General helpers: text and number conversion, arguments, resources, encryption and the
 * platform.
 */
public class HelperFunctions {

	/**
	 * Raised when a flag that needs a value is given none.
	 */
	public static class NoArgumentValueProvided extends Exception {
		public NoArgumentValueProvided(String flag) {
			super("No value was provided for the argument " + flag + ".");
		}
	}

	/**
	 * Maps each flag (an argument starting with -) to the argument after it, or to null when the
	 * next argument is another flag or there is none.
	 */
	public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-") && !isNumeric(args[i])) {
				String value = null;
				if (i + 1 < args.length && (!args[i + 1].startsWith("-") || isNumeric(args[i + 1]))) {
					value = args[i + 1];
				}
				if (!map.containsKey(args[i])) {
					map.put(args[i], value);
				}
			}
		}
		return map;
	}

	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return the number in the text, or 0 when there is none
	 */
	public static double stringToDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return the whole number in the text (a decimal part is dropped), or 0 when there is none
	 */
	public static int stringToInteger(String s) {
		return (int) stringToLong(s);
	}

	public static long stringToLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return (long) stringToDouble(s);
		}
	}

	/**
	 * Drops a decimal part that is zero: "5.0" gives "5", "5.50" stays.
	 */
	public static String removeExcessDecimalPoints(String s) {
		if (s.endsWith(".0")) {
			return s.substring(0, s.length() - 2);
		}
		return s;
	}

	/**
	 * Pads the text with spaces, or cuts it, to the given length.
	 */
	public static String padString(String s, int length) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < length) {
			b.append(' ');
		}
		return b.substring(0, length);
	}

	public static void printBlankLines(int n) {
		for (int i = 0; i < n; i++) {
			System.out.println();
		}
	}

	public static String getHexString(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	public static String sha1(String s) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return getHexString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return the text of a resource inside the jar
	 */
	public static String getResource(String path) throws IOException {
		try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("Resource " + path + " not found.");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @return the text at the URL
	 */
	public static String readString(String url) throws IOException {
		try (InputStream in = URI.create(url).toURL().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static byte[] toByteArray(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	/**
	 * @return the AES key of a key padded to 16 or 32 characters: its UTF-8 bytes, cut or padded
	 * with zeros to that length
	 */
	private static SecretKeySpec aesKey(String key) {
		return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), key.length()), "AES");
	}

	/**
	 * Serializes the object and encrypts it with AES under the key (16 or 32 characters).
	 */
	public static byte[] writeEncryptedObject(Object o, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
		return cipher.doFinal(toByteArray(o));
	}

	public static Object readEncryptedObject(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cipher.doFinal(data)))) {
			return in.readObject();
		}
	}

	public static void saveProperties(Properties p, String path, String comment) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			p.store(out, comment);
		}
	}

	private static String os() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows() {
		return os().contains("win");
	}

	public static boolean isMac() {
		return os().contains("mac");
	}

	public static boolean isUnix() {
		return os().contains("nix") || os().contains("nux") || os().contains("aix");
	}

	/**
	 * Lightens a dark colour or darkens a light one by the given number of steps.
	 */
	public static Color adjustColorForContrast(Color c, int steps) {
		double luminance = (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255;
		Color out = c;
		for (int i = 0; i < steps; i++) {
			out = luminance < 0.5 ? out.brighter() : out.darker();
		}
		return out;
	}

	public static Font loadFontFromJar(String path, float size) throws Exception {
		try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("Font " + path + " not found.");
			}
			return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
		}
	}

	public static Font getSystemUserFont(int size) {
		return new Font(getBestAvailableFont(false), Font.PLAIN, size);
	}

	public static Font getSystemDisplayFont(int size) {
		return new Font(getBestAvailableFont(true), Font.PLAIN, size);
	}

	/**
	 * @return the name of the first installed font family from a list of preferred ones
	 */
	public static String getBestAvailableFont(boolean display) {
		List<String> installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		String[] preferred = display
				? new String[]{"SF Pro Display", "Segoe UI", "Ubuntu", "Cantarell", "DejaVu Sans"}
				: new String[]{"SF Pro Text", "Segoe UI", "Ubuntu", "Noto Sans", "DejaVu Sans"};
		for (String f : preferred) {
			if (installed.contains(f)) {
				return f;
			}
		}
		return Font.SANS_SERIF;
	}
}
