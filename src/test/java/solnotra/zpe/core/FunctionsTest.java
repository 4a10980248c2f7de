/*
 * Checks the help output of -h topics and --man entries, help() and alias inside a program, and
 * commands turned off through DISABLED_COMMANDS, by searching the printed text of ZPEProcess runs.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The built-in functions: help topics, the manual, help() and alias in a program, and commands
 * switched off by DISABLED_COMMANDS.
 */
class FunctionsTest {

	@Test
	void helpTopicsListAndDescribeFunctions() throws Exception {
		assertTrue(ZPEProcess.run("-h", "commands").out.contains("exit([status])"));
		assertTrue(ZPEProcess.run("-h", "functions").out.contains("Ends the program with the exit status"));
		// An unknown topic and a bare -h both point the user to the topic names.
		assertTrue(ZPEProcess.run("-h", "nothing").out.contains("\"-h functions\""));
		assertTrue(ZPEProcess.run("-h").out.contains("\"-h keywords\""));
	}

	@Test
	void manualShowsEntryAsTextOrHtmlAndNamesUnknownFunction() throws Exception {
		assertTrue(ZPEProcess.run("--man", "exit").out.contains("Ends the program with the exit status"));
		assertTrue(ZPEProcess.run("--man", "exit", "--html").out.contains("<h2>exit([status])</h2>"));
		assertTrue(ZPEProcess.run("--man", "nothing").out.contains("No manual entry for nothing."));
	}

	@Test
	void helpAndAliasWorkInsideProgram() throws Exception {
		// help("say") must describe print through the alias. help() with no argument lists command
		// signatures, including return.
		ZPEProcess r = ZPEProcess.run("-r", ZPEProcess.source("alias say = print\nsay(\"aliased\")\nhelp(\"say\")\nhelp()"));
		assertTrue(r.out.contains("aliased"), r.out + r.err);
		assertTrue(r.out.contains("Prints the values"), r.out);
		assertTrue(r.out.contains("return([value, ...])"), r.out);
	}

	@Test
	void disabledCommandWarnsInsteadOfRunning() throws Exception {
		// ZPEProcess.home gives a home whose settings list print as disabled, so the call prints
		// nothing and a warning goes to standard error instead.
		Path home = ZPEProcess.home("DISABLED_COMMANDS=print\n");
		ZPEProcess r = ZPEProcess.run(null, home, "-r", ZPEProcess.source("print(\"hidden\")"));
		assertFalse(r.out.contains("hidden"), r.out);
		assertTrue(r.err.contains("disabled by the system properties"), r.err);
	}
}
