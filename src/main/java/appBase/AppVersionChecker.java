package appBase;

import TelroLor.TelroLorController;
import TelroLor.TelroLor_2;

import QuarchApplication.CheckLatestVersion;
import QuarchApplication.QuarchApplication_2;
import QuarchApplication.QuarchUpdateInfo;

import application.Globals;
import application.qpsMainController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

/**
 * This class checks if a new version of QPS is available on the web and uses the result to appropriately set the
 * update button on the common connection screen
 *
 */
public class AppVersionChecker {
  private qpsMainController mainController;
  private String currentVersion = AppVersion.getAppVersion();
  private String latestVersionUrl = "https://updates.acme.example/software_update/qps/current_version.xml";

  public AppVersionChecker(qpsMainController mainController) {
    this.mainController = mainController;
  }

  /**
   * Main entry point of class.
   */
  public void checkLatestVersion() {
    // A null result means the update information could not be fetched; the button is then left as
    // it is and no click handler is attached.
    QuarchUpdateInfo updateInfo = QuarchApplication_2.getUpdateInfo(latestVersionUrl);
    if (updateInfo == null) {
      return;
    }

    // Only the exact answer "latest" counts as up to date; any other string from isLatest shows
    // the update button.
    boolean isLatest = updateInfo.isLatest(currentVersion).contentEquals("latest");

    TelroLor_2 CCS = mainController.getCCS();
    TelroLorController controller = CCS.getController();
    Button updateButton = controller.getUpdateButton();

    if (isLatest) {
      updateButton.setVisible(false);
    } else {
      updateButton.setVisible(true);

      // At this point it is known that are not using the latest version of QPS.

      // Need to check whether this installation uses the installer or was installed using the Python script
      boolean isPythonInstallation = isPythonInstallation();
      // Python installations get a dialog pointing to the downloads page. Installer installations
      // get an in-app update that can shut the application down.
      if (isPythonInstallation) {
        pythonInstallationUpdate();
        return;
      }
      installerUpdate();
    }
  }

  /**
   * This method reads the InstallType.dat file and returns whether or not this installation was through the Python
   * script. This is necessary to know for updates.
   *
   * @return True if using Python installation, false when using installer
   */
  public boolean isPythonInstallation() {
    // The install directory is the folder holding the running jar or class directory. The path
    // comes from a URL, so "%20" is turned back into a space; other escapes are left as they are.
    File appJarFile = new File(qpsMainController.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    String appDir = appJarFile.getParent();
    appDir = appDir.replace("%20", " ");

    File[] dirFiles = new File(appDir).listFiles();
    File installTypeFile = null;

    // Iterate through files and check for InstallType.dat file
    for (int i=0; i<dirFiles.length; i++) {
      File file = dirFiles[i];
      boolean isFile = file.isFile();
      if (!isFile) {
        continue;
      }

      String fileName = file.getName();
      if (fileName.equals("InstallType.dat")) {
        installTypeFile = file;
        break;
      }
    }

    // With no InstallType.dat the installation is treated as Python-based; only an explicit
    // "Installer" value yields false.
    if (installTypeFile == null) {
      boolean retVal = true;
      return retVal;
    }

    // Open file and read its contents
    String installationType = null;

    try(BufferedReader reader = new BufferedReader(new FileReader(installTypeFile))) {
      String line;
      while((line = reader.readLine()) != null) {
        int installTypeIndex = line.indexOf("InstallType");
        int equalsIndex = line.indexOf("=");

        // Every line must contain both "InstallType" and "=". The first line lacking either ends
        // the read as a Python installation. For "InstallType = Installer", the text after "="
        // trims to "Installer". If several lines qualify, the last one wins.
        if ((installTypeIndex == -1) || (equalsIndex == -1)) {
          boolean retVal = true;
          return retVal;
        }

        if ((installTypeIndex == -1) || (equalsIndex == -1)) {
          continue;
        }

        installationType = line.substring(equalsIndex+1);
        installationType = installationType.trim();
      }
    } catch (IOException e) {
      boolean retVal = true;
      return retVal;
    }

    if (installationType == null) {
      boolean retVal = true;
      return retVal;
    }

    boolean retVal;
    if (installationType.equals("Installer")) {
      retVal = false;
    } else {
      retVal = true;
    }
    return retVal;
  }

  /**
   * Update method for those using the python installation
   */
  private void pythonInstallationUpdate() {

    TelroLor_2 CCS = mainController.getCCS();
    TelroLorController controller = CCS.getController();
    Button updateButton = controller.getUpdateButton();

    updateButton.setVisible(true);
    updateButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        PythonInstallUpdateDialog dialog = new PythonInstallUpdateDialog();
        dialog.displayDialog(Globals.primaryStage);
      }
    });
  }

  /**
   * Update method for use when using the installer.
   * This method displays an update dialog when clicked.
   */
  private void installerUpdate() {
    TelroLor_2 CCS = mainController.getCCS();
    TelroLorController controller = CCS.getController();
    Button updateButton = controller.getUpdateButton();
    // One shutdown task is built when the handler is attached and handed to CheckLatestVersion on
    // every click.
    QPSShutdown qpsShutdown = new QPSShutdown(mainController);

    updateButton.setVisible(true);

    updateButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        CheckLatestVersion checkLatest = new CheckLatestVersion("Acme Power Studio",
                qpsShutdown, currentVersion, latestVersionUrl);
        checkLatest.start();
      }
    });
  }

  class QPSShutdown implements Runnable {
    private qpsMainController mainController;
    public QPSShutdown(qpsMainController mainController) {
      this.mainController = mainController;
    }

    /**
     * Order matters: the controller shuts down first, then the main window closes, then QIS stops,
     * and finally the JVM exits with status 0.
     */
    public void run() {
      mainController.shutdown();
      Globals.primaryStage.close();
      mainController.shutdownQIS();
      System.exit(0);
    }
  }
}
