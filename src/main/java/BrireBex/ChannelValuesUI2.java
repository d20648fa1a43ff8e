package BrireBex;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Text;

import properties.AppProperties;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.comparators.ChannelNameComparator;
import src.com.quarch.utils.javafx.QAnimationTimer;
import src.com.quarch.utils.javafx.TreeIterator;

public class ChannelValuesUI2 {

	@FXML private AnchorPane apArea1;
	@FXML private ScrollPane spArea1;
	@FXML private GridPane gpArea1;

	private Label blankLine = new Label("");
	private QAnimationTimer displayUpdateTimer = null;

	private Map<String, ValuesChannelUI> channelMap = new LinkedHashMap<>();
	    
    private ChartChannelsDetailView chartChannelsDetailView;


	private final int LAST_GRID_PANE_COLUMN = 2;

	public ChannelValuesUI2() {
		super();
	}

	public void initBasicGUI(ChartChannelsDetailView chartChannelsDetailView, DeviceChannels deviceChannels) {

		this.chartChannelsDetailView = chartChannelsDetailView;

		//Set application colour scheme
		gpArea1.setStyle("-fx-background-color : -fx-quarch-color-002;");

		//Initialise grid
		drawGrid(deviceChannels);

		//Listen to streaming flag and start or stop updating the values channels when that flag changes
        chartChannelsDetailView.getIsStreamRunning().addListener( (observable, oldValue, newValue) -> {
        	
        	if(newValue) {
        		
        		if(displayUpdateTimer == null) {
        			initialiseTimer(deviceChannels);
        		}
                displayUpdateTimer.start();
        	} else {
        		
        		if(displayUpdateTimer == null) {
        			initialiseTimer(deviceChannels);
        		}
            	displayUpdateTimer.stop();
        	}
        });


	}

	public Node getMainUI() {
		return apArea1;
	}

	private void initialiseTimer(final DeviceChannels deviceChannels) {
		displayUpdateTimer = new QAnimationTimer(0.5) {  //Initialise at default interval

			@Override
			public void handleUpdate(long nowNS) {
				drawGrid(deviceChannels);
			}
		};
	}

	public void drawGrid(DeviceChannels deviceChannels) {

		if(deviceChannels == null)
			return;
		
		//Update timer display interval from properties file
		double updateIntervalS = AppProperties.getInstance().getDisplayUpdateInterval();
		if (displayUpdateTimer != null)
			displayUpdateTimer.setTimeInterval(updateIntervalS);

		//Clear existing values
		channelMap.clear();

		//Iterate the tree adding any checked channels and their
		//corresponding groups to the values panel
		TreeIterator<?> it = new TreeIterator<>(chartChannelsDetailView.getRoot());
		while(it.hasNext()){
			@SuppressWarnings("unchecked")
			CheckBoxTreeItem<String> checkBoxTreeItem = (CheckBoxTreeItem<String>) it.next();

			//Interested in leaves only
			if(checkBoxTreeItem.isLeaf()){

				//Checked channels only
				if(checkBoxTreeItem.isSelected()){

					//Get the group for the channel
					TreeItem<String> groupItem = checkBoxTreeItem.getParent();
					if(groupItem == null)
						continue;

					//Get names for channel and group
					String chName = checkBoxTreeItem.getValue();
					String grpName = groupItem.getValue();

					//Get the group channel information
					ChannelInfoRecord cir = deviceChannels.getByGroupAndName (grpName, chName);
					if(cir == null)
						continue;

					//If we already know about this channel, then only add the group if it is new
					if(channelMap.containsKey(chName)){
						ValuesChannelUI valuesChannelUI = channelMap.get(chName);
						boolean isGroup = valuesChannelUI.groupMap.containsKey(grpName);
						if(isGroup){
							//Already know about this group
							continue;
						}

						//Found new group to add
						valuesChannelUI.addGroup(cir);

					} else {
						//Create a new channel
						channelMap.put(chName, new ValuesChannelUI(cir));
					}
				}
			}
		}

		//Update current values in the UI
		Iterator<Map.Entry<String, ValuesChannelUI>> jt = channelMap.entrySet().iterator();
		while(jt.hasNext())
		{
			ValuesChannelUI vcUI = jt.next().getValue();
			vcUI.updateValues();
		}

		//Update the grid with the latest set of values
		updateGrid();
	}

	private void updateGrid() {

		List<String> displayOrderList = new LinkedList<>();
		for(String key : channelMap.keySet()) {

			if(key.toLowerCase().equals("tot"))
				continue;

			ValuesChannelUI vcUI = channelMap.get(key);

			//Check that at least one group for this channel is enabled.
			if(vcUI.hasEnabledChannel()) {
				displayOrderList.add(key);
			}
		}
		displayOrderList.sort(new ChannelNameComparator());
		
		//The total channel, if enabled, always goes first
		for(String key : channelMap.keySet()) {

			if(!key.toLowerCase().equals("tot"))
				continue;

			ValuesChannelUI vcUI = channelMap.get(key);

			//Check that at least one group for this channel is enabled.
			if(vcUI.hasEnabledChannel()) {
				displayOrderList.add(0, key);
			}
			break;
		}	

		//Show channel list in display order on GUI grid
		showGridItems(displayOrderList);
	}

