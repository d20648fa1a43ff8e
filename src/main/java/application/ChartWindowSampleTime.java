/*
 * Builds the sample-time controls in a chart window's control bar, for either a live device or a
 * recorded archive. Each constructor records its sources and calls initialise, which makes a fresh
 * group-to-combo map and takes the live or archive path. Each path builds one of two layouts: a
 * single "Sample Time" combo, or a multi-rate set of per-group combos, a dummy control, a settings
 * button and a label for group times. The pop-over that the settings button opens is created later
 * by initialisePopOver. Callers read selections back through getComboBox and getSelectedTime, or
 * through the per-group averaging controls when checking live multi-rate state.
 */
package application;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import application.chartWindow.tabPanes.controls.MultirateArchivePopOver;
import application.chartWindow.tabPanes.controls.MultirateDummyComboBoxControl;
import application.chartWindow.tabPanes.controls.MultirateDummyControl;
import application.chartWindow.tabPanes.controls.MultirateDummyLabelHoverControl;
import application.chartWindow.tabPanes.controls.MultirateLivePopOver;
import application.chartWindow.tabPanes.controls.MultiratePopOver;
import application.chartWindow.tabPanes.controls.SampleAveragingComboBox;
import application.chartWindow.tabPanes.controls.SingleSampleAveragingControl;

import dataSource.FileSource;
import dataSource.StreamSource;

import fixtures.Fixture;
import fixtures.FixtureGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.TimeUnit;

public class ChartWindowSampleTime {

	private VirtualDevice virtualDevice;
	private ChartWindowController chartWindowController;
	private HBox controlHBox;
	private boolean isMultirate;
	/**
	 * Combos keyed by group number, in insertion order. In single-rate mode only key 0 exists.
	 * Multi-rate builds also put only the key-0 combo into the bar, so a group numbered 0 must be
	 * present.
	 */
	private Map<Integer, ComboBox<String>> combos;
	private Button settingsButton;
	private Label groupSampleTimesLabel;
	/**
	 * Null until initialisePopOver runs.
	 */
	private MultiratePopOver multiratePopOver;
	/**
	 * Supplied only by the live constructor and null otherwise, so the methods that read or
	 * iterate it need live mode.
	 */
	private Map<Integer, SingleSampleAveragingControl> multiRateControls;
	private StreamSource streamSource;
	/**
	 * Chooses between initialiseLive and initialiseArchive, and between the live and archive
	 * pop-over.
	 */
	private boolean isLive;
	/**
	 * Group numbers for the archive path; a single entry selects the one-combo layout.
	 */
	private ArrayList<Integer> grpNumbers;

	public ChartWindowSampleTime(ChartWindowController chartWindowController, HBox controlHBox, ArrayList<Integer> grpNumbers) {
		this.chartWindowController = chartWindowController;
		this.virtualDevice = null;
		this.controlHBox = controlHBox;
		this.grpNumbers = grpNumbers;
		this.multiRateControls = null;
		this.isLive = false;
		initialise();
	}

	/**
	 * Derives one group per distinct sample time in the recorded file set, numbered from 0. For
	 * example, channels at two sample times give groups 0 and 1, and therefore the multi-rate
	 * layout.
	 */
	public ChartWindowSampleTime(ChartWindowController chartWindowController, HBox controlHBox, StreamSource streamSource, Label multirateLabel) {
		this.chartWindowController = chartWindowController;
		this.virtualDevice = null;
		this.controlHBox = controlHBox;
		this.streamSource = streamSource;
		this.multiRateControls = null;

		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;
		
		Map<Long, List<ChannelInfoRecord>> dtChannels = streamFileSet.sampleTimeChannels();
		int numberGroups = dtChannels.size();
		
		grpNumbers = new ArrayList<Integer>();
		for (int i = 0; i < numberGroups; i++) {
			grpNumbers.add(i);
		}
		this.isLive = false;

		initialise();
	}
	
	/**
	 * Live mode keeps the given controls map by reference. initialiseLive empties it through
	 * clearLive during construction, so it holds only entries added after this constructor
	 * returns.
	 */
	public ChartWindowSampleTime(ChartWindowController chartWindowController, VirtualDevice virtualDevice, HBox controlHBox, Map<Integer, SingleSampleAveragingControl> multiRateControls, Label multirateLabel) {
		this.chartWindowController = chartWindowController;
		this.virtualDevice = virtualDevice;
		this.controlHBox = controlHBox;
		this.multiRateControls = multiRateControls;
		this.streamSource = null;
		this.isLive = true;

		initialise();
	}

