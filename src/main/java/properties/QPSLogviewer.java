package properties;

import application.userMessages.UserMessageDialog;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

/**
 * This is a wrapper class for the Otros Log Viewer.
 * This class also handles the launching of the Otros Log Viewer.
 */
public class QPSLogviewer {
	
	// the file path for the logviewer
	private String logviewerFilePath = "";
	
	// return the logview file path
	public String getLogviewerFilePath() {
		return logviewerFilePath;
	}
	
	// set the logviewer file path
	public void setLogviewerFilePath(String filePath) {
		this.logviewerFilePath = filePath;
	}
	
	/**
	 * Launches the log viewer.
	 */
	public void launchLogviewer(boolean startup) {		
    	// The log file opened is taken from AppProperties, not from this object.
    	String logDir = AppProperties.getInstance().getLoggingDirectory();
    	// add a separator at the end for better compatibility of the log name with different OS type
       	if (!logDir.endsWith(File.separator)) {
       		logDir += File.separator;
       	}
		// set the log to open as QPS-0.log, although this can be changed once the log has been opened if desired		              	
      	String logFilePath = logDir + "QPS-0.log";
		try {
			// The viewer directory is read from the instance held by AppProperties, not from this
			// object's field.
			String fp = AppProperties.getInstance().getQpsLogviewer().getLogviewerFilePath();
			// check if the file path is null, if so, then do not proceed
			if (fp == null) return;
			// determine the operating system name so that the correct file can be launched
			String osName = System.getProperty("os.name").toLowerCase();
	        ProcessBuilder processBuilder;
	        // Windows runs olv.bat; any other system runs olv.sh through sh.
	        if (osName.contains("win")) {
	        	// set to the bat file name
	        	String batFilePath = fp + File.separator + "olv.bat";
	            // Create a ProcessBuilder for the starting the batch script
		        processBuilder = new ProcessBuilder(batFilePath, logFilePath);
	        } else {
	        	// set to the sh file name
	        	String shFilePath = fp + File.separator + "olv.sh";
	            // before we can run the sh file, the file must be converted for Unix type systems
	            // covert the mixed line endings in the olv.sh script to UNIX using Perl
	            processBuilder = new ProcessBuilder("perl","-p","-i","-e", "s/\\r\\n/\\n/",shFilePath);
	            // Start the process
	            Process process = processBuilder.start();
	            // Wait for the process to complete
	            int exitCode = process.waitFor();
	            // Check if the perl process was successful
	            if (exitCode == 0) {
	            	// write to the log file that the perl command has been executed
	            	AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, "Perl command executed successfully");
	            } else {
	            	// write to the log file that the perl command has not executed
	            	AppProperties.getInstance().getQPSLogger().logToDefault(Level.WARNING, "Perl command execution failed with exit code: " + exitCode);
	            }
                // Create a ProcessBuilder for the starting the sh script
	        	processBuilder = new ProcessBuilder("sh",shFilePath,logFilePath);
	        }
	        // Change the working directory
	        processBuilder.directory(new File(fp));
	        // Start the script
	        processBuilder.start();
		} catch (Exception exception) {
			// write to the log file if an issue occurred
			String logMessage = "Unable to launch log viewer. " + exception.getMessage();
			// write to the log file if an issue occurred
			AppProperties.getInstance().getQPSLogger().logToDefault(Level.WARNING, logMessage);
			// determine if a startup message should be used
			if (startup) {
				// Get the current date and time
	            LocalDateTime currentDateTime = LocalDateTime.now();
	            // Format the date and time as a string
	            String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
	            // Millisecond timestamp attached to the startup check entry.
	            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
	            String formattedDateTime = currentDateTime.format(formatter);
	            // Add the exception message to the list of startup messages
				AppProperties.getInstance().addStartupCheck(
						"WARNING",
						"Log Viewer: Please ensure the log viewer directory in the preferences is correct.",
						formattedDateTime);
			} else {
	            // pop up a message saying that we failed to launch the log viewer
	            String userMessage = "Please ensure to set the log viewer directory in the preferences.\n"; 
	            userMessage += "We recommend installing the OtrosLogViewer application.";
				UserMessageDialog.showError("Unable to launch the log viewer", userMessage);
			}
		}
	}
	
}
