package solnotra.zpe.core;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings, version, install and the help texts, each run as a new user would in a new home.
 */
class SettingsTest {

	@Test
	void propertiesAreConfiguredListedAndSet() throws Exception {
		Path home = Files.createTempDirectory("zpe-home");
		ZPEProcess r = ZPEProcess.run(null, home, "-p");
		assertEquals(1, r.exitCode);
		assertTrue(r.err.contains("Properties file does not exist"), r.err);

		ZPEProcess.run(null, home, "--configure");
		assertTrue(Files.readString(home.resolve("zpe/zpe.properties")).contains("ERROR_LEVEL=1"));
		assertTrue(ZPEProcess.run(null, home, "-p", "-k", "ERROR_LEVEL", "-v", "3").out.contains("set to 3"));
		assertTrue(ZPEProcess.run("", home, "-p", "-k", "ERROR_LEVEL").out.contains("\"ERROR_LEVEL\" is \"3\""));
		ZPEProcess.run("2\n", home, "-p", "-k", "ERROR_LEVEL");
		assertTrue(ZPEProcess.run(null, home, "-p").out.contains("ERROR_LEVEL : 2"));
	}

	@Test
	void configShowsSettingsConstantsAndFoldersAndBadValuesAreLogged() throws Exception {
		Path home = ZPEProcess.home("PERMISSION_LEVEL_LOCKED=true\nUSER_DEFINED_PERMISSION_LEVEL=3\nERROR_LEVEL=high\n");
		Files.writeString(home.resolve("zpe/constants.properties"), "ANSWER=42\n");
		ZPEProcess r = ZPEProcess.run(null, home, "-h", "config");
		assertTrue(r.out.matches("(?s).*ERROR_LEVEL +: high.*"), r.out);
		assertTrue(r.out.matches("(?s).*ANSWER +: 42.*") && !r.out.contains("UNDEFINED"), r.out);
		assertEquals("21", ZPEProcess.run(null, home, "-r", ZPEProcess.source("print(ANSWER / 2)"), "--silent").out.trim());
		assertTrue(r.out.contains(home.resolve("zpe").resolve("plugins").toString()), r.out);

		assertEquals(0, ZPEProcess.run("-h", "config").exitCode);
		r = ZPEProcess.run("", home, "-i", "-level", "1");
		assertTrue(r.err.contains("The permission level is locked."), r.err);
		assertTrue(r.out.contains("Permission level 3"), r.out);
		assertTrue(ZPEProcess.run(null, home, "-h", "log").out.contains("ERROR_LEVEL has the invalid value \"high\""));
		Files.writeString(home.resolve("zpe/zpe.properties"), "AUTO_INCLUDE=" + ZPEProcess.source("greeting = \"included\"").replace("\\", "/"));
		assertTrue(ZPEProcess.run(null, home, "-r", ZPEProcess.source("print(greeting)")).out.contains("included"));
		assertTrue(ZPEProcess.run("-h", "log").out.contains("Log file not found"));
	}

	@Test
	void versionCopyrightChangesAndHelpText() throws Exception {
		assertTrue(ZPEProcess.run("--version").out.contains("version 1.13.9 \"Gillygate\""));
		assertTrue(ZPEProcess.run("--version", "--verbose").out.contains("Package build version                  : 410"));
		assertTrue(ZPEProcess.run("--version", "--json").out.contains("\"build\":410,"));
		assertTrue(ZPEProcess.run("--copyright").out.contains("Copyright (c)"));
		assertTrue(ZPEProcess.run("-h", "changes").out.contains("1.13.9"));
		ZPEProcess r = ZPEProcess.run();
		assertEquals(0, r.exitCode);
		assertTrue(r.out.contains("|__  /|  _ \\"), r.out);
		assertTrue(r.out.contains("You must specify a run command."), r.out);
	}

	@Test
	void installWritesPropertiesThenLauncher() throws Exception {
		Path home = Files.createTempDirectory("zpe-home");
		assertTrue(ZPEProcess.run("y\n", home, "--install").out.contains("Add --do at the end"));
		assertTrue(Files.readString(home.resolve("zpe/zpe.properties")).contains("HAS_INSTALLED_LIBRARY=true"));
		assertTrue(Files.exists(home.resolve("zpe/libraries/stdLib.yex")));
		ZPEProcess r = ZPEProcess.run(null, home, "--install", "--do");
		assertEquals(0, r.exitCode, r.err);
		assertTrue(r.err.contains("only the launcher script"), r.err);
		assertTrue(Files.readString(home.resolve("zpe/zpe")).contains("zpe.jar\" \"$@\""));
	}

	@Test
	void globalFlags() throws Exception {
		String intro = "ZPE Programming Environment (ZPE)";
		assertTrue(ZPEProcess.run("-h").out.contains(intro));
		assertFalse(ZPEProcess.run("-h", "--silent").out.contains(intro));
		assertFalse(ZPEProcess.run("-h", "-clear").out.contains(intro));
		assertTrue(ZPEProcess.run("-h", "--experimental").out.contains("Running in experimental mode!"));
		assertTrue(ZPEProcess.run("-h", "changes", "--color").out.contains("Gillygate"));
		assertTrue(ZPEProcess.run("", Files.createTempDirectory("zpe-home"), "-i", "-level", "2").out.contains("Permission level 2"));
		assertFalse(ZPEProcess.run("--install", "--do", "--error", "0").err.contains("Warning"));
	}
}
