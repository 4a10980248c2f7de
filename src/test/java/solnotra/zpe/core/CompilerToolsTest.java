/*
 * Runs the ZPE command line as a separate process through ZPEProcess to check the compile, run,
 * library, cache, transpiler and code-view jobs by the text and exit codes they produce. Each test
 * gets a fresh temporary home folder, writes its sources and any zpe/ settings into it with write,
 * then calls zpe with the command-line arguments. zpe turns each argument into text and hands it
 * to ZPEProcess.run together with that folder. The shared APP program has a known output, and
 * several tests match against that output.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The compiler tools: compiling to .yex and running it, compiled libraries, the cache, and the
 * -a, -b, -s, -t, -u and -e views of a program.
 */
class CompilerToolsTest {

	/**
	 * main prints LIMIT (2 * 3 + 1 = 7), add(2, 3) = 5 and the x field of new Point(4, 5) = 4, so
	 * a run shows "limit 7 sum 5 x 4", then $args as a list. The -u and -e tests rely on its four
	 * top-level statements, in this order: the assignment, add, the record, and main.
	 */
	private static final String APP = """
			LIMIT = 2 * 3 + 1
			/** Adds two numbers. */
			function add(a, b) { return a + b }
			record Point { x = 0; y = 0 }
			function main() {
			  print("limit " + LIMIT + " sum " + add(2, 3) + " x " + new Point(4, 5).x)
			  print($args)
			}
			""";

	/**
	 * JUnit creates a new folder for each test. zpe passes it to ZPEProcess.run, so the
	 * zpe/zpe.properties, zpe/libraries, zpe/cache and zpe/transpilers paths that tests write or
	 * check under it are the ones the process uses.
	 */
	@TempDir
	Path home;

	/**
	 * Creates the parent folders first, so nested names such as "files/data.txt" or
	 * "zpe/zpe.properties" can be written in one call; an existing file is overwritten.
	 */
	private Path write(String name, String code) throws Exception {
		Path f = home.resolve(name);
		Files.createDirectories(f.getParent());
		Files.writeString(f, code);
		return f;
	}

