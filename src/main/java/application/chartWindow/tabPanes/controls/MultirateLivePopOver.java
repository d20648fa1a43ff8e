/*
 * Builds a pop-over with a Defaults button and, for each group in controls, an accordion listing
 * the group's channels next to a new sample-averaging combo that is bound to the group's own
 * combo. A change in any pop-over combo forces the group control to update, then
 * handleMultirateSelection compares all the selections. If they differ, it hides every group's
 * main combo and toolbar combo. It then fires a GroupSampleTimes to registered listeners, this
 * instance included, whose changedSimple rewrites the summary label on the FX thread. buildUI must
 * run before addListeners and handleMultirateSelection, because those use the button and the combo
 * map it creates.
 */
package application.chartWindow.tabPanes.controls;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureChannels;

import belbeVel.QFontMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.comparators.ChannelNameComparator;
import src.com.quarch.utils.comparators.ChannelNameOrdering;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Listens to its own fired sample times so that the summary label follows the pop-over's combos.
 */
public class MultirateLivePopOver extends MultiratePopOver implements QChangeListener<GroupSampleTimes> {
	
	/**
	 * Keyed by group number; the map's iteration order sets the order of the rows, of the combo
	 * list and of the label text.
	 */
	private Map<Integer, SingleSampleAveragingControl> controls;
	
	private VBox vbox;
	private Button defaultsButton;
	
	private Map<Integer, ListView<String>> groupListViews;
	/**
	 * Holds only the groups that have channels, because groupHBox returns before adding a combo
	 * for an empty group.
	 */
	private Map<Integer, ComboBox<String>> comboBoxes;
	
	public MultirateLivePopOver(VirtualDevice virtualDevice, Button settingsButton, Label groupSampleTimesLabel,
			Map<Integer, SingleSampleAveragingControl> controls) {
		super(virtualDevice, settingsButton, groupSampleTimesLabel);
		this.controls = controls;
		
		initialise();
		
		// Registration comes after initialise, so the fire inside the first
		// handleMultirateSelection reaches no listener here; the first label text comes from
		// buildGroupSampleTimesLabel.
		addListener(this);
	}
	
	private void initialise() {
		
		buildUI();
		addListeners();
		
		handleMultirateSelection();
	}
	
	public Map<Integer, SingleSampleAveragingControl> getControls() {
		return controls;
	}

	/**
	 * Replacing the map does not rebuild the rows or the combos. Only later Defaults presses and
	 * selection checks use the new map.
	 */
	public void setControls(Map<Integer, SingleSampleAveragingControl> controls) {
		this.controls = controls;
	}

	private void buildUI() {
		
		// Both maps must exist before groupHBoxes runs, because groupHBox fills them.
		groupListViews = new HashMap<Integer, ListView<String>>();
		comboBoxes = new HashMap<Integer, ComboBox<String>>();
		
		vbox = new VBox();
		vbox.setSpacing(5);
		vbox.setPadding(new Insets(5, 10, 5, 10));
		
		HBox defaultsHBox = hboxDefaultsButtonHBox();
		vbox.getChildren().add(defaultsHBox);
		
		List<HBox> groupHBoxes = groupHBoxes();
		for(int i = 0; i < groupHBoxes.size(); i++) {
			HBox groupHBox = groupHBoxes.get(i);
			vbox.getChildren().add(groupHBox);
		}
		
		buildGroupSampleTimesLabel();
		
		popOver = new PopOver(vbox);
		popOver.setTitle("Multi-Rate Sampling Settings");
		popOver.setHeaderAlwaysVisible(true);
		popOver.setAnimated(false);
		popOver.setHideOnEscape(true);
		popOver.setDetachable(true);
		popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
		popOver.setAutoHide(true);
	}
	
	private HBox hboxDefaultsButtonHBox() {
		
		HBox defaultsButtonHBox = new HBox();
		defaultsButtonHBox.setSpacing(5);
		defaultsButtonHBox.setAlignment(Pos.CENTER_LEFT);
		
		defaultsButton = new Button("Defaults");
		defaultsButtonHBox.getChildren().add(defaultsButton);
		
		return defaultsButtonHBox;
	}
	
