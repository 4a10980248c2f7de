package solnotra.zpe.interfaces;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;

/**
 * A built-in YASS function. It is given its raw argument list and the runtime.
 */
public interface ZPEInternalFunction {
	ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt;

	/**
	 * @return the text that the manual shows for this function
	 */
	String getManualEntry();
}
