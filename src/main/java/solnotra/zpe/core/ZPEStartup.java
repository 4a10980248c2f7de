package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The settings files in the install folder. In the properties file (ZPEInstance.CONFIGURATION_PATH)
 * each key is the name of a ZPEInstance field (a boolean, a whole number, text, or a comma list)
 * and sets it; a field that the file does not name keeps its default. Each line NAME=value of
 * constants.properties adds a constant to ZPEInstance.CONSTANTS.
 */
class ZPEStartup {

	/**
	 * The settings that the default properties file holds.
	 */
	static final String[] SETTINGS = {"GUI_START", "USE_ZPEC", "USE_SANDBOX", "USE_COLOR", "ERROR_LEVEL",
			"SERVER_AUTO_UPDATE", "PERMISSION_LEVEL_LOCKED", "USER_DEFINED_PERMISSION_LEVEL", "DISABLED_COMMANDS",
			"DISABLED_OBJECTS", "OPTION_BASE_1", "INDEX_SAFETY", "OPTIMISE_COMPILES", "SHOW_COMPILE_COMPLETE_MESSAGE",
			"LIBRARY_IMPORT_DIRECTORY", "PLUGIN_DIRECTORY", "TRANSPILERS_DIRECTORY", "CACHE_DIRECTORY", "AUTO_INCLUDE",
			"ONLINE_URL", "UPDATE_URL", "ZULE_URL", "CHAT_SERVICE_URL"};

	private static final List<Class<?>> SETTING_TYPES = List.of(boolean.class, int.class, String.class, String[].class);

	/**
	 * The path that the settings were last read from, so that they are read once and flags given
	 * on the command line afterwards are not overwritten when a runtime starts.
	 */
	private static String loadedFrom;

	/**
	 * The settings as they were before the file was read.
	 */
	private static Properties defaults;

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
	 * Reads the properties file into the ZPEInstance fields and the constants file into
	 * ZPEInstance.CONSTANTS. AUTO_INCLUDE names a YASS file that is compiled and put in front of
	 * every program that the runtime starts.
	 */
	static void loadSettings() {
		if (!ZPEInstance.CONFIGURATION_PATH.equals(loadedFrom)) {
			loadedFrom = ZPEInstance.CONFIGURATION_PATH;
			defaults = currentSettings();
			Properties p = loadProperties();
			if (p != null) {
				for (Field f : ZPEInstance.class.getFields()) {
					String value = p.getProperty(f.getName());
					if (value != null && isSetting(f) && !f.getName().endsWith("_PATH")) {
						setField(f, value.trim());
					}
				}
				if (!p.containsKey("ZPE_LIBRARY_IMPORT_DIRECTORY")) {
					ZPEInstance.ZPE_LIBRARY_IMPORT_DIRECTORY = ZPEInstance.LIBRARY_IMPORT_DIRECTORY;
				}
			}
			loadConstants();
		}
		if (ZPEInstance.AUTO_INCLUDE != null && !ZPEInstance.AUTO_INCLUDE.isEmpty()) {
			// Compiled again for each runtime, because a runtime joins the program onto this tree.
			try {
				ZPEInstance.AUTO_PREPEND = new YASSCompiler().compile(FileHelperFunctions.readFileAsString(ZPEInstance.AUTO_INCLUDE)).next;
			} catch (Exception e) {
				ZPEInstance.AUTO_PREPEND = null;
				ZPECore.log("The AUTO_INCLUDE file " + ZPEInstance.AUTO_INCLUDE + " could not be compiled. " + e.getMessage());
			}
		}
	}

	private static boolean isSetting(Field f) {
		return Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && SETTING_TYPES.contains(f.getType());
	}

	private static void setField(Field f, String value) {
		Object v = null;
		Class<?> type = f.getType();
		if (type == boolean.class && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
			v = Boolean.parseBoolean(value);
		} else if (type == int.class && HelperFunctions.isNumeric(value)) {
			v = (int) HelperFunctions.stringToDouble(value);
		} else if (type == String[].class) {
			v = Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
		} else if (type == String.class) {
			v = f.getName().endsWith("_DIRECTORY") ? directory(value) : value;
		}
		try {
			if (v == null) {
				ZPECore.log("The property " + f.getName() + " has the invalid value \"" + value + "\", so its default is kept.");
			} else {
				f.set(null, v);
			}
		} catch (IllegalAccessException e) {
			ZPECore.log(e.getMessage());
		}
	}

	/**
	 * @return the folder with ~ standing for the user's home, ending with a separator
	 */
	private static String directory(String path) {
		if (path.startsWith("~")) {
			path = System.getProperty("user.home") + path.substring(1);
		}
		return path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
	}

	private static void loadConstants() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(ZPEInstance.INSTALL_PATH + File.separator + "constants.properties")) {
			p.load(in);
		} catch (IOException e) {
			return;
		}
		for (String name : p.stringPropertyNames()) {
			String value = p.getProperty(name).trim();
			ZPEType v = HelperFunctions.isNumeric(value) ? new ZPENumber(HelperFunctions.stringToDouble(value))
					: value.equals("true") || value.equals("false") ? new ZPEBoolean(value.equals("true")) : new ZPEString(value);
			ZPEInstance.CONSTANTS.put(name, new ZPEVariable(name, v, null));
		}
	}

	private static Properties currentSettings() {
		Properties p = new Properties();
		for (String name : SETTINGS) {
			try {
				Object v = ZPEInstance.class.getField(name).get(null);
				p.setProperty(name, v instanceof String[] ? String.join(",", (String[]) v) : String.valueOf(v));
			} catch (ReflectiveOperationException e) {
				ZPECore.log(e.getMessage());
			}
		}
		return p;
	}

	/**
	 * Writes the properties file with the default settings, making the install folder if needed.
	 */
	static void writeDefaultProperties() {
		loadSettings();
		new File(ZPEInstance.INSTALL_PATH).mkdirs();
		try {
			HelperFunctions.saveProperties(defaults, ZPEInstance.CONFIGURATION_PATH, "ZPE properties: each key sets the ZPEInstance setting of that name.");
			ZPECore.print("The default properties were written to " + ZPEInstance.CONFIGURATION_PATH + ".");
		} catch (IOException e) {
			ZPECore.printError("The properties file " + ZPEInstance.CONFIGURATION_PATH + " could not be written. " + e.getMessage());
			System.exit(1);
		}
	}
}
