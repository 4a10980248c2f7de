package solnotra.zpe.zen;

import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The ZEN client: sends YASS commands to a ZEN server (see ZENProtocol) and gives back what each
 * printed and returned. A failed command is reported on standard error and gives a null result.
 */
public class ZENClient {
	private final String host;
	private final int port;
	private final ZENProtocol protocol;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	public ZENClient(String host, int port, ZPERuntimeEnvironment runtime) {
		this(host, null, port, runtime);
	}

	public ZENClient(String host, String key, int port, ZPERuntimeEnvironment runtime) {
		this.host = host;
		this.port = port;
		this.protocol = new ZENProtocol(key);
	}

	/**
	 * Connects and greets the server. When that fails, the client stays unconnected and the
	 * IOException that tells why is thrown.
	 */
	public void openConnection() throws Exception {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			out.println(protocol.encode(ZENProtocol.HELLO));
			if (!ZENProtocol.HELLO.equals(receive())) {
				throw new IOException("The server at " + host + ":" + port + " is not a ZENServer.");
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * @return what the command printed and returned, or null when it failed
	 */
	public Object sendZPECommand(String command) throws Exception {
		if (socket == null) {
			return null;
		}
		try {
			out.println(protocol.encode(command));
			String reply = receive();
			if (reply.startsWith("OK ")) {
				return reply.substring(3);
			}
			System.err.println(reply.startsWith("ERR ") ? reply.substring(4) : reply);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			close();
		}
		return null;
	}

	/**
	 * Sends each line of standard input and prints each reply, until the input ends, the line
	 * "exit" is read or the connection is lost.
	 */
	public void openPersistentConnection() {
		try {
			openConnection();
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (socket != null && (line = stdin.readLine()) != null && !line.trim().equals("exit")) {
				if (!line.isBlank()) {
					Object result = sendZPECommand(line);
					System.out.println(result == null ? "Failure." : result);
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		close();
	}

	private String receive() throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new IOException("The ZENServer closed the connection.");
		}
		if (line.startsWith(ZENProtocol.REFUSED)) {
			throw new IOException("The ZENServer refused the connection: " + line.substring(ZENProtocol.REFUSED.length()));
		}
		String message = protocol.decode(line);
		if (message == null) {
			throw new IOException("The ZENServer's reply could not be read with this key.");
		}
		return message;
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
			// already closed
		}
		socket = null;
	}
}
