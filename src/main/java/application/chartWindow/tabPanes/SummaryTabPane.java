/*
 * Builds the summary tab on the chart window's right-hand tab pane and keeps it in step with
 * recording. The constructor takes the UI controller from the base class, adds its tab, wires the
 * toggle group and divider, then collapses the divider. A listener on the shared stream-running
 * flag brings the tab forward whenever a stream starts. setVisible removes and re-inserts the same
 * Tab object, guided by the hidden flag, so hiding and showing can repeat in any order.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

import zenteRix.virtualDevice.VirtualDevice;

public class SummaryTabPane extends DeviceUIBase<SummaryTabPaneUI> implements UIBaseIF, IFTabPane {

	private ChartWindowController chartWindowController;
	protected SummaryTabPaneUI controller;
	private TabPane parentTabPane;
	private Tab thisTab;
	private int defaultIndex;
	/**
	 * Shared with the chart window controller; only a change to true is acted on.
	 */
	private BooleanProperty isStreamRunning;
	
	public SummaryTabPane(int defaultIndex, ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
		super(virtualDevice, SummaryTabPaneUI.class.getSimpleName());
		setDefaultIndex(defaultIndex);
		this.chartWindowController = chartWindowController;
		initialiseTab();
		initialiseStreamRunning();
		addToTabPane(
				chartWindowController.gettabPaneMainRight()
				, chartWindowController.gettabRHSPaneToggleGroup()
				, chartWindowController.getspTabDividerRight()
				, 0.85
				, 1);
		// 1 is the collapse position passed just above, so the right-hand pane starts closed.
		chartWindowController.getspTabDividerRight().setDividerPositions(1);
		controller.initialiseAnchorPane();
		// The tab has just been added, so it is recorded as shown; setVisible relies on this flag
		// so it never adds or removes the tab twice.
		setHidden(false);
		// Kept so setVisible can remove and later re-insert this same Tab.
		thisTab = controller.tabSummary;
		controller.tabSummary.setUserData("tabSummary");
	}

	private void initialiseTab() {
		controller = uiRef;
	}
	
	private void initialiseStreamRunning() {
		isStreamRunning = chartWindowController.getisStreamRunning();
		isStreamRunning.addListener((obs, oldValue, newValue) -> {
			if (newValue) {
				controller.forceSummaryTabHighlight();
			}
		});
	}
	
	private boolean addToTabPane(TabPane tabPane, ToggleGroup tabToggleGroup, SplitPane tabDivider, double expandPos, double collapsePos) {
		parentTabPane=tabPane;
		// The tab is added before initTab, so the tab pane already holds it when the toggle and
		// divider are wired to it.
		boolean addedOK = tabPane.getTabs().add(controller.tabSummary);
		controller.initTab(getVirtualDevice(), tabToggleGroup, tabDivider, tabPane, controller.tabSummary, this, expandPos, collapsePos);
		controller.setChartWindowController(chartWindowController);
		return addedOK;
	}
	
	public SummaryTabPaneUI getController() {
		return controller;
	}
	
	@Override
	public void addToContainer(Pane container) {
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
	}

	@Override
	public String getUserData() {
		return (String)controller.tabSummary.getUserData();
	}
	
	@Override
	public void setDefaultIndex(int idx) {
		defaultIndex = idx;
	}

	@Override
	public int getDefaultIndex() {
		return defaultIndex;
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (!visible && !isHidden()) {
			parentTabPane.getTabs().remove(thisTab);
		}
		if (visible && isHidden()) {
			// Inserts at the default index only when that position exists. For example, default 1
			// with 3 tabs puts it second, while default 1 with 1 tab appends it at the end.
			if(parentTabPane.getTabs().size() > getDefaultIndex())
			{
				parentTabPane.getTabs().add(getDefaultIndex(), thisTab);
			}
			else
			{
				parentTabPane.getTabs().add(thisTab);
			}
		}
		// Updated last so both checks above see the state from before this call.
		setHidden(!visible);
	}

	@Override
	public void controlsDisable(EnableType enableType, boolean disable) {

	}
	
	@Override
	public void setToDefaultState() {
		
	}
}
