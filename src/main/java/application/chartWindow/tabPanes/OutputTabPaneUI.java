/*
 * JavaFX controller for the Output tab: its FXML fields supply the anchor pane, scroll pane and
 * VBox that OutputTabPane fills, and both addToContainer overloads do nothing.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class OutputTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF {

	/**
	 * Not injected from FXML; OutputTabPane assigns it from the chart window's tab lookup.
	 */
	protected Tab tabOutput;
	@FXML
	protected AnchorPane tabAnchorPane;
	@FXML
	protected ScrollPane scrollPane;
	@FXML
	protected VBox anchorPaneVBox;

	public OutputTabPaneUI() {
	}
	
	public OutputTabPaneUI(ChartWindowController chartWindowController) {
		super(chartWindowController);
	}
	
	@Override
	public void addToContainer(Pane container) {
	}
	
	@Override
	public void addToContainer(ToolBar toolBar) {
	}
}