	/**
	 * Gives one row per controls entry. A group without channels yields an empty HBox, which is
	 * still added to the VBox.
	 */
	private List<HBox> groupHBoxes() {
		
		List<HBox> grpHBoxes = new ArrayList<HBox>();
		
		Iterator<Entry<Integer, SingleSampleAveragingControl>> it = controls.entrySet().iterator();
		while(it.hasNext()) {
			Entry<Integer, SingleSampleAveragingControl> entry = it.next();
			int grpNumber = entry.getKey();
			
			HBox groupHBox = groupHBox(grpNumber);
			grpHBoxes.add(groupHBox);
			
		}	
		
		return grpHBoxes;
	}
	
	private HBox groupHBox(int grpNumber) {
		
		HBox groupHBox = new HBox();
		
		Fixture fixture = virtualDevice.getFixture();
		FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		
		List<FixtureChannel> groupFixtureChannels = fixtureChannels.groupFixtureChannels(grpNumber);
		if(groupFixtureChannels.isEmpty()) {
			return groupHBox; // no channels
		}
		
		String deviceGroup = fixtureChannels.groupName(grpNumber);
		
		List<String> listViewItems = new ArrayList<String>();
		for(int i = 0; i < groupFixtureChannels.size(); i++) {
			FixtureChannel groupFixtureChannel = groupFixtureChannels.get(i);
			
			String chName = groupFixtureChannel.name;
			String chGroup = groupFixtureChannel.typeToChannelGroup();
			
			// Each item reads as the channel name, a tilde, then the channel group.
			String label = chName + " ~ " + chGroup; 
			listViewItems.add(label);
		}
		
		// sort channels in device ordering
		Collections.sort(listViewItems, new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING));
		
		//
		// listview inside accordion
		//
		Accordion accordion = new Accordion();
		// The title shows the group number followed by the device group name in brackets, for
		// example "Group 2 (name)".
		String accordionTitle = "Group " + grpNumber + " (" +  deviceGroup + ")";
		
		ListView<String> listView = new ListView<String>();
		for(int i = 0; i < listViewItems.size(); i++) {
			listView.getItems().add(listViewItems.get(i));
		}
		// The width comes from the widest channel name across all groups plus 100, so every
		// group's list has the same width and room for the " ~ group" suffix.
		double listViewWidth = maxChannelNameWidth() + 100.0;
		listView.setPrefWidth(listViewWidth);
		listView.setMaxWidth(listViewWidth);
		// The height tracks the settings button's height times the item count; for example, 4
		// items with a 25-pixel button give 100 pixels, and the height updates if the button
		// resizes.
		listView.prefHeightProperty().bind(settingsButton.heightProperty().multiply(listViewItems.size()));
		
		groupListViews.put(grpNumber, listView);
		
		Node accordionContent = listView;
		TitledPane titledPane = new TitledPane(accordionTitle, accordionContent);
		accordion.getPanes().add(titledPane);
		
		// add the accordion
		groupHBox.getChildren().add(accordion);
		
		//
		// add the multi-rate picker for that group
		//
		SingleSampleAveragingControl singleSampleAveragingControl = controls.get(grpNumber);
		// This is the group's existing combo; the pop-over gets its own new combo, wrapped and
		// preselected to the recording stream's current averaging, and the two are then bound
		// together.
		SampleAveragingComboBox singleSampleAveragingControlComboBox =
				singleSampleAveragingControl.getSampleAveragingComboBox();
		int preferredWidth = 100;
		String initialSampleAveraging = singleSampleAveragingControl.getRecordingStreamSampling().sampleAveraging();
		
		ComboBox<String> comboBox = new ComboBox<String>();
		SampleAveragingComboBox sampleAveragingComboBox = new SampleAveragingComboBox(
				virtualDevice, comboBox, preferredWidth, initialSampleAveraging, singleSampleAveragingControl);
		
		comboBox.getSelectionModel().select(initialSampleAveraging);
		
		groupHBox.getChildren().add(comboBox);
		
