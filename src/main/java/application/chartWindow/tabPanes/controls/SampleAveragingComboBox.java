package application.chartWindow.tabPanes.controls;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.util.converter.DefaultStringConverter;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.UnitConverter;

/**
 * 
 * @brief Collection class for combo box editor and Sample Averaging Strings
 * @brief Controls Sample Averaging unit and configures its parent object
 */
public class SampleAveragingComboBox 
{	
	protected VirtualDevice virtualDevice;
	protected ComboBox<String> comboBox;
	protected SampleAveragingControl sampleAveragingControl; 	// Class that owns and controls this object
	/**
	 * Defaults to true and is not changed here. While true, entries containing "hw" are translated
	 * to times before validation.
	 */
	protected boolean supportsHWSuffix = true; 
	
	/**
	 * Constructor
	 * @param virtualDevice The base virtual device to interact with for special cases
	 * @param comboBox Base combo box to make interface out of
	 */
	public SampleAveragingComboBox(VirtualDevice virtualDevice, ComboBox<String> comboBox
									, int preferredWidth, String initialValue
									, SampleAveragingControl sampleAveragingControl)
	{
		this.virtualDevice = virtualDevice;
		this.comboBox = comboBox;
		this.sampleAveragingControl = sampleAveragingControl;
		
		// Runs from the constructor, so the owning control's RecordingStreamSampling must already
		// be set, or build fails when reading the sample list.
		build(preferredWidth, initialValue);
	}
	
	/**
	 * Build object
	 * @param preferredWidth Preferred width of the combo box
	 * @param initialValue Initial value of the combo box
	 */
	protected void build(int preferredWidth, String initialValue)
	{
		// No base combo box, create a new one
		if(comboBox == null)
		{
			comboBox = new ComboBox<String>();
		}
		
		// Make sure all the fields are the preferred width
		comboBox.setPrefWidth(preferredWidth);
		
		// Create an array for the combo box values
		ArrayList<String> sampleTimes = sampleAveragingControl.getRecordingStreamSampling().sampleAveragingList_Reduced();
		
		// Set the items of this combo box
		comboBox.setItems(FXCollections.observableArrayList( sampleTimes ));
	    
	    // Set the default value of the combo box
		comboBox.getEditor().setText(initialValue);
		
		// Create the combo box make it user inputable
	    comboBox.setEditable(true);
	    
	    // Bind string listener
		comboBox.getEditor().textProperty().addListener((obs, oldText, newText) -> 
		{
			// Cascade to value
			comboBox.setValue(newText);
			
			// Call to convert
			new CustomConverter().fromString(newText);
		});
		
	    // Custom converter
		comboBox.setConverter( new CustomConverter() );
	}
	
	/**
	 * Get the combo box
	 */
	public ComboBox<String> getComboBox()
	{
		return comboBox;
	}
	
	/**
	 * Get the value property of the combo box
	 */
	public String getValue()
	{
		return (String) comboBox.getValue();
	}
	
	/**
	 * Set the value of the combo box
	 */
	public void setValue(String value)
	{
		comboBox.setValue(value);
	}
	
	/**
	 * Enable/Disable
	 */
	public void setDisable(boolean disable)
	{
		comboBox.setDisable(disable);
	}
	
	/**
	 * Get just the time box value
	 */
	public String getTime()
	{
		String value = (String) comboBox.getValue();
		
		if( value == null || value.isEmpty())
		{
			// Falls back to the editor text while no value has been committed.
			value = comboBox.getEditor().getText();
			
			if(value == null || value.isEmpty())
			{
				return null;
			}
		}
		
		value = value.trim();
		
		// Pick off time part
		String time = UnitConverter.removeUnits(value);
		
		return time;
	}

	/**
	 * Get just the units box value
	 */
	public String getUnits()
	{
		String value = (String) comboBox.getValue();
		
		if( value == null || value.isEmpty())
		{
			value = comboBox.getEditor().getText();
			
			if(value == null || value.isEmpty())
			{
				return null;
			}
		}
		
		value = value.trim();
		
		// Pick off unit part
		String units = UnitConverter.removeNumber(value);
		
		return units;
	}
	
	/**
	 * Set user feedback if a bad entry was found
	 */
	protected void userFeedback(boolean isValid)
	{
		if( !isValid )
		{
			comboBox.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
		}
		else
		{
			comboBox.setStyle(null);
		}
	}
	
	class CustomConverter extends DefaultStringConverter
	{
		private final DefaultStringConverter converter = new DefaultStringConverter();
		
		public CustomConverter() { }
 
        @Override
        public String toString( String value ) 
        {
       		try 
            {
                return converter.toString(value);
            } 
            catch (NumberFormatException e) 
            {
                return null;
            }
        }
 
        @Override
        public String fromString(String value) 
        {
        	String fString = null;
        	
        	try 
            {
        		// If supported...
        		if (supportsHWSuffix)
        		{
	        		if ( value.toLowerCase().contains("hw") )
	        		{
	        			SampleAveraging sampleAveraging = sampleAveragingControl.getRecordingStreamSampling().getSampleAveraging();
	        			// An unrecognised hw count yields null, which is passed on to the parsing
	        			// below.
	        			String timeUnits = sampleAveraging.hwSamplesToTimeUints(value);
	        			value = timeUnits;
	        		}
        		}
        		
        		// Get the Unit converter
                String numStr = UnitConverter.removeUnits(value);
                String unitStr = UnitConverter.removeNumber(value);
                
                // Parsed only to validate. A NumberFormatException goes to the catch and marks the
                // box red.
                Double.parseDouble(numStr);
                
                UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
                
                UnitConverter unitConverter = new UnitConverter(unit);
                boolean isTimeUnit = unitConverter.isTime(unit);
                
                // We only what time units
                if( !isTimeUnit)
                {
                	// Non-time units get a red border and a null result.
                	userFeedback(false);
                	return null;
                }
                
                // Good unitstring 
                userFeedback(true);
                fString = value;
                
                // If there is a device
            	if(virtualDevice != null)
            	{
            		// Get sample timing restrictions and clamp the current values
            		RecordingStreamSampling recordingStreamSampling = sampleAveragingControl.getRecordingStreamSampling();
            		// Clamping only happens when a device is present; otherwise the typed text is
            		// returned as entered.
            		String timeClamped = recordingStreamSampling.clampTime(numStr, unitStr, true);
            		fString = timeClamped;
            	}
            	
            	// Call to the parent to return formatted value
                fString = converter.fromString(fString);
            } 
            catch ( NumberFormatException exception) 
            {
                // Returns null here unless fString was already assigned before the exception.
                userFeedback(false); // Bad value         
            }            
        	
        	return fString;
        }
	}
}
