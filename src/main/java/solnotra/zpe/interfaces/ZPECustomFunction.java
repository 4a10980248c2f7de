package solnotra.zpe.interfaces;

/**
 * A function that a plugin library adds to YASS.
 */
public interface ZPECustomFunction extends ZPEInternalFunction {
}
