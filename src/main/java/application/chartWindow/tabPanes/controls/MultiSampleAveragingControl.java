/*
 * Lays out the sample-time controls for a multi-rate device in a shared VBox. One row holds group
 * 0's combo box, a multi-rate placeholder, a settings button that opens the live multi-rate
 * pop-over, and a label. Group 0's combo drives the others: a selection there is copied to every
 * other group's combo unless the pop-over is open. Disabling, default resets and lookups all go
 * through the caller's per-group map. buildUI must run before setDisable, because buildUI is what
 * obtains the pop-over.
 */
package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;

import java.util.Iterator;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import zenteRix.virtualDevice.VirtualDevice;

public class MultiSampleAveragingControl extends SampleAveragingControl {

	/**
	 * The map is keyed by group number. buildUI needs an entry for group 0, and lookups by a
	 * missing group get null from the map.
	 */
	private Map<Integer, SingleSampleAveragingControl> multiRateControls;
	private Button settingsButton;
	private Label groupSampleTimesLabel;
	private MultirateLivePopOver multiratePopOver;
	private MultirateDummyControl multirateDummyControl;
	
	public MultiSampleAveragingControl(VirtualDevice virtualDevice, ChartWindowController chartWindowController, VBox sampleAveragingVBox, Map<Integer, SingleSampleAveragingControl> multiRateControls) {
		super(virtualDevice, chartWindowController, sampleAveragingVBox);
		this.multiRateControls = multiRateControls;
	}

	/**
	 * Returns the same map given to the constructor, not a copy, so changes made through it affect
	 * this control.
	 */
	public Map<Integer, SingleSampleAveragingControl> getControls() {
		return multiRateControls;
	}

	@Override
	public void buildUI() {
		HBox hboxGrps = new HBox();
		hboxGrps.setSpacing(5);
		hboxGrps.setAlignment(Pos.CENTER_LEFT);
		Label label = new Label("Sample Time");
		hboxGrps.getChildren().add(label);

		// Clearing first lets buildUI run again to rebuild the box without duplicating rows.
		sampleAveragingVBox.getChildren().clear();
		sampleAveragingVBox.setSpacing(5);
		sampleAveragingVBox.setPadding(new Insets(5, 10, 0, 10));
		sampleAveragingVBox.getChildren().add(hboxGrps);
		
		// Only group 0's combo is placed in the visible row; the other groups' combos are not
		// added here.
		SingleSampleAveragingControl control0 = multiRateControls.get(0);
		ComboBox<String> combo0 = control0.getSampleAveragingComboBox().getComboBox();

		HBox hbox = new HBox();
		hbox.setSpacing(5);
		hbox.setAlignment(Pos.CENTER_LEFT);
		
		hbox.getChildren().add(combo0);
		
		int numGroups = multiRateControls.size();

		// The placeholder is given group 0's combo and the group count, and its dummyControl node
		// sits beside that combo in the same row.
		multirateDummyControl = new MultirateDummyLabelHoverControl(chartWindowController, combo0, Color.BLACK, numGroups);
		Node multirateComboBox = multirateDummyControl.dummyControl();
		hbox.getChildren().add(multirateComboBox);
		
		int buttonWH = 18;
		settingsButton = new Button();
		settingsButton.setPrefWidth(buttonWH);
		settingsButton.setPrefHeight(buttonWH);
		settingsButton.setMaxWidth(buttonWH);
		settingsButton.setMaxHeight(buttonWH);
	        
        double factor = 1.0;

        double imageW = 20;
        double imageH = 20;
        
        double imageWidth = factor * imageW;
        double imageHeight = factor * imageH;
        
         
        // The icon is loaded at 20 by 20 (factor 1.0 leaves it unscaled) with ratio preserved and
        // smoothing, then fitted down to the 18 pixel button.
        Image settingsImage = new Image(this.getClass().getResource("/application/icons/ic_settings_20px.png").toExternalForm(), imageWidth, imageHeight, true, true);
        ImageView imageView = new ImageView(settingsImage);
        imageView.setPreserveRatio(true);
        imageView.setFitHeight(buttonWH);
        imageView.setFitWidth(buttonWH);
        settingsButton.setGraphic(imageView);
		settingsButton.setTooltip(new Tooltip("Multi-Rate Sample Averaging Settings"));
		hbox.getChildren().add(settingsButton);
		
		sampleAveragingVBox.getChildren().add(hbox);

		groupSampleTimesLabel = new Label();
		hbox.getChildren().add(groupSampleTimesLabel);

		// The pop-over comes from the chart window's sample-time object and must be a
		// MultirateLivePopOver, or this cast throws ClassCastException.
		multiratePopOver = (MultirateLivePopOver)chartWindowController.getChartWindowSampleTime().getMultiratePopOver();
		settingsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				multiratePopOver.show(settingsButton);
			}
		});
		
		//Add listener to group 0
		combo0.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {
				// While the pop-over is open, a change in group 0 is not copied, so the other
				// groups keep their own selections.
				if (multiratePopOver.isShowing() == true) {
					return;
				}
				Iterator<Map.Entry<Integer, SingleSampleAveragingControl>> it = multiRateControls.entrySet().iterator();
				while (it.hasNext()) {
		        	Map.Entry<Integer, SingleSampleAveragingControl> entry = it.next();
		        	SingleSampleAveragingControl singleSampleAveragingControl = entry.getValue();
		        	ComboBox<String> combo = singleSampleAveragingControl.getSampleAveragingComboBox().getComboBox(); 
		        	// The reference comparison skips group 0's own combo; with groups 0, 1 and 2,
		        	// choosing a value in group 0 selects the same string in groups 1 and 2.
		        	if (combo != combo0) {
		        		combo.getSelectionModel().select(newSelection);
		        	}
		        }
			}
		});
		
	}
		
	@Override
	public void setDisable(boolean disable) {
		Iterator<Map.Entry<Integer, SingleSampleAveragingControl>> it = multiRateControls.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<Integer, SingleSampleAveragingControl> entry = it.next();
        	entry.getValue().setDisable(disable);
        }
        // multiratePopOver is only assigned in buildUI, so calling this earlier throws
        // NullPointerException.
        multiratePopOver.setDisable(disable);
	}

	@Override
	public SingleSampleAveragingControl singleSampleAveragingControl(int group) {
    	SingleSampleAveragingControl singleSampleAveragingControl  = multiRateControls.get(group); 
		return singleSampleAveragingControl;
	}

	@Override
	public SampleAveragingComboBox sampleAveragingComboBox(int group) {
    	SingleSampleAveragingControl singleSampleAveragingControl  = multiRateControls.get(group);
    	if (singleSampleAveragingControl == null) {
    		return null;
    	}
		return singleSampleAveragingControl.getSampleAveragingComboBox();
	}

	@Override
	public void setToDefault(int group) {
    	// The group must be present in the map; an unknown group throws NullPointerException here,
    	// whereas sampleAveragingComboBox returns null for it.
    	SingleSampleAveragingControl singleSampleAveragingControl  = multiRateControls.get(group); 
		singleSampleAveragingControl.setToDefault(group);
	}
	
}
