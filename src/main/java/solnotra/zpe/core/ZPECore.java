package solnotra.zpe.core;

import solnotra.FileHelperFunctions;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.types.Undefined;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;

/**
 * Output, input, the log and the version of ZPE.
 */
public class ZPECore {

	public static final Undefined UNDEFINED = new Undefined();
	public static String[] programArguments = new String[0];
	public static boolean IGNORE_STARTUP = false;

	private static BufferedReader input;
	private static InputStream inputSource;

	public static void print() {
		System.out.println();
	}

	public static void print(String s) {
		System.out.println(s);
	}

	/**
	 * @param inline true to print without ending the line
	 */
	public static void print(String s, boolean inline) {
		if (inline) {
			System.out.print(s);
			System.out.flush();
		} else {
			System.out.println(s);
		}
	}

	/**
	 * Prints a warning at error level 1 and above. At error level 4 and above a warning is an
	 * error and is raised as one.
	 */
	public static void printWarning(String s) throws ZPERuntimeException {
		if (ZPEInstance.ERROR_LEVEL >= 4) {
			throw new ZPERuntimeException(s);
		}
		if (ZPEInstance.ERROR_LEVEL >= 1) {
			System.err.println("Warning: " + s);
		}
	}

	public static void printError(String s) {
		System.err.println("Error: " + s);
	}

	/**
	 * Adds a dated line to log.txt in the install folder.
	 */
	public static void log(String s) {
		if (ZPEInstance.INSTALL_PATH != null && new File(ZPEInstance.INSTALL_PATH).isDirectory()) {
			FileHelperFunctions.writeFile(ZPEInstance.INSTALL_PATH + File.separator + "log.txt", new Date() + " : " + s + System.lineSeparator(), true);
		}
	}

	/**
	 * @return the next line of standard input, or null at its end
	 */
	public static String readLine() {
		if (input == null || inputSource != System.in) {
			inputSource = System.in;
			input = new BufferedReader(new InputStreamReader(System.in));
		}
		try {
			return input.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public static String readLine(String prompt) {
		print(prompt);
		return readLine();
	}

	public static String getVersionNumber() {
		return "1.13.9";
	}

	public static String getVersionName() {
		return "Gillygate";
	}

	public static String getVersionDate() {
		return "September 2025";
	}

	public static String getBuildVersion() {
		return ZPEBuildInformation.build;
	}

	public static String getBuildDate() {
		return ZPEBuildInformation.date;
	}

	public static String getBuildTime() {
		return ZPEBuildInformation.time;
	}

	/**
	 * Opens the console window, through which ZPE's output and input go, and runs the interactive
	 * shell in it; returns when the shell ends or the window is closed.
	 */
	public static void startConsole(String[] args) {
		solnotra.zpe.gui.ConsoleWindow.run(YASSInteractiveInterpreter::new);
	}

	/**
	 * Shows a syntax tree, one node a line, indented by depth.
	 */
	public static String ASTtoString(IAST node, int depth) {
		StringBuilder out = new StringBuilder();
		YASSByteCodes names = new YASSByteCodes();
		for (IAST n = node; n != null; n = n.next) {
			out.append("  ".repeat(depth)).append(names.symbolToString(n.type)).append(" (").append(n.type).append(")");
			if (n.id != null) {
				out.append(" id=").append(n.id);
			}
			if (n.value != null && !(n.value instanceof IAST) && !(n.value instanceof Map)) {
				out.append(" value=").append(n.value);
			}
			out.append(System.lineSeparator());
			if (n.value instanceof IAST) {
				out.append("  ".repeat(depth + 1)).append("value:").append(System.lineSeparator()).append(ASTtoString((IAST) n.value, depth + 2));
			}
			if (n.left != null) {
				out.append("  ".repeat(depth + 1)).append("left:").append(System.lineSeparator()).append(ASTtoString(n.left, depth + 2));
			}
			if (n.middle != null) {
				out.append("  ".repeat(depth + 1)).append("middle:").append(System.lineSeparator()).append(ASTtoString(n.middle, depth + 2));
			}
		}
		return out.toString();
	}
}
