package solnotra.zpe.exceptions;

/**
 * Raised by the sandbox when a plugin reaches a blocked class.
 */
public class PluginSecurityException extends SecurityException {
	public PluginSecurityException(String jarName, String className) {
		super("The plugin " + jarName + " tried to use the blocked class " + className + ".");
	}
}
