package solnotra.zpe.objects;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPENumber;

/**
 * The built-in object Calculator: evaluate(expression) compiles the text as a YASS expression,
 * evaluates it (LAMEX2 does the arithmetic) and gives the number.
 */
public class CalculatorObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	public CalculatorObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Calculator");
		addNativeMethod("evaluate", args -> {
			String expression = ObjectArguments.text(args, 0, "Calculator.evaluate");
			ZPEType v = ZPEKit.runProgram("return " + expression, runtime.getPermissionLevel(), false);
			if (!(v instanceof ZPENumber)) {
				throw new ZPERuntimeException("Calculator.evaluate: " + expression + " does not give a number.");
			}
			return v;
		});
	}
}
