/*
 * Builds the collapsible "Synthetic Channels" pane: a load/save row, an add/edit/delete/clear row,
 * the channel-functions table and a coloured feedback label. The constructor reads the device's
 * function definitions, creates the table, lays out the controls and wires load/save to a
 * FileHandler. It also listens to the toolbar start/stop toggle so that every control is disabled
 * while it is selected. Other methods merge the fixture's default synthetic channels into the
 * table, send the table's rows to registered listeners, and gather every channel the device and
 * table know of, grouped by display group.
 */
package application.chartWindow.tabPanes.controls.synchls;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelIdentifier;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.chartWindow.tabPanes.controls.synchls.xml.XMLFunctionDefinitions;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureChannels;
import fixtures.SyntheticChannel;
import fixtures.SyntheticChannels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import zenteRix.deviceXML.Channel;
import zenteRix.deviceXML.Supply;
import zenteRix.deviceXML.XMLDeviceDefinition;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

public class SyntheticChannelsControl implements ChangeListener<Boolean> {

	protected VirtualDevice virtualDevice;
	protected TitledPane titledPane;
	protected AnchorPane anchorPane;
	protected VBox anchorPaneVBox;
	protected HBox loadSaveBttonHBox;
	protected Button loadButton;
	protected Button saveButton;
	protected HBox buttonHBox;
	protected Button addButton;
	protected Button editButton;
	protected Button deleteButton;
	protected Button clearButton;
	protected Label userFeedbacklabel;

	/**
	 * Parsed once, in the constructor, from the XML returned for the device passed to it.
	 */
	protected XMLFunctionDefinitions xmlFunctionDefinitions;
	
	protected ChannelFunctionsTable channelFunctionsTable;

	private final FileHandler fileHandler;
	
	/**
	 * Receives a freshly built list of table entries each time fireSyntheticChannelEntryEvent
	 * runs.
	 */
	private final QChangeHandler<List<SyntheticChannelEntry>> registeredListeners;
	
	/**
	 * The order of steps matters: buildUI puts channelFunctionsTable.table into the layout, so
	 * buildTable must run before it, and addListeners needs the buttons that buildUI creates.
	 */
	public SyntheticChannelsControl(final VirtualDevice virtualDevice, final boolean initiallyExpanded) {

		this.virtualDevice = virtualDevice;
		
		fileHandler = new FileHandler(this);
		
		readXMLFunctionDefinitions();

		buildTable();

		buildUI(initiallyExpanded);

		initialise();

		addListeners();

		addToolTips();

		registeredListeners = new QChangeHandler<List<SyntheticChannelEntry>>();
		
		// This object becomes a listener on the toggle's selected property, so each change of the
		// toggle calls changed, which disables or re-enables the pane.
		ToggleButton toolbarStartStopBtn = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
		toolbarStartStopBtn.selectedProperty().addListener(this);
	}

	/**
	 * Set the text label at the bottom of the Synthetic Channels pane
	 * @param text
	 * @param valid
	 * @param visible
	 */
	public void setUserFeedbackLabel(final String text, final boolean valid, final boolean visible) {
		userFeedbacklabel.setText(text);

		// Green marks a valid result and red an invalid one; the visible flag alone decides
		// whether the label shows.
		if (valid) {
			userFeedbacklabel.setStyle("-fx-text-fill: green;");
		} else {
			userFeedbacklabel.setStyle("-fx-text-fill: red;");
		}

		userFeedbacklabel.setVisible(visible);
	}

