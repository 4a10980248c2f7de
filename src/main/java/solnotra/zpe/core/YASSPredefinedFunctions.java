package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The built-in functions of YASS, each a class implementing ZPEInternalFunction, and the aliases
 * that the alias statement adds.
 */
public class YASSPredefinedFunctions {

	private static final Map<String, Class<? extends ZPEInternalFunction>> FUNCTIONS = new LinkedHashMap<>();
	private static final Map<String, String> ALIASES = new HashMap<>();

	static {
		FUNCTIONS.put("print", PrintCommand.class);
		FUNCTIONS.put("help", HelpCommand.class);
		FUNCTIONS.put("exit", ExitCommand.class);
		FUNCTIONS.put("return", ReturnCommand.class);
	}

	/**
	 * The names of all built-in functions.
	 */
	public static final String[] Commands = FUNCTIONS.keySet().toArray(new String[0]);

	public static Class<? extends ZPEInternalFunction> getInternalMethod(String name) {
		return FUNCTIONS.get(name);
	}

	public static boolean hasInternalMethod(String name) {
		return FUNCTIONS.containsKey(name) && !Arrays.asList(ZPEInstance.DISABLED_COMMANDS).contains(name);
	}

	public static boolean hasInternalAlias(String name) {
		return ALIASES.containsKey(name);
	}

	public Class<? extends ZPEInternalFunction> getInternalMethodFromAlias(String alias) {
		return FUNCTIONS.get(ALIASES.get(alias));
	}

	public void addUserDefinedAlias(String alias, String function) {
		ALIASES.put(alias, function);
	}

	/**
	 * @return the first line of the manual entry of a built-in function
	 */
	public static String getManualHeader(Class<? extends ZPEInternalFunction> function) {
		try {
			return function.getDeclaredConstructor().newInstance().getManualEntry().split("\n")[0];
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Runs a built-in function with its raw argument list. Without a runtime (as for -h functions)
	 * it prints the function's manual entry below its first line instead.
	 */
	public static ZPEType mainMethod(Class<? extends ZPEInternalFunction> function, IAST arguments, ZPERuntimeEnvironment runtime) throws Exception {
		ZPEInternalFunction f = function.getDeclaredConstructor().newInstance();
		if (runtime == null) {
			String entry = f.getManualEntry();
			ZPECore.print("    " + entry.substring(entry.indexOf('\n') + 1).replace("\n", "\n    "));
			return null;
		}
		return f.MainMethod(arguments, runtime);
	}

	/**
	 * @return the manual entry of the built-in function, alias or plugin function with that name,
	 * or null when there is none
	 */
	static String getManualEntry(String name) {
		String n = ALIASES.getOrDefault(name, name);
		try {
			if (FUNCTIONS.containsKey(n)) {
				return FUNCTIONS.get(n).getDeclaredConstructor().newInstance().getManualEntry();
			}
		} catch (ReflectiveOperationException e) {
			return null;
		}
		ZPEInternalFunction f = ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS == null ? null : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(n);
		return f == null ? null : f.getManualEntry();
	}

	/**
	 * Runs the built-in function, alias or plugin function with that name.
	 *
	 * @return its result, or an UndefinedPath when no built-in function of that name can run
	 */
	public ZPEType runFunction(String id, IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
		String name = ALIASES.getOrDefault(id, id);
		if (Arrays.asList(ZPEInstance.DISABLED_COMMANDS).contains(name)) {
			return new UndefinedPath();
		}
		if (FUNCTIONS.containsKey(name)) {
			try {
				return mainMethod(FUNCTIONS.get(name), arguments, runtime);
			} catch (ZPEException | ExitHalt | BreakPointHalt | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				return new UndefinedPath();
			}
		}
		if (ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.containsKey(name)) {
			try {
				return ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name).MainMethod(arguments, runtime);
			} catch (LinkageError e) {
				// A class that the plugin reached could not be loaded, e.g. the sandbox refused it.
				throw new ZPERuntimeException((e.getCause() != null ? e.getCause() : e).getMessage());
			}
		}
		return new UndefinedPath();
	}

	static class PrintCommand implements ZPEInternalFunction {
		@Override
		public ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
			StringBuilder out = new StringBuilder();
			for (ZPEType t : runtime.generateArguments(arguments)) {
				out.append(t);
			}
			ZPECore.print(out.toString());
			return null;
		}

		@Override
		public String getManualEntry() {
			return "print(value, ...)\nPrints the values, joined, on one line.";
		}
	}

	static class HelpCommand implements ZPEInternalFunction {
		@Override
		public ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
			ZPEType[] args = runtime.generateArguments(arguments);
			if (args.length > 0) {
				Manual.getManualEntry(runtime, String.valueOf(args[0]));
			} else {
				Manual.printCommands();
			}
			return null;
		}

		@Override
		public String getManualEntry() {
			return "help([name])\nLists the built-in functions, or shows the manual entry of one.";
		}
	}

	static class ExitCommand implements ZPEInternalFunction {
		@Override
		public ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
			ZPEType[] args = runtime.generateArguments(arguments);
			throw new ExitHalt(args.length > 0 ? solnotra.HelperFunctions.stringToInteger(String.valueOf(args[0])) : 0);
		}

		@Override
		public String getManualEntry() {
			return "exit([status])\nEnds the program with the exit status (0 by default).";
		}
	}

	static class ReturnCommand implements ZPEInternalFunction {
		@Override
		public ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
			ZPEType[] args = runtime.generateArguments(arguments);
			ZPEFunction f = runtime.getCurrentFunction();
			if (args.length > 1) {
				ZPEMultipleReturnArray values = new ZPEMultipleReturnArray();
				values.addAll(Arrays.asList(args));
				f.lastReturn = values;
			} else {
				f.lastReturn = args.length == 1 ? args[0] : null;
			}
			f.mustReturn = true;
			return f.lastReturn;
		}

		@Override
		public String getManualEntry() {
			return "return([value, ...])\nEnds the function and gives its value; several values come back as a list.";
		}
	}
}
