package solnotra.zpe.core;

import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plug-in libraries: a zpe.lib.*.jar built here is loaded at start, and refused by the sandbox
 * when it reaches a blocked class.
 */
class PluginTest {

	private static final String PLUGIN = """
			import java.util.Map;
			import solnotra.zpe.core.*;
			import solnotra.zpe.interfaces.*;
			import solnotra.zpe.types.ZPEString;
			public class Plugin implements ZPELibrary {
				public String getName() { return "greeter"; }
				public Map<String, ZPECustomFunction> getFunctions() {
					return Map.of("greet", new ZPECustomFunction() {
						public ZPEType MainMethod(IAST a, ZPERuntimeEnvironment r) throws ZPEException, solnotra.zpe.exceptions.ExitHalt, solnotra.zpe.exceptions.BreakPointHalt {
							return new ZPEString("Hello " + ZPEKit.arguments(r, a)[0]);
						}
						public String getManualEntry() { return "greet(name)\\nGreets."; }
					});
				}
				public Map<String, Class<? extends ZPEStructure>> getObjects() { return Map.of("Greeter", Greeter.class); }
				public boolean supportsWindows() { return true; }
				public boolean supportsMacOs() { return true; }
				public boolean supportsLinux() { return true; }
				public static class Greeter extends ZPEStructure {
					public Greeter(ZPERuntimeEnvironment r, ZPEPropertyWrapper p) {
						super(r, p, "Greeter");
						addNativeMethod("name", a -> new ZPEString("I am a Greeter"));
					}
				}
			}
			""";

	/**
	 * Compiles the class Plugin from the source and jars it as zpe.lib.test.jar in the folder.
	 */
	private static void buildPlugin(String source, Path folder) throws IOException {
		Path dir = Files.createTempDirectory("zpe-plugin");
		Files.writeString(dir.resolve("Plugin.java"), source);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("surefire.test.class.path"), "-d", dir.toString(), dir.resolve("Plugin.java").toString()));
		Files.createDirectories(folder);
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("zpe.lib.test.jar")))) {
			for (String c : dir.toFile().list((d, n) -> n.endsWith(".class"))) {
				jar.putNextEntry(new JarEntry(c));
				jar.write(Files.readAllBytes(dir.resolve(c)));
			}
		}
	}

	@Test
	void pluginFunctionsAndObjectsAreUsableAndListed() throws Exception {
		Path home = Files.createTempDirectory("zpe-home");
		buildPlugin(PLUGIN, home.resolve("zpe/libraries"));
		ZPEProcess r = ZPEProcess.run(null, home, "-r", ZPEProcess.source("print(greet(\"Ann\"))\ng = new Greeter()\nprint(g.name())"));
		assertTrue(r.out.contains("Hello Ann"), r.out + r.err);
		assertTrue(r.out.contains("I am a Greeter"), r.out + r.err);
		assertTrue(ZPEProcess.run(null, home, "-h", "plugins").out.contains("zpe.lib.test.jar"));
		assertTrue(ZPEProcess.run(null, home, "--man", "greet").out.contains("Greets."));
	}

	@Test
	void sandboxRefusesPluginReachingBlockedClass() throws Exception {
		Path home = Files.createTempDirectory("zpe-home");
		buildPlugin(PLUGIN.replace("public String getName()", "public Plugin() { new java.io.File(\".\"); }\npublic String getName()"),
				home.resolve("zpe/plugins"));
		Files.writeString(home.resolve("zpe/zpe.properties"), "USE_SANDBOX=true\n");
		ZPEProcess r = ZPEProcess.run(null, home, "-r", ZPEProcess.source("print(greet(\"Ann\"))"));
		assertFalse(r.out.contains("Hello Ann"), r.out);
		String log = Files.readString(home.resolve("zpe/log.txt"));
		assertTrue(log.contains("blocked class java.io.File"), log);
		assertFalse(ZPEProcess.run(null, home, "-h", "plugins").out.contains("zpe.lib.test.jar"));
	}
}
