package solnotra.zpe.core;

/**
 * The manual of the built-in functions.
 */
class Manual {

	static void printCommands() {
		for (String name : YASSPredefinedFunctions.Commands) {
			ZPECore.print(YASSPredefinedFunctions.getManualHeader(YASSPredefinedFunctions.getInternalMethod(name)));
		}
	}

	static void getManualEntry(ZPERuntimeEnvironment runtime, String name) {
		try {
			ZPECore.print(YASSPredefinedFunctions.getInternalMethod(name).getDeclaredConstructor().newInstance().getManualEntry());
		} catch (Exception e) {
			ZPECore.print("No manual entry for " + name + ".");
		}
	}
}
