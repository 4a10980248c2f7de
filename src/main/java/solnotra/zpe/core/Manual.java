package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPECustomFunction;

/**
 * The manual of the built-in functions and the functions that plugins add.
 */
class Manual {

	/**
	 * Prints the first line of the manual entry of every built-in and plugin function.
	 */
	static void printCommands() {
		for (String name : YASSPredefinedFunctions.Commands) {
			ZPECore.print(YASSPredefinedFunctions.getManualHeader(YASSPredefinedFunctions.getInternalMethod(name)));
		}
		if (ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS != null) {
			for (ZPECustomFunction f : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.values()) {
				ZPECore.print(f.getManualEntry().split("\n")[0]);
			}
		}
	}

	/**
	 * Prints the manual entry of the function with that name, or a message when there is none.
	 */
	static void getManualEntry(ZPERuntimeEnvironment runtime, String name) {
		String entry = YASSPredefinedFunctions.getManualEntry(name);
		ZPECore.print(entry != null ? entry : "No manual entry for " + name + ".");
	}
}
