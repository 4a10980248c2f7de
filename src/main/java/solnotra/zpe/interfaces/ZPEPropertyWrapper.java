package solnotra.zpe.interfaces;

/**
 * Something that holds named variables: a function, an object or a module.
 */
public interface ZPEPropertyWrapper {
	ZPEType getVariable(String name);

	void setProperty(String name, ZPEType value);

	ZPEPropertyWrapper getParent();
}
