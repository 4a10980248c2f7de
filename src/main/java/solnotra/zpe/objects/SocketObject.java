/*
 * Holds one TCP socket together with a UTF-8 line reader and writer over it. The connect method
 * builds all three after closing any earlier connection. send and receive reach the socket through
 * connected, which fails when no socket is held. close releases everything and reports whether a
 * connection existed.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The built-in object Socket: a TCP connection that sends and receives lines of text.
 * connect(host, port), send(text) writes text and a line end, receive() reads one line (undefined
 * when the other side has closed), close().
 */
public class SocketObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	/**
	 * Socket, reader and writer are transient, so a deserialized object starts unconnected.
	 */
	private transient Socket socket;
	private transient BufferedReader in;
	private transient PrintWriter out;

	public SocketObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "Socket");
		addNativeMethod("connect", args -> {
			String host = ObjectArguments.text(args, 0, "Socket.connect");
			int port = ObjectArguments.integer(args, 1, "Socket.connect");
			close();
			try {
				socket = new Socket();
				// The connect attempt waits at most 10000 ms before failing.
				socket.connect(new InetSocketAddress(host, port), 10000);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Autoflush is on, so each println in send is flushed at once.
				out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			} catch (IOException | IllegalArgumentException e) {
				// Discards the half-built socket so the object stays unconnected after a failure.
				close();
				throw new ZPERuntimeException("Socket.connect: " + host + ":" + port + " could not be reached. " + e.getMessage());
			}
			return new ZPEBoolean(true);
		});
		addNativeMethod("send", args -> {
			connected("send").println(ObjectArguments.text(args, 0, "Socket.send"));
			// PrintWriter swallows I/O errors, and checkError reports whether one has occurred;
			// once set, that flag keeps later sends returning false.
			return new ZPEBoolean(!out.checkError());
		});
		addNativeMethod("receive", args -> {
			connected("receive");
			try {
				String line = in.readLine();
				// A null line means the peer closed its side, and the script sees UNDEFINED.
				return line == null ? ZPECore.UNDEFINED : new ZPEString(line);
			} catch (IOException e) {
				throw new ZPERuntimeException("Socket.receive: " + e.getMessage());
			}
		});
		addNativeMethod("close", args -> new ZPEBoolean(close()));
	}

	private PrintWriter connected(String method) {
		if (socket == null) {
			throw new ZPERuntimeException("Socket." + method + ": the socket is not connected.");
		}
		return out;
	}

	private boolean close() {
		boolean open = socket != null;
		try {
			if (open) {
				// Closing the socket also closes its input and output streams.
				socket.close();
			}
		} catch (IOException e) {
			// A failed close is only logged, so close never throws.
			ZPECore.log(e.getMessage());
		}
		socket = null;
		in = null;
		out = null;
		return open;
	}
}
