/*
 * Non-modal window shown after an uncaught exception. It lets the user pick a .log path, write a
 * report of the thread and throwable, view that report, and then continue or shut the application
 * down. show() must be called first: it stamps the time, loads the FXML and controller in
 * initialise, then wires the buttons in addListeners. The report path lives in the controller's
 * text field, which generateReport reads and ViewReportDialog reads again through the protected
 * controller field. After a successful report the path controls lock and only viewing stays
 * enabled.
 */
package application.notification;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import src.com.quarch.utils.Utilities;

public class UncaughtExceptionDialog  {

	private Stage stage;
	
	/**
	 * Protected so ViewReportDialog in the same package can read the chosen report path from its
	 * text field.
	 */
	protected UncaughtExceptionDialogController controller;
	
	private Thread thread;
	
	private Throwable exception;
	
	/**
	 * Set once in show(), then used both for the default file name and as the value passed to the
	 * report generator, so both carry the same time.
	 */
	private String timestampDialogShown;
	
	
	public UncaughtExceptionDialog(Thread thread, Throwable exception) {
		
		this.thread = thread;
		this.exception = exception;
		
	}
	
	
	private void initialise() {
		
		URL              url              = getClass().getResource("UncaughtExceptionDialog.fxml");
        FXMLLoader       fxmlLoader       = new FXMLLoader(url);

        // Sets a class loader for FXML only when none is set, leaving any loader chosen elsewhere
        // in place.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {

            AnchorPane          root  = fxmlLoader.<AnchorPane>load(url.openStream());
            Scene               scene = new Scene(root);

            stage = new Stage();
        	  
        	stage.getIcons().addAll(Globals.applicationIcons);
        	  
            stage.setTitle("Unexpected Application Exception");
            stage.setScene(scene);
            
            stage.initOwner(Globals.primaryStage);
            
            stage.setResizable(false);

            stage.initModality(Modality.NONE);

            // Closing the window from the title bar only hides the stage, the same as Continue.
            stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    hide();
                }
            });

        } catch (IOException ex) {
        	
            ex.printStackTrace();
            
            return;
        }
    
        controller = fxmlLoader.getController();
        
        // The path field is read-only and changes only through the file chooser, so typed text
        // cannot reach generateReport.
        controller.fileTextField.setEditable(false);
        controller.fileTextField.setText(initialFilePath());
        controller.fileTextField.setDisable(false);
        
        controller.fileButton.setDisable(false);
        
        controller.generateReportButton.setDisable(false);
        
        // Viewing stays off until a report has been written.
        controller.viewReportButton.setDisable(true);
        
        controller.continueButton.requestFocus();
        
	}
	
	
	private void addListeners() {
		
		controller.fileButton.setOnAction(     event -> fileSelection());
		
		controller.generateReportButton.setOnAction(event -> generateReport());
		
		controller.viewReportButton.setOnAction(    event -> viewReport());
		
		controller.continueButton.setOnAction(      event -> continueApp());
		
		controller.exitAppButton.setOnAction(      event -> exitApp());
		
	}
	
	
	private void fileSelection() {
		
		FileChooser fileChooser = new FileChooser();

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Log Files", "*.log")
            );
        
		// A save dialog lets the user name a new file. Cancelling returns null and leaves the
		// field as it is.
		File selectedFile = fileChooser.showSaveDialog(stage);
		
		if (selectedFile == null) return;
		
		String         filePath = selectedFile.getAbsolutePath();
		Optional<String> extension = Utilities.extension(filePath);
		
		// Appends ".log" only when the name has no extension, so "report" becomes "report.log" but
		// "report.txt" is kept.
		if (!extension.isPresent()) {
			
			filePath = filePath + ".log";
		}

		controller.fileTextField.setText(filePath);
		
	}
	
	
	private void generateReport() {

		String reportFile = controller.fileTextField.getText().trim();
		
		// A blank path marks the field with a red border and stops here; the style is cleared
		// again once a non-blank path is given.
		if (reportFile.isEmpty()) {
			
			String invalidStyle = "-fx-text-box-border: red; -fx-focus-color: red;";
			
			controller.fileTextField.setStyle(invalidStyle);
			
			return;
			
		}
		
		controller.fileTextField.setStyle(null);

		UncaughtExceptionLog uncaughtExceptionLog = new UncaughtExceptionLog(thread, exception);
		
		uncaughtExceptionLog.setReportFile(reportFile);
		
		// Generation builds the report and writing saves it. Each failure shows its own error
		// alert and leaves the controls enabled for another try.
		boolean genOK = uncaughtExceptionLog.generate(timestampDialogShown);
		
		if (!genOK) {
			
			Alert alert = new Alert(Alert.AlertType.ERROR);
			
		    alert.initOwner(Globals.primaryStage);
			
			alert.setTitle("Generate Exception Report");
			
			alert.setHeaderText("Exception Report Error");
			
			String userMessage = "Failed to generate the exception report.";
			
			alert.setContentText(userMessage);
			
			alert.showAndWait();
			
			return;
		}
		
		boolean writeOK = uncaughtExceptionLog.write();
		
		if (!writeOK) {
			
			Alert alert = new Alert(Alert.AlertType.ERROR);
			
		    alert.initOwner(Globals.primaryStage);
			
			alert.setTitle("Generate Exception Report");
			
			alert.setHeaderText("Exception Report Error");
			
			String userMessage = "Failed to write the exception report.";
			
			alert.setContentText(userMessage);
			
			alert.showAndWait();
			
			return;
		}
		
		// Locking the path after success keeps the viewed file the one just written.
		controller.fileTextField.setDisable(true);
		
		controller.fileButton.setDisable(true);
		
		controller.generateReportButton.setDisable(true);
		
		controller.viewReportButton.setDisable(false);
		
	}
	
	
	
	private void viewReport() {

		ViewReportDialog viewReportDialog = new ViewReportDialog(this);

		viewReportDialog.show();
		
	}
	

	private void continueApp() {
		
		hide();
		
	}
	
	
	/**
	 * The dialog is hidden before shutdown is requested on the main controller.
	 */
	private void exitApp() {
		
		hide();
		
		Globals.qpsMainController.shutdown();
		
	}
	
	
	/**
	 * Builds the default path in the temp directory, adding a separator when the property lacks
	 * one. For example, "/tmp" becomes "/tmp/", followed by "qps_exception_report_", the show
	 * timestamp and ".log".
	 */
	private String initialFilePath() {
		
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (!tmpDir.endsWith(File.separator)) {
			tmpDir = tmpDir + File.separator;
		}
		
		String filePath = tmpDir + "qps_exception_report_" + timestampDialogShown + ".log";
	
		return filePath;
	}
	
	
	public void show() {

		// The pattern has no colons or spaces, so the stamp can be placed in a file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		timestampDialogShown = sdf.format(timestamp);
		
		initialise();

		addListeners();
		
		stage.show();
		
	}

	
	public void hide() {
		
		stage.hide();
		
	}

}
