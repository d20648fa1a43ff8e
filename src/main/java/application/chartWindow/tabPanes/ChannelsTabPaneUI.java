package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Controller for the channel visibility tab. It hosts the detail view that the chart window
 * controller provides.
 */
public class ChannelsTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF
{

	
	//Anchorpane for selecting chart channels
	@FXML protected Tab tabChannelDetails;
	@FXML protected VBox anchorPaneVBox;
	@FXML protected AnchorPane apChannelsTabDetails;

	
	public ChannelsTabPaneUI() {}
	
	public ChannelsTabPaneUI(ChartWindowController chartWindowController) {
		
		//Call super to set the chart window controller
		super(chartWindowController);
		
	}
	
	
	protected void initialiseAnchorPane() {
		
		AnchorPane ap = apChannelsTabDetails;
		
		// Set up some minimum properties
		ap.resize(1d, 1d);

		// Keep the channel detail view sized to the anchor pane
		ap.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// The preferred width and height follow the anchor pane, so the detail view grows
				// and shrinks with the tab.
				chartWindowController.getChartChannelsDetailView().setPrefWidth(newValue.doubleValue());
			}
		});

		ap.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				chartWindowController.getChartChannelsDetailView().setPrefHeight(newValue.doubleValue());
			}
		});

		//Set padding for title text
		anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
		//Set spacing between children
		anchorPaneVBox.setSpacing(5d);
		//Add title to top of box
		TabTitleBox tabTitleBox = new TabTitleBox("Channel Visibility", labelInCircleTooltipText());
		// Clearing first means a repeat call rebuilds the box instead of stacking titles and
		// views. A JavaFX node has only one parent, so adding the detail view here takes it out of
		// any other container.
		anchorPaneVBox.getChildren().clear();
		anchorPaneVBox.getChildren().add(tabTitleBox.titleHBox());
		//Add channel detail view for channel selection
		anchorPaneVBox.getChildren().add(chartWindowController.getChartChannelsDetailView());

	}

	/**
	 * Tooltip for the title box. Every line ends with a newline, including the last.
	 */
	private String labelInCircleTooltipText() {

		StringBuilder sb = new StringBuilder();
		sb.append("Select the channels to display");
		sb.append("\n");
		sb.append("Hiding channels removes them from view on the main chart and other tab controls to reduce clutter");
		sb.append("\n");
		String tooltipText = sb.toString();
		return tooltipText;

	}
	
	
	@Override public void addToContainer(Pane mainPane) {}
	@Override public void addToContainer(ToolBar settingsToolbar) {}

}