	public void updateChannelMap(List<ChannelInfoRecord> cirs, boolean added) {

		for(ChannelInfoRecord cir : cirs){

			String cirName = cir.getName();
			String cirGroup = cir.getGroup();

			//Does this channel record already exist in our channel map?
			if(channelMap.containsKey(cirName)){

				ValuesChannelUI valuesChannelUI = channelMap.get(cirName);
				boolean isGroup = valuesChannelUI.groupMap.containsKey(cirGroup);
				if(isGroup){

					if(!added){
						//Remove this group
						valuesChannelUI.groupMap.remove(cirGroup);
						if(valuesChannelUI.groupMap.isEmpty()){
							channelMap.remove(cirName);
						}
					}

				} else {
					if(added){
						//Add this group
						valuesChannelUI.addGroup(cir);
						valuesChannelUI.updateValues();
					}
				}

				valuesChannelUI.updateValues();
			} else {

				//Add this channel record
				channelMap.put(cir.name, new ValuesChannelUI(cir));

			}
		}

		updateGrid();
	}

	private void showGridItems(List<String> displayOrderList) {

		gpArea1.getChildren().clear();
		gpArea1.getRowConstraints().clear();
		int rowIdx = 0;

		//Add blank line
		gpArea1.add(new Label(blankLine.getText()), 0, rowIdx);
		RowConstraints rowHeight = new RowConstraints(15.0);
		gpArea1.getRowConstraints().add(rowIdx, rowHeight);
		rowIdx++;

		for(String key : displayOrderList) {

			ValuesChannelUI vcUI = showHeader(rowIdx, key);	
			rowIdx++;

			for(String chanKey : vcUI.groupMap.keySet()) {

				ChannelGroupDataUI chanUI = vcUI.groupMap.get(chanKey);

				//Group name in the first column, value in the second
				gpArea1.addRow(rowIdx, chanUI.labGroupName, chanUI.labChannelValue);

				//Middle vertical separator bar
				Separator colVSep = vSeparator();
				GridPane.setHalignment(colVSep, HPos.RIGHT);				
				gpArea1.add(colVSep, 0, rowIdx);

				//Set the width of the first column to fit the group name
				sizeColumn0Width(chanUI.labGroupName);

				rowHeight = new RowConstraints(20.0);
				gpArea1.add(topHSeparator(rowIdx), 0, rowIdx);
				gpArea1.getRowConstraints().add(rowIdx, rowHeight);

				//Add LHS and RHS vertical separator bars
				Separator lhsVSep = vSeparator();
				gpArea1.add(lhsVSep, 0, rowIdx);
				Separator rhsVSep = vSeparator();
				gpArea1.add(rhsVSep, LAST_GRID_PANE_COLUMN, rowIdx);

				rowIdx++;
			}

			gpArea1.add(new Label(blankLine.getText()), 0, rowIdx);
			rowHeight = new RowConstraints(15.0);
			gpArea1.add(topHSeparator(rowIdx), 0, rowIdx);
			gpArea1.getRowConstraints().add(rowIdx, rowHeight);

			rowIdx++;
		}		
	}

	private void sizeColumn0Width(Label lbl) {
		ColumnConstraints col0Constraint = gpArea1.getColumnConstraints().get(0);
		Text text = new Text(lbl.getText());
		text.setFont(lbl.getFont());
		col0Constraint.setPrefWidth(Math.max(col0Constraint.getPrefWidth(), text.getLayoutBounds().getWidth() + 20));
	}

	private ValuesChannelUI showHeader(int rowIdx, String key) {
		ValuesChannelUI vcUI = channelMap.get(key);
		Label labHeader = new Label(vcUI.labChannelName.getText());
		labHeader.setStyle("-fx-text-fill : -fx-quarch-color-001;");
		GridPane.setColumnSpan(labHeader, Integer.MAX_VALUE);
		gpArea1.add(labHeader, 0, rowIdx);
		RowConstraints rowHeight = new RowConstraints(15.0);
		gpArea1.getRowConstraints().add(rowIdx, rowHeight);
		return vcUI;
	}

	private Separator vSeparator() {
		Separator vSep = new Separator(Orientation.VERTICAL);				
		GridPane.setHalignment(vSep, HPos.LEFT);
		GridPane.setRowSpan(vSep, 1);
		return vSep;
	}

	private Separator hSeparator(int rowIdx) {
		Separator hSep = new Separator(Orientation.HORIZONTAL);
		GridPane.setConstraints(hSep, 0, rowIdx);
		GridPane.setColumnSpan(hSep, 2);
		return hSep;
	}

