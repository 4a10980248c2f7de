package solnotra.zpe.core;

/**
 * Checks for and installs new versions of ZPE.
 */
class ZPEUpdater {
	private static ZPEUpdater instance;

	static ZPEUpdater getInstance() {
		if (instance == null) {
			instance = new ZPEUpdater();
		}
		return instance;
	}

	void checkForUpdate(boolean nightly) {
	}

	boolean isUpdateAvailable() {
		return false;
	}

	String getUpdateVersionNumber() {
		return "";
	}

	String getUpdateVersionName() {
		return "";
	}

	void runUpdate(boolean nightly) throws Exception {
	}
}
