/*
 * Starts an HTTP server whose single handler on "/" turns each request into YASS code, runs it at
 * the permission level given to the constructor, and sends back the result. JSON bodies are
 * answered in JSON and everything else in plain text, with 400 for a bad or empty request and 500
 * when the code fails. The JSON strings are built by hand through quote.
 */
package solnotra.zpe.daemon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPECapturedRun;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The lite daemon: an HTTP server on the port given after -l that runs the YASS code it is sent,
 * as the request body, a "code" query field or a JSON message {"command": "..."}, and answers
 * with what the code printed and returned (as text, or as JSON {"output", "returned"} for a JSON
 * message). A bad request or failing code gets an error answer, and the daemon goes on serving.
 */
public class ZPERuntimeDaemon {
	private final int permissionLevel;

	public ZPERuntimeDaemon(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	public void start() {
		String[] args = ZPECore.programArguments;
		int port = -1;
		// If -l is given more than once, the last pair whose value is one to five digits wins; "-l
		// 8080" gives 8080, while "-l abc" leaves -1 and prints the usage.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-l") && args[i + 1].matches("\\d{1,5}")) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		if (port < 0) {
			System.out.println("The -l ZAC has the following syntax:");
			System.out.println("-l $port");
			return;
		}
		try {
			// A backlog of 0 lets the system choose the queue length.
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			// No executor is set, so requests are handled one after another on the server's own
			// thread.
			server.createContext("/", this::handle);
			server.start();
			System.out.println("ZPE daemon listening on port " + port);
		} catch (IOException e) {
			System.err.println("The daemon could not start: " + e.getMessage());
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Any body that starts with "{" after trimming is taken as JSON; if it fails to parse, the
		// catch answers 400.
		boolean json = body.trim().startsWith("{");
		int status = 200;
		String answer;
		try {
			// command never returns null, so only a plain request can fall back to the body when
			// it has no code field.
			String code = json ? command(body) : queryField(exchange.getRequestURI().getRawQuery());
			if (code == null) {
				code = body;
			}
			if (code.isBlank()) {
				status = 400;
				answer = error(json, "No code was sent: send it as the request body, a code query field or JSON {\"command\": \"...\"}.");
			} else {
				// The second argument is passed as null.
				ZPECapturedRun r = ZPECapturedRun.run(code, null, permissionLevel);
				if (r.error != null) {
					status = 500;
					answer = error(json, r.error);
				} else {
					// A null returned value becomes JSON null rather than an empty string.
					answer = json ? "{\"output\": " + quote(r.output) + ", \"returned\": " + (r.returned == null ? "null" : quote(r.returned)) + "}" : r.text();
				}
			}
		} catch (Exception e) {
			status = 400;
			answer = error(json, "Bad request: " + e.getMessage());
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
		// An empty answer is sent with length -1, which HttpExchange takes as no body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String command(String body) throws Exception {
		Object message = new ZenithJSONParser().jsonDecode(body, false);
		// A JSON array or scalar yields null here and is refused like a map without "command".
		Object command = message instanceof ZPEMap map ? map.get(new ZPEString("command")) : null;
		if (command == null) {
			throw new IllegalArgumentException("the JSON message has no \"command\".");
		}
		return command.toString();
	}

	private static String queryField(String query) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("code=")) {
					// The first code= pair wins, and URL decoding turns "+" into a space.
					return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static String error(boolean json, String message) {
		return json ? "{\"error\": " + quote(message) + "}" : "Error: " + message;
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			switch (ch) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				default -> out.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
			}
		}
		return out.append('"').toString();
	}
}
