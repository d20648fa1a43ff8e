/*
 * Non-modal viewer for a written exception report. show() loads the FXML, fills a monospaced text
 * area from the file named in the parent dialog's path field, and wires the Copy and Close
 * buttons. Copy reads the same file again rather than taking the text area's contents, then places
 * the lines on the system clipboard as one string. Read errors are printed to standard error and
 * leave whatever was read so far.
 */
package application.notification;

import application.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ViewReportDialog  {

	private Stage stage;
	
	private ViewReportDialogController controller;
	
	/**
	 * The parent supplies the report path through its controller's text field, so the path is read
	 * at the moment each action runs.
	 */
	private UncaughtExceptionDialog uncaughtExceptionDialog;
	
	
	public ViewReportDialog(UncaughtExceptionDialog uncaughtExceptionDialog) {
		
		this.uncaughtExceptionDialog = uncaughtExceptionDialog;
		
	}
	
	
	private void initialise() {
		
		URL              url              = getClass().getResource("ViewReportDialog.fxml");
        FXMLLoader       fxmlLoader       = new FXMLLoader(url);

        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {

            AnchorPane          root  = fxmlLoader.<AnchorPane>load(url.openStream());
            Scene               scene = new Scene(root);

            stage = new Stage();
        	  
        	stage.getIcons().addAll(Globals.applicationIcons);
        	  
            stage.setTitle("View Exception Report");
            stage.setScene(scene);
            
            stage.initOwner(Globals.primaryStage);
            
            stage.setResizable(false);

            stage.initModality(Modality.NONE);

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
        
        initialiseTextArea();
        
	}
	
	
	private void initialiseTextArea() {
		
		// A monospaced 11 point font keeps stack-trace columns aligned.
		controller.reportTextArea.setFont(Font.font("MONOSPACED", FontWeight.NORMAL, 11));
		
		File logFile = new File(this.uncaughtExceptionDialog.controller.fileTextField.getText());
		
        try {
			BufferedReader reader = new BufferedReader(new FileReader(logFile));
			
			String line = reader.readLine();
			
			while (line != null) {
				
				line = reader.readLine();
				
				if (line != null) {
				
					controller.reportTextArea.appendText(line + "\n");
				}
			}
			
		    reader.close();
		    
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
        // Scrolling to Double.MAX_VALUE moves the view to the end of the report.
        controller.reportTextArea.setScrollTop(Double.MAX_VALUE);
	}
	
	
	private void addListeners() {
		
		controller.copyButton.setOnAction( event -> copyToClipboard());
		
		controller.closeButton.setOnAction(event -> close());
		
	}
	
	
	private void copyToClipboard() {
		
		File logFile = new File(this.uncaughtExceptionDialog.controller.fileTextField.getText());
		
        List<String> lines = new ArrayList<>();
        
        try {
			BufferedReader reader = new BufferedReader(new FileReader(logFile));
			
			String line = reader.readLine();
			
			while (line != null) {
				
				line = reader.readLine();
				
				if (line != null) {
				
					lines.add(line + "\n");
				}
			}
			
		    reader.close();
		    
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
        // Each line already carries "\n", so joining with an empty separator gives
        // newline-terminated text.
        String linesStr = String.join("", lines);
        
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        
        content.putString(linesStr);
        // Setting the content replaces whatever the system clipboard held before.
        clipboard.setContent(content);
		
	}
	
	
	private void close() {
		
		hide();
		
	}
	
	
	/**
	 * initialise must run before addListeners, because the buttons come from the controller it
	 * loads.
	 */
	public void show() {
		
		initialise();

		addListeners();
		
		stage.show();
		
	}

	
	public void hide() {
		
		stage.hide();

	}
	
}
