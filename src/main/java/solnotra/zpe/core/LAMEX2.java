/*
 * Evaluates the operator trees under expression nodes by recursing on left and middle, and returns
 * new ZPE values for logic, equality, arithmetic, ordering and the overloaded plus. Every operand
 * goes back through evaluateExpressions. Leaves such as literals, variables and calls reach the
 * default branch, which passes them to the runtime's evaluateExpression with its current function.
 * The runtime given to the constructor is the only state.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.InternalException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The expression evaluator: arithmetic, comparison, logic and string joining over the operator
 * trees that the compiler builds (left and middle are the operands). Any other node is handed to
 * the runtime's evaluateExpression.
 */
public class LAMEX2 {
	public static final String VERSION = "2.0";

	private final ZPERuntimeEnvironment runtime;

	public LAMEX2(ZPERuntimeEnvironment runtime) {
		this.runtime = runtime;
	}

	public ZPEType evaluateExpressions(IAST node) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
		if (node == null) {
			// A null node yields null instead of an error, and number or compare then report it.
			return null;
		}
		switch (node.type) {
			case EXPRESSION:
			// -8 is unwrapped the same way as an expression node, by evaluating the tree held in
			// value.
			case -8:
				return evaluateExpressions((IAST) node.value);
			case AND:
				// Java's && and || short-circuit, so middle is not evaluated when left already
				// decides the result.
				return new ZPEBoolean(truth(node.left) && truth(node.middle));
			case OR:
				return new ZPEBoolean(truth(node.left) || truth(node.middle));
			case EQUAL:
				return new ZPEBoolean(evaluateEquality(evaluateExpressions(node.left), evaluateExpressions(node.middle)));
			case NOT_EQUAL:
				return new ZPEBoolean(!evaluateEquality(evaluateExpressions(node.left), evaluateExpressions(node.middle)));
			case PLUS: {
				ZPEType a = evaluateExpressions(node.left);
				ZPEType b = evaluateExpressions(node.middle);
				// Two numbers add as doubles and two lists join in order. Any other pair is joined
				// as text, and a null operand prints as "null".
				if (a instanceof ZPENumber && b instanceof ZPENumber) {
					return new ZPENumber(((ZPENumber) a).doubleValue() + ((ZPENumber) b).doubleValue());
				}
				if (a instanceof ZPEList && b instanceof ZPEList) {
					ZPEList joined = new ZPEList((ZPEList) a);
					joined.addAll((ZPEList) b);
					return joined;
				}
				return new ZPEString(a + "" + b);
			}
			case MINUS:
			case MULTIPLY:
			case DIVIDE:
			case MODULO:
			case POWER:
				// The left operand is evaluated first, and number throws unless each side is a
				// number.
				return arithmetic(node.type, number(node.left), number(node.middle));
			case LESS:
			case GREATER:
			case LESS_EQUAL:
			case GREATER_EQUAL: {
				int c = compare(evaluateExpressions(node.left), evaluateExpressions(node.middle));
				// Maps the sign of compare onto the operator: for 2 < 3 the result is negative, so
				// LESS gives true.
				boolean r = node.type == LESS ? c < 0 : node.type == GREATER ? c > 0 : node.type == LESS_EQUAL ? c <= 0 : c >= 0;
				return new ZPEBoolean(r);
			}
			default:
				return runtime.evaluateExpression(node, runtime.getCurrentFunction());
		}
	}

	private boolean truth(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
		return ZPEHelperFunctions.ToBoolean(evaluateExpressions(node));
	}

	private double number(IAST node) throws ZPEException, ExitHalt, BreakPointHalt {
		ZPEType v = evaluateExpressions(node);
		if (!(v instanceof ZPENumber)) {
			throw new ZPERuntimeException("A number was expected but found " + (v == null ? "nothing" : "'" + v + "'") + ".");
		}
		return ((ZPENumber) v).doubleValue();
	}

	private static ZPENumber arithmetic(byte op, double a, double b) {
		// This is only reached with the five operators above, so POWER is the default. A zero
		// divisor for / or % throws instead of giving infinity or NaN.
		switch (op) {
			case MINUS:
				return new ZPENumber(a - b);
			case MULTIPLY:
				return new ZPENumber(a * b);
			case DIVIDE:
				if (b == 0) {
					throw new ZPERuntimeException("Division by zero.");
				}
				return new ZPENumber(a / b);
			case MODULO:
				if (b == 0) {
					throw new ZPERuntimeException("Division by zero.");
				}
				return new ZPENumber(a % b);
			default:
				return new ZPENumber(Math.pow(a, b));
		}
	}

	private static int compare(ZPEType a, ZPEType b) {
		if (a instanceof ZPENumber && b instanceof ZPENumber) {
			return ((ZPENumber) a).compareTo((ZPENumber) b);
		}
		if (a == null || b == null) {
			throw new ZPERuntimeException("Cannot compare " + a + " with " + b + ".");
		}
		// A pair that is not two numbers compares by text, so the number 10 against the text "9"
		// counts as less, because '1' sorts before '9'.
		return a.toString().compareTo(b.toString());
	}

	/**
	 * @return whether two values are equal: numbers by value, text, booleans and other values by
	 * equals
	 */
	public boolean evaluateEquality(ZPEType a, ZPEType b) {
		// An undefined value equals only another undefined value. Anything else is decided by the
		// left operand's equals.
		if (ZPEHelperFunctions.isUndefined(a) || ZPEHelperFunctions.isUndefined(b)) {
			return ZPEHelperFunctions.isUndefined(a) && ZPEHelperFunctions.isUndefined(b);
		}
		return a.equals(b);
	}
}
