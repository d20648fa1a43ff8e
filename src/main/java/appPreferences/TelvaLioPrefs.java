/*
 * Builds the "Chart Axes" preferences page from TelvaLioPrefs.fxml. It connects the page's
 * controls to x-axis time units, time precision, host-time display and y-axis precision in
 * AppProperties, and applies each change immediately. The time-unit choice box holds real units
 * plus an extra "hms" entry, which turns HH:MM:SS display on instead of changing units.
 * onBeforeShow captures the current settings and pushes them into the controls.
 * restoreInitialValues writes the captured settings back to AppProperties.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

import src.com.quarch.utils.TimeUnit;

public class TelvaLioPrefs extends PreferencesEditItem
{
	private TelvaLioPrefsController controller;
	/**
	 * These fields are captured by saveInitialValues and hold the state to return to on restore,
	 * not the live state.
	 */
	private TimeUnit.TimeUnits save_xAxisTimeUnits;
	private int save_xAxisTimePrecision;
	private boolean save_DisplayAsHHMMSS;
	private boolean displayHostTime;
	private int save_yAxisPrecision;
	
	public TelvaLioPrefs()
	{
		name = "Chart Axes";
		
		// Load chart axes prefs
        FXMLLoader fxmlLoader = new FXMLLoader();
        if (fxmlLoader.getDefaultClassLoader() == null)
            fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        
		URL url = this.getClass().getResource("TelvaLioPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            pane = (AnchorPane)fxmlLoader.load(url.openStream());
            controller = (TelvaLioPrefsController) fxmlLoader.getController();
            controller.initalise();
            
        	// Choosing "hms" only sets the HH:MM:SS flag and leaves the stored unit as it was. Any
        	// other string clears the flag and stores the unit that TimeUnits.makeTimeUnits parses
        	// from it.
        	controller.cbTimeUnits.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
        		if ("hms".equals(newValue))
        		{
        			AppProperties.getInstance().setxAxisDisplayAsHHMMSS(true);
        		}
        		else
        		{
        			AppProperties.getInstance().setxAxisDisplayAsHHMMSS(false);
        			AppProperties.getInstance().setxAxisTimeUnits(TimeUnit.TimeUnits.makeTimeUnits(newValue));
        		}
        	});

        	// The listener is on the value factory's property, which initalise has already
        	// created, so it is never null here.
        	controller.spinPrecision.getValueFactory().valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) -> {
        		AppProperties.getInstance().setxAxisTimePrecision(newValue);
        	});

        	controller.cbHostTime.selectedProperty().addListener(new ChangeListener<Boolean>() 
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                	AppProperties.getInstance().setDisplayHostTime(newValue);
                }
            });
        	
        	controller.spinnerYAxesPrecision.getValueFactory().valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) -> {
        		AppProperties.getInstance().setyAxisPrecision(newValue);
        	});
        	

        	
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
                
        // Reached only after loading succeeded, because the catch returns first.
        addToolTips();
	}

	private void addToolTips()
	{
		controller.cbTimeUnits.setTooltip(new Tooltip("Time units"));
		controller.spinPrecision.setTooltip(new Tooltip("Time display precision"));
		controller.cbHostTime.setTooltip(new Tooltip("Display host time"));
		controller.spinnerYAxesPrecision.setTooltip(new Tooltip("Axes precision"));

	}

	@Override
	public void saveInitialValues()
	{
		save_xAxisTimeUnits = AppProperties.getInstance().getxAxisTimeUnits();
		save_DisplayAsHHMMSS = AppProperties.getInstance().getxAxisDisplayAsHHMMSS();
		// When HH:MM:SS is on, "hms" is shown whatever the stored unit is. The unit is still
		// captured above, so restore can return to it.
		if (save_DisplayAsHHMMSS) 
		{
			AppProperties.getInstance().setxAxisDisplayAsHHMMSS(true);
			controller.cbTimeUnits.setValue("hms");
		}
		else
		{
			// Setting the choice box fires the listener above, which writes the same setting back
			// to AppProperties.
			controller.cbTimeUnits.setValue(save_xAxisTimeUnits.getUnit());
		}
		save_xAxisTimePrecision = AppProperties.getInstance().getxAxisTimePrecision();
		// Pushing each captured value into its control also fires that control's listener, which
		// echoes the value back to AppProperties.
		controller.spinPrecision.getValueFactory().setValue(save_xAxisTimePrecision);
		
		displayHostTime = AppProperties.getInstance().getDisplayHostTime();
		controller.cbHostTime.setSelected(displayHostTime);
		
		save_yAxisPrecision = AppProperties.getInstance().getyAxisPrecision();
		controller.spinnerYAxesPrecision.getValueFactory().setValue(save_yAxisPrecision);
	}

	@Override
	public void restoreInitialValues()
	{
		// Only AppProperties is restored. The controls pick the values up again the next time
		// onBeforeShow calls saveInitialValues.
		AppProperties.getInstance().setxAxisTimeUnits(save_xAxisTimeUnits);
		AppProperties.getInstance().setxAxisDisplayAsHHMMSS(save_DisplayAsHHMMSS);
		AppProperties.getInstance().setxAxisTimePrecision(save_xAxisTimePrecision);
		AppProperties.getInstance().setDisplayHostTime(displayHostTime);
		AppProperties.getInstance().setyAxisPrecision(save_yAxisPrecision);
	}

	@Override
	public void onBeforeShow()
	{
		// The capture is retaken on every showing, so restore goes back to the state at the last
		// opening.
		saveInitialValues();
	}
	
	@Override
	public void onClose()
	{
	}


}
