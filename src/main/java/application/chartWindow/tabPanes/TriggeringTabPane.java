/*
 * Fills the chart window's triggering tab for the connected device and keeps its controls in step
 * with it. The constructor reuses a tab looked up by name and, on a live connection, loads the
 * trigger-out choice box from the device XML. It then adds the tab to the left-hand pane and picks
 * the level trigger tables by device type. For a PPM it builds a 3v3 and a 5v table and shows only
 * the one matching the device's output mode. triggeringTable points at the table in use and stays
 * null when no device type matches.
 */
package application.chartWindow.tabPanes;

import RenlaTra.DeviceResponseObject;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.validators.PAMTriggerLevelTextFieldValidator;
import application.chartWindow.tabPanes.validators.PPMTriggerLevelTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.ParamList;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.VirtualDevice;

public final class TriggeringTabPane extends DeviceUIBase<TriggeringTabPaneUI> implements UIBaseIF, IFTabPane {

	private ChartWindowController chartWindowController;
	protected TriggeringTabPaneUI controller;
	/**
	 * Created only in initLiveConnection, that is, only for a live connection.
	 */
	private ChoiceBoxControl triggerOutActionChoiceBoxControl;

	private TriggeringTable triggeringTable_ppm_3v3; //included for PPM
	private TriggeringTable triggeringTable_ppm_5v; //included for PPM

	/**
	 * Built only in the PAM branch, below the level table.
	 */
	private TriggeringTable triggeringTable_pam_digitals; //included for PAM
	

	private TriggeringTable triggeringTable; //the currently active level trigger table
	


	public TriggeringTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
		super(virtualDevice, TriggeringTabPaneUI.class.getSimpleName());
		
		this.chartWindowController = chartWindowController;
		controller = uiRef;
		
		// The tab comes from the chart window by name, not from this view's FXML, so its content
		// is set here.
		controller.tabTriggering = chartWindowController.getLHSTabByName("tabTriggering");
		controller.tabTriggering.setContent(controller.tabAnchorPane);
		
		// init runs before addToTabPane, so the choice box items and anchors are already in place
		// when the tab is wired.
		init();
		addToTabPane(
				chartWindowController.gettabPaneMain()
				, chartWindowController.gettabPaneToggleGroup()
				, chartWindowController.getspTabDivider()
				, 0.15
				, 0);
		
		controller.titledPanesVBox.setStyle("-fx-background-color : -fx-quarch-color-002;");
		controller.titledPanesVBox.setSpacing(1);
		controller.thresholdTriggerVBox.setSpacing(5);
		controller.thresholdTriggerVBox.setPadding(new Insets(10, 0, 0, 0));
		
		XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
		
		// The branches are tested in this order and only the first match builds tables; a device
		// that matches none gets no level table.
		if(xmlDevDef.Identity.isPPM_PAM()) {
			TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator(virtualDevice);
			triggeringTable = new TriggeringTablePAM(this, levelTextFieldValidator);
			controller.thresholdTriggerVBox.getChildren().add(triggeringTable.tableViewControl.getTableView());	
		}
		else if(xmlDevDef.Identity.isPAM()) {
			//create table to hold LEVEL Triggers
			TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator(virtualDevice);
			triggeringTable = new TriggeringTablePAM(this, levelTextFieldValidator);
			controller.thresholdTriggerVBox.getChildren().add(triggeringTable.tableViewControl.getTableView());	
			
			//add table for DIGITALS
			triggeringTable_pam_digitals = new TriggeringTablePAM_Digitals(this);			
			controller.thresholdTriggerVBox.getChildren().add(triggeringTable_pam_digitals.tableViewControl.getTableView());	
			
		}
		
