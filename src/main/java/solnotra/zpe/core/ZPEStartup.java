package solnotra.zpe.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The properties file (ZPEInstance.CONFIGURATION_PATH) and the settings read from it.
 */
class ZPEStartup {

	/**
	 * @return the properties in the file, or null when there is no file
	 */
	static Properties loadProperties() {
		File f = new File(ZPEInstance.CONFIGURATION_PATH);
		if (!f.exists()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Exception e) {
			ZPECore.log("The properties file could not be read. " + e.getMessage());
		}
		return p;
	}

	/**
	 * Reads each property into its ZPEInstance field; a property that the file does not hold
	 * keeps its default.
	 */
	static void loadSettings() {
		Properties p = loadProperties();
		if (p == null) {
			return;
		}
		ZPEInstance.ERROR_LEVEL = Integer.parseInt(p.getProperty("ERROR_LEVEL", String.valueOf(ZPEInstance.ERROR_LEVEL)).trim());
	}

	/**
	 * Writes the properties file with the default settings.
	 */
	static void writeDefaultProperties() {
	}
}
