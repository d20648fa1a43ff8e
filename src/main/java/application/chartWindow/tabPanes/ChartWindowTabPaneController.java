/*
 * Turns each side-panel tab into a vertical toggle button and reacts when one is opened or closed.
 * initTab builds the rotated button, puts it into the shared toggle group and into the tab header,
 * and on each click moves the split-pane divider, selects the tab, recolours the button labels and
 * calls updateDisplay. updateDisplay then shows or hides the pattern overlay and refreshes the
 * channel tree, stats pane or cursors pane that the tab needs. Static helpers find tabs in the
 * main and right tab panes by their String user data, and find a device's tab-pane components by
 * class.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.Globals;

import deviceUI.DeviceUIBaseIF;
import deviceUI.UIBaseIF;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.text.Text;
import javafx.stage.Screen;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;

/**
 * 
 * abstract super class for tab pane controllers
 *
 */
public abstract class ChartWindowTabPaneController
{
	/**
	 * reference to ChartWindowController
	 */
	protected ChartWindowController chartWindowController;
	
	
	/**
	 * constructor to be called by derived classes
	 */
	public ChartWindowTabPaneController ()
	{
	}
	
	/**
	 * constructor to be called by derived classes
	 */
	public ChartWindowTabPaneController (ChartWindowController chartWindowController)
	{
		// Subclasses built with the no-argument constructor leave this null until
		// setChartWindowController is called, and until then updateDisplay skips the channel tree
		// refresh.
		this.chartWindowController = chartWindowController;
	}
	
	/**
	 * get reference to chart window controller
	 */
	public ChartWindowController getChartWindowController ()
	{
		return chartWindowController;
	}
	
	/**
	 * set reference to chart window controller
	 */
	public void setChartWindowController (ChartWindowController chartWindowController)
	{
		this.chartWindowController = chartWindowController;
	}
	
