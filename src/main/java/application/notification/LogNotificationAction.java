/*
 * Handles a click on a log notification: it fades the toast, clears the handler's showing flag and
 * pending reset timer, then opens a read-only window with the text of the last file in the
 * logger's list. Reading goes through readFromInputStream, and display goes through
 * showTextAreaWindow, which pins the window to the bottom-right corner of the main stage. A
 * missing file or a read error ends the handler quietly and opens no window.
 */
package application.notification;

import application.Globals;
import application.qpsMainController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

import properties.AppProperties;
import properties.QPSLogger;

public class LogNotificationAction extends NotificationAction {

	
	public  LogNotificationAction(NotificationHandler notificationHandler, Notifications notifications) {
		super(notificationHandler, notifications);
	}
	

	@Override
	public void handle(ActionEvent event) {
		
		notifications.hideAfter(Duration.seconds(1));
		
		// Clearing the flag here lets a new notification show straight away. The timer is then
		// cancelled so its pending task cannot clear a flag set by a later notification.
		notificationHandler.setIsNotificationShowing(false);
		
		notificationHandler.cancelNotificationTimer();
		
		QPSLogger qpsLogger = AppProperties.getInstance().getQPSLogger();
		
		ArrayList<File> logFiles = qpsLogger.logFiles();
		
		// An empty list means there is no log to show, so no window opens.
		if (logFiles.isEmpty()) return;
		
		// The last entry is taken as the file to show; the order of the list comes from the
		// logger.
		File latestLogFile = logFiles.get(logFiles.size()-1);
		
		try {
			
			InputStream inputStream = new FileInputStream(latestLogFile);
			
			String logText = readFromInputStream(inputStream);
			
			showTextAreaWindow(logText);
			
			notifications.hideAfter(Duration.seconds(1));
			
		} catch (FileNotFoundException e) {
			
			return;
			
		} catch (IOException e) {
			
			return;
			
		}
		
	}
	
	
	/**
	 * Reads line by line and adds "\n" after each line, so every line ending becomes "\n". The
	 * reader uses the platform default charset, and try-with-resources closes the stream passed
	 * in, even when reading fails.
	 */
	private String readFromInputStream(InputStream inputStream) throws IOException {
		
		StringBuilder resultStringBuilder = new StringBuilder();
		
	    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
	    	
	        String line;
	        
	        while ((line = br.readLine()) != null) {
	            
	        	resultStringBuilder.append(line).append("\n");
	        }
	    }
	    
	    return resultStringBuilder.toString();
	}
	

	/**
	 * Example placement: a main window at (100, 50) sized 1600x1000 gives x = 100 + 1600 - 600 - 5
	 * = 1095 and y = 50 + 1000 - 800 - 5 = 245, so the popup sits 5 pixels inside the lower-right
	 * corner.
	 */
	private void showTextAreaWindow(String logText) {
		
		int popupWidth = 600;
		int popupHeight = 800;
		
		int borderThickness = 5;
		
        Pane root = new Pane();
        Scene scene = new Scene(root, popupWidth, popupHeight);
        Stage stage = new Stage();
        
        stage.setTitle("Logging Notification");
        // The icon path is resolved relative to the main controller's class package.
        stage.getIcons().add(new Image(qpsMainController.class.getResourceAsStream("icons/QPS_16x16.png")));
        stage.setScene(scene);
        stage.setResizable(false);
        
        TextArea textArea  = new TextArea();
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setText(logText);
        
        ScrollPane scrollPane = new ScrollPane();
        
        scrollPane.setContent(textArea);
        // Fitting both ways makes the text area fill the scroll pane, so the text area's own
        // scroll bars handle long logs.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setPrefWidth(popupWidth);
        scrollPane.setPrefHeight(popupHeight);
        
        VBox vBox = new VBox();
        
        vBox.getChildren().add(scrollPane);
        
        root.getChildren().add(vBox);
        
        // Place the popup at the bottom right corner of the main window
        double winX = Globals.primaryStage.getScene().getWindow().getX();
        double winY = Globals.primaryStage.getScene().getWindow().getY();
        
        double winW = Globals.primaryStage.getScene().getWindow().getWidth();
        double winH = Globals.primaryStage.getScene().getWindow().getHeight();
        
        stage.setX(winX + winW - popupWidth - borderThickness);
        stage.setY(winY + winH - popupHeight - borderThickness);
        
        stage.setWidth(popupWidth);
        stage.setHeight(popupHeight);
        
        stage.show();
        
	}

	
}
