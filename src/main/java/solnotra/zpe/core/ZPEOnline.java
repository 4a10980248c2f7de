package solnotra.zpe.core;

import solnotra.zpe.types.ZPEList;

import java.util.HashMap;
import java.util.Map;

/**
 * The client of the ZPE Online file service.
 */
class ZPEOnline {
	static ZPEList listAllFiles() throws Exception {
		return new ZPEList();
	}

	static Map<String, String> downloadAndCompileLibraryFile(String hash) throws Exception {
		return new HashMap<>();
	}
}
