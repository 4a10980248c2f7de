package solnotra.zpe.types;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class ZPEOrderedAssociativeArray extends ZPEMap {
	private static final long serialVersionUID = -2925870366128003717L;

	public ZPEOrderedAssociativeArray() {
		values = new LinkedHashMap<>();
	}
}
