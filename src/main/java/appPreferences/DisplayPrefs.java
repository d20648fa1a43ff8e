/*
 * Provides the "Display" preferences page. It loads DisplayPrefs.fxml, takes its
 * DisplayPrefsController, and wires each control so that a change is written straight into the
 * AppProperties singleton, with no separate apply step. onBeforeShow snapshots the current value
 * precision, summary interval, label flag and per-control font sizes into fields.
 * restoreInitialValues writes that snapshot back into AppProperties, so cancelling undoes live
 * edits. The controller must be initialised before listeners are attached, because the listeners
 * read its spinners and choice box.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;

import properties.AppProperties;
import properties.PreferencesEditItem;

public class DisplayPrefs extends PreferencesEditItem
{
	/**
	 * Taken from the FXML loader. When loading fails the constructor returns early, so
	 * addListeners and addToolTips only run once this is set.
	 */
	private DisplayPrefsController controller;
	
	/**
	 * These fields hold the snapshot taken by saveInitialValues and replayed by
	 * restoreInitialValues. They do not follow the live controls.
	 */
	private int valuePrecision;
	private double channelSummaryUpdateInterval;
	private boolean digitalsShowLabels;
	/**
	 * Maps each control name to its font size, cut to an int from the Font's double size; for
	 * example, 11.5 is stored as 11.
	 */
	private Map<String, Integer> fontSizes;
	
	public DisplayPrefs()    
	{
		name = "Display";
		
		FXMLLoader fxmlLoader = new FXMLLoader();
        if (fxmlLoader.getDefaultClassLoader() == null)
            fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        
		URL url = this.getClass().getResource("DisplayPrefs.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
	        pane = (AnchorPane)fxmlLoader.load(url.openStream());
			controller = (DisplayPrefsController) fxmlLoader.getController();
			// initalise fills the controls from AppProperties before any listener exists, so that
			// setup does not write anything back.
			controller.initalise();
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		addListeners();
		addToolTips();
	}

	private void addListeners()
	{
		controller.spinnerValuePrecision.valueProperty().addListener(new ChangeListener<Integer>() 
		{

			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue)
			{
				setControlsValuePrecision(newValue);
			}	
		});		
		
		controller.spinnerChannelSummaryUpdateInterval.valueProperty().addListener(new ChangeListener<Double>() 
		{

			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue)
			{
				setChannelSummaryUpdateInterval(newValue);
			}	
		});
		
		controller.cbShowLabels.selectedProperty().addListener(new ChangeListener<Boolean>() 
		{
				
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
				{
					setDigitalsShowLabels(newValue);
				}	
		});
			
		// Picking a control name only moves the size spinner to that control's stored size. That
		// spinner change then fires the listener below, which writes the same size back for the
		// newly selected control.
		controller.cbControlFont.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() 
		{

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				int controlFontSize = AppProperties.getInstance().getAppFonts().getFontSize(newValue);
				controller.spinnerFontSize.getValueFactory().setValue(controlFontSize);
			}	
		});

		controller.spinnerFontSize.valueProperty().addListener(new ChangeListener<Integer>() 
		{

			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue)
			{
				// The size is stored against whichever control the choice box currently selects.
				// initalise selects index 0, so a selection exists from the start.
				String selectedCopntrolFont = controller.cbControlFont.getSelectionModel().getSelectedItem();
				AppProperties.getInstance().getAppFonts().setFontSize(selectedCopntrolFont, newValue);
			}	
		});
		
		controller.btnDefaultFontSizes.setOnAction(new EventHandler<ActionEvent>()
		{

			@Override
			public void handle(ActionEvent event)
			{
				// setToDefaults resets the stored sizes for every control. The spinner is then
				// moved to the selected control's default so the page shows the reset value.
				AppProperties.getInstance().getAppFonts().setToDefaults();
				String selectedCopntrolFont = controller.cbControlFont.getSelectionModel().getSelectedItem();
				int defaultFontSize = AppProperties.getInstance().getAppFonts().getDefaultFontSize(selectedCopntrolFont);
				controller.spinnerFontSize.getValueFactory().setValue(defaultFontSize);				
			}});		
		
	}
	
	private void addToolTips()
	{
		controller.spinnerValuePrecision.setTooltip(new Tooltip("Display precision"));
		controller.spinnerChannelSummaryUpdateInterval.setTooltip(new Tooltip("Summary/Statistics Display refresh interval"));
		controller.cbShowLabels.setTooltip(new Tooltip("Show/hide digital channel labels"));
		controller.cbControlFont.setTooltip(new Tooltip("Font used by a selected control"));
		controller.spinnerFontSize.setTooltip(new Tooltip("Font size"));
		controller.btnDefaultFontSizes.setTooltip(new Tooltip("Resets the control font sizes to their default values"));
	}

	private void setControlsValuePrecision(int newValuePrecision)
	{
		AppProperties.getInstance().setDisplayValuePrecision(newValuePrecision);
	}

	private void setChannelSummaryUpdateInterval(double newChannelSummaryUpdateInterval)
	{
		AppProperties.getInstance().setDisplayUpdateInterval(newChannelSummaryUpdateInterval);		
	}

	private void setDigitalsShowLabels(boolean digitalsShowLabels)
	{
		AppProperties.getInstance().setDigitalsShowLabels(digitalsShowLabels);
		
	}
	
	
	@Override
	public void saveInitialValues()
	{
		valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
		// Precision and interval are also pushed into the spinners so the page shows the current
		// settings when opened. Once listeners exist, this echoes the same values back to
		// AppProperties.
		controller.setValuePrecision(valuePrecision);

		channelSummaryUpdateInterval = AppProperties.getInstance().getDisplayUpdateInterval();
		controller.setChannelSummaryUpdateInterval(channelSummaryUpdateInterval);
		
		digitalsShowLabels = AppProperties.getInstance().getDigitalsShowLabels();
		
		//	Font sizes - for start
		fontSizes = new HashMap<>();
		// Sizes are copied out as ints, so the snapshot does not depend on the Font objects that
		// AppFonts holds.
		Iterator<Map.Entry<String, Font>> it = AppProperties.getInstance().getAppFonts().getAppFonts().entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Font> entry = it.next();
			fontSizes.put(entry.getKey(), (int) entry.getValue().getSize());
		}
	}

	@Override
	public void restoreInitialValues()
	{
		AppProperties.getInstance().setDisplayValuePrecision(valuePrecision);
		controller.setValuePrecision(valuePrecision);

		AppProperties.getInstance().setDisplayUpdateInterval(channelSummaryUpdateInterval);
		controller.setChannelSummaryUpdateInterval(channelSummaryUpdateInterval);
		
		AppProperties.getInstance().setDigitalsShowLabels(digitalsShowLabels);
		
		// Every saved size is replayed. A control name added to AppFonts after the snapshot keeps
		// its current size.
		Iterator<Map.Entry<String, Integer>> it = fontSizes.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Integer> entry = it.next();
			AppProperties.getInstance().getAppFonts().setFontSize(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void onBeforeShow()
	{
		// The snapshot is retaken on each showing, so restore returns to the state at the last
		// opening, not at construction.
		saveInitialValues();
	}

	@Override
	public void onClose()
	{
	}
}
