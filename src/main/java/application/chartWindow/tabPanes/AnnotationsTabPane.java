package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * Right-hand chart window tab for user annotations. It keeps track of the tab's place in the
 * parent tab pane and removes or reinserts the tab when visibility changes.
 */
public class AnnotationsTabPane extends DeviceUIBase<AnnotationsTabPaneUI> implements UIBaseIF, IFTabPane
{

	private ChartWindowController chartWindowController;
	protected AnnotationsTabPaneUI controller;
	private TabPane parentTabPane;
	private Tab thisTab;
	private int defaultIndex;

	public AnnotationsTabPane(int defaultIndex, ChartWindowController chartWindowController, VirtualDevice vDev) {

		// The base is given the UI controller class name and supplies uiRef. initialiseTab must
		// run before anything reads controller.
		super(vDev, AnnotationsTabPaneUI.class.getSimpleName());

		setDefaultIndex(defaultIndex);
		this.chartWindowController = chartWindowController;

		initialiseTab();
		addToTabPane(chartWindowController.gettabPaneMainRight(),
				chartWindowController.gettabRHSPaneToggleGroup(),
				chartWindowController.getspTabDividerRight(), 0.85d, 1d);

		// The divider starts at 1, the collapsed position passed to addToTabPane.
		chartWindowController.getspTabDividerRight().setDividerPositions(new double[] { 1d });
		// The tab was just added, so it is marked as shown. setVisible relies on this flag so it
		// does not add the tab a second time.
		setHidden(false);

		// thisTab stays null until here, so setVisible must not be called before the constructor
		// finishes.
		thisTab = controller.tabAnnotations;
		controller.tabAnnotations.setUserData("tabAnnotations"); // Set user data for management purposes
	}

	private void initialiseTab() {
		
		//Set reference to UI controller object
		controller = uiRef;
		
	}

	private boolean addToTabPane(TabPane parentTabPane, ToggleGroup tgpGroup, SplitPane splitPane, double expandedPosition, double collpasedPosition) {

		this.parentTabPane = parentTabPane;
		
		// Add to tab pane
		boolean addedOK =  parentTabPane.getTabs().add(controller.tabAnnotations);
		
		// Call method to attach sub tab to tab toolbar
		controller.initTab(getVirtualDevice(), tgpGroup, splitPane, parentTabPane, controller.tabAnnotations, this, expandedPosition, collpasedPosition);

		// Finally, set the chartWindow link
		controller.setChartWindowController(chartWindowController);

		//Set up annotation tab
		controller.setAnnotations(chartWindowController.getAnnotationsObjectProperty());
		// This must come after setAnnotations, because the navigation view is built from whatever
		// annotations property is set at this moment.
		controller.initAnnoNavigationTab();
		
		return addedOK;
	}	public AnnotationsTabPaneUI getController(){return controller;}
	public TabPane getParentTabPane() {	return parentTabPane;}
	@Override public void setHidden(boolean hide){super.setHidden(hide);}
	@Override public void addToContainer(Pane mainPane) {}
	@Override public void addToContainer(ToolBar settingsToolbar) {}
	@Override public String getUserData() {return (String) controller.tabAnnotations.getUserData();}
	@Override public void setDefaultIndex(int index) {this.defaultIndex = index;}
	@Override public int getDefaultIndex() {return this.defaultIndex;}
	/**
	 * Only a change of state does anything. Hiding a hidden tab or showing a shown one leaves the
	 * tab list untouched.
	 */
	@Override public void setVisible(boolean visible){

		// If the class was visible and is now hidden
		if((visible == false) && isHidden() == false){

			//Remove from the tab pane
			parentTabPane.getTabs().remove(thisTab);

		}
		// Else if the class was not visible and is now shown
		if((visible == true) && isHidden() == true){

			//If the tabCount is greater than the default index, 
			//insert at the default index in the tab pane (otherwise appended)
			if(parentTabPane.getTabs().size()>getDefaultIndex()){
				// Example: with defaultIndex 2 and 4 tabs, the tab goes in at position 2. With 2
				// tabs or fewer it is appended, so the index is never past the end.
				parentTabPane.getTabs().add(getDefaultIndex(), thisTab);
			}else{ //Else just append in position
				parentTabPane.getTabs().add(thisTab);
			}
		}
		//Set hidden value based on vis val
		setHidden(!visible);
	}

		@Override public void controlsDisable(EnableType enableType, boolean state) {}
	@Override public void setToDefaultState() {}

}
