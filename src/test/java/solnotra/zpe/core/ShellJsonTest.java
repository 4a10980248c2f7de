package solnotra.zpe.core;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The interactive shell (-i) and JSON jobs (-j).
 */
class ShellJsonTest {

	private static ZPEProcess shell(String input) throws Exception {
		return ZPEProcess.run(input, Files.createTempDirectory("zpe-home"), "-i");
	}

	@Test
	void shellKeepsStateSurvivesErrorsAndEndsAtExit() throws Exception {
		ZPEProcess r = shell("x = 21\nfunction f(a) { return a * x }\nprint(f(2))\nprint(nope(\nx + 1\nhelp()\nexit()\nprint(\"after\")\n");
		assertTrue(r.out.contains("> 42"), r.out + r.err);
		assertTrue(r.out.contains("> 22"), r.out);
		assertTrue(r.out.contains("exit([status])"), r.out);
		assertTrue(r.err.contains("Error"), r.err);
		assertFalse(r.out.contains("after"), r.out);
		r = shell("print(\"last\")\n");
		assertEquals(0, r.exitCode);
		assertTrue(r.out.contains("last"), r.out);
	}

	@Test
	void jsonJobRunsFileWithParamsAndWritesOutput() throws Exception {
		Path dir = Files.createTempDirectory("zpe-job");
		String program = ZPEProcess.source("function main() { return $args[0] + $args[1] }");
		Path job = dir.resolve("job.json");
		Path out = dir.resolve("out.txt");
		Files.writeString(job, "{\"file\": \"" + program + "\", \"params\": [40, 2], \"output\": \"" + out + "\"}");
		ZPEProcess r = ZPEProcess.run("-j", job.toString());
		assertEquals(0, r.exitCode, r.err);
		assertEquals("42", Files.readString(out));
		assertTrue(ZPEProcess.run("-j", "--info").out.contains("The JSON file should have the following syntax"));
	}

	@Test
	void malformedJsonJobFails() throws Exception {
		Path job = Files.createTempFile("job", ".json");
		Files.writeString(job, "{\"file\": \"a.yas\", \"params\": [1,]}");
		ZPEProcess r = ZPEProcess.run("-j", job.toString());
		assertNotEquals(0, r.exitCode);
		assertTrue(r.err.contains("MalformedJSONException: Unexpected character ']' at character 32."), r.err);
	}
}