		// bind the group's own sample averaging combo to the popup combo
		SampleTimeBinding sampleTimeBinding = new SampleTimeBinding(singleSampleAveragingControlComboBox,
				sampleAveragingComboBox);
		sampleTimeBinding.bind();
		
		comboBoxes.put(grpNumber, comboBox);
		
		comboBox.getSelectionModel().selectedItemProperty().addListener(
				new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observableValue, String oldSelection, String newSelection) {
						// The group control is updated before the multirate check, so both see the
						// new selection.
						singleSampleAveragingControl.getSampleAveragingChoiceBoxControl().forceUpdate();
						handleMultirateSelection();
					}
				}
			);
		
		return groupHBox;
	}
	
	private void handleMultirateSelection() {
		
		// With zero or one combo there is nothing to compare, so no flag changes and no event is
		// fired.
		if(comboBoxes.size() <= 1) {
			return;
		}
		
		boolean isMultirateSelection = false;
		
		Collection<ComboBox<String>> combos = comboBoxes.values();
		// The order follows the map's values, and the index i later used as the GroupSampleTimes
		// key is this position, not the group number.
		List<ComboBox<String>> combosList = new ArrayList<ComboBox<String>>(combos);
				
		ComboBox<String> comboBox0 = combosList.get(0);
		String selectedItem0 = comboBox0.getSelectionModel().getSelectedItem();
		for(int i = 1; i < combosList.size(); i++) {
			ComboBox<String> comboBox = combosList.get(i);
			
			String selectedItem = comboBox.getSelectionModel().getSelectedItem();
			// Null selections are skipped and case is ignored. If the first selection is null, any
			// non-null selection counts as a mismatch, because equalsIgnoreCase(null) is false.
			if(selectedItem != null && !selectedItem.equalsIgnoreCase(selectedItem0)) {
				// mismatch means multi-rate config
				isMultirateSelection = true;
				break;
			}
		}
		
		//
		// kick the multi-rate stuff here!
		//
		boolean isVisible = !isMultirateSelection;
		Iterator<Entry<Integer, SingleSampleAveragingControl>> jt = controls.entrySet().iterator();
		while(jt.hasNext()) {
			Entry<Integer, SingleSampleAveragingControl> entry = jt.next();
			
			SingleSampleAveragingControl control = entry.getValue();
			control.getSampleAveragingComboBox().getComboBox().setVisible(isVisible);
			control.getToolbarSampleAveragingComboBox().getComboBox().setVisible(isVisible);
		}
		
		GroupSampleTimes groupSampleTimes = new GroupSampleTimes();
		for(int i = 0; i < combosList.size(); i++) {
			ComboBox<String> comboBox = combosList.get(i);
			String selectedItem = comboBox.getSelectionModel().getSelectedItem();
			if(selectedItem != null) {
				groupSampleTimes.add(i, selectedItem);
			}
		}
		
		// this now also sets the label text
		registeredListeners.fire(groupSampleTimes);
	}
	
	/**
	 * Sets the label from each group's recording stream averaging at build time. It is empty for
	 * one group or when all groups are equal; otherwise it joins the values with " / ", for
	 * example "A / B / A". An empty controls map gives an empty set, and the label ends up empty
	 * as well.
	 */
	private void buildGroupSampleTimesLabel() {
		
		int numGroups = controls.size();
		if(numGroups == 1) {
			groupSampleTimesLabel.setText("");
			return;
		}
		
		TreeSet<String> uniqueSet = new TreeSet<String>(); // unique strings and sorted
		
		boolean isAllGroupsSameTime = false;
		
		Iterator<Entry<Integer, SingleSampleAveragingControl>> it = controls.entrySet().iterator();
		while(it.hasNext()) {
			Entry<Integer, SingleSampleAveragingControl> entry = it.next();
			
			SingleSampleAveragingControl singleSampleAveragingControl = entry.getValue();
			
			String initialSampleAveraging = singleSampleAveragingControl.getRecordingStreamSampling().sampleAveraging();

			uniqueSet.add(initialSampleAveraging);
		}
		
		// if they were all the same, just 1
		if(uniqueSet.size() == 1) {
			isAllGroupsSameTime = true;
		}
		
		String labelText = "";
		if(isAllGroupsSameTime) {
			labelText = "";
		}
		else {
			Iterator<Entry<Integer, SingleSampleAveragingControl>> jt = controls.entrySet().iterator();
			while(jt.hasNext()) {
				Entry<Integer, SingleSampleAveragingControl> entry = jt.next();

				SingleSampleAveragingControl singleSampleAveragingControl = entry.getValue();

				String initialSampleAveraging =
						singleSampleAveragingControl.getRecordingStreamSampling().sampleAveraging();

				if(!labelText.isEmpty()) {
					labelText += " / ";
				}

				labelText += initialSampleAveraging;
			}
		}
		
		groupSampleTimesLabel.setText(labelText);
	}
	
	private double maxChannelNameWidth() {

		Font defaultFont = Font.getDefault();

		// Starts at the lowest double. groupHBox calls this only when its group has channels, so
		// at least one name is measured and the start value is never returned there.
		double maxChNameStringWidth = -Double.MAX_VALUE;
		
		Fixture fixture = virtualDevice.getFixture();
		FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		
		Iterator<Entry<Integer, SingleSampleAveragingControl>> it = controls.entrySet().iterator();
		while(it.hasNext()) {
			Entry<Integer, SingleSampleAveragingControl> entry = it.next();
			int grpNumber = entry.getKey();
			
			List<FixtureChannel> groupFixtureChannels = fixtureChannels.groupFixtureChannels(grpNumber);
			
			for(int i = 0; i < groupFixtureChannels.size(); i++) {
				FixtureChannel groupFixtureChannel = groupFixtureChannels.get(i);
				
				String chName = groupFixtureChannel.name;
				
				double stringWidth = QFontMetrics.computeStringWidth(defaultFont, chName);
				maxChNameStringWidth = Math.max(maxChNameStringWidth, stringWidth);
			}
		}
		
		return maxChNameStringWidth;
	}
	
	private void addListeners() {
		
		// Each group is reset through its own control, keyed by its group number.
		defaultsButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				//
				// set each group back to its defaults
				//
				Iterator<Entry<Integer, SingleSampleAveragingControl>> it = controls.entrySet().iterator();
				while(it.hasNext()) {
					Entry<Integer, SingleSampleAveragingControl> entry = it.next();
					int grpNumber = entry.getKey();
					SingleSampleAveragingControl control = entry.getValue();
					control.setToDefault(grpNumber);
				}
			}
		});
	}
	
	//
	// access to all the subcombos
	//
	@Override
	public List<ComboBox<String>> comboBoxes() {
		List<ComboBox<String>> list = new ArrayList<ComboBox<String>>();
		Iterator<Entry<Integer, ComboBox<String>>> it = comboBoxes.entrySet().iterator();
		while(it.hasNext()) {
			Entry<Integer, ComboBox<String>> entry = it.next();
			list.add(entry.getValue());
		}
		return list;
	}

	@Override
	public void changedSimple(final GroupSampleTimes groupSampleTimes) {
		
		// The label is touched only on the JavaFX thread, wherever the event was fired from.
		JavaFXUtilities.runOnFxThread(new Runnable() {
			@Override
			public void run() {
				
				String labelText = "";
				// The label text is blank when all groups share one time; otherwise it joins the
				// values in the map's order with " / ".
				boolean isAllGroupsSameTime = groupSampleTimes.isAllGroupsSameTime();
				if(isAllGroupsSameTime) {
					labelText = "";
				}
				else {
					
					Iterator<Entry<Integer, String>> it = groupSampleTimes.groupSampleTimes.entrySet().iterator();
					while(it.hasNext()) {
						Entry<Integer, String> entry = it.next();

						String sampleTime = entry.getValue();

						if(!labelText.isEmpty()) {
							labelText += " / ";
						}

						labelText += sampleTime;
					}
				}
				
				groupSampleTimesLabel.setText(labelText);
			}
		});
	}
	
}
