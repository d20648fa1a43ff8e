/*
 * Base for placeholders that stand in for a sample-time combo box in multi-rate mode. It keeps the
 * chart window controller and the real combo box for subclasses, which return the node to lay out
 * from dummyControl.
 */
package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;
import application.ChartWindowSampleTime;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public abstract class MultirateDummyControl {

	protected final String multirateString = "Multi-Rate";
	
	protected ChartWindowController chartWindowController;
	protected ComboBox<String> comboBox;

	public MultirateDummyControl(ChartWindowController chartWindowController, ComboBox<String> comboBox) {
		this.chartWindowController = chartWindowController;
		this.comboBox = comboBox;
	}

	public boolean isSingleRate() {
		return !isMultiRate();
	}
	
	/**
	 * Asks the controller's sample-time object on every call, so the answer follows the current
	 * mode rather than a stored value.
	 */
	public boolean isMultiRate() {
		ChartWindowSampleTime chartWindowSampleTime = chartWindowController.getChartWindowSampleTime();
		return chartWindowSampleTime.isMultiRate();
	}

	public abstract Node dummyControl();
	
}
