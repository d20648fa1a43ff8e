/*
 * Controller for the summary tab's content: a "Real-Time Values" header above the chart window's
 * channel-values view, with the tab's anchor pane size passed on to that view.
 * forceSummaryTabHighlight runs when a stream starts. It opens the right-hand pane on this tab
 * only if none of the right-hand toggle buttons is selected. It then restyles every button label
 * so the summary button stands out.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class SummaryTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF {

	@FXML protected Tab tabSummary;
	@FXML protected AnchorPane apSummary;
	@FXML protected VBox anchorPaneVBox;

	public SummaryTabPaneUI() {
		super();
	}
	
	public SummaryTabPaneUI(ChartWindowController chartWindowController) {
		super(chartWindowController);
	}

	
	/**
	 * Must run after the chart window controller is set, since both listeners and the VBox content
	 * read chartWindowController.
	 */
	protected void initialiseAnchorPane() {
		AnchorPane ap = apSummary;
		ap.resize(1, 1);
		// Each later width or height change of this pane is pushed to the channel values view, so
		// that view follows the tab's size.
		ap.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				chartWindowController.getChartChannelsDetailView().getChannelValuesUI().setWidth(newValue.doubleValue());
			}
		});
		ap.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				chartWindowController.getChartChannelsDetailView().getChannelValuesUI().setHeight(newValue.doubleValue());
			}
		});
		anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
		anchorPaneVBox.setSpacing(5);
		TabTitleBox tabTitleBox = new TabTitleBox("Real-Time Values", labelInCircleTooltipText());
		// Cleared first so the header and the values view are the only two children, even if this
		// method runs again.
		anchorPaneVBox.getChildren().clear();
		anchorPaneVBox.getChildren().add(tabTitleBox.titleHBox());
		anchorPaneVBox.getChildren().add(chartWindowController.getChartChannelsDetailView().getChannelValuesMainUI());
	}

	private String labelInCircleTooltipText() {
		StringBuilder sb = new StringBuilder();
		sb.append("View real-time values for each channel while recording");
		// The tooltip text always ends with a newline.
		sb.append("\n");
		String tooltipText = sb.toString();
		return tooltipText;
	}
	
	public Tab getTabSummary() {
		return tabSummary;
	}
	
	public AnchorPane getApSummary() {
		return apSummary;
	}

	public void forceSummaryTabHighlight() {
		SplitPane spTabDividerRight = chartWindowController.getspTabDividerRight();
		TabPane tabPaneMainRight = chartWindowController.gettabPaneMainRight();
		ToggleGroup tabRHSPaneToggleGroup = chartWindowController.gettabRHSPaneToggleGroup();
		// A selected toggle means a right-hand tab is already open, so the method changes nothing
		// in that case.
		boolean isTabsSelected=false;
		for(Toggle  toggle: tabRHSPaneToggleGroup.getToggles())
		{
			ToggleButton btn = (ToggleButton)toggle;
			if(btn.isSelected())
			{
				isTabsSelected=true;
				break;
			}
		}
		if(isTabsSelected==false)
		{
			// 0.85 matches the expand position used when the summary tab was added.
			spTabDividerRight.setDividerPositions(0.85);
			tabPaneMainRight.getSelectionModel().select(tabSummary);
			// Each toggle must be a ToggleButton whose graphic is a Group with a Label as its
			// first child; otherwise these casts throw ClassCastException.
			for(Toggle  toggle: tabRHSPaneToggleGroup.getToggles())
			{
				ToggleButton btn = (ToggleButton)toggle;
				Group grp = (Group)btn.getGraphic();
				Label btnLabel = (Label)grp.getChildren().get(0);
				btnLabel.setStyle("-fx-text-fill: -fx-quarch-color-001;");
			}
			// The toggle at index 1 is treated as the summary button and gets the highlight style
			// after all labels were reset.
			Toggle  summaryToggle = tabRHSPaneToggleGroup.getToggles().get(1);
			ToggleButton btn = (ToggleButton)summaryToggle;
			Group grp = (Group)btn.getGraphic();
			Label btnLabel = (Label)grp.getChildren().get(0);
			btnLabel.setStyle("-fx-text-fill: -fx-quarch-color-003;");
		}
	}
	
	@Override
	public void addToContainer(Pane container) {
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
	}
	
}
