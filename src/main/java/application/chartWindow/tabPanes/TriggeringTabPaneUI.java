/*
 * Holds the triggering tab's nodes injected from FXML. TriggeringTabPane fills them, anchors them
 * and adds the level trigger tables to thresholdTriggerVBox.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public final class TriggeringTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF {

	/**
	 * Not injected from FXML; TriggeringTabPane assigns it from the chart window's left-hand tabs.
	 */
	protected Tab tabTriggering;
	@FXML protected AnchorPane tabAnchorPane;
	@FXML protected ScrollPane scrollPane;
	@FXML protected VBox titledPanesVBox;
	@FXML protected TitledPane triggerOutTitledPane;
	@FXML protected ChoiceBox<String> triggerOutActionCB;
	@FXML protected VBox thresholdTriggerVBox;

	/**
	 * No chart window controller is passed here; TriggeringTabPane supplies it later through
	 * setChartWindowController.
	 */
	public TriggeringTabPaneUI() {
	}
	
	public TriggeringTabPaneUI(ChartWindowController chartWindowController) {
		super(chartWindowController);
	}

	@Override
	public void addToContainer(Pane container) {
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
	}

}
