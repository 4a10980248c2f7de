package solnotra.zpe.core;

/**
 * The interactive shell: reads lines from standard input and runs each in one runtime.
 */
class YASSInteractiveInterpreter {
	YASSInteractiveInterpreter() {
	}
}