	/**
	 * Resets the bar, the combo map, the controls map and the group list so a live rebuild starts
	 * empty. The collections are cleared in place, which also empties the caller's controls map.
	 */
	private void clearLive() {
		this.controlHBox.getChildren().clear();
		this.isMultirate = false;
		if (combos != null) {
			this.combos.clear();
		}
		if (multiRateControls != null) {
			this.multiRateControls.clear();
		}
		if (grpNumbers != null) {
			this.grpNumbers.clear();
		}
	}

	/**
	 * A fresh map is made on each call, so combos from an earlier build are dropped.
	 */
	private void initialise() {
		combos = new LinkedHashMap<Integer, ComboBox<String>>();

		if (isLive) {
			initialiseLive();
		} else {
			initialiseArchive();
		}
	}
	
	private void initialiseArchive() {
		// Exactly one group gives the plain layout; any other count, including zero, goes to the
		// multi-rate archive build.
		if (grpNumbers.size() == 1) {
			build_single();
			isMultirate = false;
		} else {
			//multi-rate archive controls....
			build_multi_archive(grpNumbers);
			isMultirate = true;
		}
	}
	
	private void initialiseLive() {

		clearLive();
		Fixture fixture = virtualDevice.getFixture();
		Queue<FixtureGroup> fixtureGroups = virtualDevice.getFixture().getFixtureGroups().getFixtureGroups();

		// A value of exactly 1 from getMultirateGroups selects the per-group layout; any other
		// value keeps the single combo.
		int multirateGrps = fixture.getFixtureChannels().getMultirateGroups();
		boolean isSingleRateControls = true;
		if (multirateGrps == 1) {
			isSingleRateControls = false;
		}

		if (isSingleRateControls) {
			build_single();
			isMultirate = false;
		} else {
			// Shadows the field: live group numbers come from the fixture groups in queue order
			// and are not stored.
			ArrayList<Integer> grpNumbers = new ArrayList<Integer>();
			for (FixtureGroup fixtureGroup : fixtureGroups) {
				grpNumbers.add(fixtureGroup.getNumber());
			}
			build_multi_live(grpNumbers);
			isMultirate = true;
		}
	}

	/**
	 * Registers its combo under key 0, which getComboBox uses whenever the mode is not multi-rate.
	 * No items are added here.
	 */
	private void build_single() {
		controlHBox.setSpacing(5);
		controlHBox.setAlignment(Pos.CENTER_LEFT);

		// sample time
		Label label = new Label("Sample Time:");
		ComboBox<String> combo = new ComboBox<String>();
		this.combos.put( 0, combo );
		controlHBox.getChildren().add(label);
		controlHBox.getChildren().add(combo);
	}