	/**
	 * common method to initialise all tab panes
	 */
	protected void initTab (VirtualDevice virtualDevice, ToggleGroup tabToggleGroup, SplitPane tabDivider, TabPane tabPane, Tab tab, UIBaseIF uiBase, double expandPos, double collapsePos)
	{
		// The button becomes the tab's header graphic; expandPos is read only to choose the expand
		// direction, and collapsePos is the divider position used when the button is switched off.
		ToggleButton btn = new ToggleButton ();
		btn.setStyle ("-fx-focus-color: transparent;");
		btn.setStyle ("-fx-background-color : -fx-quarch-color-002;");
		btn.setOnAction(new EventHandler <ActionEvent>() 
		{	
			@Override
			public void handle(ActionEvent event) 
			{
				// Caps the tab pane at 300 pixels wide on every click, whether opening or closing.
				tabPane.maxWidthProperty().set(300);
				if (btn.isSelected())
				{
					// dividerPercentage gives a position between 0.15 and 0.5 that depends on
					// window size; when expandPos is above 0.15 the value is mirrored, e.g. 0.2
					// becomes 0.8, so the panel opens from the opposite edge.
					double divPosPercentage = dividerPercentage();
					if (expandPos > 0.15)
					{
						// expanding to the left
						divPosPercentage = 1 - divPosPercentage;
					}
					tabDivider.setDividerPositions(new double[] {divPosPercentage});
					
					// select tab
					tabPane.getSelectionModel().select(tab);
					
					// clear any other buttons in the tab toggle group
					for (Toggle toggle : tabToggleGroup.getToggles()) 
					{
						// Every toggle in the group must carry a Group graphic whose first child
						// is a Label, as initTab builds them, or these casts fail; this btn is the
						// loop's toggle, not the clicked one.
						ToggleButton btn = (ToggleButton) toggle;
						Group grp = (Group) btn.getGraphic();
						Label btnLabel = (Label) grp.getChildren().get(0);
						btnLabel.setStyle("-fx-text-fill: -fx-quarch-color-001;");						
					}
					
					// set this button to selected
					Label btnLabel = (Label) ((Group) btn.getGraphic()).getChildren().get(0);
					// Resetting all labels first and then highlighting this one leaves exactly one
					// label in the selected colour.
					btnLabel.setStyle("-fx-text-fill: -fx-quarch-color-003;");
				}	
				else
				{
					// Closing moves the divider straight to collapsePos, without the window-size
					// calculation used on opening.
					tabDivider.setDividerPositions(new double[] {collapsePos});
					
					// set this button to deselected
					Label btnLabel = (Label) ((Group) btn.getGraphic()).getChildren().get(0);
					btnLabel.setStyle("-fx-text-fill: -fx-quarch-color-001;");
				}
				
				// update display
				updateDisplay (virtualDevice, tab, uiBase, btn.isSelected());
			}
		});
		
		// Measures the tab title with a Text node that is not in any scene; this width w sizes
		// both the label and the button, and it is taken before the label is rotated.
		Text text = new Text (tab.getText());
		Bounds b = text.getBoundsInLocal();
		double w = b.getWidth();
		
		Label label = new Label (tab.getText());
		label.setStyle ("-fx-background-color : -fx-quarch-color-002;");
		label.setStyle("-fx-text-fill: -fx-quarch-color-001;");
		
		label.setMaxWidth (w);
		label.setMinWidth (w);
		label.setPrefWidth (w);
		// Rotating by -90 makes the label read bottom to top; wrapping it in a Group lets the
		// Group's layout bounds follow the rotated shape.
		label.setRotate (-90);
		
		Group group = new Group(label);
		btn.setGraphic (group);
		btn.setMaxWidth (w);
		btn.setMinWidth (w);
		btn.setPrefWidth (w);
		// Inside the toggle group, selecting this button deselects any other, and clicking an
		// already selected button deselects it, so isSelected in the handler is false when an open
		// tab is clicked again.
		tabToggleGroup.getToggles().add (btn);
		
		tab.setStyle ("-fx-background-color : -fx-quarch-color-002;");
		
		tab.setGraphic (btn);
		// The title has moved into the button, so the tab text is cleared; a second initTab on the
		// same tab would therefore read an empty title.
		tab.setText ("");
	}
		
	
	/**
	 * update display
	 */
	public void updateDisplay (VirtualDevice virtualDevice, Tab tab, UIBaseIF uiBase, boolean selected)
	{
		// Opening the patterns tab shows the overlay at half opacity, while opening or closing any
		// other left-side tab hides it; tabs are told apart by getId, which must not be null here.
		if (selected)
		{
			if (tab.getId().equals("tabPatterns"))
			{
				// force set pattern display opacity to 50%
				PatternsTabPane patternsTabPane = (PatternsTabPane) uiBase;
				// uiBase must be the PatternsTabPane whenever the tab id is tabPatterns, since it
				// is cast without a check.
				PatternDisplay patternDisplay = patternsTabPane.getPatternDisplay();
				patternDisplay.setOpacitySliderValue(0.5);
				
				patternDisplay.updateDisplay();
				patternDisplay.setHidePattern(false);
			}
			else
			{
				// set values for patterns
				if (virtualDevice != null)
				{
					// Here the pattern pane is looked up from the device instead of uiBase, and a
					// device without one is skipped.
					PatternsTabPane patternsTabPane = ChartWindowTabPaneController.patternsTabPane (virtualDevice);
					if (patternsTabPane != null)
					{
						PatternDisplay patternDisplay = patternsTabPane.getPatternDisplay();
						if (isLHSTab(tab))
						{
							// hide pattern
							patternDisplay.setOpacitySliderValue(0.0);
							patternDisplay.setHidePattern(true);
						}
						// Right-side tabs leave the overlay settings as they are but still trigger
						// a redraw.
						patternDisplay.updateDisplay();
					}
				}
			}
			
			// refresh channels tree when the channel details or summary tab is selected
			if (chartWindowController != null  && chartWindowController.getVirtualDevice() != null && (tab.getId().equals("tabChannelDetails") || tab.getId().equals("tabSummary")))
			{
				chartWindowController.getChartChannelsDetailView().refreshTree();
			}
			
			// refresh tab contents when the tab is selected
			if(tab.getId().equals("tabStats")) {
				// Stats and cursors panes are fetched from the main controller's right-side tabs
				// rather than from the device, and each cast assumes the returned pane has that
				// type.
				StatsTabPane statsTabPane = (StatsTabPane) Globals.qpsMainController.getRHSTab("tabStats");
				statsTabPane.refresh();
			}
			if(tab.getId().equals("tabCursors")) {
				CursorsTabPane cursorsTabPane = (CursorsTabPane) Globals.qpsMainController.getRHSTab("tabCursors");
				cursorsTabPane.refresh();
			}
		}
		else
		{
			// Closing a left-side tab hides the pattern overlay the same way opening another one
			// does; closing any tab still redraws the overlay.
			if (virtualDevice != null)
			{
				PatternsTabPane patternsTabPane = ChartWindowTabPaneController.patternsTabPane (virtualDevice);
				if (patternsTabPane != null)
				{
					PatternDisplay patternDisplay = patternsTabPane.getPatternDisplay();
					if (isLHSTab(tab))
					{
						// hide pattern
						patternDisplay.setOpacitySliderValue(0.0);
						patternDisplay.setHidePattern(true);
					}
					patternDisplay.updateDisplay();
				}
			}
		}
	}
	
