package solnotra.zpe.core;

import solnotra.zpe.types.Undefined;

/**
 * Returned by a built-in function that does not handle the name it was given, so that the call
 * goes on to user functions.
 */
public class UndefinedPath extends Undefined {
	private static final long serialVersionUID = -2045164431779870712L;
}
