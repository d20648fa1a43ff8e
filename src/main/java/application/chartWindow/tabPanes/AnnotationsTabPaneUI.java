/*
 * Acts as the FXML-backed controller for the annotations tab: it holds the injected tab nodes and
 * builds the annotation navigation inside them. The caller must call setAnnotations (or use the
 * two-argument constructor) and set the chart window controller before initAnnoNavigationTab. That
 * method then builds the navigation in hbTabAnnotations, links record selection to the chart, and
 * adds a title box at the top of the VBox.
 */
package application.chartWindow.tabPanes;

import annotations.Annotations;
import annotations.AnnotationsNavigation;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class AnnotationsTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF
{

	
	@FXML protected Tab tabAnnotations;
	@FXML protected AnchorPane tabAnchorPane;
	@FXML protected VBox anchorPaneVBox;

	@FXML protected HBox hbTabAnnotations;
	
	private AnnotationsNavigation annotationsNavigation;
	/**
	 * Shared annotations property, set by the constructor or by setAnnotations;
	 * initAnnoNavigationTab passes it on as it stands.
	 */
	private ObjectProperty<Annotations> annotations;

	
	public AnnotationsTabPaneUI() {}
	
	public AnnotationsTabPaneUI(ChartWindowController chartWindowController, 
			ObjectProperty<Annotations> annotations) {
		
		//Call super to set the chart window controller
		super(chartWindowController);
		
		this.annotations = annotations;
		
	}
	
	public Tab getTabAnnotations() {return tabAnnotations;}
	public HBox getHbTabAnnotations() {return hbTabAnnotations;}
	
	public void setAnnotations(ObjectProperty<Annotations> annotations) {
		this.annotations = annotations;
	}
	
	public void initAnnoNavigationTab() {
		
		// Each call builds a new navigation and inserts another title box, so repeated calls stack
		// titles at the top.
		annotationsNavigation = new AnnotationsNavigation(chartWindowController, hbTabAnnotations, annotations);
		// Add listener for user select record in annotation text navigation
		annotationsNavigation.userSelectedRecordNumber.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

				// The chart jumps to the picked record; picking the same record twice fires
				// nothing, since a ChangeListener only reports a changed value.
				long clickRecNo = newValue.longValue();
				chartWindowController.gotoRecNumber(clickRecNo);

			}
		});
		
		//Set padding for title text
		anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
		//Set spacing between children
		anchorPaneVBox.setSpacing(5d);
		//Add title to top of box
		TabTitleBox tabTitleBox = new TabTitleBox("User Annotations", labelInCircleTooltipText());
		// Index 0 places the title above any children the VBox already holds from FXML.
		anchorPaneVBox.getChildren().add(0,tabTitleBox.titleHBox());
	}

	private String labelInCircleTooltipText() {

		StringBuilder sb = new StringBuilder();
		sb.append("Select the channels to display");
		sb.append("\n");
		sb.append("View " + "and manage user annotations on the trace");
		sb.append("\n");
		String tooltipText = sb.toString();
		return tooltipText;

	}
	
	
	@Override public void addToContainer(Pane mainPane) {}
	@Override public void addToContainer(ToolBar settingsToolbar) {}

}
