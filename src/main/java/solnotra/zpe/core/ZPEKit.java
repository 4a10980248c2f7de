package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The compiler tools: validation, tokens, unfolding, documentation, export and compiling.
 */
public class ZPEKit {

	public static boolean validateCode(String code) throws CompileException {
		new YASSCompiler().compile(code);
		return true;
	}

	public static Map<Integer, String> getByteCodes() {
		return new HashMap<>(YASSByteCodes.NAMES);
	}

	public static String[] getKeywords() {
		return ZenithParsingEngine.KEYWORDS.keySet().toArray(new String[0]);
	}

	/**
	 * @return the tokens of the code, strings in double quotes
	 */
	public static List<String> parseToString(String code) {
		ZenithParsingEngine p = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
		List<String> out = new ArrayList<>();
		for (p.getNextSymbol(); p.getCurrentSymbol() != YASSByteCodes.END; p.getNextSymbol()) {
			out.add(token(p));
		}
		return out;
	}

	/**
	 * @return the code without comments, blank lines and extra spaces: the tokens of each line
	 * joined with single spaces
	 */
	public static String cleanUpString(String code) {
		ZenithParsingEngine p = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, new YASSByteCodes());
		StringBuilder out = new StringBuilder();
		for (p.getNextSymbol(); p.getCurrentSymbol() != YASSByteCodes.END; p.getNextSymbol()) {
			out.append(out.length() == 0 ? "" : p.isAfterNewLine() ? System.lineSeparator() : " ").append(token(p));
		}
		return out.toString();
	}

	private static String token(ZenithParsingEngine p) {
		byte symbol = p.getCurrentSymbol();
		String word = p.getCurrentWord();
		if (symbol != YASSByteCodes.STRING && symbol != YASSByteCodes.INTERPOLATION) {
			return word;
		}
		word = word.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t");
		return "\"" + (symbol == YASSByteCodes.STRING ? word.replace("${", "\\${") : word.replace("\u0000", "\\$")) + "\"";
	}

	public static String unfold(String code, boolean asHtml) throws CompileException {
		return YASSUnfolder.unfold(code, asHtml);
	}

	/**
	 * @return the manual entry of a function as HTML: its first line as a heading, the rest as a
	 * paragraph; a paragraph saying so when there is no entry
	 */
	public static String getFunctionManualEntryAsHtml(String name) {
		String entry = YASSPredefinedFunctions.getManualEntry(name);
		if (entry == null) {
			return "<p>No manual entry for " + escapeHtml(name) + ".</p>";
		}
		String[] parts = escapeHtml(entry).split("\n", 2);
		return "<h2>" + parts[0] + "</h2>" + (parts.length > 1 ? "\n<p>" + parts[1].replace("\n", "<br>\n") + "</p>" : "");
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static List<String> getFunctionDocumentation(ZPEFunction f) {
		List<String> out = new ArrayList<>();
		out.add(f.documentation != null ? f.documentation.toString() : "No documentation.");
		out.add("Parameters: " + (f.parameterNames.isEmpty() ? "none" : String.join(", ", f.parameterNames)));
		return out;
	}

	public static String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws ZPEException {
		try {
			return new ZPERuntimeEnvironment().convertCode(code, className, transpiler);
		} catch (solnotra.zpe.exceptions.InternalException e) {
			throw new ZPEException(e.getMessage());
		}
	}

	/**
	 * Evaluates the raw arguments of new X(...) for a built-in object's construct or a plugin
	 * function (ZPECustomFunction); none when null.
	 */
	public static ZPEType[] arguments(ZPERuntimeEnvironment runtime, IAST arguments) throws ZPEException, solnotra.zpe.exceptions.ExitHalt, solnotra.zpe.exceptions.BreakPointHalt {
		return arguments == null ? new ZPEType[0] : runtime.generateArguments(arguments);
	}

	/**
	 * Compiles the source into the compile cache, dated as the source so that it is used until
	 * the source changes.
	 *
	 * @return false when the code cannot be compiled to run (a syntax error or no main function)
	 */
	static boolean compileToCache(String code, String path, java.io.File source) {
		try {
			if (new YASSCompiler().compile(code, path, new YASSCompiler.CompileDetails(), true).getName().equals("0")) {
				return new java.io.File(path).setLastModified(source.lastModified());
			}
		} catch (CompileException e) {
			ZPECore.log(e.getMessage());
		}
		return false;
	}

	/**
	 * Runs code in a new runtime at the given permission level (used by the windows and the
	 * Calculator object): as a program, as -r does (its global code, then main), returning what
	 * main returned; otherwise as -i "code" does, returning the value of a top-level return. Null
	 * when nothing was returned.
	 */
	public static ZPEType runProgram(String code, int level, boolean asProgram) throws CompileException, solnotra.zpe.exceptions.ZPERuntimeException, ExitHalt, BreakPointHalt {
		ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(level);
		return asProgram ? runtime.interpret(code, new ZPEType[0]) : runtime.runCode(code, null);
	}

	/**
	 * Compiles code to the file.
	 *
	 * @throws CompileException when the code does not compile or has no functions
	 */
	public static void compile(String code, String file, String name, String author, boolean executable) throws CompileException {
		YASSCompiler.CompileDetails d = new YASSCompiler.CompileDetails();
		d.name = name;
		d.author = author;
		Pair status = new YASSCompiler().compile(code, file, d, executable);
		if (!status.getName().equals("0")) {
			throw new CompileException(String.valueOf(status.getValue()));
		}
	}
}
