package solnotra.zpe.zen;

import java.util.HashMap;

/**
 * Runs the YASS code blocks embedded in a web page.
 */
public class ZENWebParser {
	public ZENWebParser(int permissionLevel) {
	}

	public String parse(String page, HashMap<Object, Object> variables) {
		return page;
	}
}
