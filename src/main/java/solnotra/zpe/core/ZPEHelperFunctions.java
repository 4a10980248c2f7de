package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.Undefined;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Helpers of the runtime: truth values, type tags and casts, console colours and the variable
 * listing of a breakpoint.
 */
public class ZPEHelperFunctions {

	/**
	 * A variable seen at a breakpoint: the function that owns it and its value.
	 */
	public static class VariableInformation {
		public final ZPEFunction func;
		public final ZPEType value;

		VariableInformation(ZPEFunction func, ZPEType value) {
			this.func = func;
			this.value = value;
		}
	}

	/**
	 * @return the truth of a value: true, a non-zero number, or the text "true"
	 */
	public static boolean ToBoolean(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof ZPEBoolean) {
			return ((ZPEBoolean) o).getValue();
		} else if (o instanceof ZPENumber) {
			return ((ZPENumber) o).doubleValue() != 0;
		} else if (o == null || o instanceof Undefined) {
			return false;
		}
		return o.toString().trim().equalsIgnoreCase("true");
	}

	public static boolean ToBoolean(String s) {
		return ToBoolean((Object) s);
	}

	public static boolean isUndefined(Object o) {
		return o == null || o instanceof Undefined;
	}

	/**
	 * @return the type tag of a value: 119 string, 120 number, 121 boolean, 122 list, 123 map,
	 * 124 function, 125 object; -1 for nothing
	 */
	public static byte getDataType(ZPEType v) {
		if (v instanceof ZPEString) {
			return STRING_TYPE;
		} else if (v instanceof ZPENumber) {
			return NUMBER_TYPE;
		} else if (v instanceof ZPEBoolean) {
			return BOOLEAN_TYPE;
		} else if (v instanceof ZPEList) {
			return LIST_TYPE;
		} else if (v instanceof ZPEMap) {
			return MAP_TYPE;
		} else if (v instanceof ZPEFunction || v instanceof FunctionReference) {
			return FUNCTION_TYPE;
		} else if (v == null || v instanceof Undefined) {
			return -1;
		}
		return OBJECT_TYPE;
	}

	/**
	 * @return whether the value may be stored under the type tag (118 and 125 take anything)
	 */
	public static boolean isOfType(ZPEType v, byte type) {
		if (type == MIXED_TYPE || type == OBJECT_TYPE || v == null) {
			return true;
		}
		byte t = getDataType(v);
		return t == type || (type == LIST_TYPE && t == MAP_TYPE);
	}

	public static String typeByteToString(byte type) {
		return new YASSByteCodes().symbolToString(type);
	}

	/**
	 * Converts a value to the type of the tag (-11 cast).
	 */
	public static ZPEType typeCast(ZPEType v, byte type) {
		switch (type) {
			case STRING_TYPE:
				return new ZPEString(String.valueOf(v));
			case NUMBER_TYPE:
				if (v instanceof ZPEBoolean) {
					return new ZPENumber(((ZPEBoolean) v).getValue() ? 1 : 0);
				}
				if (v == null || !solnotra.HelperFunctions.isNumeric(v.toString().trim())) {
					throw new ZPERuntimeException("The value " + v + " cannot be cast to a number.");
				}
				return new ZPENumber(solnotra.HelperFunctions.stringToDouble(v.toString()));
			case BOOLEAN_TYPE:
				return new ZPEBoolean(ToBoolean(v));
			case LIST_TYPE:
				if (v instanceof ZPEList) {
					return v;
				}
				ZPEList l = new ZPEList();
				if (v instanceof Iterable) {
					for (Object o : (Iterable<?>) v) {
						l.add((ZPEType) o);
					}
				} else {
					l.add(v);
				}
				return l;
			default:
				return v;
		}
	}

	public static boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * @return whether ZPE was started from a terminal rather than from a desktop
	 */
	public static boolean isTrulyCommandLine() {
		return System.console() != null;
	}

	/**
	 * @return every variable of the functions on the call stack and of the global function
	 */
	public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment rt) {
		Map<String, VariableInformation> out = new LinkedHashMap<>();
		for (Map.Entry<String, ZPEVariable> e : rt.globalFunction.variableMap.entrySet()) {
			out.put(e.getKey(), new VariableInformation(rt.globalFunction, e.getValue().value));
		}
		for (ZPEFunction f : rt.callStack) {
			for (Map.Entry<String, ZPEVariable> e : f.variableMap.entrySet()) {
				out.put(e.getKey(), new VariableInformation(f, e.getValue().value));
			}
		}
		return out;
	}

	/**
	 * Prints the breakpoint message with all variables.
	 */
	public static void throwBreakPointException(ZPERuntimeEnvironment rt) {
		ZPE.ThrowBreakPointException(rt);
	}

	/**
	 * Installs ZPE in the install folder: a copy of the running jar and a launcher script (zpe, or
	 * zpe.bat on Windows) that runs it with the arguments given.
	 */
	public static void installZPE() {
		File jar = new File(ZPEInstance.getJarExecPath());
		File target = new File(ZPEInstance.INSTALL_PATH, "zpe.jar");
		boolean windows = solnotra.HelperFunctions.isWindows();
		File script = new File(ZPEInstance.INSTALL_PATH, windows ? "zpe.bat" : "zpe");
		String run = "java -jar \"" + target.getAbsolutePath() + "\" " + (windows ? "%*" : "\"$@\"");
		try {
			target.getParentFile().mkdirs();
			if (!jar.isFile()) {
				ZPECore.printWarning("ZPE is not running from its jar, so only the launcher script is installed; put zpe.jar in " + target.getParent() + ".");
			} else if (!jar.getCanonicalFile().equals(target.getCanonicalFile())) {
				Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.writeString(script.toPath(), windows ? "@echo off\r\n" + run + "\r\n" : "#!/bin/sh\n" + run + "\n");
			script.setExecutable(true);
			ZPECore.print("ZPE is installed in " + target.getParent() + ". Add that folder to the PATH to run ZPE as \"zpe\".");
		} catch (IOException e) {
			ZPECore.printError("ZPE could not be installed. " + e.getMessage());
			System.exit(1);
		}
	}

	private static String effect(String code, String s) {
		return ZPEInstance.USE_COLOR ? "\u001b[" + code + "m" + s + "\u001b[0m" : s;
	}

	public static String setConsoleEffectToRed(String s) {
		return effect("31", s);
	}

	public static String setConsoleEffectToGreen(String s) {
		return effect("32", s);
	}

	public static String setConsoleEffectToYellow(String s) {
		return effect("33", s);
	}

	public static String setConsoleEffectToMagenta(String s) {
		return effect("35", s);
	}

	public static String setConsoleEffectToCyan(String s) {
		return effect("36", s);
	}

	public static String setConsoleEffectToItalic(String s) {
		return effect("3", s);
	}
}
