package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Compiles YASS source into the syntax tree that ZPERuntimeEnvironment runs.
 */
public class YASSCompiler {

	/**
	 * Variables supplied from outside, known to the compiler as already defined.
	 */
	Map<String, ZPEType> globalVars = new HashMap<>();

	/**
	 * The name and author stored in a compiled file.
	 */
	public static class CompileDetails {
		public String name = "";
		public String author = "";
	}

	/**
	 * A compiled file: its details and the program, encrypted when it has a passcode.
	 */
	public static class YASSCompiledExecutable implements Serializable {
		private static final long serialVersionUID = -5226453389183012387L;

		public String name;
		String author;
		String compilerVersion;
		long compiledTime;
		public String passcode;
		public Object program;
		public HashMap<String, byte[]> files;
		public boolean prevent_auto_includes;
		public boolean experimental;

		public String getAuthor() {
			return author;
		}

		public String getCompilerVersion() {
			return compilerVersion;
		}

		public long getCompiledTime() {
			return compiledTime;
		}
	}

	/**
	 * @return the root of the tree; its next is the program
	 */
	public IAST compile(String code) throws CompileException {
		throw new CompileException("The compiler is not available.");
	}

	public Pair compile(String code, String file, CompileDetails details, boolean executable) throws CompileException {
		return compile(code, file, details, executable, null, new String[0]);
	}

	public Pair compile(String code, String file, CompileDetails details, boolean executable, String passcode, String[] files) throws CompileException {
		throw new CompileException("The compiler is not available.");
	}
}
