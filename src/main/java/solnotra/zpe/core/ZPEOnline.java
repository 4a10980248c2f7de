package solnotra.zpe.core;

import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client of the ZPE Online file service at ZPEInstance.ONLINE_URL. A folder address of the
 * service lists its files, one "file name TAB sha1 hash" a line; a file is fetched by its name or
 * by its hash. The updater and ZULE clients use the same format.
 */
class ZPEOnline {

	/**
	 * @return a ZPEMap with the name and hash of each YASS file that the service offers
	 */
	static ZPEList listAllFiles() throws IOException {
		ZPEList list = new ZPEList();
		for (Map.Entry<String, String> e : listFolder(ZPEInstance.ONLINE_URL).entrySet()) {
			if (e.getKey().endsWith(".yas")) {
				ZPEMap m = new ZPEMap();
				m.put(new ZPEString("name"), new ZPEString(e.getKey().substring(0, e.getKey().length() - 4)));
				m.put(new ZPEString("hash"), new ZPEString(e.getValue()));
				list.add(m);
			}
		}
		return list;
	}

	/**
	 * Downloads the YASS file with the hash and compiles it into the library directory as
	 * NAME.yex, where import finds it.
	 *
	 * @return the name, hash and code of the file
	 */
	static Map<String, String> downloadAndCompileLibraryFile(String hash) throws Exception {
		String name = null;
		for (Map.Entry<String, String> e : listFolder(ZPEInstance.ONLINE_URL).entrySet()) {
			if (e.getValue().equals(hash) && e.getKey().endsWith(".yas")) {
				name = e.getKey().substring(0, e.getKey().length() - 4);
			}
		}
		if (name == null) {
			throw new IOException("ZPE Online has no file with the hash " + hash);
		}
		String code = new String(download(ZPEInstance.ONLINE_URL + "/" + hash), StandardCharsets.UTF_8);
		new java.io.File(ZPEInstance.LIBRARY_IMPORT_DIRECTORY).mkdirs();
		ZPEKit.compile(code, ZPEInstance.LIBRARY_IMPORT_DIRECTORY + name + ".yex", name, "ZPE Online", false);
		Map<String, String> output = new HashMap<>();
		output.put("name", name);
		output.put("hash", hash);
		output.put("code", code);
		return output;
	}

	/**
	 * @return the file names of a service folder, in order, each with its hash
	 */
	static Map<String, String> listFolder(String url) throws IOException {
		Map<String, String> files = new LinkedHashMap<>();
		for (String line : new String(download(url + "/"), StandardCharsets.UTF_8).split("\n")) {
			String[] parts = line.trim().split("\t");
			if (parts.length == 2) {
				files.put(parts[0], parts[1]);
			}
		}
		return files;
	}

	/**
	 * @return the body of a successful GET of the address
	 * @throws IOException if the server cannot be reached or does not answer 200
	 */
	static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}
}
