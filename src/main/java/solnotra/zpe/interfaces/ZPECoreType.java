package solnotra.zpe.interfaces;

/**
 * A built-in value type that is copied when a variable is read.
 */
public interface ZPECoreType extends ZPEType {
	ZPEType copyOfMe();
}
