/*
 * Stand-in for the ZPE web services (ZPE Online files, the updater and the ZULE package store),
 * which cannot be reached here. Run: java stubs/ZPEServicesStub.java PORT FOLDER
 * It serves, on 127.0.0.1:PORT, the files of FOLDER/online, FOLDER/updates and FOLDER/zule:
 *   GET /SECTION/      lists the files of FOLDER/SECTION, one "file name TAB sha1 of its content"
 *                      a line
 *   GET /SECTION/X     gives the file named X, or else the file whose sha1 is X (404 if none)
 * Point ZPE at it with ONLINE_URL=http://127.0.0.1:PORT/online, UPDATE_URL=.../updates and
 * ZULE_URL=.../zule in ~/zpe/zpe.properties.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

public class ZPEServicesStub {
	public static void main(String[] args) throws IOException {
		File root = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		for (String section : new String[]{"online", "updates", "zule"}) {
			File folder = new File(root, section);
			server.createContext("/" + section, exchange -> handle(exchange, folder, section));
		}
		server.start();
		System.out.println("ZPE services stand-in serving " + root.getAbsolutePath() + " on port " + args[0]);
	}

	private static void handle(HttpExchange exchange, File folder, String section) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath().substring(section.length() + 1);
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			File[] files = folder.listFiles(File::isFile);
			if (files == null) {
				files = new File[0];
			}
			Arrays.sort(files);
			byte[] body = null;
			if (path.isEmpty()) {
				StringBuilder listing = new StringBuilder();
				for (File f : files) {
					listing.append(f.getName()).append('\t').append(sha1(f)).append('\n');
				}
				body = listing.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				for (File f : files) {
					if (f.getName().equals(path) || sha1(f).equals(path)) {
						body = Files.readAllBytes(f.toPath());
						break;
					}
				}
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String sha1(File f) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath())));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