	private Separator topHSeparator(int rowIdx) {
		Separator hSep = hSeparator(rowIdx);
		GridPane.setValignment(hSep, VPos.TOP);
		return hSep;
	}

	public void setWidth(double doubleValue) {
		apArea1.setPrefWidth(doubleValue);
		spArea1.setPrefWidth(doubleValue);
	}

	public void setHeight(double doubleValue) {
		apArea1.setPrefHeight(doubleValue);
		spArea1.setPrefHeight(doubleValue);
		spArea1.setMaxHeight(doubleValue);
	}

	public void clear() {
		channelMap.clear();
	}

	private class ChannelGroupDataUI {

		final Label labGroupName = new Label();
		final Label labChannelValue = new Label();
		final ChannelInfoRecord cir;

		public ChannelGroupDataUI(ChannelInfoRecord cir){

			this.cir = cir;

			//Application colour scheme
			labGroupName.setStyle("-fx-text-fill : -fx-quarch-color-001;");
			//Give some breathing space between the separator and the text
			GridPane.setMargin(labGroupName, new Insets(0, 0, 0, 5));

			//Group (Power/Voltage/Current) name
			String groupName = cir.getGroup();
			labGroupName.setText(groupName.substring(0, 1).toUpperCase() + groupName.substring(1));

			//Application colour scheme
			labChannelValue.setStyle("-fx-text-fill : -fx-quarch-color-001;");
		}

		public void updateValue(){
			
			ScalableUnits scalableUnits = cir.getScalableUnits();

			//Analyse cir
			if(scalableUnits.isTypeDigital) {
				labChannelValue.setText(Integer.toString((int)cir.getMostRecentValue()));
			}
			else{
				double value = cir.getMostRecentValue()	;			
				int modifier = ScalableUnits.getUnitModifier(Math.abs(value));

				if(value == ChannelInfoRecord.NoValueAvailable.doubleValue()){
					String value_units = "N.A. " + scalableUnits.getUnitsStringFor(modifier);
					labChannelValue.setText(value_units);
				}
				else{
					value /= (Math.pow(1000, modifier));						

					int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
					String valuePrecisionFormatStr = "%." + Integer.toString(valuePrecision) + "f";

					String valueToDisplay = String.format(valuePrecisionFormatStr, value);
					String value_units = valueToDisplay + " " + scalableUnits.getUnitsStringFor(modifier);

					labChannelValue.setText(value_units);
				}
			}		
		}
	}

	//Class to hold the GUI items associated with a particular channel
	private class ValuesChannelUI {

		Label labChannelName = new Label();

		public ValuesChannelUI(ChannelInfoRecord cir){

			//Application colour scheme
			labChannelName.setStyle("-fx-text-fill : -fx-quarch-color-001;");

			//Channel name
			labChannelName.setText(cir.name.substring(0, 1).toUpperCase() + cir.name.substring(1));

			addGroup(cir);
		}

		public void updateValues(){

			Iterator<Map.Entry<String, ChannelGroupDataUI>> cgIt = groupMap.entrySet().iterator();
			while(cgIt.hasNext()){
				Map.Entry<String, ChannelGroupDataUI> grpEntry = cgIt.next();	
				ChannelGroupDataUI cgUI = grpEntry.getValue();
				cgUI.updateValue();
			}
		}

		//Groups ordered power, current, voltage, then any others alphabetically
		SortedMap<String, ChannelGroupDataUI> groupMap = new TreeMap<>(new Comparator<String>(){

			@Override
			public int compare(String first, String second) {

				int firstCode = stringToCode(first);
				int secondCode = stringToCode(second);

				if(firstCode < secondCode)
					return -1;

				if(firstCode > secondCode)
					return 1;

				return first.compareTo(second);
			}

			private int stringToCode(String str){
				
				int retVal;
				
				switch(str.toLowerCase()){

				//Make sure these are lower case
				case "power":
					retVal = 0;
					break;
					
				case "current":
					retVal = 1;
					break;
					
				case "voltage":
					retVal = 2;
					break;
					
				default:
					retVal = 999;
					break;
				}
				
				return retVal;
			}
		});

		public boolean hasEnabledChannel(){

			Iterator<Map.Entry<String, ChannelGroupDataUI>> cgIt = groupMap.entrySet().iterator();
			while(cgIt.hasNext()){
				Map.Entry<String, ChannelGroupDataUI> grpEntry = cgIt.next();	
				ChannelGroupDataUI cgUI = grpEntry.getValue();
				if(cgUI.cir.isEnabled())
					return true;
			}

			return false;
		}

		public void addGroup(ChannelInfoRecord cir){

			String groupKeyStr = cir.getGroup();
			groupMap.put(groupKeyStr, new ChannelGroupDataUI(cir));
		}
	}
}
