/*
 * Swaps a fixed-width label with a combo box so that only one of them is shown and laid out at a
 * time. The label's visibility is bound to the inverse of the combo's, and each node's managed
 * flag follows its own visibility, so the two share one slot in the layout. Hovering the label
 * shows the combo. Leaving the combo, losing editor focus, or a selection change in any of the
 * sample-time combo boxes decides whether the combo hides again and the label returns. With a
 * single group every handler keeps the combo shown.
 */
package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;
import application.ChartWindowSampleTime;
import application.Globals;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

public class MultirateDummyLabelHoverControl extends MultirateDummyControl {
	
	private Color labelColour;
	private Label multirateLabel;
	/**
	 * Read once in each constructor, then read again on every selection change in any of the
	 * sample-time combos.
	 */
	private boolean isMultiRate;
	private ChartWindowSampleTime chartWindowSampleTime;
	/**
	 * When this is 1, every handler forces the combo visible and returns early, so the label never
	 * comes back.
	 */
	private int numGroups;
	
	/**
	 * Chooses between an image graphic and a plain text label in initialise; it is initialised to
	 * true, so the image branch is taken.
	 */
	private boolean useLabelImage = true;
	
	/**
	 * Gets the sample-time object from the controller. The label must be built before the
	 * listeners are attached because the handlers use it.
	 */
	public MultirateDummyLabelHoverControl(ChartWindowController chartWindowController, ComboBox<String> comboBox,
			Color labelColour, int numGroups) {
		super(chartWindowController, comboBox);
		this.labelColour = labelColour;
		this.numGroups = numGroups;
		
		chartWindowSampleTime = chartWindowController.getChartWindowSampleTime();
		isMultiRate = chartWindowSampleTime.isMultiRate();
		
		initialise();
		addListeners();
	}
	
	/**
	 * The mirror of the other constructor: it takes the sample-time object directly and gets the
	 * controller from it.
	 */
	public MultirateDummyLabelHoverControl(ChartWindowSampleTime chartWindowSampleTime, ComboBox<String> comboBox,
			Color labelColour, int numGroups) {
		super(chartWindowSampleTime.getChartWindowController(), comboBox);
		this.labelColour = labelColour;
		this.numGroups = numGroups;
		this.chartWindowSampleTime = chartWindowSampleTime;
		
		isMultiRate = chartWindowSampleTime.isMultiRate();
		
		initialise();
		addListeners();
	}
	
	private void initialise() {
		
		int labelW = 100;
		
		//
		// construct label
		//
		if(useLabelImage== true) {
			// The image is loaded relative to this class's package on the classpath.
			Image img = new Image(MultirateDummyLabelHoverControl.class.getResourceAsStream("images/multirate_combobox.png"));
			ImageView view = new ImageView(img);
			view.setFitWidth(labelW);
			// A fit width of 100 with the ratio preserved scales the image height in proportion to
			// that width.
			view.setPreserveRatio(true);
			multirateLabel = new Label();
			multirateLabel.setGraphic(view);
		}
		else {
			multirateLabel = new Label("Multi-Rate");
		}
		
		multirateLabel.setPrefWidth(labelW);
		multirateLabel.setMinWidth(labelW);
		multirateLabel.setVisible(true);
		multirateLabel.setTextFill(labelColour);
		// From here on the label is visible exactly when the combo is hidden. A direct setVisible
		// on the label then throws a RuntimeException in JavaFX, which is what the later try/catch
		// blocks absorb.
		multirateLabel.visibleProperty().bind(comboBox.visibleProperty().not());
		
		//
		// align the label width with the combo box
		//
		double comboBoxPrefWidth = comboBox.getPrefWidth();
		// These override the earlier minimum width of 100, so the label's minimum and maximum
		// width match the combo's preferred width.
		multirateLabel.setMinWidth(comboBoxPrefWidth);
		multirateLabel.setMaxWidth(comboBoxPrefWidth);
	}
	
	
    
    private void addListeners() {
		
    	// A hidden node then takes no space in layout, so the label and the combo take turns in
    	// the same place.
    	comboBox.managedProperty().bind(comboBox.visibleProperty());
    	multirateLabel.managedProperty().bind(multirateLabel.visibleProperty());
    			
		// Showing the combo hides the label through the visibility binding.
		multirateLabel.setOnMouseEntered(event -> comboBox.setVisible(true));
		
		comboBox.setOnMouseExited(event -> {
			if(numGroups == 1) {
				comboBox.setVisible(true);

				// protect with try/catch
				try {
					multirateLabel.setVisible(false);
				}
				catch(RuntimeException ex) {
				}
				
				return;
			}
			
			// The combo counts as focused only if it is the focus owner of the primary stage's
			// scene.
			Scene scene = Globals.primaryStage.getScene();
			Node node = scene.getFocusOwner();
			boolean comboHasFocus = false;
			if(node != null && node instanceof ComboBox) {
				
				if(node == comboBox) {
					comboHasFocus = true;
				}
			}
			
			// While the dropdown list is open nothing changes, so the popup is not pulled away
			// under the mouse.
			if(!comboBox.isShowing()) {
				if(isSingleRate()) {
					comboBox.setVisible(true);

					// protect with try/catch
					try {
						multirateLabel.setVisible(false);
					}
					catch(RuntimeException ex) {
					}
				}
				else {
					// Hiding the combo brings the label back through the binding; a focused combo
					// stays visible so editing isn't interrupted.
					if(comboHasFocus == false) {
						comboBox.setVisible(false);
					}
				}
			}
		});
		
		// The parameters are the old and new focus values, so losing focus (new value false) hides
		// the combo.
		comboBox.getEditor().focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean lostFocus, Boolean gainFocus) {
				
				if(numGroups == 1) {
					comboBox.setVisible(true);
					// protect with try/catch
					try {
						multirateLabel.setVisible(false);
					}
					catch(RuntimeException ex) {
					}
					return;
				}
				
		    	if(!gainFocus) {
		    		comboBox.setVisible(false);
		    	}
		    }
		});
		
		// Listens on every combo that the sample-time object reports, not only this one, so a
		// change in any group re-evaluates the label.
		List<ComboBox<String>> combos = chartWindowSampleTime.comboBoxes();
		for(int i=0; i<combos.size(); i++) {
			ComboBox<String> combo = combos.get(i);
			
	        combo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {
					if(numGroups == 1) {
						comboBox.setVisible(true);
						// protect with try/catch
						try {
							multirateLabel.setVisible(false);
						}
						catch(RuntimeException ex) {
						}
						return;
					}
					
					//
					// kick the multi-rate stuff here!
					//
					isMultiRate = chartWindowSampleTime.isMultiRate();
					if(isMultiRate) {
						// protect with try/catch
						try {
							multirateLabel.setVisible(true);
						}
						catch(RuntimeException ex) {
						}
					}
					else {
						// protect with try/catch
						try {
							multirateLabel.setVisible(false);
						}
						catch(RuntimeException ex) {
						}

					}
				}
			});
		}
    }
	
	//
	// access to the label
	//
	public Label getMultirateLabel() {
		return multirateLabel;
	}


	/**
	 * Returns the same label instance as getMultirateLabel.
	 */
	@Override
	public Node dummyControl() {
		return multirateLabel;
	}

}
