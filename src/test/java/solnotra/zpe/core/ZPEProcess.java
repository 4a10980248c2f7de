package solnotra.zpe.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs ZPE's main class in a new JVM, as the jar runs it, with user.home in a new temporary
 * folder so that no settings leak between runs.
 */
public final class ZPEProcess {
	public final int exitCode;
	public final String out;
	public final String err;

	private ZPEProcess(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	public static ZPEProcess run(String... args) throws IOException, InterruptedException {
		return run(null, Files.createTempDirectory("zpe-home"), args);
	}

	/**
	 * @param input what standard input holds, or null for none
	 * @param home  the folder used as user.home
	 */
	public static ZPEProcess run(String input, Path home, String... args) throws IOException, InterruptedException {
		List<String> command = command(home, args);
		Path out = Files.createTempFile("zpe-out", ".txt");
		Path err = Files.createTempFile("zpe-err", ".txt");
		Process p = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		try (OutputStream stdin = p.getOutputStream()) {
			if (input != null) {
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new ZPEProcess(p.exitValue(), Files.readString(out), Files.readString(err));
	}

	/**
	 * @return the command that runs ZPE's main class headless in a new JVM with user.home at home
	 */
	public static List<String> command(Path home, String... args) {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(java(), "-Djava.awt.headless=true", "-Duser.home=" + home,
				"-cp", classPath, "solnotra.zpe.core.ZPE"));
		command.addAll(List.of(args));
		return command;
	}

	public static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/**
	 * Starts a background process and waits until the port on 127.0.0.1 accepts connections.
	 */
	public static Process serve(int port, List<String> command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket ignored = new Socket("127.0.0.1", port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		p.destroyForcibly();
		throw new AssertionError("The server did not start.");
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * @return a new user.home whose ZPE settings file holds the properties
	 */
	public static Path home(String properties) throws IOException {
		Path home = Files.createTempDirectory("zpe-home");
		Files.createDirectories(home.resolve("zpe"));
		Files.writeString(home.resolve("zpe/zpe.properties"), properties);
		return home;
	}

	/**
	 * Writes a YASS source file in a new temporary folder and returns its path.
	 */
	public static String source(String code) throws IOException {
		Path f = Files.createTempDirectory("zpe-src").resolve("program.yas");
		Files.writeString(f, code);
		return f.toString();
	}
}
