package solnotra.zpe.daemon;

/**
 * The lite daemon: runs commands sent over HTTP or as JSON.
 */
public class ZPERuntimeDaemon {
	public ZPERuntimeDaemon(int permissionLevel) {
	}

	public void start() {
	}
}
