package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;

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
		return new String[0];
	}

	public static List<String> parseToString(String code) {
		return new ArrayList<>();
	}

	public static String cleanUpString(String code) {
		return code;
	}

	public static String unfold(String code, boolean asHtml) throws CompileException {
		return "";
	}

	public static String getFunctionManualEntryAsHtml(String name) {
		return "";
	}

	public static List<String> getFunctionDocumentation(ZPEFunction f) {
		List<String> out = new ArrayList<>();
		if (f.documentation != null) {
			out.add(f.documentation.toString());
		}
		return out;
	}

	public static String convertCode(String code, String className, ZPESyntaxTranspiler transpiler) throws ZPEException {
		try {
			return new ZPERuntimeEnvironment().convertCode(code, className, transpiler);
		} catch (solnotra.zpe.exceptions.InternalException e) {
			throw new ZPEException(e.getMessage());
		}
	}

	public static void compile(String code, String file, String name, String author, boolean executable) throws CompileException {
		YASSCompiler.CompileDetails d = new YASSCompiler.CompileDetails();
		d.name = name;
		d.author = author;
		new YASSCompiler().compile(code, file, d, executable);
	}
}