	/**
	 * get reference to output tab
	 */
	public static Tab outputTab (ChartWindowController chartWindowController)
	{
		// These lookups search the main tab pane for left-side tabs and the right tab pane for the
		// others, and return null when no tab matches.
		return tabFromUserData_lhs(chartWindowController, "tabOutput");
	}
	
	/**
	 * get reference to recording tab
	 */
	public static Tab recordingTab (ChartWindowController chartWindowController)
	{
		return tabFromUserData_lhs(chartWindowController, "tabRecording");
	}	
	
	/**
	 * get reference to patterns tab
	 */
	public static Tab patternsTab (ChartWindowController chartWindowController)
	{
		return tabFromUserData_lhs(chartWindowController, "tabPatterns");
	}	
	
	/**
	 * get reference to triggering tab
	 */
	public static Tab triggeringTab (ChartWindowController chartWindowController)
	{
		return tabFromUserData_lhs(chartWindowController, "tabTriggering");
	}	
	
	
	/**
	 * get reference to annotations tab
	 */
	public static Tab annotationsTab (ChartWindowController chartWindowController)
	{
		return tabFromUserData_rhs(chartWindowController, "tabAnnotations");
	}	
	
	/**
	 * get reference to summary tab
	 */
	public static Tab summaryTab (ChartWindowController chartWindowController)
	{
		return tabFromUserData_rhs(chartWindowController, "tabSummary");
	}
	
	/**
	 * get reference to channel details tab
	 */
	public static Tab chanelDetailsTab (ChartWindowController chartWindowController)
	{
		return tabFromUserData_rhs(chartWindowController, "tabChannelDetails");
	}
	
	/**
	 * get tab from user data string, for rhs tabs
	 */
	private static Tab tabFromUserData_rhs (ChartWindowController chartWindowController, String tabName)
	{
		// Each tab must carry non-null String user data, matched exactly and case-sensitively; the
		// first match is returned.
		TabPane tabPaneMainRight = chartWindowController.gettabPaneMainRight();
		ObservableList<Tab> tabs = tabPaneMainRight.getTabs();
		
		for (Tab tab : tabs)
		{
			String tabID = (String)tab.getUserData();
			if (tabID.equals (tabName))
			{
				return tab;
			}
		}
		
		return null;
	}	
	
	/**
	 * get tab from user data string, for left-hand side tabs
	 */
	private static Tab tabFromUserData_lhs (ChartWindowController chartWindowController, String tabName)
	{
		// Same search as the right-side version, but over the main tab pane.
		TabPane tabPaneMainRight = chartWindowController.gettabPaneMain();
		ObservableList<Tab> tabs = tabPaneMainRight.getTabs();
		
		for (Tab tab : tabs)
		{
			String tabID = (String)tab.getUserData();
			if (tabID.equals (tabName))
			{
				return tab;
			}
		}
		
		return null;
	}	
	
