package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEType;

/**
 * The expression evaluator: arithmetic, comparison, logic and string joining.
 */
public class LAMEX2 {
	public static final String VERSION = "2.0";

	private final ZPERuntimeEnvironment runtime;

	public LAMEX2(ZPERuntimeEnvironment runtime) {
		this.runtime = runtime;
	}

	public ZPEType evaluateExpressions(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		return null;
	}

	public boolean evaluateEquality(ZPEType a, ZPEType b) {
		return a == null ? b == null : a.equals(b);
	}
}
