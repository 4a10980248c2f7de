package solnotra.zpe.zen;

import solnotra.FileHelperFunctions;
import solnotra.zpe.core.ZPECapturedRun;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The ZEN server: runs the YASS commands that ZEN clients send (see ZENProtocol), each in a new
 * runtime of the server's permission level with the prepend file's code in front of it, and
 * replies with what the command printed and returned. Each connection has its own thread.
 */
public class ZENServer {
	public void Start(int port, int permissionLevel, String password, String prependFile) {
		String prefix = prependFile == null ? "" : FileHelperFunctions.readFileAsString(prependFile, "utf-8") + System.lineSeparator();
		ZENProtocol protocol = new ZENProtocol(password);
		try (ServerSocket server = new ServerSocket(port)) {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, protocol, prefix, permissionLevel)).start();
			}
		} catch (IOException e) {
			System.err.println("The ZENServer stopped: " + e.getMessage());
		}
	}

	private static void serve(Socket socket, ZENProtocol protocol, String prefix, int permissionLevel) {
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			 PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
			if (!ZENProtocol.HELLO.equals(protocol.decode(in.readLine()))) {
				out.println(ZENProtocol.REFUSED + "the key does not match the server's key.");
				return;
			}
			out.println(protocol.encode(ZENProtocol.HELLO));
			String line;
			while ((line = in.readLine()) != null) {
				String command = protocol.decode(line);
				if (command == null) {
					out.println(ZENProtocol.REFUSED + "the message could not be read with the server's key.");
					return;
				}
				ZPECapturedRun r = ZPECapturedRun.run(prefix + command, null, permissionLevel);
				out.println(protocol.encode(r.error == null ? "OK " + r.text() : "ERR " + r.error));
			}
		} catch (IOException ignored) {
			// the client went away
		}
	}
}
