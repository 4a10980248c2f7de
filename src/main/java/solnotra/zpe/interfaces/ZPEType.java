package solnotra.zpe.interfaces;

import java.io.Serializable;

/**
 * Every value in a YASS program is a ZPEType.
 */
public interface ZPEType extends Serializable {
}
