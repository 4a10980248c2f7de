package solnotra.zpe.zen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import solnotra.zpe.core.ZPEProcess;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZEN server and client, the lite daemon and the web parser, run through ZPE's main class
 * over loopback, each server in a background ZPE process on a free port.
 */
@Timeout(120)
class ZenTest {

	/** Starts ZPE in the background with the given arguments and waits until the port accepts. */
	private static Process serve(int port, String... args) throws Exception {
		return ZPEProcess.serve(port, ZPEProcess.command(Files.createTempDirectory("zpe-home"), args));
	}

	@Test
	void keyedServerRunsCommandsWithThePrependFileAndRefusesAWrongKey() throws Exception {
		int port = ZPEProcess.freePort();
		String prepend = ZPEProcess.source("function twice(n) { return n * 2 }");
		Process server = serve(port, "-n", "" + port, "-k", "secret", "-f", prepend, "--silent");
		try {
			ZPEProcess r = ZPEProcess.run("-n", "" + port, "-h", "127.0.0.1", "-k", "secret", "-r", "print(twice(21))", "--silent");
			assertEquals("42", r.out.trim(), r.err);
			assertEquals(0, r.exitCode);

			ZPEProcess wrong = ZPEProcess.run("-n", "" + port, "-h", "127.0.0.1", "-k", "guess", "-r", "print(1)", "--silent");
			assertEquals("Failure.", wrong.out.trim());
			assertTrue(wrong.err.contains("refused"), wrong.err);
			assertEquals(1, wrong.exitCode);
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	void plainSessionSendsEachLineUntilExit() throws Exception {
		int port = ZPEProcess.freePort();
		Process server = serve(port, "-n", "" + port, "--silent");
		try {
			ZPEProcess r = ZPEProcess.run("print(1); print(2)\nreturn 7\nprint(undefinedThing(\nexit\nprint(99)\n",
					Files.createTempDirectory("zpe-home"), "-n", "" + port, "-h", "127.0.0.1", "--silent");
			assertEquals(List.of("1", "2", "7", "Failure."), r.out.strip().lines().toList(), r.err);
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	void daemonAnswersHttpAndJsonAndGoesOnAfterABadRequest() throws Exception {
		int port = ZPEProcess.freePort();
		Process daemon = serve(port, "-l", "" + port, "--silent");
		try {
			HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
			URI base = URI.create("http://127.0.0.1:" + port + "/");
			HttpResponse<String> bad = http.send(HttpRequest.newBuilder(base).POST(HttpRequest.BodyPublishers.ofString("{\"other\": 1}")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(400, bad.statusCode());
			HttpResponse<String> body = http.send(HttpRequest.newBuilder(base).POST(HttpRequest.BodyPublishers.ofString("print(1 + 2); return 4")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("3" + System.lineSeparator() + "4", body.body());
			HttpResponse<String> query = http.send(HttpRequest.newBuilder(base.resolve("?code=print(5)")).GET().build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("5", query.body());
			HttpResponse<String> json = http.send(HttpRequest.newBuilder(base).POST(HttpRequest.BodyPublishers.ofString("{\"command\": \"print(6); return 7\"}")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("{\"output\": \"6" + System.lineSeparator().replace("\r", "\\r").replace("\n", "\\n") + "\", \"returned\": \"7\"}", json.body());
		} finally {
			daemon.destroyForcibly();
		}
	}

	@Test
	void webPageBlocksAreReplacedByWhatTheyPrinted() throws Exception {
		Path page = Files.createTempDirectory("zpe-web").resolve("page.html");
		Files.writeString(page, "<p><?yass print(6 * 7) ?></p><i><?yass x = 1 ?></i>");
		ZPEProcess r = ZPEProcess.run("-w", page.toString(), "--silent");
		assertEquals("<p>42</p><i></i>", r.out.trim(), r.err);
	}
}
