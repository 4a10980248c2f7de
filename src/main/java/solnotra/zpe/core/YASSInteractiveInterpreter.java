package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;

/**
 * The interactive shell: reads lines from standard input and runs each in one runtime, so that
 * the variables and functions of one line stay for the next. A value that a line returns is
 * printed, an error is printed and the shell goes on; it ends at exit() or at the end of the input.
 */
class YASSInteractiveInterpreter {

	private final ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(ZPEInstance.USER_DEFINED_PERMISSION_LEVEL);

	YASSInteractiveInterpreter() {
		while (true) {
			ZPECore.print("> ", true);
			String line = ZPECore.readLine();
			if (line == null) {
				ZPECore.print();
				return;
			}
			if (line.isBlank()) {
				continue;
			}
			try {
				ZPEType result = run(line);
				if (result != null && !result.toString().isEmpty()) {
					ZPECore.print(result.toString());
				}
			} catch (ExitHalt e) {
				System.exit(HelperFunctions.stringToInteger(e.getMessage()));
			} catch (BreakPointHalt e) {
				ZPEHelperFunctions.throwBreakPointException(runtime);
			} catch (Exception e) {
				ZPECore.printError(e.getMessage());
			}
		}
	}

	/**
	 * Runs the line as global code. Unlike ZPERuntimeEnvironment.runCode this keeps the global
	 * variables and functions of the lines before. A line that is one expression is run as
	 * "return line", so that its value is printed.
	 */
	private ZPEType run(String line) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
		IAST code = null;
		try {
			code = new YASSCompiler().compile("return " + line);
		} catch (CompileException ignored) {
		}
		if (code == null || code.next == null || code.next.next != null) {
			code = new YASSCompiler().compile(line);
		}
		runtime.globalFunction.code = code;
		return runtime.globalFunction.run();
	}
}
