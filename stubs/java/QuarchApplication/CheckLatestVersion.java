/*
 * Stand-in for the installer update of Quarch's application library (not available),
 * written from its caller (appBase.AppVersionChecker).
 */
package QuarchApplication;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Checks for a newer version of the application and, when the user agrees, downloads its
 * installer, starts it and then runs the shutdown hook (which closes the application).
 */
public class CheckLatestVersion extends Thread {
	private final String appName;
	private final Runnable shutdownHook;
	private final String currentVersion;
	private final String versionUrl;


	public CheckLatestVersion(String appName, Runnable shutdownHook, String currentVersion, String versionUrl) {
		super("CheckLatestVersion");
		setDaemon(true);
		this.appName = appName;
		this.shutdownHook = shutdownHook;
		this.currentVersion = currentVersion;
		this.versionUrl = versionUrl;
	}

	@Override
	public void run() {
		QuarchUpdateInfo updateInfo = QuarchApplication_2.getUpdateInfo(versionUrl);
		if (updateInfo == null) {
			ask(Alert.AlertType.ERROR, "Could not read the latest version of " + appName + ".");
			return;
		}
		if (updateInfo.isLatest(currentVersion).contentEquals("latest")) {
			ask(Alert.AlertType.INFORMATION, appName + " " + currentVersion + " is the latest version.");
			return;
		}
		if (updateInfo.DownloadUrl == null || updateInfo.DownloadUrl.isEmpty()) {
			ask(Alert.AlertType.ERROR, "No installer is given for " + appName + " " + updateInfo.LatestVersion + ".");
			return;
		}
		if (!ask(Alert.AlertType.CONFIRMATION, appName + " " + updateInfo.LatestVersion + " is available (this is " + currentVersion
				+ ").\nDownload and install it now? " + appName + " will close.")) {
			return;
		}

		try {
			String path = URI.create(updateInfo.DownloadUrl).getPath();
			String fileName = (path == null || path.endsWith("/")) ? "installer" : path.substring(path.lastIndexOf('/') + 1);
			File installer = new File(Files.createTempDirectory("update").toFile(), fileName);
			try (InputStream inputStream = URI.create(updateInfo.DownloadUrl).toURL().openStream()) {
				Files.copy(inputStream, installer.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			installer.setExecutable(true);
			new ProcessBuilder(installer.getAbsolutePath()).start();
		} catch (Exception exception) {
			ask(Alert.AlertType.ERROR, "Could not download or start the installer: " + exception.getMessage());
			return;
		}

		Platform.runLater(shutdownHook);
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
