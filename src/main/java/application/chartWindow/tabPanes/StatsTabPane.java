/*
 * Builds and keeps current a statistics tab that shows min, max, mean and RMS for each displayed
 * channel, with channels grouped into collapsible titled panes by channel group. The channel list
 * comes from the linked stream channels when there are any. Otherwise it comes from the device
 * configuration in live mode, or from the chart's channel tree in archive mode. buildGrids turns
 * that list into per-group grid sets, and drawGrids fills them from the buffer lists last passed
 * to setStats. A timer started in the constructor calls drawGrids repeatedly, so new stats appear
 * without a rebuild, while a change to synthetic channels causes a full rebuild.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import BrireBex.ChartChannelsDetailView;

import src.com.quarch.utils.javafx.JavaFXUtilities;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelEntry;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;

import deviceUI.Device;
import deviceUI.DeviceConfiguration;
import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.comparators.GroupNameComparator;
import src.com.quarch.utils.javafx.QAnimationTimer;
import src.com.quarch.utils.javafx.TreeIterator;
import src.com.quarch.utils.javafx.TreeUtilities;
import src.com.quarch.utils.listeners.QChangeListener;
import src.com.quarch.utils.pairs.StringPair;

public final class StatsTabPane extends DeviceUIBase<StatsTabPaneUI>
        implements UIBaseIF, IFTabPane, ChangeListener<Boolean>,
        QChangeListener<List<SyntheticChannelEntry>> {

    private final ChartWindowController chartWindowController;
    private StatsTabPaneUI controller;

    private TabPane parentTabPane;
    private final Tab thisTab;
    private int defaultIndex;

    private final Map<String,GroupChannelGrids> groupChannelGrids; // a TreeMap maintains a repeatable sorted order
    /**
     * Keyed by lower-case group name and never cleared, so a group's expanded or collapsed state
     * survives each buildGrids rebuild, which clears only groupChannelGrids.
     */
    private Map<String,ExpandedState>groupChannelGridsExpanded;
    private QAnimationTimer displayUpdateTimer = null;
    /**
     * Final and refilled in place by linkDeviceChannels; when it is empty, refreshChannels falls
     * back to building a channel list.
     */
    private final DeviceChannels deviceStreamChannels = new DeviceChannels();
    /**
     * Null until setStats is first called; drawGrids then finds no stats and leaves every grid's
     * values as they were.
     */
    private GroupedSourceDataBufferLists dataBufferList;
    private VBox gridsVBox;

    public StatsTabPane(int defaultIndex, ChartWindowController chartWindowController,
                        VirtualDevice virtualDevice) {
        super(virtualDevice, StatsTabPaneUI.class.getSimpleName());
        this.chartWindowController = chartWindowController;
        // Must run before addToTabPane, which dereferences controller to add and initialise the
        // tab.
        initialiseTab();
        addToTabPane
            (
                chartWindowController.gettabPaneMainRight(),
                chartWindowController.gettabRHSPaneToggleGroup(),
                chartWindowController.getspTabDividerRight()
            );
        chartWindowController.getspTabDividerRight().setDividerPositions(1.0);
        controller.initialiseAnchorPane();
        setDefaultIndex(defaultIndex);
        setHidden(false);

        thisTab = controller.tabStats;
        controller.tabStats.setUserData("tabStats");
        // The map must exist before initialiseTimer starts the timer, because every timer tick
        // runs drawGrids, which iterates groupChannelGrids.
        groupChannelGrids = new TreeMap<>(new GroupNameComparator());
        groupChannelGridsExpanded = new HashMap<>();
        // initialise the GUI update timer
        initialiseTimer();
        // links to the chartWindowGardaNix "Start/Stop" button
        ToggleButton toolbarStartStopBtn = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
        toolbarStartStopBtn.selectedProperty().addListener(this);
        // The synthetic channels control is subscribed only when there is a device, and each
        // change it reports rebuilds the grids through changedSimple.
        if(virtualDevice != null) {
            var recordingTabPane = ChartWindowTabPaneController.recordingTabPane(virtualDevice);
            // links to the Recording tab pane "Synthetic Channels Control"
            recordingTabPane.getSyntheticChannelsControl().addListener(this);
        }
    }

    private void initialiseTab() {
        // uiRef is the UI object supplied by the DeviceUIBase superclass; every later controller
        // access depends on this assignment.
        controller = uiRef;
    }

    private void addToTabPane
            (
                TabPane tabPane,
                ToggleGroup tabToggleGroup,
                SplitPane tabDivider
            ) {
        parentTabPane = tabPane;
        tabPane.getTabs().add(controller.tabStats);
        controller.initTab
            (
                getVirtualDevice(),
                tabToggleGroup,
                tabDivider,
                tabPane,
                controller.tabStats,
                this,
                0.85,
                1.0
            );
        controller.setChartWindowController(chartWindowController);

        VBox titleVBox = new VBox();
        TabTitleBox tabTitleBox = new TabTitleBox
            (
                "Data-View Statistics",
                "View basic statistics for the currently selected view"
            );
        titleVBox.getChildren().add(tabTitleBox.titleHBox());

        // Holds one titled pane per channel group; buildGrids clears and refills it in the map's
        // sorted order.
        gridsVBox = new VBox();
        gridsVBox.setSpacing(3);

        controller.anchorPaneVBox.getChildren().addAll(titleVBox, gridsVBox);
    }

    /**
     * Unlike refreshChannels, this always builds the list from the device configuration and
     * ignores any linked stream channels.
     */
    public void initialiseDeviceChannels() {
        // display channels from the device configuration;
        // not the background thread channel-list
        if(chartWindowController.getVirtualDevice() == null) return;
        var devChannels = buildDisplayChannelsFromConfig();
        buildGrids(devChannels); // for the given channel list
        drawGrids();
    }

    /**
     * Channels are bucketed by lower-case group, so "Voltage" and "voltage" share one pane. The
     * first channel of a new group creates its GroupChannelGrids, using the remembered expanded
     * state or, for an unseen group, expanded and recorded as such. The new panes have empty
     * content until drawGrids fills them.
     */
    private void buildGrids(DeviceChannels deviceChannels) {
        groupChannelGrids.clear();
        gridsVBox.getChildren().clear();
        for (ChannelInfoRecord cir : deviceChannels) {
            String group = cir.getGroup().toLowerCase();
            GroupChannelGrids groupGrids = groupChannelGrids.get(group);
            if (groupGrids == null) {
                ExpandedState expandedState = groupChannelGridsExpanded.get(group);
                boolean expandedGroupTitltedPane;
                if(expandedState == null) {
                    expandedGroupTitltedPane = true;
                    groupChannelGridsExpanded.put(group, new ExpandedState(true));
                }
                else expandedGroupTitltedPane = expandedState.isExpanded();
                // The pane title uses the group spelling of the first channel seen in that group.
                groupGrids = new GroupChannelGrids(cir.getGroup(), expandedGroupTitltedPane);
                groupChannelGrids.put(group, groupGrids); // add the stats grid to the list
            }
            StatsChannelGrid statsChannelGrid = new StatsChannelGrid(cir);
            groupGrids.addGrid(statsChannelGrid);
        }
        // Add the required group titled panes in the correct order
        Iterator<Map.Entry<String, GroupChannelGrids>> it = groupChannelGrids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GroupChannelGrids> entry = it.next();
            GroupChannelGrids groupChannelGrids = entry.getValue();
            gridsVBox.getChildren().add(groupChannelGrids.getGroupTitledPane());
        }
    }

    private void drawGrids() {
        // Both maps use the key "group-name" in lower case, for example Power/Tot becomes
        // "power-tot". If two buffers share a key, the later one wins.
        Map<String, ChannelInfoRecord> cirs = new HashMap<>();
        Map<String, BufferDataStats> bds = new HashMap<>();
        if(dataBufferList != null) {
            for (SourceDataBufferList sdbl : dataBufferList.getGroupedList()) {
                for (SourceDataBuffer_double sdb : sdbl.bufferList) {
                    ChannelInfoRecord cir = sdb.getChanelDefinition();
                    // The stats are also written into the buffer's own channel record.
                    cir.setStatsValues(sdb.bufferDataStats);
                    cirs.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), cir);
                    bds.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), sdb.bufferDataStats);
                }
            }
        }
        for (Map.Entry<String, GroupChannelGrids> entry : groupChannelGrids.entrySet()) {
            GroupChannelGrids groupGrids = entry.getValue();
            for (StatsChannelGrid statsChannelGrid : groupGrids.getChannelGrids()) {
                ChannelInfoRecord gridCir = statsChannelGrid.getChannelInfoRecord();
                // These lookups give null when no buffer matches the grid's channel; the grid is
                // then skipped and keeps its previous values.
                ChannelInfoRecord cir = cirs.get(gridCir.getGroup().toLowerCase() + "-" + gridCir.getName().toLowerCase());
                BufferDataStats bufferDataStats = bds.get(gridCir.getGroup().toLowerCase() + "-" + gridCir.getName().toLowerCase());
                BufferDataStatsFull bdsf = (BufferDataStatsFull) bufferDataStats;
                if (bdsf != null) {
                    double min = bdsf.getMeasuredDataMin();
                    double max = bdsf.getMeasuredDataMax();
                    double mean = bdsf.getMean();
                    double rms = bdsf.getRMS();
                    var valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
                    // With a precision of 3, this gives "%10.3f", so 1.23456 is shown as "
                    // 1.235", right-aligned in ten characters.
                    String valuePrecisionFormatStr = "%10." + valuePrecision + "f";
                    String minToDisplay = String.format(valuePrecisionFormatStr, min);
                    String maxToDisplay = String.format(valuePrecisionFormatStr, max);
                    String meanToDisplay = String.format(valuePrecisionFormatStr, mean);
                    String rmsToDisplay = String.format(valuePrecisionFormatStr, rms);
                    // One unit modifier is chosen from the minimum and used for all four rows. The
                    // units come from the buffer's channel record, not the grid's.
                    int unitsModifier = cir.getUnitModifier(min);
                    String units = cir.getUnitsStringFor(unitsModifier);
                    statsChannelGrid.setPropertyName("Min", "min");
                    statsChannelGrid.setPropertyName("Max", "max");
                    statsChannelGrid.setPropertyName("Mean", "mean");
                    statsChannelGrid.setPropertyName("RMS", "rms");
                    statsChannelGrid.setPropertyValue(minToDisplay, "min");
                    statsChannelGrid.setPropertyValue(maxToDisplay, "max");
                    statsChannelGrid.setPropertyValue(meanToDisplay, "mean");
                    statsChannelGrid.setPropertyValue(rmsToDisplay, "rms");
                    statsChannelGrid.setPropertyUnits(units, "min");
                    statsChannelGrid.setPropertyUnits(units, "max");
                    statsChannelGrid.setPropertyUnits(units, "mean");
                    statsChannelGrid.setPropertyUnits(units, "rms");
                }
            }
        }
        // Enable the relevant grids on each group;
        // and add all the groups to a VBox for display
        groupChannelGrids
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().hasAnyEnabled())
                .forEach(entry -> {
                    // This is reached only for groups with at least one enabled grid. A group with
                    // none keeps its old content, and its pane stays in gridsVBox.
                    GroupChannelGrids groupGrids = entry.getValue();
                    TitledPane groupTitltedPane = groupGrids.getGroupTitledPane();
                    VBox groupVBox = (VBox) groupTitltedPane.getContent();
                    // The content is cleared and re-added on every draw, so the displayed order
                    // follows the order in which buildGrids added the grids.
                    groupVBox.getChildren().clear();
                    groupGrids
                        .getChannelGrids()
                        .stream()
                        .filter(StatsChannelGrid::enabled)
                        .forEach(channelGrid -> {
                            Label gridLabel = channelGrid.getGridPaneLabel();
                            // White label text, indented 12 pixels on the left so it sits inside
                            // the group pane.
                            gridLabel.setTextFill(Color.color(1,1,1));
                            gridLabel.setPadding(new Insets(2, 2, 2, 12));
                            GridPane gridPane = channelGrid.getGridPane();
                            groupVBox.getChildren().add(gridLabel);
                            groupVBox.setSpacing(2);
                            groupVBox.getChildren().add(gridPane);

                        });
                });
        // Checked on every draw, so a change to the display-update interval setting takes effect
        // at the next tick without restarting the timer.
        var updateIntervalS = AppProperties.getInstance().getDisplayUpdateInterval();
        if(displayUpdateTimer != null &&
           !displayUpdateTimer.isSameTimeInterval(updateIntervalS)) {
            displayUpdateTimer.setTimeInterval(updateIntervalS);
        }
    }

    /**
     * Only stores the reference; the grids show these values at the next timer tick or refresh.
     */
    public void setStats(GroupedSourceDataBufferLists dataBufferList) {
        this.dataBufferList = dataBufferList;
    }

    /**
     * Returns false only when a virtual device exists and reports a live connection; with no
     * device the tab counts as archive mode.
     */
    public boolean isArchiveMode() {
        VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
        // default mode is archive
        if(virtualDevice != null &&
           (virtualDevice == null ||
            virtualDevice.isLiveConnection())) return false;
        return true;
    }

    public boolean isLiveMode() { return !isArchiveMode(); }

    /**
     * A null argument leaves the previous copy untouched. Otherwise the copy is replaced, dropping
     * any channel named "status" in any case. An empty list clears it, so refreshChannels then
     * falls back to building the list.
     */
    public void linkDeviceChannels(DeviceChannels deviceStreamChannels) {
        if(deviceStreamChannels == null) return;
        // copy the active stream-channels, removing the 'Status' channel
        this.deviceStreamChannels.clear();
        deviceStreamChannels
                .stream()
                .filter(channelInfoRecord -> !channelInfoRecord.getName().equalsIgnoreCase("status"))
                .forEach(this.deviceStreamChannels::add);
    }

    private void refreshChannels() {
        DeviceChannels displayChannels = deviceStreamChannels;
        // Only when no stream channels are linked is a list built, from the device configuration
        // when live or from the chart channel tree in archive mode.
        if(deviceStreamChannels.isEmpty()) {
            if (isLiveMode()) displayChannels = buildDisplayChannelsFromConfig();
            else displayChannels = buildDisplayChannelsFromChannelsTree();
        }
        buildGrids(displayChannels); // for the given channel list
        drawGrids();
    }

    /**
     * Merges three group-to-channel maps: the configured channels, the synthetic channels with
     * their group keys remapped, and the generated channels. Only pairs whose value is "ON" become
     * channel records.
     */
    private DeviceChannels buildDisplayChannelsFromConfig() {
        DeviceChannels displayChannels = new DeviceChannels();
        Map<String, String> syntheticGroupShotNameMapping = new HashMap<>();
        syntheticGroupShotNameMapping.put("V", "Voltage");
        syntheticGroupShotNameMapping.put("A", "Current");
        syntheticGroupShotNameMapping.put("W", "Power");
        Device device = Globals.qpsMainController.getDevice();
        DeviceConfiguration deviceConfiguration = device.getDeviceConfiguration();
        Map<String, TreeSet<StringPair>> groupChannels = deviceConfiguration.getGroupChannels();
        Map<String, TreeSet<StringPair>> groupSyntheticChannels = deviceConfiguration.getGroupSyntheticChannels();
        Map<String, TreeSet<StringPair>> groupGeneratedChannels = new HashMap<>();
        Map<String, TreeSet<StringPair>> syntheticChannelsCorrectedGroupNames = new HashMap<>();
        // this next routine ensures that the group name matches the channel group name
        for (Map.Entry<String, TreeSet<StringPair>> entry : groupSyntheticChannels.entrySet()) {
            String synGroup = entry.getKey();
            // The key is upper-cased only for the lookup, so "v" maps to "Voltage". Unknown keys
            // are kept as they are, and if two keys map to the same name the later entry replaces
            // the earlier one.
            String remappedKey = syntheticGroupShotNameMapping.getOrDefault(synGroup.toUpperCase(), synGroup);
            syntheticChannelsCorrectedGroupNames.put(remappedKey, entry.getValue());
        }
        // For devices that are not PAM_AC, ON channels are counted in both the configured and
        // synthetic "Power" groups. For example, two ON configured power channels and no synthetic
        // ones give a count of 2, which adds a generated "Tot" power channel.
        if(!chartWindowController
                .getVirtualDevice()
                .getIdentity().isPAM_AC()) {
            // Check if there is more than one active Power channel and add a synthetic Tot PW channel if so
            TreeSet<StringPair> groupChannelsPower = groupChannels.get("Power");
            TreeSet<StringPair> syntheticChannelsPower = syntheticChannelsCorrectedGroupNames.get("Power");
            int powerChannelCount = 0;
            if (groupChannelsPower != null && !groupChannelsPower.isEmpty()) {
                powerChannelCount += groupChannelsPower.stream().filter(stringPair -> stringPair.getValue().equals("ON")).count();
            }
            if (syntheticChannelsPower != null && !syntheticChannelsPower.isEmpty()) {
                powerChannelCount += syntheticChannelsPower.stream().filter(stringPair -> stringPair.getValue().equals("ON")).count();
            }
            if (powerChannelCount > 1) {
                TreeSet<StringPair> generatedPowerChannels = groupGeneratedChannels
                        .computeIfAbsent("Power", s -> new TreeSet<>());
                generatedPowerChannels.add(new StringPair("Tot", "ON"));
            }
        }
        List<Map<String, TreeSet<StringPair>>> channelsList = new ArrayList<>();
        channelsList.add(groupChannels);
        channelsList.add(syntheticChannelsCorrectedGroupNames);
        channelsList.add(groupGeneratedChannels);
        for (Map<String, TreeSet<StringPair>> cList : channelsList) {
            for (Map.Entry<String, TreeSet<StringPair>> entry : cList.entrySet()) {
                String grp = entry.getKey();
                entry.getValue().stream()
                        .filter(stringPair -> stringPair.getValue().equals("ON"))
                        .forEach(channelState -> {
                            String channel = channelState.getKey();
                            // special treatment for PPM devices
                            // do not add 5v or 3v3 unless it is the selected output mode
                            if (isPPM() && (channel.equalsIgnoreCase("3v3") || channel.equalsIgnoreCase("5v"))) {
                                OutputTabPane outputTab = ChartWindowTabPaneController
                                        .outputTabPane(device.getVirtualDevice());
                                String outputMode = outputTab.getOutputMode();
                                if ((outputMode != null || channel.equalsIgnoreCase("5v")) &&
                                    channel.equalsIgnoreCase(outputMode)) {
                                } else {
                                    return;
                                }
                            }
                            ChannelInfoRecord cir = new ChannelInfoRecord
                                (
                                    channel,
                                    "",
                                    "",
                                    "",
                                    grp,
                                    true,
                                    ChannelSourceType.MAINSTREAM,
                                    true,
                                    -1
                                );
                            displayChannels.add(cir);
                        });
            }
        }
        return displayChannels;
    }

    /**
     * Walks the chart's channel tree. Each item that counts as a channel and is not the root
     * becomes a record whose group is its parent item's value.
     */
    private DeviceChannels buildDisplayChannelsFromChannelsTree() {
        DeviceChannels displayChannels = new DeviceChannels();
        ChartChannelsDetailView channelsTree = chartWindowController.getChartChannelsDetailView();
        TreeIterator<String> it = new TreeIterator<>(channelsTree.getRoot(), true);
        while (it.hasNext()) {
            // Assumes every node in the channel tree is a CheckBoxTreeItem.
            CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>)it.next();
            boolean isChannel = TreeUtilities.isChannel(treeItem) && !TreeUtilities.isRoot(treeItem);
            if(isChannel) {
                String channel = treeItem.getValue();
                String group = treeItem.getParent().getValue();
                ChannelInfoRecord cir = new ChannelInfoRecord
                    (channel, "", "", "",
                    group, true,
                    ChannelSourceType.MAINSTREAM,
                    true, -1);
                displayChannels.add(cir);
            }
        }
        return displayChannels;
    }

    public void refresh() {
        refreshChannels();
    }

    public void refreshOnFXThread() {
        // Refreshing rebuilds scene-graph nodes, so callers from other threads use this to run it
        // on the JavaFX thread.
        JavaFXUtilities.runOnFxThread(this::refresh);
    }

    private boolean isPPM() {
        return chartWindowController
                .getVirtualDevice()
                .getXMLDeviceDefinition().Identity.isPPM();
    }

    @Override
    public String getUserData() {
        // Returns the "tabStats" string set in the constructor.
        return (String)controller.tabStats.getUserData();
    }

    @Override
    public void setDefaultIndex(int idx) {
        defaultIndex = idx;
    }

    @Override
    public int getDefaultIndex() { return defaultIndex; }

    /**
     * Hiding removes the tab only if it is currently shown. Showing reinserts it at the default
     * index when the tab list is long enough, otherwise at the end. For example, with a default
     * index of 3, four tabs give an insert at 3, while two tabs give an append.
     */
    @Override
    public void setVisible(boolean visible) {
        if(!visible && !isHidden()) {
            parentTabPane.getTabs().remove(thisTab);
        }
        if(visible && isHidden()) {
            if (parentTabPane.getTabs().size() > getDefaultIndex()) {
                parentTabPane.getTabs().add(getDefaultIndex() , thisTab);
            } else {
                parentTabPane.getTabs().add(thisTab);
            }
        }
        setHidden(!visible);
    }

    @Override
    public void controlsDisable(EnableType enableType, boolean disable) {}

    @Override
    public void setToDefaultState() {}

    /**
     * Pairs a group's titled pane with its channel grids. The pane's VBox content is filled by
     * drawGrids, and its expand listener writes to groupChannelGridsExpanded so the state survives
     * a rebuild.
     */
    private class GroupChannelGrids {
        private TitledPane groupTitledPane;
        private List<StatsChannelGrid> channelGrids = new ArrayList<>();
        public GroupChannelGrids(String groupName,
                                 boolean expandedGroupTitltedPane) {
            String groupNameLowercase = groupName.toLowerCase();
            groupTitledPane = new TitledPane();
            groupTitledPane.setText(Utilities.capitaliseFirstLetter(groupName));
            groupTitledPane.setAnimated(false);
            groupTitledPane.setCollapsible(true);
            groupTitledPane.setExpanded(expandedGroupTitltedPane);
            VBox groupVBox = new VBox();
            groupVBox.setStyle("-fx-background-color: -fx-quarch-color-002;");
            groupTitledPane.setContent(groupVBox);
            // Creates the entry if it is missing before updating it, so the following get never
            // returns null.
            groupTitledPane.expandedProperty().addListener((ChangeListener<Boolean>) (observable, wasExpanded, nowExpanded) -> {
                ExpandedState expandedState = groupChannelGridsExpanded.get(groupNameLowercase);
                if(expandedState == null) {
                    groupChannelGridsExpanded.put
                        (
                            groupNameLowercase,
                            new ExpandedState(true)
                        );
                }
                groupChannelGridsExpanded.get(groupNameLowercase).setExpanded(nowExpanded);
            });
        }
        public void addGrid(StatsChannelGrid channelGrid) {
            channelGrids.add(channelGrid);
        }
        public TitledPane getGroupTitledPane() { return groupTitledPane; }
        public List<StatsChannelGrid> getChannelGrids() {
            return channelGrids;
        }
        /**
         * drawGrids uses this to skip groups that have no enabled channel grid.
         */
        public boolean hasAnyEnabled() {
            return channelGrids.stream().anyMatch(StatsChannelGrid::enabled);
        }
    }

    /**
     * A mutable holder, so the pane listener can update the stored state in place without
     * replacing the map entry.
     */
    private class ExpandedState {
        private boolean isExpanded;
        public ExpandedState(boolean isExpanded) {
            this.isExpanded = isExpanded;
        }
        public boolean isExpanded() { return isExpanded; }
        public void setExpanded(boolean isExpanded) { this.isExpanded = isExpanded; }
    }

    @Override
    public void changed
        (
            ObservableValue<? extends Boolean> observable,
            Boolean oldValue,
            Boolean newValue
        ) {
    }

    @Override
    public void changedSimple(List<SyntheticChannelEntry> change) {
        refreshChannels();
    }

    private void initialiseTimer() {
        // periodic UI update of the statistics grids
        this.displayUpdateTimer = new QAnimationTimer(0.5) {
            @Override
            // update methods
            public void handleUpdate(long nowNS) {
                drawGrids();
            }
        };
        displayUpdateTimer.start();
    }
}
