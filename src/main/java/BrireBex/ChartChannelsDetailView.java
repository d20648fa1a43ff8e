/*
 * Shows a device's channels as a checkbox tree, with groups under a "Channels" root and channels
 * as leaves, and keeps that tree in step with a DeviceChannels list. With a live device, the list
 * is built from the device configuration and the configured visibility is applied. Otherwise the
 * given list is linked and the digital chart series are reordered to the user's saved order. Each
 * leaf is bound both ways to its record's enabled property, and a shared counter property ticks on
 * every toggle. Tree child-list changes are handed to the channel values grid on the FX thread
 * while no stream is running.
 */
package BrireBex;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import ElraVio.ChartColorMap;
import ElraVio.FXChart2d;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelEntry;

import telvaLio.ChAxis;
import telvaLio.ChYAxisDigital;
import telvaLio.YAxisList;

import chartSeries.Chart2dSeries;

import dataSource.DeviceChannels;

import deviceUI.DeviceConfiguration;

import fixtures.FixtureChannelProperty;

import belbeVel.ChLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import org.controlsfx.control.CheckTreeView;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.comparators.ChannelNameOrdering;
import src.com.quarch.utils.javafx.ChannelTreeChannelGroupComparator;
import src.com.quarch.utils.javafx.ChannelsTreeItem;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.javafx.ListUtilities;
import src.com.quarch.utils.javafx.TreeChannelNameComparator;
import src.com.quarch.utils.javafx.TreeGroupNameComparator;
import src.com.quarch.utils.javafx.TreeIterator;
import src.com.quarch.utils.javafx.TreeUtilities;
import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;
import src.com.quarch.utils.pairs.StringPair;

/**
 * Also serves as a listener for tree child-list changes through onChanged and for synthetic
 * channel entry lists through changedSimple.
 */
public final class ChartChannelsDetailView extends CheckTreeView<String> implements ListChangeListener<TreeItem<String>>, QChangeListener<List<SyntheticChannelEntry>> {

	private final ChartWindowController chartWindowController;

	/**
	 * Counts leaf checkbox toggles, starting from 0; observers watch the count instead of any
	 * single channel's state.
	 */
	private final IntegerProperty channelEnableStateChangedProperty = new SimpleIntegerProperty(0);

	/**
	 * Maps each record to its leaf; addItem fills it, and removeItem and clear empty it; setColors
	 * only acts on records held here.
	 */
	private final Map<ChannelInfoRecord, ChartChannelDetails2> cirToTreeItemMap = new HashMap<>();
	/**
	 * Rebuilt by each linkDeviceChannels call; SummaryGridChanged resolves group and channel names
	 * back to records through this list.
	 */
	private final DeviceChannels managedDeviceChannels = new DeviceChannels();
	private final ChartColorMap chartColorMap;

	private final BooleanProperty isStreamRunning;

	private final ChannelValues channelValues;

	private final TreeGroupNameComparator treeGroupNameComparator;
	private final TreeChannelNameComparator treeChannelNameComparator;

	private final boolean enableChartChannelDetailsListeners = true;

	/**
	 * Stays true until the controller's stream-running flag first changes; while true,
	 * channelVisibility applies the configured visibility.
	 */
	private boolean initialisationPhase = true;

	private final ChannelsTreeContextMenu channelsTreeContextMenu;

	private QChangeHandler<ChannelsTreeChange> registeredListeners;

	public ChartChannelsDetailView(ChartWindowController chartWindowController, ChartColorMap chartColorMap, BooleanProperty isStreamRunning, Window owner) {
		// Group items are direct children of this root and channel items are their leaves; addItem
		// and removeItem depend on that two-level shape.
		super(new CheckBoxTreeItem<String>("Channels"));

		this.chartWindowController = chartWindowController;
		this.chartColorMap = chartColorMap;
		this.isStreamRunning = isStreamRunning;

		// Receives the same managed list instance that later links mutate, so the grid and this
		// tree share one view of the records.
		this.channelValues = new ChannelValues(this, managedDeviceChannels);

		treeGroupNameComparator = new TreeGroupNameComparator();
		treeChannelNameComparator = new TreeChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);

