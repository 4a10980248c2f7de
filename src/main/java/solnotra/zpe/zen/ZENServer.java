package solnotra.zpe.zen;

/**
 * The ZEN server: runs the YASS commands that ZEN clients send.
 */
public class ZENServer {
	public void Start(int port, int permissionLevel, String password, String prependFile) {
	}
}
