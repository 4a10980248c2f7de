package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;

/**
 * The client of the ZULE package store.
 */
class ZULEPackageManager {
	static void install(String name) throws Exception {
		throw new Exception("No such package " + name);
	}

	static void list() throws MalformedJSONException {
	}
}
