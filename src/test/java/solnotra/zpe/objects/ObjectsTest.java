package solnotra.zpe.objects;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.ZPEProcess;

import javax.imageio.ImageIO;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The built-in objects, each made with new and used from YASS source run with -r.
 */
class ObjectsTest {

	private static List<String> lines(String code) throws Exception {
		ZPEProcess r = ZPEProcess.run("-r", ZPEProcess.source(code), "--silent");
		assertEquals(0, r.exitCode, r.err);
		return r.out.strip().lines().toList();
	}




	@Test
	void dateIsNowByDefault() throws Exception {
		LocalDate today = LocalDate.now();
		assertEquals(List.of("" + today.getYear(), "" + today.getMonthValue(), "" + today.getDayOfMonth(), today.toString()),
				lines("d = new Date()\nprint(d.get_year())\nprint(d.get_month())\nprint(d.get_day())\nprint(d.format(\"yyyy-MM-dd\"))"));
	}

	@Test
	void valueObjectsGiveBackWhatTheyAreGiven() throws Exception {
		assertEquals(List.of("a", "[1, 2]", "#ff8800", "[10, 11, 12]", "1010", "ff", "255",
						"<h1>Hi</h1><p><b>x</b></p>", "13"),
				lines("p = new Pair(\"a\", [1, 2])\nprint(p.get_name())\nprint(p.get_value())\n"
						+ "print(new Colour(255, 136, 0).to_hex())\nprint(new Colour(\"#0A0b0c\").get_rgb())\n"
						+ "c = new Converter()\nprint(c.to_binary(10))\nprint(c.to_hexadecimal(255))\nprint(c.to_decimal(\"FF\", 16))\n"
						+ "h = new HTMLBuilder()\nh.add(\"h1\", \"Hi\")\nh.add(\"p\", new HTMLBuilder().add(\"b\", \"x\").build())\nprint(h.build())\n"
						+ "print(new Calculator().evaluate(\"2 * (3 + 4) - 1\"))"));
	}

	@Test
	void badArgumentsRaiseErrorsThatCatchBinds() throws Exception {
		List<String> out = lines("try { new Colour(\"red\") } catch (e) { print(e.get_message()) }\n"
				+ "try { new Colour(1, 2, 300) } catch (e) { print(e.get_message()) }\n"
				+ "try { new Converter().to_decimal(\"12\", 2) } catch (e) { print(e.get_message()) }\n"
				+ "try { new Calculator().evaluate(\"'a' + 'b'\") } catch (e) { print(e.get_message()) }\n"
				+ "try { new Parser().parse_json(\"{1}\") } catch (e) { print(\"json\") }\n"
				+ "try { new HTMLBuilder().add(\"<p>\", \"x\") } catch (e) { print(e.get_message()) }");
		assertEquals(6, out.size(), String.join("\n", out));
		assertTrue(out.get(0).contains("#rrggbb") && out.get(1).contains("300") && out.get(2).contains("base 2")
				&& out.get(3).contains("number") && out.get(4).equals("json") && out.get(5).contains("tag"), String.join("\n", out));
	}

	@Test
	void parserAndPointReadAndWriteJson() throws Exception {
		assertEquals(List.of("2", "{\"k\":[1,true]}"),
				lines("m = new Parser().parse_json('{\"a\": [1, 2]}')\nprint(m[\"a\"][1])\nprint(new Point().to_json({\"k\" : [1, true]}))"));
	}

	@Test
	void sequentialFileWritesAppendsAndReadsLines() throws Exception {
		String path = Files.createTempDirectory("zpe-seq").resolve("f.txt").toString().replace("\\", "/");
		assertEquals(List.of("one", "two", "three", "undefined", "mode"),
				lines("f = new SequentialFile()\nf.open(\"" + path + "\", \"w\")\nf.write_line(\"one\")\nf.write_line(\"two\")\nf.close()\n"
						+ "f.open(\"" + path + "\", \"a\")\nf.write_line(\"three\")\nf.close()\nf.open(\"" + path + "\", \"r\")\n"
						+ "for (i = 0; i < 4; i++) { print(f.read_line()) }\nf.close()\n"
						+ "try { f.open(\"" + path + "\", \"x\") } catch (e) { print(\"mode\") }"));
	}

