package solnotra.zpe.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The byte codes of YASS: token bytes, node types and type tags share one table of names.
 */
public class YASSByteCodes {

	static final Map<Integer, String> NAMES = new HashMap<>();

	/**
	 * @return the name of a byte code, or "unknown"
	 */
	public String symbolToString(byte symbol) {
		return NAMES.getOrDefault((int) symbol, "unknown");
	}
}