	public TitledPane getTiledPane() {
		return titledPane;
	}

	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}

	/**
	 * Replaces the device used by later calls such as loadDefaultFunctionChannels and
	 * getAllKnownChannels; the function definitions read in the constructor are not read again.
	 */
	public void setVirtualDevice(final VirtualDevice virtualDevice) {
		this.virtualDevice = virtualDevice;
	}

	public ChannelFunctionsTable getChannelFunctionsTable() {
		return channelFunctionsTable;
	}

	private void readXMLFunctionDefinitions() {

		// Read the function definitions for the device and parse them
		final String xmlData = XMLFunctionDefinitions.getFunctionDefinitionsXML(this.virtualDevice);
		xmlFunctionDefinitions = XMLFunctionDefinitions.createFromXML(xmlData);
	}

	private void buildTable() {
		channelFunctionsTable = new ChannelFunctionsTable(this);
	}

	private void buildUI(final boolean initiallyExpanded) {
		titledPane = new TitledPane();
		// Hide animation on expand / collapse
		titledPane.setAnimated(false);
		titledPane.setText("Synthetic Channels");

		anchorPane = new AnchorPane();
		titledPane.setContent(anchorPane);

		anchorPaneVBox = new VBox();

		loadSaveBttonHBox = new HBox();
		loadSaveBttonHBox.setAlignment(Pos.CENTER_LEFT);
		// Used as both the minimum and preferred width, so the row keeps the table's width and
		// does not shrink below it.
		final int tableWidth = 220;
		loadSaveBttonHBox.setMinWidth(tableWidth);
		loadSaveBttonHBox.setPrefWidth(tableWidth);
		loadSaveBttonHBox.setSpacing(5);

		loadButton = new Button("Load Functions");
		saveButton = new Button("Save Functions");
		// Save is added first, so it is the leftmost button, and the 11-pixel left margin applies
		// to the whole row.
		HBox.setMargin(saveButton, new Insets(0, 0 , 0, 11));

		loadSaveBttonHBox.getChildren().add(saveButton);
		loadSaveBttonHBox.getChildren().add(loadButton);

		buttonHBox = new HBox();
		buttonHBox.setSpacing(5);

		addButton = new Button("Add");
		editButton = new Button("Edit");
		deleteButton = new Button("Delete");
		clearButton = new Button("Clear");

		// Four buttons of 51 pixels with 5 pixels of spacing between them take 4 × 51 + 3 × 5 =
		// 219 pixels, roughly the 220-pixel table width.
		final int buttonWidth = 51;
		addButton.setMinWidth(buttonWidth);
		addButton.setPrefWidth(buttonWidth);
		editButton.setMinWidth(buttonWidth);
		editButton.setPrefWidth(buttonWidth);
		deleteButton.setMinWidth(buttonWidth);
		deleteButton.setPrefWidth(buttonWidth);
		clearButton.setMinWidth(buttonWidth);
		clearButton.setPrefWidth(buttonWidth);

		buttonHBox.getChildren().add(addButton);
		buttonHBox.getChildren().add(editButton);
		buttonHBox.getChildren().add(deleteButton);
		buttonHBox.getChildren().add(clearButton);

		userFeedbacklabel = new Label();
		// Starts empty and hidden until a message is set.
		setUserFeedbackLabel("", true, false);

		anchorPaneVBox.setSpacing(5);
		anchorPaneVBox.getChildren().add(loadSaveBttonHBox);
		anchorPaneVBox.getChildren().add(buttonHBox);
		anchorPaneVBox.getChildren().add(channelFunctionsTable.table);
		anchorPaneVBox.getChildren().add(userFeedbacklabel);
		anchorPane.getChildren().add(anchorPaneVBox);
		AnchorPane.setTopAnchor(anchorPaneVBox, 1.0);
		AnchorPane.setLeftAnchor(anchorPaneVBox, 1.0);

		titledPane.setExpanded(initiallyExpanded);

		// Called only after all four table buttons exist, since the table was given this control
		// before the buttons were built.
		channelFunctionsTable.createButtonHandlers();
	}

	private void initialise() {

	}

	private void addListeners() {
		loadButton.setOnAction(event -> fileHandler.loadFunctions());
		saveButton.setOnAction(event -> fileHandler.saveFunctions());
	}

	private void addToolTips() {

	}

	/**
	 * Merges the fixture's synthetic channels into the table, one at a time: each enabled channel
	 * either becomes a new row or, when a row with the same name and group exists and differs,
	 * overwrites that row. The list of existing channels is read once before the loop, so rows
	 * added during the loop are not in it. With no fixture, or no synthetic channels, nothing
	 * changes.
	 */
	public void loadDefaultFunctionChannels() {
		final SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();
		final List<String[]> existingFunctionChannels = channelFunctionsTable.deviceStreamCreatedChannels();
		Fixture fixture = virtualDevice.getFixture();
		
		// Default synthetic channels come from the device fixture, if there is one
		if (fixture != null) {
			SyntheticChannels synChannels = fixture.getFixtureChannels().getSyntheticChannels();
			if (synChannels != null && synChannels.numberSyntheticChannels() != 0) {
				List<SyntheticChannel> syntheticChannels = synChannels.getSyntheticChannels();
				
				for (SyntheticChannel syntheticChannel : syntheticChannels) {
					final int number = syntheticChannel.getNumber();
					final String function = syntheticChannel.getFunction();
					final boolean enabledByDefault = syntheticChannel.isEnabledByDefault();		
					
					//Only add rows that are enabled by default
					if(!enabledByDefault) {
						continue;
					}
					
					// Both the channel identifier and the function are parsed from the same
					// fixture string.
					final SyntheticChannelIdentifier syntheticChannelIdentifier = syntheticChannelParser.parseChannel(function);
					final SyntheticChannelFunction syntheticChannelFunction = syntheticChannelParser.parseFunction(function);
					
					if (!ChannelFunctionsTable.isExistingChannel(existingFunctionChannels, syntheticChannelIdentifier.channelName, syntheticChannelIdentifier.channelGroup)) {
						
						// If the channel doesn't exist already add it		
						final ChannelFunctionsTableRowEntry rowEntry = new ChannelFunctionsTableRowEntry(-1);
						rowEntry.setIndex(number);
						rowEntry.setChannelName(syntheticChannelIdentifier.channelName);
						rowEntry.setGroupName(syntheticChannelIdentifier.channelGroup);
						rowEntry.setFunctionName(syntheticChannelFunction.functionName);
						rowEntry.setFunctionArguments(syntheticChannelFunction.functionArguments);
						rowEntry.setCommandExpression("stream create channel " + function);
		
						
						channelFunctionsTable.addRow(rowEntry);
					} else {
						
						// If the channel does exist and it's different update it
						final String updatedCommandExpression = "stream create channel " + function;
						
						final Optional<ChannelFunctionsTableRowEntry> existingRowOptional = channelFunctionsTable.getRowFromNameAndGroup(syntheticChannelIdentifier.channelName, syntheticChannelIdentifier.channelGroup);
						if (existingRowOptional.isPresent()) {
							final ChannelFunctionsTableRowEntry existingRow = existingRowOptional.get();
							// Only the function name and its arguments are compared, both ignoring
							// case; an existing row whose command expression differs but whose
							// function matches is left as it is.
							boolean match = true;
							match &= existingRow.getFunctionName().equalsIgnoreCase(syntheticChannelFunction.functionName);
							match &= Utilities.stringListEqualsIgnoreCase(existingRow.getFunctionArguments(), syntheticChannelFunction.functionArguments);
		
							if (!match) {
								existingRow.setChannelName(syntheticChannelIdentifier.channelName);
								existingRow.setGroupName(syntheticChannelIdentifier.channelGroup);
								existingRow.setFunctionName(syntheticChannelFunction.functionName);
								existingRow.setFunctionArguments(syntheticChannelFunction.functionArguments);
								existingRow.setCommandExpression(updatedCommandExpression);
		
								// Let the table apply the edited row
								channelFunctionsTable.externalEditRow(existingRow);
							}
						}
					}
				}
			}	
		} 
	}

	/**
	 * Builds display group to channel-name sets for the device type. For a PAM device it seeds
	 * Voltage, Current, Power and Digital in that order, then files each fixture channel under the
	 * group converted from its type; a type the converter does not map is used as it stands and
	 * adds a new group. For a PPM device each supply channel goes into all three groups. Any other
	 * device yields an empty map.
	 */
	private Map<String, Set<String>> getDeviceGroupChannelMap() {
		Map<String, Set<String>> groupMap = new LinkedHashMap<>();

		// Set of channel groups
		if (virtualDevice.getXMLDeviceDefinition().Identity.isPAM()) {
			final Set<String> voltageSet = groupMap.computeIfAbsent("Voltage", s -> new LinkedHashSet<>());
			groupMap.computeIfAbsent("Current", s -> new LinkedHashSet<>());
			final Set<String> powerSet = groupMap.computeIfAbsent("Power", s -> new LinkedHashSet<>());
			groupMap.computeIfAbsent("Digital", s -> new LinkedHashSet<>());
			
			// Channels come from the device fixture
			Fixture fixture = virtualDevice.getFixture();
			// The PAM branch reads channels from the fixture, so it expects the device to have
			// one.
			FixtureChannels fixtureChannels = fixture.getFixtureChannels();
			List<FixtureChannel> fixtureChannelList = fixtureChannels.getFixtureChannels();
			
			for (FixtureChannel fixtureChannel : fixtureChannelList) {
				final String channelGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(fixtureChannel.type);
				final Set<String> set = groupMap.computeIfAbsent(channelGroup, s -> new LinkedHashSet<>());
				
				// Names are trimmed and kept only if no name already in the set matches ignoring
				// case, so the first spelling wins; for example " 12V " of type "v" and "12v" of
				// type "v" leave only "12V" under Voltage.
				final String channelName = fixtureChannel.name.trim();	

				//If we don't already have this channel then add it to the list
				if(!set.stream().anyMatch(s -> s.equalsIgnoreCase(channelName))) {
					set.add(channelName);
				}
			}
			
			// Also add the voltage channels to the power channels
			voltageSet.forEach( voltageChannel -> {
				//If we don't already have this channel then add it to the list
				if(!powerSet.stream().anyMatch(voltageChannel::equalsIgnoreCase)) {
					powerSet.add(voltageChannel);
				}
			});
			
			
		} else if (virtualDevice.getXMLDeviceDefinition().Identity.isPPM()) {
			groupMap.computeIfAbsent("Voltage", s -> new LinkedHashSet<>());
			groupMap.computeIfAbsent("Current", s -> new LinkedHashSet<>());
			groupMap.computeIfAbsent("Power", s -> new LinkedHashSet<>());
			
			final XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
			Supply supply = xmlDevDef.supply;
			final List<Channel> supplyChannels = supply.getSupplyChannels(); 
			// Unlike the PAM branch, channels are not sorted by type: each supply channel is added
			// to every group.
			supplyChannels.forEach(channel -> {
				groupMap.values().forEach(set -> {
					final String channelName = channel.getName().trim();
					
					// Only add the channel if we haven't already added it
					if (set.stream().noneMatch(s -> s.equalsIgnoreCase(channelName))) {
						set.add(channelName);
					}
				});
			});
		}

		return groupMap;
	}

	public List<String[]> tableChannelNamesAndDisplayGroups() {
		return channelFunctionsTable.tableChannelNamesAndGroups();
	}

	/**
	 * Disables or enables the table and all six buttons together.
	 */
	public void setDisable(boolean disabled) {
		channelFunctionsTable.setDisable(disabled);

		loadButton.setDisable(disabled);
		saveButton.setDisable(disabled);
		addButton.setDisable(disabled);
		editButton.setDisable(disabled);
		deleteButton.setDisable(disabled);
		clearButton.setDisable(disabled);
	}

	public void addListener(final QChangeListener<List<SyntheticChannelEntry>> cl) {
		registeredListeners.addListener(cl);
	}

	/**
	 * Notify the registered listeners of the current table entries
	 */
	public void fireSyntheticChannelEntryEvent() {
		// Guard for calls that come before the table exists; nothing is sent then.
		if (channelFunctionsTable == null) {
			return;
		}
		
		// A new list is built on each call, holding one entry per table row in table order, with
		// name, group and function name only.
		final List<SyntheticChannelEntry> entries = new ArrayList<SyntheticChannelEntry>();
		
		final ObservableList<ChannelFunctionsTableRowEntry> tableItems = channelFunctionsTable.table.getItems();
		for(final ChannelFunctionsTableRowEntry entry : tableItems){
			final String chName = entry.getChannelName();
			final String displayGrp = entry.getGroupName();
			final String functionName = entry.getFunctionName();
			
			final SyntheticChannelEntry syntheticChannelEntry = new SyntheticChannelEntry(chName, displayGrp, functionName);
			
			entries.add(syntheticChannelEntry);
		}
		
		registeredListeners.fire(entries);
	}

	/**
	 * start stop was changed, so we should lock the tab
	 */
	@Override
	public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean recording) {
		// A selected toggle (true) disables the pane and an unselected one re-enables it.
		setDisable(recording);		
	}

	// Device channels combined with the table's channels, grouped by display group
	public Map<String, List<String>> getAllKnownChannels() {
		// Copies the device map into a new map, then adds each table row's channel under its
		// display group. For example a row ("Vsum", "v") becomes group "Voltage", finds the
		// existing key "Voltage" and adds "Vsum" unless a name equal ignoring case is there; a row
		// with group "Temp" creates a new key "Temp".
		final Map<String, Set<String>> sets = new LinkedHashMap<>(getDeviceGroupChannelMap());
		
		tableChannelNamesAndDisplayGroups().forEach(strings -> {
			final String group = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(strings[1]);
			
			// The group is matched to the existing keys ignoring case, so "voltage" joins
			// "Voltage" instead of forming a second group.
			final Optional<String> existing = sets.keySet().stream().filter(group::equalsIgnoreCase).findFirst();

			Set<String> set;
			if (!existing.isPresent()) {
				// Groups found only in the table get a HashSet, so their names come out in no set
				// order, while device groups keep insertion order.
				set = sets.computeIfAbsent(group, s -> new HashSet<>());
			} else {
				set = sets.get(existing.get());
			}
			
			final String name = strings[0];	
			
			// Only add the channel if we haven't already added it
			if (set.stream().noneMatch(s -> s.equalsIgnoreCase(name))) {
				set.add(name);
			}
		});
		
		
		final Map<String, List<String>> result = new LinkedHashMap<>();
		// Each set becomes a list, keeping the map's key order: device groups first, then groups
		// added from the table.
		sets.forEach((s, set) -> {
			result.put(s, new ArrayList<>(set));
		});
		
		return result;
	}
}
