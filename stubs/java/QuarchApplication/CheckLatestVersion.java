/*
 * Stand-in for the update check of Quarch's application library (not available),
 * written from its caller (appBase.AppVersionChecker).
 */
package QuarchApplication;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Checks for a newer version of the application and reports what the version file says: that this
 * is the latest version, or which newer version is available. No update server exists here, so
 * nothing is downloaded or installed, and the shutdown hook is not run.
 */
public class CheckLatestVersion extends Thread {
	private final String appName;
	private final String currentVersion;
	private final String versionUrl;


	public CheckLatestVersion(String appName, Runnable shutdownHook, String currentVersion, String versionUrl) {
		super("CheckLatestVersion");
		setDaemon(true);
		this.appName = appName;
		this.currentVersion = currentVersion;
		this.versionUrl = versionUrl;
	}

	@Override
	public void run() {
		QuarchUpdateInfo updateInfo = QuarchApplication_2.getUpdateInfo(versionUrl);
		if (updateInfo == null) {
			show(Alert.AlertType.ERROR, "Could not read the latest version of " + appName + ".");
		} else if (updateInfo.isLatest(currentVersion).contentEquals("latest")) {
			show(Alert.AlertType.INFORMATION, appName + " " + currentVersion + " is the latest version.");
		} else {
			show(Alert.AlertType.INFORMATION, appName + " " + updateInfo.LatestVersion + " is available (this is " + currentVersion + ").");
		}
	}

	// Shows a message on the FX thread
	private void show(Alert.AlertType alertType, String message) {
		Platform.runLater(() -> {
			Alert alert = new Alert(alertType, message);
			alert.setTitle(appName + " Update");
			alert.setHeaderText(null);
			alert.showAndWait();
		});
	}

}