	/**
	 * check if this is a tab on the left-hand side i.e. Output, Recording, Patterns, Triggering
	 */
	public boolean isLHSTab (Tab tab)
	{
		// Classifies by the tab's id, whereas the tab finders above match user data, so a tab
		// needs the same name in both for the two to agree.
		if (tab.getId().equals("tabOutput") || tab.getId().equals("tabRecording") || tab.getId().equals("tabPatterns") || tab.getId().equals("tabTriggering"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * check if this is a tab on the right-hand side i.e. Annotations, Summary, Channel Details, Stats
	 */
	public boolean isRHSTab (Tab tab)
	{
		if (tab.getId().equals("tabAnnotations") || tab.getId().equals("tabSummary") || 
				tab.getId().equals("tabChannelDetails") || tab.getId().equals("tabStats"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}	
	
	/**
	 * OutputTabPane
	 */
	public static OutputTabPane outputTabPane (VirtualDevice virtualDevice)
	{
		// Each component finder casts the device's result for that class; updateDisplay treats a
		// null patterns pane as absent, and virtualDevice itself must not be null.
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (OutputTabPane.class);
		OutputTabPane outputTabPane = (OutputTabPane) uiComponent;
		
		return outputTabPane;
	}
	
	/**
	 * RecordingTabPane
	 */
	public static RecordingTabPane recordingTabPane (VirtualDevice virtualDevice)
	{
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (RecordingTabPane .class);
		RecordingTabPane  recordingTabPane = (RecordingTabPane) uiComponent;
		
		return recordingTabPane ;
	}
	
	/**
	 * PatternsTabPane
	 */
	public static PatternsTabPane patternsTabPane (VirtualDevice virtualDevice)
	{
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (PatternsTabPane.class);
		PatternsTabPane patternsTabPane = (PatternsTabPane) uiComponent;
		
		return patternsTabPane;
	}
	
	/**
	 * triggeringTabPane
	 */
	public static TriggeringTabPane triggeringTabPane (VirtualDevice virtualDevice)
	{	
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (TriggeringTabPane.class);
		TriggeringTabPane triggeringTabPane = (TriggeringTabPane) uiComponent;
		
		return triggeringTabPane;
	}
	
	/**
	 * summaryTabPane
	 */
	public static SummaryTabPane summaryTabPane (VirtualDevice virtualDevice)
	{
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (SummaryTabPane.class);
		SummaryTabPane summaryTabPane = (SummaryTabPane) uiComponent;
		
		return summaryTabPane;
	}
	
	/**
	 * channelsTabPane
	 */
	public static ChannelsTabPane channelsTabPane (VirtualDevice virtualDevice)
	{
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (ChannelsTabPane.class);
		ChannelsTabPane channelsTabPane = (ChannelsTabPane) uiComponent;
		
		return channelsTabPane;
	}
	
	/**
	 * statsTabPane
	 */
	public static StatsTabPane statsTabPane (VirtualDevice virtualDevice)
	{
		DeviceUIBaseIF uiComponent = virtualDevice.findUIComponent (StatsTabPane.class);
		StatsTabPane  statsTabPane = (StatsTabPane) uiComponent;
		
		return  statsTabPane ;
	}
	 
	/**
	 * divider position for an expanded tab, larger when the window is small relative to the screen
	 */
	private double dividerPercentage ()
	{
		// Example: a 960-pixel window on a 1920-pixel screen gives ratio 0.5 and t 0.5; a
		// 300-pixel window gives 0.156, which the clamp raises to 0.25.
		double sceneWidth = Globals.primaryStage.getWidth();
		double screenWidth = Screen.getPrimary().getBounds().getWidth();
		double sceneToscreenRatio = sceneWidth / screenWidth;
		sceneToscreenRatio = Utilities.clamp(sceneToscreenRatio, 0.25, 1.0);
		// The clamp keeps t within 0 to 0.75: a window as wide as the screen or wider gives t 0,
		// and all very small windows share t 0.75.
		double t = 1 - sceneToscreenRatio;
		double divPos = Utilities.lerp(0.15, 0.5, t);
		return divPos;
	}
}
