/*
 * Stand-in for the update check of Quarch's application library (not available),
 * written from its caller (appBase.AppVersionChecker).
 */
package QuarchApplication;

import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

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
			ask(Alert.AlertType.ERROR, "Could not read the latest version of " + appName + ".");
		} else if (updateInfo.isLatest(currentVersion).contentEquals("latest")) {
			ask(Alert.AlertType.INFORMATION, appName + " " + currentVersion + " is the latest version.");
		} else {
			ask(Alert.AlertType.INFORMATION, appName + " " + updateInfo.LatestVersion + " is available (this is " + currentVersion + ").");
		}
	}

	// Shows a message on the FX thread and waits for it; true when the user pressed OK
	private boolean ask(Alert.AlertType alertType, String message) {
		FutureTask<Boolean> task = new FutureTask<>(() -> {
			Alert alert = new Alert(alertType, message);
			alert.setTitle(appName + " Update");
			alert.setHeaderText(null);
			Optional<ButtonType> result = alert.showAndWait();
			return result.isPresent() && result.get() == ButtonType.OK;
		});
		Platform.runLater(task);
		try {
			return task.get();
		} catch (Exception exception) {
			return false;
		}
	}

}