	/**
	 * Each argument goes through toString, so Path values can be passed as they are. input is the
	 * text given to the process, or null for none.
	 */
	private ZPEProcess zpe(String input, Object... args) throws Exception {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = args[i].toString();
		}
		return ZPEProcess.run(input, home, a);
	}

	@Test
	void compiledProgramRunsWithArgumentsAndInfo() throws Exception {
		Path out = home.resolve("app.yex");
		// The three input lines answer the compiler's questions: "My App" and "Alice" come back
		// later in the --info output. -o is given without an extension, and the file is expected
		// at app.yex.
		ZPEProcess c = zpe("My App\nn\nAlice\n", "-c", write("app.yas", APP), "-o", home.resolve("app"));
		assertTrue(c.out.contains("Status code: 0x00"), c.out + c.err);
		// Arguments after the .yex path reach the program as $args, which prints as "[x, y]".
		ZPEProcess r = zpe(null, out, "x", "y");
		assertTrue(r.out.contains("limit 7 sum 5 x 4") && r.out.contains("[x, y]"), r.out + r.err);
		ZPEProcess info = zpe(null, out, "--info");
		assertTrue(info.out.contains("Compiled file name   : My App") && info.out.contains("author : Alice"), info.out);
	}

	@Test
	void keyEncryptsProgramAndFilesTravelInside() throws Exception {
		Path data = write("files/data.txt", "kept");
		// The password has non-ASCII letters. The files folder packed with -f is deleted before
		// the run, so the "kept" text found afterwards must come from inside safe.yex.
		zpe(null, "-c", write("app.yas", APP), "-o", home.resolve("safe"), "-k", "pässwörd", "-optimise", "true", "-f", data.getParent(), "--silent");
		Files.delete(data);
		Files.delete(data.getParent());
		ZPEProcess r = zpe(null, home.resolve("safe.yex"), "-k", "pässwörd", "z");
		assertTrue(r.out.contains("limit 7 sum 5 x 4") && r.out.contains("[z]"), r.out + r.err);
		assertEquals("kept", Files.readString(data));
		// Cutting the compiled file to its first 100 bytes gives a damaged program, which must end
		// with exit code 8.
		Files.write(home.resolve("bad.yex"), Arrays.copyOf(Files.readAllBytes(home.resolve("safe.yex")), 100));
		assertEquals(8, zpe(null, home.resolve("bad.yex")).exitCode);
		// A wrong key and no key at all are both expected to exit with 1 and name the password on
		// standard error, without ever printing the program's output.
		for (ZPEProcess refused : new ZPEProcess[]{zpe(null, home.resolve("safe.yex"), "-k", "wrong"), zpe(null, home.resolve("safe.yex"))}) {
			assertEquals(1, refused.exitCode);
			assertTrue(refused.err.contains("password") && !refused.out.contains("limit"), refused.out + refused.err);
		}
	}

	@Test
	void compilesAFolderAndReportsFaults() throws Exception {
		// helper is defined in a.yas and called from b.yas, so compiling the folder must join its
		// files into one program.
		write("dir/a.yas", "function helper() { return \"from b\" }");
		write("dir/b.yas", "function main() { print(helper()) }");
		zpe(null, "-c", home.resolve("dir"), "-o", home.resolve("dir.yex"), "--silent");
		assertTrue(zpe(null, home.resolve("dir.yex")).out.contains("from b"));
		// A syntax error gives status 0x01 and top-level code with no main gives 0x02. Functions
		// with no main also give 0x01, together with a hint to use --library.
		assertTrue(zpe(null, "-c", write("bad.yas", "function main() { print( }"), "--silent").out.contains("Status code: 0x01"));
		assertTrue(zpe(null, "-c", write("top.yas", "print(1)"), "--silent").out.contains("Status code: 0x02"));
		ZPEProcess noMain = zpe(null, "-c", write("lib.yas", "function f() { }"), "--silent");
		assertTrue(noMain.out.contains("Status code: 0x01") && noMain.out.contains("--library"), noMain.out);
	}

	@Test
	void importsCompiledLibraryAndListsItsDocumentation() throws Exception {
		String lib = "RATE = 3\n/** Triples a number. */\nfunction triple(n) { return n * RATE }\nprivate function hidden() { }";
		// The library is compiled into zpe/libraries so that import "maths" finds it by its bare
		// name. The second import uses the full path with the alias m; with RATE 3, triple(2) +
		// m.triple(4) = 6 + 12 = 18.
		Path yex = home.resolve("zpe/libraries/maths.yex");
		Files.createDirectories(yex.getParent());
		zpe(null, "-c", write("maths.yas", lib), "-o", yex, "--library", "--silent");
		ZPEProcess r = zpe(null, "-r", write("use.yas", "import \"maths\"\nfunction main() {\nimport \"" + yex + "\" as m\nprint(triple(2) + m.triple(4))\n}"), "--silent");
		assertEquals("18", r.out.trim(), r.out + r.err);
		// The documentation listing shows the documented function with its comment and parameters,
		// and leaves out the private function.
		ZPEProcess doc = zpe(null, "-h", "doc", "-f", yex, "--silent");
		assertTrue(doc.out.contains("[+] triple:\nTriples a number.\nParameters: n"), doc.out);
		assertFalse(doc.out.contains("hidden"), doc.out);
	}

	@Test
	void cacheCompilesAndRunsFromIt() throws Exception {
		// USE_ZPEC=true turns the cache on. The cached file is named by the SHA-1 of the source's
		// absolute path plus ".yex".
		write("zpe/zpe.properties", "USE_ZPEC=true\n");
		Path src = write("app.yas", APP);
		assertTrue(zpe(null, "-r", src, "--silent").out.contains("limit 7"));
		String cached = solnotra.HelperFunctions.sha1(src.toAbsolutePath().toString()) + ".yex";
		assertTrue(Files.exists(home.resolve("zpe/cache/" + cached)));
		Files.writeString(src, APP.replace("limit", "bound"));
		// Setting the source's time five seconds ahead makes it newer than the cached copy; "bound
		// 7" then shows that the changed source was used instead of the old cache.
		Files.setLastModifiedTime(src, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertTrue(zpe(null, "-r", src, "--silent").out.contains("bound 7"));
	}

	@Test
	void analysesValidAndInvalidCode() throws Exception {
		assertTrue(zpe(null, "-a", write("ok.yas", APP), "--silent").out.contains("is valid code"));
		assertTrue(zpe(null, "-a", write("bad.yas", "x = ("), "--silent").out.contains("has errors"));
	}

	@Test
	void printsTokenBytes() throws Exception {
		Path f = write("b.yas", "x = 5");
		// -b prints one hex byte for each of the three tokens of "x = 5"; with -v, each byte is
		// followed by its token kind in brackets.
		assertEquals("fb 37 05", zpe(null, "-b", f, "--silent").out.trim());
		assertEquals("fb (identifier) 37 (=) 05 (integer)", zpe(null, "-b", f, "-v", "--silent").out.trim());
	}

	@Test
	void tokensAndCleanedCodeThatStillRuns() throws Exception {
		Path f = write("s.yas", "// note\nx  =  'a ${b}' /* c */\nfunction main() {\n\n  print(x + \"\\\"q\\\"\")\n}\n");
		// -s prints the tokens with single spaces and no comments. The single-quoted string
		// becomes double-quoted with "$" escaped, so ${b} stays literal text.
		assertEquals("x = \"a \\${b}\" function main ( ) { print ( x + \"\\\"q\\\"\" ) }", zpe(null, "-s", f, "--silent").out.trim());
		// With -c, -s prints compact code instead. Running that code must still print "a ${b}"
		// followed by the escaped quotes, so nothing that matters was lost.
		String clean = zpe(null, "-s", f, "-c", "--silent").out;
		assertFalse(clean.contains("note") || clean.contains("c */") || clean.contains("  "), clean);
		assertEquals("a ${b}\"q\"", zpe(null, "-r", write("clean.yas", clean), "--silent").out.trim());
	}

	@Test
	void printsTree() throws Exception {
		String out = zpe(null, "-t", write("t.yas", "x = 5"), "--silent").out;
		// Each tree node shows its kind with its number, plus the node's value or id where it has
		// one.
		assertTrue(out.contains("assign (16)") && out.contains("integer (5) value=5") && out.contains("id=x"), out);
	}

	@Test
	void unfoldsInWordsAndHtml() throws Exception {
		Path f = write("u.yas", APP);
		String words = zpe(null, "-u", f, "--silent").out;
		// -u numbers the top-level statements of APP and describes each one in words, with the
		// node kind and its number.
		assertTrue(words.contains("1. assign (16): stores the value of an expression with + (34) in the variable LIMIT"), words);
		assertTrue(words.contains("2. function (12): defines the function add(a, b) with a body of 1 statement(s)"), words);
		assertTrue(words.contains("3. record (110): defines the record Point with 2 field(s)"), words);
		String html = zpe(null, "-u", f, "--html", "--silent").out;
		// With --html, the same list comes as an ordered list with each node kind in bold.
		assertTrue(html.contains("<ol>") && html.contains("<li><b>function (12)</b>: defines the function main()"), html);
	}

	@Test
	void exportsThroughTranspilerPlugin() throws Exception {
		// The plugin walks the top-level nodes through next and writes "def " and the id for type
		// 12, or the type number otherwise. For APP that gives 16, def add, 110 and def main, and
		// the expected "class My:" shows that only "My" of "My.Class" reaches transpile.
		Path src = Files.createDirectories(home.resolve("transpiler-src")).resolve("Transpiler.java");
		Files.writeString(src, """
				import solnotra.zpe.core.IAST;
				public class Transpiler implements solnotra.zpe.interfaces.ZPESyntaxTranspiler {
					public String getLanguageName() { return "Echo"; }
					public String transpile(IAST code, String name) {
						StringBuilder s = new StringBuilder("class " + name + ":");
						for (IAST n = code; n != null; n = n.next) s.append(" ").append(n.type == 12 ? "def " + n.id : "" + n.type);
						return s.toString();
					}
				}
				""");
		// Needs a JDK compiler. surefire.test.class.path supplies the project classes so IAST and
		// ZPESyntaxTranspiler resolve, and a result of 0 means it compiled. With no -d, the class
		// file lands next to the source, where the jar step reads it.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("surefire.test.class.path"), src.toString()));
		Path jar = Files.createDirectories(home.resolve("zpe/transpilers")).resolve("echo.jar");
		try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(jar))) {
			j.putNextEntry(new JarEntry("Transpiler.class"));
			j.write(Files.readAllBytes(src.resolveSibling("Transpiler.class")));
		}
		Path f = write("e.yas", APP);
		// -t picks the plugin whose getLanguageName matches "Echo". The result is both printed and
		// written to the -o file.
		ZPEProcess r = zpe(null, "-e", f, "-t", "Echo", "-n", "My.Class", "-o", home.resolve("out.txt"), "--silent");
		assertEquals("class My: 16 def add 110 def main", r.out.trim(), r.out + r.err);
		assertEquals("class My: 16 def add 110 def main", Files.readString(home.resolve("out.txt")));
		assertTrue(zpe(null, "-e", f, "-t", "Nope", "--silent").out.contains("transpiler was not found"));
	}
}
