/*
 * Saves and loads voltage patterns as text .pat files chosen through a JavaFX FileChooser. A file
 * holds sections that open with an @ tag and close with @END: SETUP, REPEAT with the repeat count
 * and mode, and one section per channel listing its rows. saveToFile writes the repeat controls
 * and each channel table's rows. loadFromFile clears the tables, then runs a small state machine
 * over the lines to rebuild PatternEntry rows and restore the repeat controls. The last folder
 * used is kept so the next dialog opens there.
 */
package application.chartWindow.tabPanes;

import application.Globals;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.stage.FileChooser;

import properties.AppProperties;

public class PatternFileIO
	{
	protected PatternsTabPane patternsTabPane = null;
	/**
	 * Same object as patternsTabPane.patternTables; both references are used to read and fill
	 * tables.
	 */
	protected PatternTables patternTables; 

	/**
	 * Starts from the previous user directory, or else the application file directory, and then
	 * follows each chosen file.
	 */
	private String patternFileDirectory;
    private String patternExt = "pat";
    private FileChooser fileChooser = new FileChooser();
    
    
	private enum LoadState {SECTIONSTART, SETUP, REPEAT, PATTERN12V, PATTERN5V, PATTERN3V3};
	
	
    /*******************************************************
	 * CTOR
	 *******************************************************/
	public PatternFileIO(PatternsTabPane patternsTabPane) 
		{
		this.patternsTabPane = patternsTabPane;
		this.patternTables = patternsTabPane.patternTables;
		AppProperties.getInstance();
		this.patternFileDirectory = AppProperties.getPreviousUserDirectory();
		if (this.patternFileDirectory == null) 
			{
			this.patternFileDirectory = AppProperties.getFileDirectory();
			}
		fileChooser.setInitialDirectory(new File(this.patternFileDirectory));
		fileChooser.getExtensionFilters().clear();
		// Clearing first leaves the single *.pat filter as the only choice.
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pattern", "*." + patternExt));
		}


	/*******************************************************
	 * load a pattern file into scene graph tables
	 *******************************************************/
	public boolean loadFromFile() 
		{
		boolean retVal = false;

		this.fileChooser.setTitle("Load Pattern File");
		String fileDirectory = this.patternFileDirectory;
		if (fileDirectory == null) 
			{
			fileDirectory = AppProperties.getPreviousUserDirectory();
			if (fileDirectory == null) 
				{
				this.patternFileDirectory = AppProperties.getFileDirectory();
				}
			}

		fileChooser.setInitialDirectory(new File(fileDirectory));
		// Null means the user cancelled; nothing is loaded and false is returned.
		File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);
		if (selectedFile != null) 
			{
			// remember user's directory
			this.patternFileDirectory = selectedFile.getParent();
			
			// read the file
			try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile)))
				{
				String line;
				int patternIdx = 0;
	
				LoadState loadState = LoadState.SECTIONSTART;
				
				// Tables are emptied before reading, so an IOException partway through leaves only
				// the rows read so far.
				this.patternsTabPane.patternTables.clearTables();
				
				while ((line = reader.readLine()) != null) 
					{
 					// ignore comment lines
					if (line.trim().startsWith("#"))
						{
						continue; // ########################  go read the next line in the file
						}
	
					// Tags are matched case-insensitively but untrimmed, so they must start at the
					// first character; @END in any state returns to section search.
					if (line.toLowerCase().startsWith("@end"))
						{
						loadState = LoadState.SECTIONSTART;
						continue; // #######################  go read the next line in the file
						}
	
					// process the line
					PatternEntry pe;
					String[] strs;
					// Unmatched lines in SECTIONSTART, and lines with the wrong number of fields
					// in other states, are ignored.
					switch(loadState)
						{							
						// look for the start of the next section
						case SECTIONSTART:	
							if (line.toLowerCase().startsWith("@SETUP".toLowerCase()))
								{
								loadState = LoadState.SETUP;
								continue; // #######################  go read the next line in the file
								}
							else if (line.toLowerCase().startsWith("@REPEAT".toLowerCase()))
								{
								loadState = LoadState.REPEAT;
								continue; // #######################  go read the next line in the file
								}
							else if (line.toLowerCase().startsWith("@12v".toLowerCase()))
								{
								loadState = LoadState.PATTERN12V;
								// Row indices restart at zero for each channel section.
								patternIdx = 0;
								continue; // #######################  go read the next line in the file
								}
							else if (line.toLowerCase().startsWith("@5v".toLowerCase()))
								{
								loadState = LoadState.PATTERN5V;
								patternIdx = 0;
								continue; // #######################  go read the next line in the file
								}
							else if (line.toLowerCase().startsWith("@3v3".toLowerCase()))
								{
								loadState = LoadState.PATTERN3V3;
								patternIdx = 0;
								continue; // #######################  go read the next line in the file
								}
							break;							
	
						case PATTERN12V:
							// Splits on a comma or a single whitespace character and needs exactly
							// three tokens. So "1ms 500 TRUE" is accepted, while a double space
							// yields an empty token and the line is skipped. The tokens become
							// "0,1ms,500mv,TRUE" for the PatternEntry parser, which strips the
							// two-character mv.
							strs = line.split(",|\\s");
							if (strs.length == 3)
								{
								pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim() + "," + strs[1].trim() + "mv," + strs[2].trim());
								// If no table exists for this channel, the row is dropped, though
								// patternIdx has already advanced.
								if (this.patternTables.isPatternTable("12v"))
									{
									this.patternTables.patternTable("12v").getTable().getItems().add(pe);
									}
								}
							break;							
	
						case PATTERN5V:
							strs = line.split(",|\\s");
							if (strs.length == 3)
								{
								pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim() + "," + strs[1].trim() + "mv," + strs[2].trim());
								if (this.patternTables.isPatternTable("5v"))
									{
									this.patternsTabPane.patternTables.patternTable("5v").getTable().getItems().add(pe);
									}
								}
							break;							
	
						case PATTERN3V3:
							strs = line.split(",|\\s");
							if (strs.length == 3)
								{
								pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim() + "," + strs[1].trim() + "mv," + strs[2].trim());
								if (this.patternTables.isPatternTable("3v3"))
									{
									this.patternsTabPane.patternTables.patternTable("3v3").getTable().getItems().add(pe);
									}
								}
							break;							
	
						case REPEAT:
							// Key=value lines; keys are compared untrimmed and case-insensitively,
							// and values are trimmed.
							strs = line.split("=");
							if (strs.length == 2)
								{
								if (strs[0].toLowerCase().equals("RepeatCount".toLowerCase()))
									{
									// set the pattern repeat count
									int strI = Integer.parseInt(strs[1].trim());
									final Integer newI = new Integer(strI);
									
									// Writes straight into the controller's spinner and combo box,
									// the same controls saveToFile reads, so saving and then
									// loading restores them.
									this.patternsTabPane.getController().patternRepeatCountSpin.getValueFactory().setValue(newI);
									}
								if (strs[0].toLowerCase().equals("RepeatMode".toLowerCase()))
									{
									// set the pattern repeat mode
									this.patternsTabPane.getController().patternRepeatModeCB.setValue(strs[1].trim());
									}
								}
							break;							
	
						case SETUP:
							strs = line.split("=");
							if (strs.length == 2)
								{
								if (strs[0].toLowerCase().equals("12Vinit".toLowerCase()))
									{
									// set the 12V init value
									}
								if (strs[0].toLowerCase().equals("5Vinit".toLowerCase()))
									{
									// set the 5V init value
									}
								if (strs[0].toLowerCase().equals("3V3init".toLowerCase()))
									{
									// set the 3V3 init value
									}
								}
							break;							
						}
					}

				reader.close();
				// Set once the whole file is read; the load button's handler then pushes the
				// tables to the device and refreshes the display.
				retVal = true;
				
				}
			catch (IOException e) 
				{
				retVal = false;
				e.printStackTrace();
				}
			}		
		
		return retVal;
		}


	/*******************************************************
	 * save the pattern to a file
	 *******************************************************/
	public boolean saveToFile() 
		{
		this.fileChooser.setTitle("Save Pattern");
        String fileDirectory = this.patternFileDirectory;
        if (fileDirectory == null) 
			{
			fileDirectory = AppProperties.getPreviousUserDirectory();
			if (fileDirectory == null) 
				{
				this.patternFileDirectory = AppProperties.getFileDirectory();
				}
			}
        fileChooser.setInitialDirectory(new File(fileDirectory));
        // Null means the user cancelled and nothing is written.
        File selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);
        if (selectedFile != null) 
        	{
        	// remember user's directory
            patternFileDirectory = selectedFile.getParent();
    
            // ensure the .pat extension used
            if(!selectedFile.getName().endsWith("." + patternExt))
            	{
                // A name without .pat gets it appended, so "run" is saved as "run.pat".
                selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + patternExt);
            	}
            
            // writeSettings to the file
            try 
            	{
        		FileWriter fw;
				fw = new FileWriter(selectedFile);
            	final BufferedWriter bw = new BufferedWriter(fw);
            	
            	// write the file header
            	bw.write("#!qps.PowerPattern.2\r\n");
            	bw.write("\r\n");
                 
                // write setup section
              	bw.write("@SETUP\r\n");
                // Each init key is written with ? as its value.
                bw.write("12Vinit=?\r\n");
               	bw.write("5Vinit=?\r\n");
               	bw.write("3V3init=?\r\n");
               	bw.write("@END\r\n");
               	bw.write("\r\n");

                // write repeat section
             	bw.write("@REPEAT\r\n");
             	bw.write("RepeatCount=" + Integer.toString(this.patternsTabPane.getController().patternRepeatCountSpin.getValue()) + "\r\n");
            	bw.write("RepeatMode=" + this.patternsTabPane.getController().patternRepeatModeCB.getValue() + "\r\n");
               	bw.write("@END\r\n");
            	bw.write("\r\n");
            	
            	// write the pattern entries
                Map<String, PatternTableControl> patternTablesMap = this.patternTables.getPatternTables();
                // One section per map entry, in the map's iteration order. The key becomes the
                // tag, and loadFromFile recognises only 12v, 5v and 3v3, case-insensitively.
                Iterator<Map.Entry<String, PatternTableControl>> it = patternTablesMap.entrySet().iterator();
                while (it.hasNext()) {
                	Map.Entry<String, PatternTableControl> entry = it.next();
                	String channel = entry.getKey();
                	PatternTableControl patternTable = entry.getValue();

                	bw.write("@" + channel + "\r\n");
                	
                	// write each row of the pattern
                    ObservableList<PatternEntry> items = patternTable.getTable().getItems();
                    for (PatternEntry pe: items) 
                    	{
                        // Each row becomes <time><units> <voltage> TRUE|FALSE, the three-token
                        // form the loader splits.
                        String peStr = pe.asFileString();
                        bw.write(peStr + "\r\n");
                    	}  
                    
                    bw.write("@END\r\n");
                    bw.write("\r\n");
                    }  

            	// Closing the BufferedWriter also closes the FileWriter it wraps.
            	bw.flush();
            	bw.close();
            	}
            catch (IOException e) 
            	{
				e.printStackTrace();
            	}
        	}		
		return false;
		}
	

	}
