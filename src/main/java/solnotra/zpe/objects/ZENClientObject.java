/*
 * Wraps a ZENClient behind native methods that connect to a ZEN server, send it code and close the
 * link. The connect method stores the client only after openConnection succeeds. send turns the
 * client's null result, or its failure, into a script error.
 */
package solnotra.zpe.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.zen.ZENClient;

/**
 * The built-in object ZENClient: connect(host, port [, key]) to a ZEN server, send(code) runs the
 * code there and gives its result, close() closes the connection.
 */
public class ZENClientObject extends ZPEStructure {
	private static final long serialVersionUID = 1L;

	private transient ZENClient client;

	public ZENClientObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
		super(runtime, parent, "ZENClient");
		addNativeMethod("connect", args -> {
			String host = ObjectArguments.text(args, 0, "ZENClient.connect");
			int port = ObjectArguments.integer(args, 1, "ZENClient.connect");
			// An optional third argument is passed as text to ZENClient as its key; with only two
			// arguments, the client is built without one.
			ZENClient c = args.length > 2 ? new ZENClient(host, args[2].toString(), port, runtime) : new ZENClient(host, port, runtime);
			try {
				c.openConnection();
			} catch (Exception e) {
				throw new ZPERuntimeException("ZENClient.connect: " + host + ":" + port + " could not be reached. " + e.getMessage());
			}
			// Reached only after a successful connection; a failed connect leaves any earlier
			// client stored.
			client = c;
			return new ZPEBoolean(true);
		});
		addNativeMethod("send", args -> {
			if (client == null) {
				throw new ZPERuntimeException("ZENClient.send: the client is not connected.");
			}
			Object result;
			try {
				result = client.sendZPECommand(ObjectArguments.text(args, 0, "ZENClient.send"));
			} catch (ZPERuntimeException e) {
				// A ZPERuntimeException is rethrown unchanged so its message is not wrapped a
				// second time.
				throw e;
			} catch (Exception e) {
				throw new ZPERuntimeException("ZENClient.send: " + e.getMessage());
			}
			if (result == null) {
				// sendZPECommand returns null when the client is unconnected, when the server
				// answers with an error, or after an I/O failure.
				throw new ZPERuntimeException("ZENClient.send: the command failed or the server could not be reached.");
			}
			// ZENClient returns the reply text as a String, which is wrapped here as a ZPEString.
			return result instanceof ZPEType ? (ZPEType) result : new ZPEString(result.toString());
		});
		addNativeMethod("close", args -> {
			boolean open = client != null;
			if (open) {
				client.close();
			}
			client = null;
			return new ZPEBoolean(open);
		});
	}
}
