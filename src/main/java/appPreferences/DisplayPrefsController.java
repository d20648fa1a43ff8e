/*
 * Holds the controls injected from DisplayPrefs.fxml. initalise gives each spinner its range and a
 * starting value from AppProperties, and fills the control-font choice box with sorted control
 * names. The setters only move a control to a value; writing to AppProperties is left to listeners
 * that DisplayPrefs attaches afterwards. initalise must run after FXML injection, because every
 * field it touches is set by the loader.
 */
package appPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.text.Font;

import properties.AppFonts;
import properties.AppProperties;

public class DisplayPrefsController
{
    @FXML
    protected Spinner<Integer> spinnerValuePrecision;
    
    @FXML
    protected Spinner<Double> spinnerChannelSummaryUpdateInterval;
    
    @FXML
    protected CheckBox cbShowLabels;

    @FXML
    protected ChoiceBox<String> cbControlFont;
    
    @FXML
    protected Spinner<Integer> spinnerFontSize;
    
    @FXML
    protected Button btnDefaultFontSizes;
    
	protected void initalise() 
	{		
		int 						minValue;
		int 						maxValue;
		int 						initValue;
		SpinnerValueFactory<Integer>	precision_spinnerValueFactory;
		
		//	Value precision spinner
		minValue 		= 0;
		// Value precision can run from 0 to 4, starting at the stored precision.
		maxValue 		= 4;
		initValue 		= AppProperties.getInstance().getDisplayValuePrecision();
		precision_spinnerValueFactory 	= new SpinnerValueFactory.IntegerSpinnerValueFactory(minValue, maxValue, initValue);
		spinnerValuePrecision.setValueFactory(precision_spinnerValueFactory);
		spinnerValuePrecision.setEditable(true);

		double 						dminValue;
		double 						dmaxValue;
		double 						dinitValue;
		double						dincValue;
		SpinnerValueFactory.DoubleSpinnerValueFactory	update_spinnerValueFactory;
		
		//	Update interval spinner
		dminValue 		= 0.1;
		dmaxValue 		= 5.0;
		dinitValue 		= AppProperties.getInstance().getDisplayUpdateInterval();
		// A step of 0.1 between 0.1 and 5.0 gives 50 reachable values. Without setAmountToStepBy
		// the factory would step by 1.
		dincValue		= 0.1;
		update_spinnerValueFactory 	= new 
				SpinnerValueFactory.DoubleSpinnerValueFactory(dminValue, dmaxValue, dinitValue);
		update_spinnerValueFactory.setAmountToStepBy(dincValue);

		spinnerChannelSummaryUpdateInterval.setValueFactory(update_spinnerValueFactory);
		spinnerChannelSummaryUpdateInterval.setEditable(true);

		//	Show digitals labels
		cbShowLabels.setSelected(AppProperties.getInstance().getDigitalsShowLabels());
		
		//	Control fonts
		List<String> controls = new ArrayList<>();
		AppFonts appFonts = AppProperties.getInstance().getAppFonts();
		
		// Names come from the keys of the AppFonts map. They are sorted in natural String order,
		// so the list does not depend on the map's iteration order.
		Iterator<Map.Entry<String, Font>> it = appFonts.getAppFonts().entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<String, Font> entry = it.next();
			String controlName = entry.getKey();
			controls.add(controlName);
		}
		controls.sort(null);
		
		cbControlFont.getItems().addAll(controls);
		// With no fonts in AppFonts, select(0) selects nothing and get(0) further down throws
		// IndexOutOfBoundsException.
		cbControlFont.getSelectionModel().select(0);
		
		//	Control font sizes
		minValue 		= 8;
		maxValue 		= 14;
		// Sizes run from 8 to 14. The starting 10 is replaced below by the first control's stored
		// size.
		initValue 		= 10;
		SpinnerValueFactory<Integer>	fontSize_spinnerValueFactory;
		
		//	Control font size spinner
		fontSize_spinnerValueFactory 	= new SpinnerValueFactory.IntegerSpinnerValueFactory(minValue, maxValue, initValue);
		spinnerFontSize.setValueFactory(fontSize_spinnerValueFactory);
		spinnerFontSize.setEditable(true);
		
		//	Set the font size for the first control: cbControlFont.getItems().get(0)
		int appFont0Size = appFonts.getFontSize(cbControlFont.getItems().get(0));
		// No listener is attached yet when this runs, so it only sets what the spinner shows.
		spinnerFontSize.getValueFactory().setValue(appFont0Size);
	}

	protected void setValuePrecision(int valuePrecision)
	{
		// DisplayPrefs calls this to show saved or restored values. Once its listeners exist, the
		// change also reaches AppProperties through them.
		spinnerValuePrecision.getValueFactory().setValue(valuePrecision);
	}

	protected void setChannelSummaryUpdateInterval(double channelSummaryUpdateInterval)
	{
		spinnerChannelSummaryUpdateInterval.getValueFactory().setValue(channelSummaryUpdateInterval);
	}

	protected void setDigitalsShowLabels(boolean digitalsShowLabels)
	{
		cbShowLabels.setSelected(digitalsShowLabels);
		
	}
	
	
}
