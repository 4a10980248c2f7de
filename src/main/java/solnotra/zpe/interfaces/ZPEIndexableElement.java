package solnotra.zpe.interfaces;

/**
 * A value whose elements can be read by index.
 */
public interface ZPEIndexableElement {
	Object getIndex(Object index);
}