		setShowRoot(true);
		setStyle("-fx-background-color : -fx-quarch-color-002;");
		getStyleClass().add("quarch-tree-view-01");

		setCellFactory(new DragAndDropChannelsTreeCellFactory(this));

		this.channelsTreeContextMenu = new ChannelsTreeContextMenu(this);

		// Any change of the running flag, true or false, ends the initialisation phase.
		chartWindowController.getisStreamRunning().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> changedStreamRunning(newValue));

		registeredListeners = new QChangeHandler<ChannelsTreeChange>();

	}

	/**
	 * A virtual device that is a live connection selects live mode: the passed list is ignored,
	 * the list is rebuilt from the configuration, and the grid is drawn. Any other case links the
	 * given list and sorts the digital series to the drag-and-drop item order.
	 */
	public void initialiseDeviceChannels(DeviceChannels deviceChannels) {

		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();

		if (virtualDevice != null && (virtualDevice == null || virtualDevice.isLiveConnection())) {

			DeviceChannels devChannels = allDeviceChannels();
			linkDeviceChannels(devChannels);

			isStreamRunning.addListener(streamChangeListener());

			channelValues.drawGrid(devChannels);

		} else {
			linkDeviceChannels(deviceChannels);

			List<ChannelsTreeItem> channelsTreeItems = channelsTreeContextMenu.getDragAndDropChannelTreeFileHandler().getChannelsTreeItems();

			updateDigitalChartSeries(channelsTreeItems);

		}

	}

	/**
	 * Builds one record per configured channel, each enabled when its state is "ON". Single-letter
	 * groups V, A and W, in any case, are renamed to Voltage, Current and Power, so "v" becomes
	 * "Voltage". The visibility lookup still uses the raw group key.
	 */
	private DeviceChannels allDeviceChannels() {

		DeviceChannels devChannels = new DeviceChannels();

		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();

		Map<String, String> vawGroups = new HashMap<>();
		vawGroups.put("V", "Voltage");
		vawGroups.put("A", "Current");
		vawGroups.put("W", "Power");

		DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

		final Map<String, TreeSet<StringPair>> groupDeviceChannels = deviceConfiguration.getGroupChannels();
		final Map<String, TreeSet<StringPair>> groupSyntheticChannels = deviceConfiguration.getGroupSyntheticChannels();
		final Map<String, TreeSet<StringPair>> groupChannels = new HashMap<>();
		// The synthetic map is put in second, so a group key present in both maps keeps only the
		// synthetic channel set rather than a merge.
		groupChannels.putAll(groupDeviceChannels);
		groupChannels.putAll(groupSyntheticChannels);
		final Map<String, TreeSet<StringPair>> groupChannelsVisibility = deviceConfiguration.getGroupChannels(FixtureChannelProperty.VISIBLE);

		for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {
			String grp = entry.getKey();
			boolean isVAWGroup = vawGroups.containsKey(grp.toUpperCase());

			if (isVAWGroup) {
				grp = vawGroups.get(grp.toUpperCase());
			}

			TreeSet<StringPair> groupList = entry.getValue();

			for (StringPair channelState : groupList) {
				String channel = channelState.getKey();
				String state = channelState.getValue();
				String shortName = "";
				String units = "";

				String shortUnits = "";
				// Only exact "ON" counts, so "on" or any other value leaves the channel disabled.
				boolean enabled = state.equals("ON");

				// check to see if the channel is visible in the list
				TreeSet<StringPair> channelsVisibility = groupChannelsVisibility.get(entry.getKey());
				// A visibility entry for the same channel overrides the state, and the break makes
				// the first matching entry win.
				if (channelsVisibility != null) {
					for (StringPair channelVisibility : channelsVisibility) {
						if (channelVisibility.getKey().equals(channel)) {
							enabled = channelVisibility.getValue().equals("ON");
							break;
						}
					}
				}

				// Every record built here is a mainstream channel with empty short name and units
				// and a sample time of -1.
				ChannelSourceType channelSourceType = ChannelSourceType.MAINSTREAM;
				boolean usePrefixStr = true;
				long sampleTimeNS = -1;
				ChannelInfoRecord cir = new ChannelInfoRecord(channel, shortName, units, shortUnits, grp, enabled, channelSourceType, usePrefixStr, sampleTimeNS);

				boolean add_cir = true;

				// On PPM devices at most one of 3v3 and 5v is kept: the one equal to the output
				// mode ignoring case, or 5v when the mode is null. For example, mode "3V3" keeps
				// 3v3 and drops 5v, and any other mode drops both.
				if (isPPM()) {
					if (channel.equalsIgnoreCase("3v3") || channel.equalsIgnoreCase("5v")) {
						OutputTabPane outputTab = ChartWindowTabPaneController.outputTabPane(virtualDevice);
						String outputMode = outputTab.getOutputMode();
						if (outputMode == null) {
							add_cir = channel.equalsIgnoreCase("5v");
						} else {
							if (!channel.equalsIgnoreCase(outputMode)) {
								add_cir = false;
							}
						}
					}
				}

				if (add_cir) {
					devChannels.add(cir);
				}
			}

		}

		return devChannels;

	}

	public void refreshTree() {
	}

	/**
	 * A null list is ignored. Otherwise the managed list is emptied and refilled, and each record
	 * is offered to addItem. In this first pass a record goes into the managed list even when
	 * addItem returns false.
	 */
	public void linkDeviceChannels(DeviceChannels deviceChannels) {

		if (deviceChannels == null) {
			return;
		}

		managedDeviceChannels.clear();

		for (Iterator<ChannelInfoRecord> it = deviceChannels.iterator(); it.hasNext();) {
			ChannelInfoRecord cir = it.next();
			addItem(cir);
			managedDeviceChannels.add(cir);
		}

		// Sorting covers only the bulk insert above; records that arrive later through the
		// listener are appended to their group without a sort.
		sortTree();

		// Keeps the tree in step with later edits to the source list. Added records outside the
		// "status" group are put in the managed list only when addItem creates a leaf, and removed
		// records go through removeItem.
		deviceChannels.addListener((ListChangeListener<ChannelInfoRecord>) change -> {
			while (change.next()) {
				if (change.wasAdded()) {
					for (ChannelInfoRecord cir : change.getAddedSubList()) {

						if (!cir.getGroup().equalsIgnoreCase("status")) {
							boolean added = addItem(cir);
							if (added) {
								managedDeviceChannels.add(cir);
							}
						}

					}
				}
				if (change.wasRemoved()) {
					for (ChannelInfoRecord cir : change.getRemoved()) {
						removeItem(cir);
					}
				}
			}
		});

		getRoot().setExpanded(true);
		// When TreeUtilities reports the whole tree selected, the check model is told to check
		// every item so it agrees.
		boolean entireTreeSelected = TreeUtilities.isEntireTreeSelected(this, false);
		if (entireTreeSelected) {
			getCheckModel().checkAll();
		}

		// Runs last so the configured visibility overrides the selections addItem copied from each
		// record.
		channelVisibility();
	}

	/**
	 * Applies only during the initialisation phase with a live device. It walks every item, finds
	 * each channel's group set by case-insensitive name, and sets the leaf selected when its entry
	 * is "ON". No break is used, so the last matching entry wins.
	 */
	private void channelVisibility() {

		if (!initialisationPhase) {
			return;
		}

		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();

		if (virtualDevice == null || virtualDevice == null || !virtualDevice.isLiveConnection()) {
			return;
		}

		DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

		final Map<String, TreeSet<StringPair>> groupChannelsVisibility = deviceConfiguration.getGroupChannels(FixtureChannelProperty.VISIBLE);

		TreeItem<String> root = getRoot();

		TreeIterator<String> it = new TreeIterator<String>(root, true);

		while (it.hasNext()) {
			// The cast relies on every item in the tree being a checkbox item.
			CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) it.next();
			String treeItemName = treeItem.getValue();
			boolean isChannel = TreeUtilities.isChannel(treeItem);

			if (isChannel) {
				TreeItem<String> parentGroup = treeItem.getParent();
				// A channel with no parent has no group to look up, so it is skipped.
				if (parentGroup == null) {
					continue;
				}

				String group = parentGroup.getValue();

				// check to see if the channel is visible in the list
				TreeSet<StringPair> groupChildren = groupIgnoringCase(groupChannelsVisibility, group);
				if (groupChildren != null) {
					Iterator<StringPair> jt = groupChildren.iterator();
					while (jt.hasNext()) {
						StringPair groupChild = jt.next();

						if (groupChild.getKey().equalsIgnoreCase(treeItemName)) {
							String state = groupChild.getValue();
							boolean visible = state.equals("ON");
							treeItem.setSelected(visible);
						}

					}

				}

			}

		}

	}

	/**
	 * Linear scan that returns the first key equal to the group ignoring case, or null. With a
	 * HashMap, which of several case variants is found first is not fixed.
	 */
	private TreeSet<StringPair> groupIgnoringCase(Map<String, TreeSet<StringPair>> groupChannelsVisibility, String group) {

		Iterator<Map.Entry<String, TreeSet<StringPair>>> it = groupChannelsVisibility.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, TreeSet<StringPair>> entry = it.next();

			String key = entry.getKey();

			if (key.equalsIgnoreCase(group)) {
				return entry.getValue();
			}

		}

		return null;
	}

	/**
	 * The drag-and-drop handler decides between the default group and channel comparators and the
	 * user's saved item order.
	 */
	public void sortTree() {
		DragAndDropChannelTreeFileHandler dragAndDropChannelTreeFileHandler = channelsTreeContextMenu.getDragAndDropChannelTreeFileHandler();
		if (dragAndDropChannelTreeFileHandler.isDefaultOrdering()) {
			sortTree_UserOrderingDisabled();
		} else {
			sortTree_UserOrderingEnabled();
		}
	}

	private void sortTree_UserOrderingDisabled() {
		TreeUtilities.sort(this, treeGroupNameComparator, treeChannelNameComparator);
	}

	private void sortTree_UserOrderingEnabled() {
		DragAndDropChannelTreeFileHandler dragAndDropChannelTreeFileHandler = channelsTreeContextMenu.getDragAndDropChannelTreeFileHandler();
		List<ChannelsTreeItem> channelsTreeItems = dragAndDropChannelTreeFileHandler.getChannelsTreeItems();

		// With no saved order nothing is sorted, so the tree keeps its current order.
		if (channelsTreeItems.isEmpty()) {
			return;
		}

		ChannelTreeChannelGroupComparator channelTreeChannelGroupComparator = new ChannelTreeChannelGroupComparator(channelsTreeItems);
		TreeUtilities.sort(this, channelTreeChannelGroupComparator, channelsTreeItems);
	}

	/**
	 * Reorders the series on every digital y axis of the main chart, then of the timeline, to
	 * match the item order. A missing main chart returns before the timeline is touched.
	 */
	public void updateDigitalChartSeries(List<ChannelsTreeItem> channelsTreeItems) {

		FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
		if (mainChart == null) {
			return;
		}

		YAxisList mainYAxisList = mainChart.yAxisList;
		List<ChAxis> mainYAxes = mainYAxisList.getyAxisList();
		for (ChAxis yAxis : mainYAxes) {
			if (yAxis instanceof ChYAxisDigital) {
				List<Chart2dSeries> series = yAxis.getSeriesList();
				ListUtilities.sort(series, channelsTreeItems);
			}
		}

		FXChart2d timelineChart = chartWindowController.getTimelineCanvas();
		if (timelineChart == null) {
			return;
		}

		YAxisList timelineYAxisList = timelineChart.yAxisList;
		List<ChAxis> timelineYAxes = timelineYAxisList.getyAxisList();
		for (ChAxis yAxis : timelineYAxes) {
			if (yAxis instanceof ChYAxisDigital) {
				List<Chart2dSeries> series = yAxis.getSeriesList();
				ListUtilities.sort(series, channelsTreeItems);
			}
		}

	}

	/**
	 * Finds the group ignoring case, checks that a leaf with the exact record name exists, and
	 * removes the leaf mapped to that record. A group left with no children is removed from the
	 * root.
	 */
	private void removeItem(ChannelInfoRecord cir) {

		TreeItem<String> root = getRoot();

		ChartChannelDetails2 groupRoot = null;

		// The parent check keeps the search to direct children of the root, which are the group
		// items.
		for (TreeItem<String> ti : root.getChildren()) {
			if (ti.getParent() == root) {
				if (ti.getValue().equalsIgnoreCase(cir.getGroup())) {
					groupRoot = (ChartChannelDetails2) ti;
					break;
				}
			}
		}

		if (groupRoot == null) {
			return;
		}

		boolean leafFound = false;
		for (TreeItem<String> leaf : groupRoot.getChildren()) {
			if (leaf.getValue().equals(cir.name)) {
				leafFound = true;
				break;
			}
		}
		if (!leafFound) {
			return;
		}

		// The item removed is the one mapped to the record, not the leaf matched by name above.
		ChartChannelDetails2 tiChannel = cirToTreeItemMap.get(cir);
		groupRoot.getChildren().remove(tiChannel);

		cirToTreeItemMap.remove(cir);

		if (groupRoot.getChildren().isEmpty()) {
			root.getChildren().remove(groupRoot);
		}

	}

	public Node getChannelValuesMainUI() {
		return channelValues.getMainUI();
	}

	/**
	 * Returns true only when a new leaf is created. A missing group is made on demand with its
	 * first letter capitalised, except "status", which is refused. A name already under the group
	 * returns false with no rebinding or colouring.
	 */
	private boolean addItem(ChannelInfoRecord cir) {
		TreeItem<String> root = getRoot();
		boolean retVal = false;

		ChartChannelDetails2 groupRoot = null;

		for (TreeItem<String> ti : root.getChildren()) {
			if (ti.getParent() == root) {
				if (ti.getValue().equalsIgnoreCase(cir.getGroup())) {
					groupRoot = (ChartChannelDetails2) ti;
					break;
				}
			}
		}
		if (groupRoot == null) {

			// The group name is capitalised, so "voltage" shows as "Voltage"; later lookups ignore
			// case and still find it.
			String groupName = Utilities.capitaliseFirstLetter(cir.getGroup());

			if (groupName.equalsIgnoreCase("status")) {
				return false;
			}

			ChartChannelDetails2 ti = new ChartChannelDetails2(groupName);
			root.getChildren().add(ti);

			ti.setSelected(false);
			ti.setExpanded(true);

			groupRoot = ti;
		}

		boolean leafFound = false;
		for (TreeItem<String> leaf : groupRoot.getChildren()) {
			if (leaf.getValue().equals(cir.name)) {
				leafFound = true;
				break;
			}
		}

		if (!leafFound) {

			ChartChannelDetails2 chartChannelDetails = new ChartChannelDetails2(cir);

			// Drops any earlier binding on the record's enabled property so the bidirectional
			// binding below can write to it.
			cir.getEnabledProperty().unbind();

			// Set before binding because bindBidirectional copies the checkbox state into the
			// record; this order keeps the record's own enabled value.
			chartChannelDetails.setSelected(cir.isEnabled());
			cir.getEnabledProperty().bindBidirectional(chartChannelDetails.selectedProperty());

			if (enableChartChannelDetailsListeners) {
				// Each toggle raises the counter by one, so two clicks take it from 0 to 1 to 2.
				chartChannelDetails.selectedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldValue, Boolean newValue) {

						ChartChannelsDetailView.this.getChannelEnableStateChangedProperty()
								.set(ChartChannelsDetailView.this.getChannelEnableStateChangedProperty().get() + 1);
					}
				});
			}

			groupRoot.getChildren().add(chartChannelDetails);

			// With the group independent, checking it does not cascade to all its children. One
			// selected leaf marks the group selected, and independence is then turned off again so
			// later group clicks cascade.
			groupRoot.setIndependent(true);
			if (chartChannelDetails.isSelected()) {
				groupRoot.setSelected(true);
			}
			groupRoot.setIndependent(false);

			cirToTreeItemMap.put(cir, chartChannelDetails);

			// The colour key is the lowercase name joined to the lowercase group with no
			// separator; "Vdd" in "Voltage" gives "vddvoltage". A known key reuses its line, and a
			// new key gets a generated line indexed by the current key count.
			final String key = cir.name.toLowerCase() + (cir.getGroup().toLowerCase());
			if (chartColorMap.containsKey(key)) {
				setColors(cir, chartColorMap.get(key));
			} else {
				ChLine lineDef = chartColorMap.generateColorFor(key, chartColorMap.keySet().size());
				setColors(cir, lineDef);
			}

			retVal = true;
		}

		return retVal;
	}

	/**
	 * Applies the line to the record's leaf and links the line back to the record; records without
	 * a leaf are ignored.
	 */
	public void setColors(ChannelInfoRecord cir, ChLine lineDef) {
		if (cirToTreeItemMap.containsKey(cir)) {
			cirToTreeItemMap.get(cir).setColors(lineDef);

			lineDef.setCir(cir);
		}
	}

	public void addListener(QChangeListener<ChannelsTreeChange> cl) {
		registeredListeners.addListener(cl);
	}

	public IntegerProperty getChannelEnableStateChangedProperty() {
		return channelEnableStateChangedProperty;
	}

	/**
	 * Empties the groups, the record-to-leaf map and the values grid; the managed list stays until
	 * the next link clears it.
	 */
	public void clear() {
		getRoot().getChildren().clear();

		cirToTreeItemMap.clear();

		channelValues.clear();

	}

	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}

	public DeviceChannels getManagedDeviceChannels() {
		return managedDeviceChannels;
	}

	public ChannelValuesUI2 getChannelValuesUI() {
		return channelValues.getChannelValuesUI();
	}

	public BooleanProperty getIsStreamRunning() {
		return isStreamRunning;
	}

	public ChannelsTreeContextMenu getChannelsTreeContextMenu() {
		return channelsTreeContextMenu;
	}

	/**
	 * Dereferences the virtual device directly; its only caller, allDeviceChannels, runs only when
	 * a live device exists.
	 */
	private boolean isPPM() {
		return chartWindowController.getVirtualDevice().getXMLDeviceDefinition().Identity.isPPM();
	}

	/**
	 * Builds a change event from the item's kind: the group or channel name is filled in for its
	 * kind and left null otherwise. The event is then fired to every registered listener.
	 */
	private void notifyListeners(ChartChannelDetails2 chartChannelDetails, boolean isSelected) {

		final boolean isGroup = TreeUtilities.isGroup(chartChannelDetails);
		final boolean isChannel = TreeUtilities.isChannel(chartChannelDetails);

		String groupName = null;
		String channelName = null;

		if (isGroup) {
			groupName = chartChannelDetails.getValue();
		}
		if (isChannel) {
			channelName = chartChannelDetails.getValue();
		}

		final ChannelsTreeChange channelsTreeChange = new ChannelsTreeChange(isGroup, isChannel, groupName, channelName, isSelected);

		registeredListeners.fire(channelsTreeChange);

	}

	/**
	 * Archive mode holds unless a virtual device exists and reports a live connection, so a null
	 * device counts as archive.
	 */
	public boolean isArchiveMode() {
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		if (virtualDevice != null && (virtualDevice == null || virtualDevice.isLiveConnection())) {
			return false;
		}
		return true;
	}

	public boolean isLiveMode() {
		return !isArchiveMode();
	}

	/**
	 * Ignored when there is no virtual device. While a stream runs, tree changes do not reach the
	 * summary grid.
	 */
	@Override
	public void onChanged(javafx.collections.ListChangeListener.Change<? extends TreeItem<String>> change) {

		if (chartWindowController.getVirtualDevice() == null) {
			return;
		}

		if (!isStreamRunning.get()) {
			onChanged_summaryGrid(change);
		}

	}

	/**
	 * The change is handed to the FX thread, which walks it there instead of on the calling
	 * thread.
	 */
	private void onChanged_summaryGrid(javafx.collections.ListChangeListener.Change<? extends TreeItem<String>> change) {
		final SummaryGridChanged summaryGridChanged = new SummaryGridChanged(change);
		JavaFXUtilities.runOnFxThread(summaryGridChanged);
	}

	/**
	 * Routes the new value of the running flag to streamStarted when true or streamStopped when
	 * false.
	 */
	private ChangeListener<? super Boolean> streamChangeListener() {

		return new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				if (newValue) {
					streamStarted();
				} else {
					streamStopped();
				}
			}

		};

	}

	private void streamStarted() {

	}

	private void streamStopped() {

	}

	@Override
	public void changedSimple(List<SyntheticChannelEntry> change) {

	}

	/**
	 * Only the first call changes state; after that the phase flag stays false.
	 */
	private void changedStreamRunning(boolean isStreamRunning) {

		if (initialisationPhase) {
			initialisationPhase = false;
		}

	}

	/**
	 * Walks a tree change and skips permutation and update steps. For each removed or added item
	 * it collects the matching records: a leaf gives its own record and a group gives one per
	 * child. Names that match no managed record are skipped, and everything collected goes to the
	 * grid in one call.
	 */
	class SummaryGridChanged implements Runnable {

		private final javafx.collections.ListChangeListener.Change<? extends TreeItem<String>> change;

		public SummaryGridChanged(javafx.collections.ListChangeListener.Change<? extends TreeItem<String>> change) {
			this.change = change;
		}

		@Override
		public void run() {

			List<ChannelInfoRecord> cirs = new ArrayList<>();

			boolean added = false;

			while (change.next()) {

				if (change.wasPermutated() || change.wasUpdated()) {
					continue;
				}

				for (TreeItem<String> removedItem : change.getRemoved()) {

					if (removedItem.isLeaf()) {
						String chName = removedItem.getValue();
						// A removed leaf is looked up through its parent's group name plus its own
						// name.
						String grpName = removedItem.getParent().getValue();
						ChannelInfoRecord cir = managedDeviceChannels.getByGroupAndName(grpName, chName);
						if (cir != null) {
							cirs.add(cir);
						}
					} else {
						String grpName = removedItem.getValue();
						ObservableList<TreeItem<String>> grpChildren = removedItem.getChildren();
						for (TreeItem<String> grpChild : grpChildren) {
							String chName = grpChild.getValue();
							ChannelInfoRecord cir = managedDeviceChannels.getByGroupAndName(grpName, chName);
							if (cir != null) {
								cirs.add(cir);
							}
						}

					}

					added = false;
				}

				for (TreeItem<String> addedItem : change.getAddedSubList()) {

					if (addedItem.isLeaf()) {
						String chName = addedItem.getValue();
						String grpName = addedItem.getParent().getValue();
						ChannelInfoRecord cir = managedDeviceChannels.getByGroupAndName(grpName, chName);
						if (cir != null) {
							cirs.add(cir);
						}
					} else {
						String grpName = addedItem.getValue();
						ObservableList<TreeItem<String>> grpChildren = addedItem.getChildren();
						for (TreeItem<String> grpChild : grpChildren) {
							String chName = grpChild.getValue();
							ChannelInfoRecord cir = managedDeviceChannels.getByGroupAndName(grpName, chName);
							if (cir != null) {
								cirs.add(cir);
							}
						}

					}

					// The flag ends up describing the last item processed: true if it was an added
					// item, false if it was a removed one.
					added = true;
				}

			}

			// Added and removed records are passed together with the single flag computed above.
			channelValues.updateChannelMap(cirs, added);

		}
	}

}
