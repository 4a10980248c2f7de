package solnotra.zpe.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings and shared state of this run of ZPE. Startup sets the folders under the install
 * folder; ZPEStartup.loadSettings reads the properties file into these fields: a property sets
 * the public static boolean, int, text or comma-list field of the same name.
 */
public class ZPEInstance {

	public static String INSTALL_PATH;
	public static String CONFIGURATION_PATH;
	public static String LIBRARY_IMPORT_DIRECTORY;
	public static String ZPE_LIBRARY_IMPORT_DIRECTORY;
	public static String PLUGIN_DIRECTORY;
	public static String TRANSPILERS_DIRECTORY;
	public static String CACHE_DIRECTORY;

	public static String EXECUTABLE_PATH = new File("").getAbsolutePath();
	public static String CWD = System.getProperty("user.dir");
	public static String DOCUMENT_ROOT = "";
	public static File SCRIPT_PATH = new File(System.getProperty("user.dir"));
	public static String SCRIPT_DIRECTORY = System.getProperty("user.dir");
	public static Date StartTime = new Date();

	public static YASSPredefinedFunctions BUILT_IN_COMMANDS = null;
	public static HashMap<String, Class<? extends ZPEStructure>> BUILT_IN_STRUCTURES = null;
	public static HashMap<String, Class<?>> IMPORTED_ZPE_LIBRARY_OBJECTS = new HashMap<>();
	public static ArrayList<String> IMPORTED_YASS_LIBRARIES = new ArrayList<>();
	public static Map<String, ZPEVariable> CONSTANTS = new HashMap<>();
	public static IAST AUTO_PREPEND = null;
	/**
	 * A YASS file whose code runs in front of every program (AUTO_PREPEND), or "" for none.
	 */
	public static String AUTO_INCLUDE = "";

	public static boolean CASE_INSENSITIVE = false;
	public static boolean DEBUGGING = false;
	public static boolean EXPERIMENTAL = false;
	public static boolean SILENT = false;
	public static boolean USE_COLOR = false;
	public static boolean USE_SANDBOX = false;
	public static boolean USE_ZPEC = false;
	public static boolean OPTIMISE_COMPILES = false;
	public static boolean SERVER_AUTO_UPDATE = false;
	public static boolean PERMISSION_LEVEL_LOCKED = false;
	public static boolean SHOW_COMPILE_COMPLETE_MESSAGE = false;
	public static boolean OPTION_BASE_1 = false;
	public static boolean INDEX_SAFETY = true;
	public static int ERROR_LEVEL = 1;
	public static int GUI_START = 0;
	public static int USER_DEFINED_PERMISSION_LEVEL = 5;
	public static String[] DISABLED_COMMANDS = new String[0];
	public static String[] DISABLED_OBJECTS = new String[0];
	// Base addresses of the ZPE Online, updater and ZULE services.
	public static String ONLINE_URL = "https://www.zpe-project.example/online";
	public static String UPDATE_URL = "https://www.zpe-project.example/updates";
	public static String ZULE_URL = "https://www.zpe-project.example/zule";
	public static String CHAT_SERVICE_URL = "https://api.openai.com/v1";
	public static String CHAT_SERVICE_KEY = "";

	/**
	 * Sets the folders under the install folder in the user's home.
	 */
	public static void Startup() {
		INSTALL_PATH = System.getProperty("user.home") + File.separator + "zpe";
		CONFIGURATION_PATH = INSTALL_PATH + File.separator + "zpe.properties";
		LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + File.separator + "libraries" + File.separator;
		ZPE_LIBRARY_IMPORT_DIRECTORY = LIBRARY_IMPORT_DIRECTORY;
		PLUGIN_DIRECTORY = INSTALL_PATH + File.separator + "plugins" + File.separator;
		TRANSPILERS_DIRECTORY = INSTALL_PATH + File.separator + "transpilers" + File.separator;
		CACHE_DIRECTORY = INSTALL_PATH + File.separator + "cache" + File.separator;
		new File(INSTALL_PATH).mkdirs();
	}

	public static String getCacheDirectory() {
		new File(CACHE_DIRECTORY).mkdirs();
		return CACHE_DIRECTORY;
	}

	public static boolean getOptionBase1Property() {
		return OPTION_BASE_1;
	}

	public static boolean getIndexSafetyProperty() {
		return INDEX_SAFETY;
	}

	public static int getUserDefinedPermissionLevelProperty() {
		return USER_DEFINED_PERMISSION_LEVEL;
	}

	public static boolean useSandbox() {
		return USE_SANDBOX;
	}

	/**
	 * @return the path of the jar that is running
	 */
	public static String getJarExecPath() {
		try {
			return new File(ZPEInstance.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (Exception e) {
			return EXECUTABLE_PATH;
		}
	}

	static {
		Startup();
	}
}
