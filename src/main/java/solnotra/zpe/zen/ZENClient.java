package solnotra.zpe.zen;

import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * The ZEN client: sends YASS commands to a ZEN server.
 */
public class ZENClient {
	public ZENClient(String host, int port, ZPERuntimeEnvironment runtime) {
	}

	public ZENClient(String host, String key, int port, ZPERuntimeEnvironment runtime) {
	}

	public void openConnection() throws Exception {
	}

	public Object sendZPECommand(String command) throws Exception {
		return null;
	}

	public void openPersistentConnection() {
	}
}