		else if(xmlDevDef.Identity.isPPM()) {
			// Both PPM tables share one validator and differ only in the mode string.
			TextFieldValidator levelTextFieldValidator = new PPMTriggerLevelTextFieldValidator(virtualDevice.getXMLDeviceDefinition());
			triggeringTable_ppm_3v3 = new TriggeringTablePPM(this, levelTextFieldValidator, "3v3");
			triggeringTable_ppm_5v = new TriggeringTablePPM(this, levelTextFieldValidator, "5v");
			
			controller.thresholdTriggerVBox.getChildren().add(triggeringTable_ppm_3v3.tableViewControl.getTableView());	
			controller.thresholdTriggerVBox.getChildren().add(triggeringTable_ppm_5v.tableViewControl.getTableView());	
			
			// Binding managed to visible means the hidden table takes no layout space.
			triggeringTable_ppm_3v3.getTableViewControl().getTableView().managedProperty().bind((triggeringTable_ppm_3v3.getTableViewControl().getTableView().visibleProperty()));
			triggeringTable_ppm_5v.getTableViewControl().getTableView().managedProperty().bind((triggeringTable_ppm_5v.getTableViewControl().getTableView().visibleProperty()));
			
			// Asks the device for its output mode; if the command fails, the default "5v" table is
			// shown.
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "conf:out:mode?");
			String outMode = "5v";
			if (devResObj.isSUCCESS) {
				// Lower-cased so a reply such as "3V3" still matches "3v3" in setVisible.
				outMode = devResObj.responseString.toLowerCase();
			}
			setVisible(outMode);
			
		}
		else if(xmlDevDef.Identity.isPAM_AC()) {
			//create table to hold LEVEL Triggers
			TextFieldValidator levelTextFieldValidator = new PAMTriggerLevelTextFieldValidator(virtualDevice);
			triggeringTable = new TriggeringTablePAM(this, levelTextFieldValidator);
			controller.thresholdTriggerVBox.getChildren().add(triggeringTable.tableViewControl.getTableView());	
		}
		
		//add a filler which takes up the empty space below
		VBox vbox = new VBox();
		vbox.setMinHeight(1000.0);
		vbox.setStyle("-fx-background-color: black;");
		controller.titledPanesVBox.getChildren().add(vbox);
		
		AnchorPane.setRightAnchor(controller.thresholdTriggerVBox, 10.0);
		AnchorPane.setLeftAnchor(controller.thresholdTriggerVBox, 1.0);
	}
	
	private boolean addToTabPane(TabPane tabPane, ToggleGroup tabToggleGroup, SplitPane tabDivider, double expandPos, double collapsePos) {
		// Scroll bars appear only when the content is larger than the viewport.
		controller.scrollPane.hbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		controller.scrollPane.vbarPolicyProperty().setValue(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		boolean addedOK = tabPane.getTabs().add(controller.tabTriggering);
		// The 0.15 and 0 passed by the constructor are the divider positions for expanded and
		// collapsed.
		controller.initTab(getVirtualDevice(), tabToggleGroup, tabDivider, tabPane, controller.tabTriggering, this, expandPos, collapsePos);
		controller.setChartWindowController(chartWindowController);
		return addedOK;
	}
	
	private void init() {
		controller = uiRef;
		if (isLiveConnection()) {
			initLiveConnection();
		}
		setStyles();
	}
	
	private void initLiveConnection() {
		initFromXML();
		
		// The items come from the device XML in initFromXML, so the control is not asked to fill
		// an empty box. It is given the query and the set command for the trigger-out mode.
		boolean populateIfInitiallyEmpty=false;
		boolean isPollEnabled = true;
		boolean isActionEnabled = true; 
		triggerOutActionChoiceBoxControl = new ChoiceBoxControl(getVirtualDevice(), controller.triggerOutActionCB, controller.triggerOutActionCB.getValue(), "TRIGger:OUT:MODE?", "TRIGger:OUT:MODE", populateIfInitiallyEmpty, isPollEnabled, isActionEnabled);
		
		AnchorPane.setTopAnchor(controller.titledPanesVBox, 10.0);
		AnchorPane.setRightAnchor(controller.titledPanesVBox, 10.0);
		AnchorPane.setBottomAnchor(controller.titledPanesVBox, 10.0);
		AnchorPane.setLeftAnchor(controller.titledPanesVBox, 10.0);
		
	}
	
	protected void initFromXML() {
		// This list is shared across all matching features, so several "TriggerOut" features would
		// add their options together; the break only ends the search inside one feature.
		List<String> values = new ArrayList<>();
		XMLDeviceDefinition xmlDevDef = getVirtualDevice().getXMLDeviceDefinition();
		Features triggeringFeatures = xmlDevDef.triggering;
		List<Feature> features = triggeringFeatures.features;
		for (Feature feature: features) {
			if (feature.getName().equals("TriggerOut")) {
				List<ParamList> paramLists = feature.getParamList();
				for (ParamList paramList: paramLists) {
					String name = paramList.getName();
					if (name.equals("TriggerOptions")) {
						List<String> paramValues = paramList.getValueList();
						values.addAll(paramValues);
						controller.triggerOutActionCB.setItems(FXCollections.observableList(values));
						break;
					}
				}
			}
		}
	}
	
	public Tab getTabTriggering() {
		return controller.tabTriggering;
	}
	
	public TriggeringTable getTriggeringTable() {
		return triggeringTable;
	}
	
	public void setVisible(String outputMode) {
		
		boolean isPPM = getVirtualDevice().getIdentity().isPPM();
		boolean isPPM_Plus = getVirtualDevice().getIdentity().isPPM_PAM();
		
		// Only a plain PPM has the two mode tables; for any other device this method changes
		// nothing.
		if(isPPM==true && isPPM_Plus==false )
		{
				// Any mode other than exactly "3v3" selects the 5v table.
				if(outputMode.equals("3v3"))
				{
					triggeringTable_ppm_3v3.getTableViewControl().getTableView().setVisible(true);
					// triggeringTable switches together with the shown table, so
					// getTriggeringTable returns the visible one.
					triggeringTable = triggeringTable_ppm_3v3;
					triggeringTable_ppm_5v.getTableViewControl().getTableView().setVisible(false);
				}
				else
				{
					triggeringTable_ppm_5v.getTableViewControl().getTableView().setVisible(true);
					triggeringTable = triggeringTable_ppm_5v;
					triggeringTable_ppm_3v3.getTableViewControl().getTableView().setVisible(false);
				}
		}
	}
	
	@Override
	public void addToContainer(Pane container) {
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
	}
	
	private void setStyles() {
		
	}
	
	@Override
	public String getUserData() {
		return (String)controller.tabTriggering.getUserData();
	}
	
	@Override
	public void setDefaultIndex(int idx) {
	}

	@Override
	public int getDefaultIndex() {
		// -1, together with the empty setters above and below, means this tab has no default index
		// and is never hidden or moved through this interface.
		return -1;
	}

	@Override
	public void setVisible(boolean visible) {
	}
		
	@Override
	public void controlsDisable(EnableType enableType, boolean disable) {

	}
	
	@Override
	public void setToDefaultState() {
		
		//update values from module
		triggerOutActionChoiceBoxControl.pollDevice();
		
		
		// Both PPM tables are refreshed, including the hidden one, so a later mode switch shows
		// current rows.
		if(triggeringTable_ppm_3v3 != null)
			triggeringTable_ppm_3v3.addTableRows();
		if(triggeringTable_ppm_5v != null)
			triggeringTable_ppm_5v.addTableRows();
		
		// The active table is skipped when it is one of the PPM tables, because those were
		// refreshed just above; this keeps rows from being added twice.
		if(triggeringTable != null && triggeringTable != triggeringTable_ppm_3v3 && triggeringTable != triggeringTable_ppm_5v)
			triggeringTable.addTableRows();
			
	}
}