	private void build_multi_live(ArrayList<Integer> grpNumbers) {
		controlHBox.setSpacing(5);
		controlHBox.setAlignment(Pos.CENTER_LEFT);

		// sample time
		Label label = new Label("Sample Time:");
		controlHBox.getChildren().add(label);

		// One combo per group, keyed by its fixture group number. Only the key-0 combo goes into
		// the bar; the others are reached through getComboBox.
		for (int i = 0; i < grpNumbers.size(); i++) {
			ComboBox<String> combo = new ComboBox<String>();
			this.combos.put( grpNumbers.get(i), combo );
		}
		controlHBox.getChildren().add(this.combos.get(0));

		int numGroups = grpNumbers.size();
		// The hover dummy is given the key-0 combo and the group count.
		MultirateDummyControl multirateDummyControl = new MultirateDummyLabelHoverControl(this, combos.get(0), Color.BLACK, numGroups);
		Node multirateDummyComboBox = multirateDummyControl.dummyControl();
		controlHBox.getChildren().add(multirateDummyComboBox);
		
		// setting up button and popup for Multi-rate settings window
		int buttonWH = 18;
		settingsButton = new Button();
		settingsButton.setPrefWidth(buttonWH);  
		settingsButton.setPrefHeight(buttonWH);
		settingsButton.setMaxWidth(buttonWH);
		settingsButton.setMaxHeight(buttonWH);
		
		// The icon is loaded at 20 by 20 pixels with its ratio kept and smoothing on, then fitted
		// into the 18-pixel button.
		double factor = 1.0;
		double imageW = 20.0;
		double imageH = 20.0;
		double imageWidth = factor * imageW;
		double imageHeight = factor * imageH;
		Image settingsImage = new Image(getClass().getResource("/application/icons/ic_settings_20px.png").toExternalForm(), imageWidth, imageHeight, true, true);
		ImageView imageView = new ImageView(settingsImage);
		imageView.setPreserveRatio(true);
		imageView.setFitHeight(buttonWH);
		imageView.setFitWidth(buttonWH);
		settingsButton.setGraphic(imageView);
		settingsButton.setTooltip(new Tooltip("Multi-Rate Sample Averaging Settings"));

		controlHBox.getChildren().add(settingsButton);
		
		settingsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				// Reads the field at click time, so the pop-over shown is whichever one
				// initialisePopOver has since created.
				multiratePopOver.show(settingsButton);
			}
		});

		// Group Times label on popup settings window
		groupSampleTimesLabel = new Label();
		controlHBox.getChildren().add(groupSampleTimesLabel);
	}

	private void build_multi_archive(ArrayList<Integer> grpNumbers) {
		controlHBox.setSpacing(5);
		controlHBox.setAlignment(Pos.CENTER_LEFT);

		// sample time
		Label label = new Label("Sample Time:");
		controlHBox.getChildren().add(label);

		for (int i = 0; i < grpNumbers.size(); i++) {
			ComboBox<String> combo = new ComboBox<String>();
			this.combos.put( grpNumbers.get(i), combo );
		}
		// The key-0 combo holds a single fixed "Multi-Rate" entry, selected and made
		// mouse-transparent so clicks pass through and its list cannot be opened. The dummy combo
		// box control is then built from it together with the chart controller.
		controlHBox.getChildren().add(this.combos.get(0));
		this.combos.get(0).getItems().add("Multi-Rate");
		this.combos.get(0).getSelectionModel().select(0);
		this.combos.get(0).setMouseTransparent(true);

		MultirateDummyControl multirateDummyControl = new MultirateDummyComboBoxControl(this.chartWindowController, combos.get(0));
		Node multirateComboBox = multirateDummyControl.dummyControl();
		controlHBox.getChildren().add(multirateComboBox);
		
		// setting up button and popup for Multi-rate settings window
		int buttonWH = 18;
		settingsButton = new Button();
		settingsButton.setPrefWidth(buttonWH);  
		settingsButton.setPrefHeight(buttonWH);
		settingsButton.setMaxWidth(buttonWH);
		settingsButton.setMaxHeight(buttonWH);
		
		double factor = 1.0;
		double imageW = 20.0;
		double imageH = 20.0;
		double imageWidth = factor * imageW;
		double imageHeight = factor * imageH;
		Image settingsImage = new Image(getClass().getResource("/application/icons/ic_settings_20px.png").toExternalForm(), imageWidth, imageHeight, true, true);
		ImageView imageView = new ImageView(settingsImage);
		imageView.setPreserveRatio(true);
		imageView.setFitHeight(buttonWH);
		imageView.setFitWidth(buttonWH);
		settingsButton.setGraphic(imageView);
		settingsButton.setTooltip(new Tooltip("Multi-Rate Sample Averaging Settings"));

		controlHBox.getChildren().add(settingsButton);
		
		settingsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				multiratePopOver.show(settingsButton);
			}
		});

		// Group Times label on popup settings window
		groupSampleTimesLabel = new Label();
		controlHBox.getChildren().add(groupSampleTimesLabel);
	}
	
	/**
	 * Must run after the build, so that settingsButton and groupSampleTimesLabel exist. A
	 * single-rate build leaves both null.
	 */
	public void initialisePopOver() {
		if (isLive) {
			multiratePopOver = new MultirateLivePopOver(virtualDevice, settingsButton, groupSampleTimesLabel, multiRateControls);
		} else {
			multiratePopOver = new MultirateArchivePopOver(virtualDevice, settingsButton, groupSampleTimesLabel, streamSource);
		}
	}

	
	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}
	
	/**
	 * Variant of initialise that passes the sample-time map to the map-based archive build; live
	 * mode ignores the map.
	 */
	private void initialise(Map<Long, List<ChannelInfoRecord>> dtChannels) {
		combos = new LinkedHashMap<Integer, ComboBox<String>>();

		if (isLive) {
			initialiseLive();
		} else {
			initialiseArchive(dtChannels);
		}
	}

	private void initialiseArchive(Map<Long, List<ChannelInfoRecord>> dtChannels) {

		// Still decides on grpNumbers rather than on the map size, so grpNumbers must be set
		// beforehand.
		if (grpNumbers.size() == 1) {
			build_single();
			isMultirate = false;
		} else {
			//multi-rate archive controls....
			build_multi_archive(dtChannels);
			isMultirate = true;
		}
	}

	/**
	 * Replaces the bar contents with a label and a fixed 100-pixel "Multi-Rate" combo. That combo
	 * is not stored in combos, so getComboBox never returns it.
	 */
	private void build_multi_archive(Map<Long, List<ChannelInfoRecord>> dtChannels) {

		controlHBox.getChildren().clear();
		controlHBox.setSpacing(5);
		controlHBox.setAlignment(Pos.CENTER_LEFT);

		// sample time
		Label label = new Label("Sample Time:");
		controlHBox.getChildren().add(label);

		ComboBox<String> multirateCombo = new ComboBox<>();
		multirateCombo.getItems().add("Multi-Rate");
		multirateCombo.getSelectionModel().select(0);
		multirateCombo.setMouseTransparent(true);
		multirateCombo.setVisible(true);
		double comboBoxPrefWidth = 100.0;
		multirateCombo.setMinWidth(comboBoxPrefWidth);
		multirateCombo.setMaxWidth(comboBoxPrefWidth);
		controlHBox.getChildren().add(multirateCombo);

		// build a pane and a chooser per sample time; neither is attached to the HBox
		for (Iterator<Map.Entry<Long, List<ChannelInfoRecord>>> it = dtChannels.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Long, List<ChannelInfoRecord>> entry = it.next();
			sampleTimeChannels(entry.getKey(), entry.getValue());
			new TextChooser(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Lists each channel as "name ~ group" under a title giving the sample time converted from
	 * nanoseconds to readable form. The pane starts collapsed and without animation.
	 */
	private TitledPane sampleTimeChannels(long dt_nS, List<ChannelInfoRecord> channels) {

		List<String> listViewItems = new ArrayList<String>();

		for (int i = 0; i < channels.size(); i++) {
			ChannelInfoRecord cir = channels.get(i);
			String chName = cir.name;
			String chGroup = cir.getGroup();
			String label = chName + " ~ " + chGroup; 
			listViewItems.add(label);
		}

		String tu = TimeUnit.timeHumanReadable(dt_nS, "nS");
		ListView<String> listView = new ListView<>();
		listView.setVisible(true);

		for (int i = 0; i < listViewItems.size(); i++) {
			listView.getItems().add(listViewItems.get(i));
		}

		int numPanes = listView.getItems().size();

		TitledPane titledPane = new TitledPane(tu, listView);
		titledPane.setAnimated(false);
		titledPane.setExpanded(false);

		// Runs when the onMouseEntered handler property itself changes, and then raises the
		// minimum height to 200.
		titledPane.onMouseEnteredProperty().addListener( (observable) -> titledPane.setMinHeight(200.0) );

		return titledPane;
	}

	/**
	 * Counts entries in the live controls map, so it needs live mode.
	 */
	public int numberGroups() {
		return multiRateControls.size();
	}

	public Map<Integer, SingleSampleAveragingControl> getMultiRateControls() {
		return multiRateControls;
	}

	public MultiratePopOver getMultiratePopOver() {
		return multiratePopOver;
	}

	public ComboBox<String> getComboBox(int grpNumber) {

		ComboBox<String> combo = null;
		// In multi-rate mode the given group is looked up, which can return null for an unknown
		// number; otherwise every group shares the key-0 combo.
		if (isMultirate) {
			combo = combos.get(grpNumber);
		} else {
			combo = combos.get(0);
		}
		return combo;
	}

	public String getSelectedTime(int grpNumber) {
		ComboBox<String> grpCombo = getComboBox(grpNumber);
		// Returns null when no combo exists for the group. The selected item can also be null when
		// nothing is selected.
		if (grpCombo == null) {
			return null;
		}
		String selected = grpCombo.getSelectionModel().getSelectedItem();
		return selected;
	}

	public String getSelectedTime() {
		int grpNumber;
		// Both modes read group 0, so in multi-rate mode this returns the key-0 combo's selection.
		if (isMultirate) {
			grpNumber = 0;
		} else {
			grpNumber = 0;
		}
		String selected = getSelectedTime( grpNumber );
		return selected;
	}

	public Map<Integer, SingleSampleAveragingControl> getControls() {
		return multiRateControls;
	}

	public boolean isMultiRate() {
		// Gathers the distinct selections across the live controls; a null selection counts as its
		// own value.
		Set<String> selections = new HashSet<>();

		for (Iterator<Map.Entry<Integer, SingleSampleAveragingControl>> it = multiRateControls.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, SingleSampleAveragingControl> entry = it.next();
			SingleSampleAveragingControl control = entry.getValue();
			SampleAveragingComboBox sampleAveragingComboBox = control.getSampleAveragingComboBox();
			ComboBox<String> combo = sampleAveragingComboBox.getComboBox();
			String selection = combo.getSelectionModel().getSelectedItem();
			selections.add(selection);
		}

		// Example: selections "1mS", "1mS" and "2mS" leave two values in the set, so the result is
		// true. Equal selections give false. An empty map leaves the set at size 0, which also
		// gives true.
		if (selections.size() == 1) {
			return false;
		}
		return true;
	}

	public List<ComboBox<String>> comboBoxes() {

		List<ComboBox<String>> list = new ArrayList<>();

		// The list follows the map's own iteration order.
		for (Iterator<Map.Entry<Integer, SingleSampleAveragingControl>> it = multiRateControls.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, SingleSampleAveragingControl> entry = it.next();
			SingleSampleAveragingControl control = entry.getValue();
			SampleAveragingComboBox sampleAveragingComboBox = control.getSampleAveragingComboBox();
			ComboBox<String> combo = sampleAveragingComboBox.getComboBox();
			list.add(combo);
		}

		return list;
	}
	
	public void setDisable(boolean disable) {
		// Does nothing until initialisePopOver has created the pop-over.
		if (multiratePopOver != null) {
			multiratePopOver.setDisable(disable);
		}
	}

	/**
	 * Inner class: a label showing the sample time sits over a choice box of that time's channels,
	 * and hovering swaps the label for the choice box.
	 */
	public class TextChooser extends StackPane {
		private Label label = new Label();
		private ChoiceBox<String> combo = new ChoiceBox<>();

		public TextChooser(long dt_nS, List<ChannelInfoRecord> channels) {

			// Fills the label and items first so that select(0) below has an item to pick; with no
			// channels, nothing is selected.
			initialise(dt_nS, channels);

			StackPane.setAlignment(label, Pos.CENTER_LEFT);
			StackPane.setAlignment(combo, Pos.CENTER_LEFT);

			// The label is shown exactly when the choice box is hidden, so the handlers below only
			// need to toggle the choice box.
			label.visibleProperty().bind(combo.visibleProperty().not());
			label.setPadding(new Insets(0, 0, 0, 9));

			combo.getSelectionModel().select(0);
			combo.setVisible(false);

			label.setOnMouseEntered( event -> {
				combo.setVisible(true);
			});

			// Leaving the label opens the list; the listener below hides the choice box again once
			// the list closes.
			label.setOnMouseExited( event -> {
				combo.setVisible(true);
				combo.show();
			});

			combo.showingProperty().addListener( observable -> {
				if (!combo.isShowing()) {
					combo.setVisible(false);
				}
			});

			// Hides the choice box only while its list is not open.
			combo.setOnMouseExited( event -> {
				if (!combo.isShowing()) {
					combo.setVisible(false);
				}
			});

			getChildren().setAll(label, combo);
		}

		/**
		 * Separate from the outer initialise. It builds the same "name ~ group" entries as
		 * sampleTimeChannels and replaces the choice box items with them.
		 */
		private void initialise(long dt_nS, List<ChannelInfoRecord> channels) {

			List<String> listViewItems = new ArrayList<String>();

			for (int i = 0; i < channels.size(); i++) {
				ChannelInfoRecord cir = channels.get(i);
				String chName = cir.name;
				String chGroup = cir.getGroup();
				String label = chName + " ~ " + chGroup; 
				listViewItems.add(label);
			}

			String tu = TimeUnit.timeHumanReadable(dt_nS, "nS");
			this.label.setText(tu);
			combo.getItems().setAll(listViewItems);
		}
	}

}
