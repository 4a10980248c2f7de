/*
 * Runs the language core through ZPEProcess with the -r, -d and -i jobs, with a program URL, and
 * with a bare source path. The tests compare exact standard output, standard error and exit codes.
 */
package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the language core: -r, -d, -i "code", a URL and a plain source file.
 */
class CoreJobsTest {

	@Test
	void runGivesMainItsArgumentsAndPrintsWhatItReturns() throws Exception {
		// -args hands "a" and "b" to main as $args. main's return value is printed after its
		// output as "Returned: true", since the working-folder entry of $_SYSTEM is not empty.
		String file = ZPEProcess.source("function main() {\n  print(\"args: \" + $args[0] + $args[1])\n  return sizeof($_SYSTEM[\"CWD\"]) > 0\n}");
		ZPEProcess r = ZPEProcess.run("-r", file, "--silent", "-args", "a", "b");
		assertEquals("args: ab\nReturned: true\n", r.out);
		// exit(4) sets the process exit code to 4.
		assertEquals(4, ZPEProcess.run("-r", ZPEProcess.source("exit(4)"), "--silent").exitCode);
	}

	@Test
	void debugStopsAtTheBreakpointAndListsTheVariables() throws Exception {
		// Under -d the run stops at breakpoint, lists each variable as "name [function] -> value"
		// and never reaches the print. Under -r the same file skips the breakpoint and prints
		// "after".
		String file = ZPEProcess.source("function main() {\n  a = 7\n  breakpoint\n  print(\"after\")\n}");
		ZPEProcess d = ZPEProcess.run("-d", file, "--silent");
		assertTrue(d.out.contains("a [main] -> 7"), d.out);
		assertFalse(d.out.contains("after"));
		assertEquals("after\n", ZPEProcess.run("-r", file, "--silent").out);
	}

	@Test
	void oneLineOfCodeRuns() throws Exception {
		assertEquals("6\n", ZPEProcess.run("-i", "x = 2 * 3; print(x)", "--silent").out);
	}

	@Test
	void programIsReadFromAUrl() throws Exception {
		// Port 0 picks a free port, which is read back for the URL. The server is stopped in
		// finally so that a failed assertion does not leave it running.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.yas", ex -> {
			byte[] body = "print(\"from the web\")".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			ZPEProcess r = ZPEProcess.run("-r", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.yas", "--silent");
			assertEquals("from the web\n", r.out);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void plainSourceFallsBackToInterpretationWithItsExitCodes() throws Exception {
		// With no job flag the source path is interpreted. Syntax errors exit with 8 and give the
		// line number without a Java stack trace, while division by zero and a bad list index exit
		// with 9, and the index message is the only text on standard error.
		ZPEProcess ok = ZPEProcess.run(ZPEProcess.source("function main() { print(\"plain\") }"));
		assertEquals(0, ok.exitCode);
		assertTrue(ok.out.endsWith("plain\n"), ok.out);
		ZPEProcess syntax = ZPEProcess.run(ZPEProcess.source("function main() {\n  x = (1 +\n}"));
		assertEquals(8, syntax.exitCode);
		assertTrue(syntax.err.contains("Syntax error on line 3"), syntax.err);
		assertFalse(syntax.err.contains("at solnotra"), syntax.err);
		assertEquals(9, ZPEProcess.run(ZPEProcess.source("function main() { x = 1 / 0 }")).exitCode);
		ZPEProcess index = ZPEProcess.run(ZPEProcess.source("xs = [1]\nprint(xs[3])"));
		assertEquals(9, index.exitCode);
		assertEquals("Index 3 out of bounds for length 1\n", index.err);
	}
}