	@Test
	void imageOpensMeasuresAndSavesInAnotherFormat() throws Exception {
		Path dir = Files.createTempDirectory("zpe-img");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("a.png").toFile());
		String d = dir.toString().replace("\\", "/");
		assertEquals(List.of("3", "2"), lines("i = new Image()\ni.open(\"" + d + "/a.png\")\nprint(i.get_width())\nprint(i.get_height())\ni.save(\"" + d + "/b.bmp\")"));
		assertEquals(3, ImageIO.read(dir.resolve("b.bmp").toFile()).getWidth());
	}

	@Test
	void socketSendsAndReceivesALine() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
					new PrintWriter(s.getOutputStream(), true).println(in.readLine().toUpperCase());
				} catch (Exception ignored) {
					// the test fails on the output
				}
			});
			echo.start();
			assertEquals(List.of("HELLO", "undefined"), lines("s = new Socket()\ns.connect(\"127.0.0.1\", " + server.getLocalPort()
					+ ")\ns.send(\"hello\")\nprint(s.receive())\nprint(s.receive())\ns.close()"));
			echo.join(5000);
		}
	}

	@Test
	void chatGPTAsksTheChatServiceOfTheSettings() throws Exception {
		int port = ZPEProcess.freePort();
		Process stub = ZPEProcess.serve(port, List.of(ZPEProcess.java(), "stubs/ChatStub.java", "" + port, "k9"));
		try {
			Path home = ZPEProcess.home("CHAT_SERVICE_URL=http://127.0.0.1:" + port + "/v1\nCHAT_SERVICE_KEY=k9\n");
			ZPEProcess r = ZPEProcess.run(null, home, "-r", ZPEProcess.source("print(new ChatGPT().ask(\"what is YASS\"))"), "--silent");
			assertEquals("You asked: what is YASS (3 words)", r.out.strip(), r.err);

			Files.writeString(home.resolve("zpe/zpe.properties"), "CHAT_SERVICE_URL=http://127.0.0.1:" + port + "/v1\nCHAT_SERVICE_KEY=bad\n");
			r = ZPEProcess.run(null, home, "-r", ZPEProcess.source("try { new ChatGPT().ask(\"x\") } catch (e) { print(e.get_message()) }"), "--silent");
			assertTrue(r.out.contains("401"), r.out + r.err);
		} finally {
			stub.destroyForcibly();
		}
	}

	@Test
	void zenClientSendsCodeToAZenServer() throws Exception {
		int port = ZPEProcess.freePort();
		Process server = ZPEProcess.serve(port, ZPEProcess.command(Files.createTempDirectory("zpe-home"), "-n", "" + port, "--silent"));
		try {
			assertEquals(List.of("42"), lines("z = new ZENClient()\nz.connect(\"127.0.0.1\", " + port + ")\nprint(z.send(\"return 6 * 7\"))\nz.close()"));
			assertTrue(lines("z = new ZENClient()\ntry { print(z.connect(\"127.0.0.1\", " + ZPEProcess.freePort() + ")) } catch (e) { print(e.get_message()) }").get(0).contains("could not be reached"));
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	void disabledObjectIsNotRegistered() throws Exception {
		ZPEProcess r = ZPEProcess.run(null, ZPEProcess.home("DISABLED_OBJECTS=Date\n"), "-r",
				ZPEProcess.source("print(new Pair(1, 2).get_value())\nprint(new Date())"), "--silent");
		assertEquals(List.of("2", "null"), r.out.strip().lines().toList(), r.err);
		assertTrue(r.err.contains("Date not found"), r.err);
	}

	@Test
	void autoGUIMovesTheMouse() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// This also opens the display from here, so that it is not reset when the ZPE process closes it.
		assertTrue(MouseInfo.getPointerInfo().getLocation().x != 37);
		List<String> command = new ArrayList<>(List.of(ZPEProcess.java(), "-Duser.home=" + Files.createTempDirectory("zpe-home"),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "solnotra.zpe.core.ZPE",
				"-r", ZPEProcess.source("a = new AutoGUI()\na.move_mouse(37, 41)\na.click()\na.type(\"Hi!\")\nprint(\"done\")"), "--silent"));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals("done", out.strip(), out);
		assertEquals(new Point(37, 41), MouseInfo.getPointerInfo().getLocation());
	}
}
