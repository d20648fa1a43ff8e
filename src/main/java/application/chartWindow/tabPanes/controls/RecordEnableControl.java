/*
 * Builds a titled pane holding a check-box tree of channel groups and their channels, which lets
 * the user choose which channels are enabled for recording. The tree is rebuilt from the device
 * configuration's group-to-channel map, with one path for PAM-family devices and another for PPM
 * devices. Listeners tie it to the rest of the window: the visible item count resizes the tree,
 * fixture updates clear or rebuild it, and the toolbar start/stop toggle disables it. Changes to
 * the checked items are handed to a fresh ChannelEanbleTreeChanged. The constructor's order
 * matters: the UI is built, then the tree, then the listeners, and the leaf states are set last.
 */
package application.chartWindow.tabPanes.controls;

import BrireBex.ChartChannelsDetailView;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.OutputTabPane;

import devices.PowerRecordChannelOptions;

import fixtures.Fixture;
import fixtures.FixtureChannels;
import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.controlsfx.control.CheckTreeView;

import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.comparators.ChannelNameOrdering;
import src.com.quarch.utils.javafx.CheckBoxTreeCellFactoryExt;
import src.com.quarch.utils.javafx.CheckBoxTreeItemExt;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.javafx.TreeChannelNameComparator;
import src.com.quarch.utils.javafx.TreeGroupNameComparator;
import src.com.quarch.utils.javafx.TreeIterator;
import src.com.quarch.utils.javafx.TreeUtilities;
import src.com.quarch.utils.listeners.QChangeListener;
import src.com.quarch.utils.pairs.StringPair;

/**
 * Listens to the tree's checked-items list through onChanged, and to the toolbar start/stop
 * toggle's selected state through changed.
 */
public class RecordEnableControl extends DeviceControl implements ListChangeListener<TreeItem<String>>, ChangeListener<Boolean> {

	protected TitledPane titledPane;
	protected VBox anchorPaneVBox;
	protected CheckTreeView<String> checkTreeView;

	private ChartWindowController chartWindowController;

	/**
	 * Lower-cased group names, appended each time a tree is built and passed to every
	 * ChannelEanbleTreeChanged.
	 */
	private List<String> groupNames = new ArrayList<>();
	/**
	 * Shared with every ChannelEanbleTreeChanged; the constructor turns power total off for PAM_AC
	 * devices.
	 */
	private PowerRecordChannelOptions powerRecordChannelOptions = new PowerRecordChannelOptions();

	/**
	 * Minimum tree height, also the lower bound when the tree is resized to fit its visible items.
	 */
	private int initialVBboxHeight;

	public RecordEnableControl(ChartWindowController chartWindowController, VirtualDevice virtualDevice, int vboxHeight) {
		super(virtualDevice);
		this.chartWindowController = chartWindowController;
		this.initialVBboxHeight = vboxHeight;
		// buildUI must run first because buildTree fills the checkTreeView it creates.
		buildUI();
		initialise();
		addListeners();

		ToggleButton toolbarStartStopBtn = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
		// While recording is running the toggle is selected, and changed() then disables the tree.
		toolbarStartStopBtn.selectedProperty().addListener(this);

		if (virtualDevice.getIdentity().isPAM_AC()) {
			powerRecordChannelOptions.setPowerTotal(false);
		}

		// Runs after buildTree, so the checked-items listener that buildTree attaches is already
		// in place when the leaves are toggled.
		treeInitialisation();
	}

	/**
	 * Toggles the selection of every leaf and restores it, so that each
	 * leaf's checked state is propagated through the tree.
	 */
	private void treeInitialisation() {
		CheckBoxTreeItem<String> rootNode = (CheckBoxTreeItem<String>) checkTreeView.getRoot();
		TreeIterator<String> it = new TreeIterator<>(rootNode);
		while (it.hasNext()) {
			CheckBoxTreeItem<String> node = (CheckBoxTreeItem<String>) it.next();
			// Only leaves are toggled, so each group's state follows from its children.
			if (node.isLeaf()) {
				// Each leaf is toggled away from its current state and back, so a checked leaf
				// ends checked and an unchecked leaf ends unchecked.
				if (node.isSelected()) {
					node.setSelected(false);
					node.setSelected(true);
				} else {
					node.setSelected(true);
					node.setSelected(false);
				}
			}
		}
	}

