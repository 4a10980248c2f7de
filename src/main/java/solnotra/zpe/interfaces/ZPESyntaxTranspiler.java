package solnotra.zpe.interfaces;

import solnotra.zpe.core.IAST;

/**
 * A transpiler plugin that turns a YASS syntax tree into another language.
 */
public interface ZPESyntaxTranspiler {
	String getLanguageName();

	String transpile(IAST code, String className);
}
