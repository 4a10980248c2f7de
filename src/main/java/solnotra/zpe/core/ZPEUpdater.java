package solnotra.zpe.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Checks for and installs new versions of ZPE. The update service at ZPEInstance.UPDATE_URL holds
 * stable.properties and nightly.properties, each with the version (its last part is the build
 * number), name and jar of the latest build of that channel, and the jars themselves.
 */
class ZPEUpdater {
	private static ZPEUpdater instance;
	private Properties latest;
	private boolean latestIsNightly;

	static ZPEUpdater getInstance() {
		if (instance == null) {
			instance = new ZPEUpdater();
		}
		return instance;
	}

	/**
	 * Reads the description of the latest build of the channel. When the service cannot be
	 * reached, an error is printed and no update is available.
	 */
	void checkForUpdate(boolean nightly) {
		latest = new Properties();
		latestIsNightly = nightly;
		try {
			latest.load(new ByteArrayInputStream(ZPEOnline.download(ZPEInstance.UPDATE_URL + "/" + (nightly ? "nightly" : "stable") + ".properties")));
		} catch (IOException e) {
			System.err.println("The ZPE Updater service could not be reached. " + e.getMessage());
		}
	}

	/**
	 * @return whether the latest build (of the stable channel unless checked otherwise) has a
	 * higher build number than the running one
	 */
	boolean isUpdateAvailable() {
		if (latest == null) {
			checkForUpdate(false);
		}
		String version = getUpdateVersionNumber();
		try {
			return Integer.parseInt(version.substring(version.lastIndexOf('.') + 1)) > Integer.parseInt(ZPECore.getBuildVersion());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	String getUpdateVersionNumber() {
		return latest == null ? "" : latest.getProperty("version", "").trim();
	}

	String getUpdateVersionName() {
		return latest == null ? "" : latest.getProperty("name", "").trim();
	}

	/**
	 * Downloads the latest jar of the channel and puts it in place of the running jar.
	 */
	void runUpdate(boolean nightly) throws Exception {
		if (latest == null || latestIsNightly != nightly) {
			checkForUpdate(nightly);
		}
		String jar = latest.getProperty("jar", "").trim();
		if (jar.isEmpty()) {
			throw new IOException("The update service offers no jar.");
		}
		File target = new File(ZPEInstance.getJarExecPath());
		if (!target.isFile() || !target.getName().endsWith(".jar")) {
			throw new IOException("ZPE is not running from a jar file, so it cannot be replaced.");
		}
		byte[] data = ZPEOnline.download(ZPEInstance.UPDATE_URL + "/" + jar);
		Path temporary = Files.createTempFile(target.getParentFile().toPath(), "zpe-update", ".jar");
		Files.write(temporary, data);
		Files.move(temporary, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