	private void buildUI() {
		titledPane = new TitledPane();
		titledPane.setAnimated(false);
		titledPane.setText("Channel Enable");

		anchorPaneVBox = new VBox();
		anchorPaneVBox.setSpacing(5.0f);
		anchorPaneVBox.setPadding(new Insets(10.0d, 0, 0, 0));
		// Lets the VBox take up any spare vertical space in its parent.
		VBox.setVgrow(anchorPaneVBox, Priority.ALWAYS);
		titledPane.setContent(anchorPaneVBox);

		checkTreeView = new CheckTreeView<String>();
		checkTreeView.setMinHeight(initialVBboxHeight);
		checkTreeView.setCellFactory(new CheckBoxTreeCellFactoryExt());

		// Put the CheckTreeView into the VBox
		anchorPaneVBox.getChildren().addAll(checkTreeView);
	}

	public void initialise() {
		buildTree();
	}

	private void addListeners() {
		checkTreeView.expandedItemCountProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Sizes the tree at 35 px per visible item, clamped between the initial height and
				// 1000. For example, with an initial height of 200, 4 items give 140, which
				// becomes 200, and 40 items give 1400, which becomes 1000.
				int numTreeItemsVisible = newValue.intValue();
				int heightPerItem = 35;
				int treeH = numTreeItemsVisible * heightPerItem;
				int treeVBoxH = Utilities.clamp(treeH, initialVBboxHeight, 1000);

				// The new height is applied later on the FX thread, after the current property
				// change has finished.
				Platform.runLater(() -> {
					checkTreeView.setPrefHeight(treeVBoxH);
					anchorPaneVBox.setPrefHeight(treeVBoxH);
				});
			}

		});

		RecordEnableControl.FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
		getVirtualDevice().getFixture().addListener(fixtureChangeHandler);

		RecordEnableControl.DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);

	}

	private class FixtureChangeHandler implements QChangeListener<Fixture> {

		@Override
		public void changedSimple(Fixture fixChange) {
			fixtureChange(fixChange);
		}
	}

	private class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {

		/**
		 * Starts false, so the first update that reports a valid connection counts as a change.
		 */
		protected boolean isValidConnection;

		@Override
		public void changedSimple(DeviceProperties devProps) {
			// Reacts only when the connection state flips; repeated updates with the same state
			// are ignored.
			if (devProps.getIsValidConnection() != isValidConnection) {
				deviceChange(devProps);
				isValidConnection = devProps.getIsValidConnection();
			}
		}
	}

	private boolean isPPM() {
		return this.virtualDevice.getXMLDeviceDefinition().Identity.isPPM();
	}

	private boolean isPAM() {
		return this.virtualDevice.getXMLDeviceDefinition().Identity.isPAM();
	}

	private boolean isPPM_Plus() {
		return this.virtualDevice.getXMLDeviceDefinition().Identity.isPPM_PAM();
	}

	/**
	 * Rebuilds the whole tree from the current device configuration. It is called on construction
	 * and on each fixture update that has a valid connection.
	 */
	public void buildTree() {

		// Drops the old tree before the new root is installed.
		this.checkTreeView.setRoot(null);
		// The tree starts disabled if recording is already running.
		checkTreeView.setDisable(Globals.chartWindowGardaNix.getBtnStartStop().getButton().isSelected());

		CheckBoxTreeItemExt treeRoot = new CheckBoxTreeItemExt("All");
		checkTreeView.setRoot(treeRoot);

		checkTreeView.getCheckModel().clearChecks();

		// The PAM-family check comes first, so a device that also reports PPM takes the PAM path.
		// A device matching neither gets only the "All" root.
		if (this.isPPM_Plus() || this.isPAM()) {
			buildTree_PAM();
		} else if (this.isPPM()) {
			buildTree_PPM();
		}

		sortTree();

		checkTreeView.getRoot().setExpanded(true);
		// When every node is selected, checkAll also puts the root into the check model's checked
		// list.
		boolean entireTreeSelected = TreeUtilities.isEntireTreeSelected(checkTreeView, false);
		if (entireTreeSelected) {
			checkTreeView.getCheckModel().checkAll();
		}
		checkTreeView.refresh();

		// Attached only after all the setSelected calls above, so building the tree does not go
		// through onChanged.
		addCheckedItemsListener();
	}

	/**
	 * Builds the tree for PPM devices, leaving out the channel of the voltage
	 * that is not the current output mode.
	 */
	private void buildTree_PPM() {
		OutputTabPane outputTabPane = ChartWindowTabPaneController.outputTabPane(getVirtualDevice());
		String outputMode = outputTabPane.getOutputMode();
		
		// The alias names the channel to leave out. A null or non-"3v3" mode hides "3v3"; mode
		// "3V3" (compared case-insensitively) hides "5v". The later check against channel names is
		// case-sensitive.
		String outputModeAlias = "";
		if (outputMode == null) {
			outputModeAlias = "3v3";
		} else if (outputMode.equalsIgnoreCase("3v3")) {
			outputModeAlias = "5v";
		} else {
			outputModeAlias = "3v3";
		}
		
		// LinkedHashMap keeps the configuration's group order until sortTree reorders the nodes.
		Map<String, ArrayList<String>> groups = new LinkedHashMap<String, ArrayList<String>>();
		
		// Maps each group name to its (channel, state) pairs.
		Map<String, TreeSet<StringPair>> groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getGroupChannels();		
		Iterator<Map.Entry<String, TreeSet<StringPair>>> it = groupChannels.entrySet().iterator();
		while (it.hasNext()) {			
			Map.Entry<String, TreeSet<StringPair>> entry = it.next();
			String group = entry.getKey();						
			TreeSet<StringPair> chState = entry.getValue();
				
			ArrayList<String> groupList = new ArrayList<String>();
			Iterator<StringPair> jt = chState.iterator();
			while (jt.hasNext()) {			
				StringPair stringPair = (StringPair) jt.next();
				String ch = stringPair.getKey();
				if (ch.equals(outputModeAlias) == false)
				{
					groupList.add(ch);
				}
			}		
			groups.put(group, groupList);
			groupNames.add(group.toLowerCase());
		}
		
		boolean isTreeEmpty = true;
		TreeItem<String> root = checkTreeView.getRoot();
		
		Iterator<Map.Entry<String, ArrayList<String>>> jt = groups.entrySet().iterator();
		while (jt.hasNext()) {			
			Map.Entry<String, ArrayList<String>> entry = jt.next();		
			
			String group = entry.getKey();
			ArrayList<String> groupMembers = entry.getValue();
				
			String groupCap = Utilities.capitaliseFirstLetter(group);

			CheckBoxTreeItemExt groupNode = new CheckBoxTreeItemExt(groupCap);
			for (int i = 0; i < groupMembers.size(); i ++) {
				String groupMember = groupMembers.get(i);

				CheckBoxTreeItemExt groupMemberNode = new CheckBoxTreeItemExt(groupMember);
				groupNode.getChildren().add(groupMemberNode);
				
				// A leaf starts checked only if its configured state is exactly "ON".
				boolean isON = isEnabled(groupChannels, group, groupMember);
				if (isON) {
					groupMemberNode.setSelected(true);
				} else {
					groupMemberNode.setSelected(false);
				}
			}

			root.getChildren().add(groupNode);

			// The tree counts as empty only if every group has no members, and an empty tree is
			// disabled.
			if (!groupMembers.isEmpty()) {
				isTreeEmpty = false;
			}
		}
		
		if (isTreeEmpty) {
			checkTreeView.setDisable(true);
		}
		
	}
	
	/**
	 * Builds the PAM-family tree with every configured channel, unless the fixture's
	 * channel-enable value is 0. In that case all nodes are checked and the tree is disabled.
	 */
	private void buildTree_PAM() {
		Map<String, ArrayList<String>> groups = new LinkedHashMap<String, ArrayList<String>>();
		
		Map<String, TreeSet<StringPair>> groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getGroupChannels();		
		Iterator<Map.Entry<String, TreeSet<StringPair>>> it = groupChannels.entrySet().iterator();
		while (it.hasNext()) {			
			Map.Entry<String, TreeSet<StringPair>> entry = it.next();
			String group = entry.getKey();						
			TreeSet<StringPair> chState = entry.getValue();
				
			ArrayList<String> groupList = new ArrayList<String>();
			Iterator<StringPair> jt = chState.iterator();
			while (jt.hasNext()) {			
				StringPair stringPair = (StringPair) jt.next();
				String ch = stringPair.getKey();
				groupList.add(ch);
			}		
			groups.put(group, groupList);
			groupNames.add(group.toLowerCase());
		}
		
		VirtualDevice vd = this.getVirtualDevice();
		Fixture fixture = vd.getFixture();
		FixtureChannels fixtureChannels = fixture.getFixtureChannels();
		// A value of 0 means the fixture does not allow per-channel enable.
		int channelEnable = fixtureChannels.getChannelEnable();
		
		boolean isTreeEmpty = true;
		TreeItem<String> root = checkTreeView.getRoot();
		
		Iterator<Map.Entry<String, ArrayList<String>>> jt = groups.entrySet().iterator();
		while (jt.hasNext()) {			
			Map.Entry<String, ArrayList<String>> entry = jt.next();		
			
			String group = entry.getKey();
			ArrayList<String> groupMembers = entry.getValue();
				
			String groupCap = Utilities.capitaliseFirstLetter(group);

			CheckBoxTreeItemExt groupNode = new CheckBoxTreeItemExt(groupCap);
			for (int i = 0; i < groupMembers.size(); i ++) {
				String groupMember = groupMembers.get(i);

				CheckBoxTreeItemExt groupMemberNode = new CheckBoxTreeItemExt(groupMember);
				groupNode.getChildren().add(groupMemberNode);
				
				if (channelEnable == 0) {
					groupMemberNode.setSelected(true);
				} else {
					boolean isON = isEnabled(groupChannels, group, groupMember);
					if (isON) {
						groupMemberNode.setSelected(true);
					} else {
						groupMemberNode.setSelected(false);
					}
				}
			}

			root.getChildren().add(groupNode);

			// With channel enable off, each group is also checked and expanded so all of its
			// channels show as checked.
			if (channelEnable == 0) {
				groupNode.setSelected(true);
				groupNode.setExpanded(true);
			}
						
			if (!groupMembers.isEmpty()) {
				isTreeEmpty = false;
			}
		}
		
		// Forces the disable step below whenever channel enable is off, even if channels exist.
		if (channelEnable == 0) {
			isTreeEmpty = true;
		}

		if (isTreeEmpty) {
			checkTreeView.setDisable(true);
		}
		
	}
	
	/**
	 * Searches the map linearly for the group, then for the channel within it. A missing group or
	 * channel, or any state other than "ON", gives false. For example, ("5v", "OFF") gives false.
	 */
	private boolean isEnabled(Map<String, TreeSet<StringPair>> groupChannels, String group, String channel) {
		Iterator<Map.Entry<String, TreeSet<StringPair>>> it = groupChannels.entrySet().iterator();
		while (it.hasNext()) {			
			Map.Entry<String, TreeSet<StringPair>> entry = it.next();
			String grp = entry.getKey();
			if (grp.equals(group)) {
				TreeSet<StringPair> chState = entry.getValue();
				Iterator<StringPair> jt = chState.iterator();
				while (jt.hasNext()) {			
					StringPair stringPair = (StringPair) jt.next();
					String ch = stringPair.getKey();
					String state = stringPair.getValue();
					if ((ch.equals(channel)) && (state.equals("ON"))) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reports whether channels may be toggled. PAM-family devices allow it only when the fixture
	 * value is non-zero, PPM devices always allow it, and any other device does not.
	 */
	private boolean channelEnable() {
		boolean channelEnable = false;
		if (this.isPPM_Plus() || this.isPAM()) {
			VirtualDevice vd = this.getVirtualDevice();
			Fixture fixture = vd.getFixture();
			FixtureChannels fixtureChannels = fixture.getFixtureChannels();
			int chEnable = fixtureChannels.getChannelEnable();
			if (chEnable == 0) {
				channelEnable = false;
			} else {
				channelEnable = true;
			}
		} else if (this.isPPM()) {
			channelEnable = true;
		}
		
		return channelEnable;
	}
	
	/**
	 * Orders the groups by group name and the channels by device channel ordering.
	 */
	private void sortTree() {
		TreeGroupNameComparator treeGroupNameComparator = new TreeGroupNameComparator();
		TreeChannelNameComparator treeChannelNameComparator = new TreeChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);
		TreeUtilities.sort(this.checkTreeView, treeGroupNameComparator, treeChannelNameComparator);
	}

	public TitledPane getTiledPane() {
		return titledPane;
	}

	public CheckTreeView<String> getCheckTreeView() {
		return checkTreeView;
	}

	@Override
	public void addToolTips() {
	}

	public PowerRecordChannelOptions getPowerRecordChannelOptions() {
		return this.powerRecordChannelOptions;
	}

	/**
	 * Builds a new handler on every call, so no state carries over between changes apart from the
	 * shared groupNames and options.
	 */
	public ChannelEanbleTreeChanged channelEanbleTreeChanged() {
		ChannelEanbleTreeChanged channelEanbleTreeChanged = new ChannelEanbleTreeChanged(this, checkTreeView, getVirtualDevice(), groupNames, powerRecordChannelOptions, true);
		return channelEanbleTreeChanged;
	}

	/**
	 * Called when there is a device change
	 *
	 * @param devProps
	 */
	private void deviceChange(DeviceProperties devProps) {
		getVirtualDevice().getFixture();
	}

	/**
	 * Both branches run through runOnFxThread, so the tree is changed on the FX thread. A lost
	 * connection empties the tree and a valid one rebuilds it.
	 */
	public void fixtureChange(Fixture fixChange) {
		FixtureProperties fixProps = fixChange.getFixtureProperties();
		if (fixProps.isValidConnection() == false) {
			JavaFXUtilities.runOnFxThread(new Runnable() {
				@Override
				public void run() {
					checkTreeView.setRoot(null);
					checkTreeView.refresh();
				}
			});
		} else {
			JavaFXUtilities.runOnFxThread(new Runnable() {
				@Override
				public void run() {
					buildTree();
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void addCheckedItemsListener() {
		checkTreeView.getCheckModel().getCheckedItems().addListener(this);
	}

	@SuppressWarnings("unchecked")
	public void removeCheckedItemsListener() {
		checkTreeView.getCheckModel().getCheckedItems().removeListener(this);
	}

	@Override
	public void onChanged(javafx.collections.ListChangeListener.Change<? extends TreeItem<String>> change) {
		// Each change to the checked list is processed by a new handler, which then splits the
		// node values into checked and unchecked (value, parent) pairs.
		ChannelEanbleTreeChanged channelEanbleTreeChanged = channelEanbleTreeChanged();
		channelEanbleTreeChanged.process(change);

		Set<Pair<String, String>> checkedNodes = new HashSet<>();
		Set<Pair<String, String>> uncheckedNodes = new HashSet<>();
		channelEanbleTreeChanged.checked_unchecked_NodeValues(checkedNodes, uncheckedNodes);
	}
	

	// Traverse the RecordEnable tree and, based on the channels tree, either:
	// - check/uncheck the TreeNode to match the corresponding channels tree node
	// - uncheck nodes without a corresponding channels tree node, except the root.
	@SuppressWarnings("unused")
	private void foreachRecordEnableTreeNode(TreeItem<String> recEnTreeNode) {
		// Parents are handled before their children, so each child's state is set after its
		// group's.
		if (recEnTreeNode != null) {
			CheckBoxTreeItemExt recEnableTreeNodeCB = (CheckBoxTreeItemExt) recEnTreeNode;
			boolean isRecEnableTreeNodeSelected = recEnableTreeNodeCB.isSelected();

			TreeItem<String> chsTreeNode = findCorrespondingChannelsTreeNode(recEnableTreeNodeCB);

			if (chsTreeNode == null) {
				// Group
				boolean isRoot = false;
				TreeItem<String> recEnableRoot = checkTreeView.getRoot();
				// The root is recognised by a case-insensitive match of its value against the
				// current root's value.
				if (recEnTreeNode.getValue().equalsIgnoreCase(recEnableRoot.getValue())) {
					isRoot = true;
				}

				if (isRoot) {
					// Nothing to do
				} else {
					// Uncheck recEnableTree group
					recEnableTreeNodeCB.setSelected(false);
				}
			} else {
				// checkboxItem
				CheckBoxTreeItemExt chsTreeNodeCB = (CheckBoxTreeItemExt) chsTreeNode;
				boolean isChTreeNodeSelected = chsTreeNodeCB.isSelected();

				if (isChTreeNodeSelected != isRecEnableTreeNodeSelected) {
					recEnableTreeNodeCB.setSelected(isChTreeNodeSelected);
				}
			}

			List<TreeItem<String>> recEnTreeNodeChildren = recEnTreeNode.getChildren();
			for (TreeItem<String> child : recEnTreeNodeChildren) {
				foreachRecordEnableTreeNode(child);
			}
		}
	}

	/**
	 * Looks up this node in the chart's channels detail view by its value and its parent's value;
	 * the root has no parent value.
	 */
	private TreeItem<String> findCorrespondingChannelsTreeNode(TreeItem<String> recEnableTreeNode) {
		String recEnableTreeNodeValue = recEnableTreeNode.getValue();
		TreeItem<String> recEnableTreeNodeParent = recEnableTreeNode.getParent();
		String recEnableTreeNodeParentValue = null;
		if (recEnableTreeNodeParent != null) {
			recEnableTreeNodeParentValue = recEnableTreeNodeParent.getValue();
		}

		ChartChannelsDetailView channelsTreeview = chartWindowController.getChartChannelsDetailView();
		TreeItem<String> channelsRoot = channelsTreeview.getRoot();

		TreeItem<String> channelsTreeNode = foreachChannelsTreeTreeNode(channelsTreeview, channelsRoot, recEnableTreeNodeValue, recEnableTreeNodeParentValue);
		return channelsTreeNode;
	}

	/**
	 * Searches depth-first and returns the first match, comparing values case-insensitively. The
	 * parent check is skipped when the node has no parent, when the item has no parent, or when
	 * the item's parent is the channels root. So "5v" under "Voltage" matches "5V" under "voltage"
	 * or "5v" placed directly under the root.
	 */
	private TreeItem<String> foreachChannelsTreeTreeNode(ChartChannelsDetailView channelsTreeview, TreeItem<String> item, String nodeValue, String nodeParentValue) {
		if (item != null) {
			boolean sameNodeValue = item.getValue().equalsIgnoreCase(nodeValue);
			boolean sameParent = true;
			if (nodeParentValue != null) {
				TreeItem<String> itemParent = item.getParent();
				if (itemParent != null) {
					if (!itemParent.getValue().equals(channelsTreeview.getRoot().getValue())) {
						if (!itemParent.getValue().equalsIgnoreCase(nodeParentValue)) {
							sameParent = false;
						}
					}
				}
			}

			if (sameNodeValue && sameParent) {
				return item;
			}
		}

		List<TreeItem<String>> itemChildren = item.getChildren();

		// Recursive call
		for (TreeItem<String> child : itemChildren) {
			TreeItem<String> s = foreachChannelsTreeTreeNode(channelsTreeview, child, nodeValue, nodeParentValue);
			if (s != null) {
				return s;
			}
		}

		return null;
	}

	/**
	 * Tests membership by (value, parent value) pairs, where the root's parent value is null.
	 */
	private boolean contains(Set<Pair<String, String>> nodes, CheckBoxTreeItemExt node) {
		String nodeValue = node.getValue();
		String nodeParentValue = null;
		if (node.getParent() != null) {
			nodeParentValue = node.getParent().getValue();
		}

		Iterator<Pair<String, String>> it = nodes.iterator();
		while (it.hasNext()) {
			Pair<String, String> pair = it.next();
			// A null parent only matches a pair with a null parent, which avoids calling equals on
			// a null value.
			if (nodeParentValue == null && pair.getValue() == null) {
				if (pair.getKey().equals(nodeValue)) {
					return true;
				}
			} else if (pair.getKey().equals(nodeValue) && pair.getValue().equals(nodeParentValue)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A selected toggle (recording running) always disables the tree. A deselected toggle
	 * re-enables it only if channelEnable() allows per-channel selection.
	 */
	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

		boolean disabled = false;

		if (newValue) {
			disabled = true;
		} else {
			disabled = false;
		}

		if (!disabled) {
			boolean deviceSupprtsChannelEnable = this.channelEnable();
			if (!deviceSupprtsChannelEnable) {
				disabled = true;
			}
		}

		checkTreeView.setDisable(disabled);
	}
}
