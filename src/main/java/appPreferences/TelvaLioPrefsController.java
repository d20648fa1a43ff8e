/*
 * Holds the chart-axes controls injected from TelvaLioPrefs.fxml. initalise fills the time-unit
 * choice box with four unit strings from TimeUnit plus "hms", and gives both spinners their
 * ranges. Nothing is read from AppProperties here; TelvaLioPrefs sets the values when the page is
 * shown.
 */
package appPreferences;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import src.com.quarch.utils.TimeUnit;

public class TelvaLioPrefsController
{
    @FXML
    protected ChoiceBox<String> cbTimeUnits;

    @FXML
    protected Spinner<Integer> spinPrecision;

    @FXML
    protected CheckBox cbHostTime;

    @FXML
    protected Spinner<Integer> spinnerYAxesPrecision;

	
	public void initalise() 
	{					
		//
		//	Time units
		//
		cbTimeUnits.setItems(FXCollections.observableArrayList(
				TimeUnit.TimeUnits.NANOSECONDS.getUnit(), 
				TimeUnit.TimeUnits.MICROSECONDS.getUnit(), 
				TimeUnit.TimeUnits.MILLISECONDS.getUnit(),
				TimeUnit.TimeUnits.SECONDS.getUnit(),
				"hms"));	
				
    	//
    	//	Precision spinner
    	//
    	SpinnerValueFactory<Integer> spinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 9);
    	// Time precision ranges from 0 to 9 and starts at the minimum, 0.
    	spinPrecision.setValueFactory(spinnerValueFactory);
    	
    	cbHostTime.setSelected(false);
    	
    	//	Y-Axes precision
    	SpinnerValueFactory<Integer> yAxesputValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 6, 3);
    	// Y-axis precision ranges from 0 to 6 and starts at 3.
    	spinnerYAxesPrecision.setValueFactory(yAxesputValueFactory);	
	}
}
