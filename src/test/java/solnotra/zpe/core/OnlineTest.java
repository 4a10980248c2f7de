/*
 * Tests the -o, --update and --zule jobs against an HTTP service started from
 * stubs/ZPEServicesStub.java as a separate Java process. It serves a temporary folder with online,
 * updates and zule subfolders filled in startServer. The service runs once for all tests.
 * home(reachable) writes settings whose three URLs point at that service, or at port 1 to make
 * connecting fail.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The online, update and ZULE jobs against the stand-in server stubs/ZPEServicesStub.java.
 */
class OnlineTest {
	/**
	 * Uses the java launcher of the running runtime, so the child processes run on the same JDK as
	 * the tests.
	 */
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	static Process server;
	static Path folder;
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		folder = Files.createTempDirectory("zpe-services");
		for (String s : new String[]{"online", "updates", "zule"}) {
			Files.createDirectories(folder.resolve(s));
		}
		Files.writeString(folder.resolve("online/hello.yas"), "function hi() {\n  return \"hi\"\n}\n");
		Files.writeString(folder.resolve("zule/mathx.yas"), "function twice(n) {\n  return n * 2\n}\n");
		Files.writeString(folder.resolve("updates/stable.properties"), "version=1.13.9.1\nname=Old\njar=old.jar\n");
		Files.writeString(folder.resolve("updates/nightly.properties"), "version=1.14.0.999999\nname=Night\njar=night.jar\n");
		Files.writeString(folder.resolve("updates/night.jar"), "nightly build");
		// Opening a socket on port 0 and closing it again yields a free port number to hand to the
		// service.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(JAVA, "stubs/ZPEServicesStub.java", String.valueOf(port), folder.toString()).redirectErrorStream(true).start();
		// The stand-in prints one line once it is listening.
		assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/** A user.home whose settings point at the stand-in (or at a closed port). */
	static Path home(boolean reachable) throws Exception {
		String base = "http://127.0.0.1:" + (reachable ? port : 1) + "/";
		return ZPEProcess.home("ONLINE_URL=" + base + "online\nUPDATE_URL=" + base + "updates\nZULE_URL=" + base + "zule\n");
	}

	@Test
	void onlineListsAndCompilesFiles() throws Exception {
		// The listing names each online file with the SHA-1 hex of its bytes. That hash then
		// fetches the file, prints its source and saves a compiled copy in zpe/libraries, while
		// adding -f drops the source from the output. A closed port must give the connection
		// error.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(folder.resolve("online/hello.yas"))));
		Path home = home(true);
		ZPEProcess list = ZPEProcess.run(null, home, "-o");
		assertTrue(list.out.contains("hello => " + hash), list.out + list.err);
		assertEquals("", list.err);
		ZPEProcess get = ZPEProcess.run(null, home, "-o", hash);
		assertTrue(get.out.contains("return \"hi\""), get.out + get.err);
		assertTrue(Files.exists(home.resolve("zpe/libraries/hello.yex")));
		assertFalse(ZPEProcess.run(null, home, "-o", hash, "-f").out.contains("return \"hi\""));
		assertTrue(ZPEProcess.run(null, home(false), "-o").err.contains("There was an error connecting to ZPE Online."));
	}

	@Test
	void zuleListsAndInstallsPackagesThatImportFinds() throws Exception {
		Path home = home(true);
		// After install, import "mathx.yex" must find the package, so twice(21) prints 42. An
		// unknown package exits with 1.
		assertTrue(ZPEProcess.run(null, home, "--zule", "list").out.contains("mathx"));
		ZPEProcess install = ZPEProcess.run(null, home, "--zule", "install", "mathx");
		assertEquals(0, install.exitCode, install.out + install.err);
		ZPEProcess use = ZPEProcess.run(null, home, "-r", ZPEProcess.source("import \"mathx.yex\"\nprint(twice(21))\n"));
		assertTrue(use.out.contains("42"), use.out + use.err);
		assertEquals(1, ZPEProcess.run(null, home, "--zule", "install", "nothere").exitCode);
	}

	@Test
	void updateComparesBuildsAndReplacesTheRunningJar() throws Exception {
		Path home = home(true);
		// ZPE runs from a jar copy in a temporary folder, so the real build is left alone.
		Path jar = Files.createTempDirectory("zpe-jar").resolve("zpe.jar");
		// Copies the compiled main classes into a jar under their paths relative to the class
		// folder, with "/" separators, so the update job has a jar file to replace.
		Path classes = Path.of(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(f));
			}
		}
		assertTrue(update(home, jar, "n\n").contains("No updates are available at this time. The latest version is 1.13.9.1 (Old)."));
		assertTrue(update(home, jar, "y\n", "-n").contains("ZPE has been updated successfully."));
		assertEquals("nightly build", Files.readString(jar));
	}

	static String update(Path home, Path jar, String input, String... flags) throws Exception {
		// The jar copy comes first on the class path, so it is the jar the update replaces. The
		// class path falls back to java.class.path outside surefire, and user.home points at the
		// test home so its settings are read.
		String classPath = jar + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new java.util.ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath, "solnotra.zpe.core.ZPE", "--update"));
		command.addAll(List.of(flags));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing standard input after the answer gives the prompt its reply and then end of
		// input.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		// The output is read to the end first, then the process must exit within 60 seconds, or
		// the test fails.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}
}
