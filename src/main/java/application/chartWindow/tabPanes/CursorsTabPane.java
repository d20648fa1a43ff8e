/*
 * Builds the Chart Cursors tab in the chart window's right-hand tab pane. The tab shows the time
 * at the two vertical (x) cursors, their A − B difference, each checked channel's value at both x
 * cursors, and each checked group's value at the two horizontal (y) cursors. The constructor docks
 * the tab, builds the button row and three titled panes, registers a channel-tree listener and (if
 * the main chart exists) a cursor listener, then fills in the values once. Cursor moves only
 * rewrite labels and grid cells through updateValues. The grids are rebuilt from the checked
 * channel tree only in initialiseControls and refresh. samplePeriod_nS is shared state that turns
 * main-view record numbers into times.
 */
package application.chartWindow.tabPanes;

import ElraVio.FXChart2d;

import BrireBex.ChannelsTreeChange;
import BrireBex.ChartChannelsDetailView;
import BrireBex.XWidget;
import BrireBex.XYCursorValues;
import BrireBex.YWidget;

import application.ChartWindowController;

import dataSource.SourceDetails;

import deviceUI.DeviceUIBase;
import deviceUI.UIBaseIF;

import belbeVel.QFontMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.TimeFormatRecord;
import src.com.quarch.utils.TimeFormatRecordOptions;
import src.com.quarch.utils.TimeHMS;
import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.comparators.GroupNameComparator;
import src.com.quarch.utils.javafx.TreeUtilities;
import src.com.quarch.utils.listeners.QChangeListener;
import src.com.quarch.utils.pairs.DoubleIntPair;

/**
 * A tabbed pane in the ChartWindow UI app reports channel signal values at the x / y cursor positions.
 */
public class CursorsTabPane extends DeviceUIBase<CursorsTabPaneUI> implements UIBaseIF, IFTabPane {

    /**
     * Source of the main chart, the timeline canvas, the channel tree and the right-hand tab pane,
     * toggle group and divider; every update method reads its chart from here.
     */
    private ChartWindowController chartWindowController;

    /**
     * UI controller taken from the base class's uiRef; it owns tabCursors and anchorPaneVBox, and
     * every control in this tab is added to that VBox.
     */
    private CursorsTabPaneUI controller;

    /**
     * Tab pane the tab was first added to; setVisible removes thisTab from it and reinserts it
     * here.
     */
    private TabPane parentTabPane;
    /**
     * Same Tab object as controller.tabCursors, kept so setVisible can remove and re-add exactly
     * that tab.
     */
    private final Tab thisTab;
    /**
     * Preferred insertion position when the tab is shown again; setVisible appends at the end
     * instead when the pane has too few tabs.
     */
    private int defaultIndex;

    /**
     * Multiplied by a record number in recNoToTime; it keeps its default of 0, and so every cursor
     * time is 0, until a timeline canvas has been found in initialiseControls or refresh.
     */
    private long samplePeriod_nS;   // Sample rate period in nS

    /**
     * Built from the controller in the constructor; if it has no main chart yet, refresh hands it
     * one once the chart exists.
     */
    private XYCursorValues xyCursorValues;  // Calculator for values at x / y cursor positions.

    /**
     * Each pane's build method clears its VBox and recreates its rows; the update methods read the
     * labels and groupChannelGrids of these panes.
     */
    private VerticalCursorsTitledPane verticalCursorsTitledPane;
    private VerticalCursorsValuesTitledPane verticalCursorsValuesTitledPane;
    private HorizontalCursorsTitledPane horizontalCursorsTitledPane;

    /**
     * Guards against registering a second cursors listener; set when addListeners or refresh finds
     * a main chart, so later refresh calls skip registration.
     */
    private boolean mainChartListenerAdded = false;


    /**
     * Create { CursorsTabPane} instance.
     *
     * @param defaultIndex          Index in the Tab Pane at which to put this tab.
     * @param chartWindowController Chart Window Controller.
     * @param virtualDevice         The one and only device available to this application.
     */
    public CursorsTabPane(int defaultIndex, ChartWindowController chartWindowController, VirtualDevice virtualDevice) {
        // initialiseTab reads uiRef from the base class, so it must run after this call.
        super(virtualDevice, CursorsTabPaneUI.class.getSimpleName());

        this.chartWindowController = chartWindowController;

        // The calculator starts with only the controller; refresh supplies the main chart later
        // when the calculator still reports none.
        this.xyCursorValues = new XYCursorValues((chartWindowController));

        // Must run before addToTabPane, which dereferences controller.
        initialiseTab();

        addToTabPane(chartWindowController.gettabPaneMainRight(),
                chartWindowController.gettabRHSPaneToggleGroup(),
                chartWindowController.getspTabDividerRight());

        // Setting the divider to 1.0 after the tab is added keeps the tab's contents stretched to
        // full width.
        chartWindowController.getspTabDividerRight().setDividerPositions(1.0);    // keep UI stretched to width

        // Runs after the tab and title box exist, because the title VBox was added to
        // anchorPaneVBox in addToTabPane.
        controller.initialiseAnchorPane();

        setDefaultIndex(defaultIndex);

        // Marks the tab as shown, so a later setVisible(true) does not insert it twice and
        // setVisible(false) does remove it.
        setHidden(false);

        // Assigned after controller is set; being final, it has to be assigned in the constructor.
        thisTab = controller.tabCursors;

        // This string is what getUserData returns to identify the tab.
        controller.tabCursors.setUserData("tabCursors");

        // Last step, because building controls, listeners and values needs controller,
        // chartWindowController and xyCursorValues already set.
        initialise();
    }

    private void initialiseTab() {
        controller = uiRef; // DeviceUIBase.uiRef;
    }

    /**
     * Adds the tab, then passes the toggle group, divider, pane and divider positions 0.85 and 1.0
     * to the controller's initTab. The title box becomes the first child of anchorPaneVBox, so the
     * button row and titled panes added later in initialiseControls sit beneath it.
     */
    private void addToTabPane(TabPane tabPane, ToggleGroup tabToggleGroup, SplitPane tabDivider) {
        parentTabPane = tabPane;
        tabPane.getTabs().add(controller.tabCursors);
        controller.initTab(getVirtualDevice(), tabToggleGroup,
                tabDivider,
                tabPane,
                controller.tabCursors,
                this,
                0.85, 1.0);

        controller.setChartWindowController(chartWindowController);

        VBox titleVBox = new VBox();

        // Title and subtitle text shown at the top of the tab.
        TabTitleBox tabTitleBox = new TabTitleBox("Chart Cursors", "Channel values at x / y cursor positions");

        titleVBox.getChildren().add(tabTitleBox.titleHBox());

        controller.anchorPaneVBox.getChildren().add(titleVBox);
    }

    /**
     * Controls come before listeners and values, because cursor callbacks and updateValues write
     * into the panes' labels and grids.
     */
    private void initialise() {
        initialiseControls();

        addListeners();

        updateValues();
    }

    /**
     * Reads the sample period, then creates and builds the three panes and adds the button row and
     * panes to anchorPaneVBox in that order, which is their top-to-bottom display order.
     */
    private void initialiseControls() {

        // ********* Tab contents listener / handling

        // get sample rate.

        FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();

        // Without a timeline canvas the period keeps its current value; refresh tries again with
        // the extra mainView check.
        if (timeline2dCanvas != null) {
            SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();

            // The first source's period is used for every cursor time shown in this tab.
            samplePeriod_nS = sourceDetails[0].samplePeriod_nS;

        }

        // Controls at top.

        ButtonControls buttonControls = new ButtonControls();

        // Each title is capitalised by the CursorsTitledPane constructor before display.
        verticalCursorsTitledPane = new VerticalCursorsTitledPane("Vertical Cursors");

        verticalCursorsValuesTitledPane = new VerticalCursorsValuesTitledPane("Vertical Cursors Values");

        horizontalCursorsTitledPane = new HorizontalCursorsTitledPane("Horizontal Cursors");

        // Make grids.

        verticalCursorsTitledPane.build();

        // Groups the currently checked channels into one grid per group; at construction this
        // reflects the tree as it is then.
        verticalCursorsValuesTitledPane.build();

        // Builds a single groups grid from the checked group items.
        horizontalCursorsTitledPane.build();


        // Add controls.

        controller.anchorPaneVBox.getChildren().add(buttonControls.hbox);

        // The pane objects stay fixed; build only replaces their contents, so adding each
        // titledPane once is enough.
        controller.anchorPaneVBox.getChildren().add(verticalCursorsTitledPane.titledPane);

        controller.anchorPaneVBox.getChildren().add(verticalCursorsValuesTitledPane.titledPane);

        controller.anchorPaneVBox.getChildren().add(horizontalCursorsTitledPane.titledPane);

    }

    /**
     * Class to handle notification of updated channel tree details.
     */
    private class ChannelsTreeChangeHandler implements QChangeListener<ChannelsTreeChange> {

        /**
         * Forwards to channelsTreeChange, which takes no action, so channel selection changes
         * reach the grids only when refresh rebuilds them.
         */
        @Override
        public void changedSimple(ChannelsTreeChange channelsTreeChange) {
            channelsTreeChange(channelsTreeChange);
        }

    }

    /**
     * Class to handle notification of x / y cursors position change.
     */
    private class CursorsChangeHandler implements QChangeListener<Boolean> {

        /**
         * Forwards to cursorsChange, which ignores the Boolean and recomputes all displayed
         * values.
         */
        @Override
        public void changedSimple(Boolean cursorsChange) {
            cursorsChange(cursorsChange);
        }

    }

    /**
     * The channel tree listener is always added here. The cursors listener is added only if the
     * main chart already exists; otherwise refresh adds it and sets mainChartListenerAdded.
     */
    private void addListeners() {

        // Add change listener to channels tree.

        ChartChannelsDetailView channelsTree = chartWindowController.getChartChannelsDetailView();

        ChannelsTreeChangeHandler channelsTreeChangeHandler = new ChannelsTreeChangeHandler();

        channelsTree.addListener(channelsTreeChangeHandler);

        // Add cursors position listener.

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        if (mainChart != null) {
            CursorsChangeHandler cursorsChangeHandler = new CursorsChangeHandler();

            mainChart.addCursorsListener(cursorsChangeHandler);

            // Records the registration so refresh does not add a second listener that would run
            // updateValues twice per cursor move.
            mainChartListenerAdded = true;
        }

    }

    @Override
    public String getUserData() {
        // Returns the "tabCursors" string stored in the constructor.
        return (String) controller.tabCursors.getUserData();
    }

    @Override
    public void setDefaultIndex(int idx) {
        defaultIndex = idx;
    }

    @Override
    public int getDefaultIndex() {
        return defaultIndex;
    }

    /**
     * Uses the hidden flag so that repeated calls are harmless: hiding an already hidden tab, or
     * showing a shown one, leaves the tab list alone. The flag is updated after the list changes.
     */
    @Override
    public void setVisible(boolean visible) {
        if (!visible && !isHidden()) {

            parentTabPane.getTabs().remove(thisTab);

        }

        if (visible && isHidden()) {
            // Inserts at the default index only when that index is within the current list.
            // Example: with defaultIndex 3 and five tabs the tab goes in at index 3; with two tabs
            // it is appended at index 2.
            if ((parentTabPane.getTabs().size() > getDefaultIndex())) {

                parentTabPane.getTabs().add(getDefaultIndex(), thisTab);

            } else {
                parentTabPane.getTabs().add(thisTab);
            }

        }

        // Updated last, so the two tests above see the state from before this call.
        setHidden(!visible);
    }

    @Override
    public void controlsDisable(EnableType enableType, boolean disable) {
        // todo - implement if required
    }

    @Override
    public void setToDefaultState() {
        // todo - implement if required
    }

    /**
     * Registers the cursors listener if that has not happened yet, re-reads the sample period,
     * rebuilds all three panes from the current channel tree and then recomputes every value. Both
     * button handlers call it after moving the cursors.
     */
    public void refresh() {

        // Add x/y cursor position listener.

        if (!mainChartListenerAdded) {
            FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

            if (mainChart != null) {
                CursorsChangeHandler cursorsChangeHandler = new CursorsChangeHandler();

                mainChart.addCursorsListener(cursorsChangeHandler);

                mainChartListenerAdded = true;

                // Gives the calculator the chart only when it has none, so a chart it already
                // holds is kept.
                if (xyCursorValues.getMainChart() == null) {
                    xyCursorValues.setMainChart(mainChart);
                }
            }
        }

        FXChart2d timeline2dCanvas = chartWindowController.getTimelineCanvas();

        // Unlike initialiseControls, this also requires the canvas's mainView before reading
        // source details.
        if (timeline2dCanvas != null && timeline2dCanvas.mainView != null) {
            SourceDetails[] sourceDetails = timeline2dCanvas.getSourceDetails();

            samplePeriod_nS = sourceDetails[0].samplePeriod_nS;

        }

        // Make grids.

        verticalCursorsTitledPane.build();

        verticalCursorsValuesTitledPane.build();

        horizontalCursorsTitledPane.build();

        updateValues();

    }

    /**
     * Update values from plot window x / y cursor positions.
     */
    private void updateValues() {

        // Should we generate any values?

        ChartChannelsDetailView channelsTree = chartWindowController.getChartChannelsDetailView();

        // Confirm there are some channels selected for display.

        Queue<CheckBoxTreeItem<String>> channelsTreeCheckedItems =
                TreeUtilities.allCheckedTreeNodes(channelsTree);

        // Returns early when no tree item is checked, leaving labels and grids as they were.
        // Otherwise the time labels, the x-cursor grid and the y-cursor grid are updated in that
        // order.
        if (channelsTreeCheckedItems.isEmpty()) {
            // Nothing to do.
            return;
        }

        // Times.
        updateValues_timeValues();

        updateValues_timeCurorsGrid();

        updateValues_valueCurorsGrid();

    }

    /**
     * Update the x cursors time values.
     */
    private void updateValues_timeValues() {

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        // Only the first two x cursors are used: index 0 is cursor A (its header drawn in red) and
        // index 1 is cursor B (green).
        List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();

        XWidget xCursor1 = xCursors.get(0);
        XWidget xCursor2 = xCursors.get(1);

        double xCursor1Position = xCursor1.getPosition();       // Model position
        double xCursor2Position = xCursor2.getPosition();

        // Get cursors rec number

        long xCursor2RecNo = mainChart.xToRecNumber(xCursor2Position);   // main view rec number of cursor
        // Converts model x positions into record numbers of the main view; the times come from
        // these record numbers, not from pixels.
        long xCursor1RecNo = mainChart.xToRecNumber(xCursor1Position);

        // Determine time format.

        String timeUnitsStr;

        // The HH:MM:SS display setting overrides the configured time units. The unit string both
        // selects the conversion in recNoToTime and is appended to each label.
        if (AppProperties.getInstance().getxAxisDisplayAsHHMMSS()) {
            timeUnitsStr = "hms";
        } else {
            TimeUnit.TimeUnits timeUnits = AppProperties.getInstance().getxAxisTimeUnits();
            timeUnitsStr = timeUnits.getUnit();
        }

        // Generate times.

        // Time value = Rec Number * Period, expressed in the selected time units.

        String xCursor1Time = recNoToTime(xCursor1RecNo, samplePeriod_nS, timeUnitsStr);

        // Example: record 1500 with a 1000 nS period in "uS" at precision 2 gives 1,500,000 nS /
        // 1000 = "1500.00", shown as "1500.00 uS".
        String xCursor2Time = recNoToTime(xCursor2RecNo, samplePeriod_nS, timeUnitsStr);

        // Update display.

        verticalCursorsTitledPane.cursor1TimeLabel.setText(xCursor1Time + " " + timeUnitsStr);

        verticalCursorsTitledPane.cursor2TimeLabel.setText(xCursor2Time + " " + timeUnitsStr);

        // Font and white text colour are applied again on every update, after the text is set.
        verticalCursorsTitledPane.cursor1TimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));

        verticalCursorsTitledPane.cursor1TimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

        verticalCursorsTitledPane.cursor2TimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));

        verticalCursorsTitledPane.cursor2TimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

        // In the hms branch the formatted strings are parsed back into TimeHMS values and compared
        // in microseconds.
        if (timeUnitsStr.equals("hms")) {

            // As hours, minutes, seconds.

            TimeHMS xCursor1_hms = new TimeHMS(xCursor1Time);

            TimeHMS xCursor2_hms = new TimeHMS(xCursor2Time);

            long xCursor1_uS = xCursor1_hms.to_uS();

            long xCursor2_uS = xCursor2_hms.to_uS();

            // Takes the magnitude; the minus sign is added below when B is later than A, so the
            // sign matches A − B as in the numeric branch.
            long delta_uS = Math.abs(xCursor1_uS - xCursor2_uS);

            TimeHMS delta_hms = new TimeHMS(delta_uS, "uS");

            String delta = delta_hms.toHMSString() + " " + timeUnitsStr;

            // Example: A at 10 s and B at 12 s give a 2 s magnitude, displayed with a leading "-".
            if (xCursor2_uS > xCursor1_uS) {
                delta = "-" + delta;
            }

            verticalCursorsTitledPane.deltaTimeLabel.setText(delta);

            verticalCursorsTitledPane.deltaTimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));

            verticalCursorsTitledPane.deltaTimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

        } else {

            // For all non hms units.

            double xCursor1TimeValue = Double.parseDouble(xCursor1Time.replace(',', '.'));

            // The comma is replaced because recNoToTime formats with the default locale, which can
            // write a comma decimal separator that Double.parseDouble rejects.
            double xCursor2TimeValue = Double.parseDouble(xCursor2Time.replace(',', '.'));

            // signed x cursor A - cursor B time
            double deltaValue = xCursor1TimeValue - xCursor2TimeValue;

            // As formatted numeric

            int precision = AppProperties.getInstance().getxAxisTimePrecision();

            // Signed A − B, rounded to the same precision as the cursor times. Example: A 2.50 S
            // and B 1.25 S at precision 2 show "1.25 S"; swapping them shows a negative value.
            String delta = Utilities.toNDecimalPlaces(deltaValue, precision) + " " + timeUnitsStr;

            verticalCursorsTitledPane.deltaTimeLabel.setText(delta);

            verticalCursorsTitledPane.deltaTimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));

            verticalCursorsTitledPane.deltaTimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

        }

    }

    /**
     * Update the x cursors value grid.
     */
    private void updateValues_timeCurorsGrid() {

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        // Data-area width of the main chart; used to clamp the positions and passed to the
        // calculator with each position.
        double chartW = mainChart.getDataAreaWidth();

        List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();

        XWidget xCursor1 = xCursors.get(0);
        XWidget xCursor2 = xCursors.get(1);

        double xCursor1Position = xCursor1.getPosition();       // Model position e.g. 1582.0
        double xCursor2Position = xCursor2.getPosition();

        // Make sure valid for all chart window resize.
        xCursor1Position = Utilities.clamp(xCursor1Position, 0.0, chartW);
        // Example: with an 800 px data area and a cursor left at 950 after the window shrinks, 800
        // is used.
        xCursor2Position = Utilities.clamp(xCursor2Position, 0.0, chartW);

        // Check if parked.

        boolean isVerticalCursorsParked = isVerticalCursorsParked();

        // Update the grid.

        // Iterate over signal Groups.

        Iterator<Map.Entry<String, CursorsGrid>> it =
                verticalCursorsValuesTitledPane.groupChannelGrids.entrySet().iterator();

        // Walks every group grid in GroupNameComparator order and sets each channel's A and B
        // cells.
        while (it.hasNext()) {
            Map.Entry<String, CursorsGrid> entry = it.next();

            String group = entry.getKey();
            // The cast holds because VerticalCursorsValuesTitledPane.buildGrids stores only
            // CursorsGroupChannelsGrid values in this map.
            CursorsGroupChannelsGrid groupChannelsGrid = (CursorsGroupChannelsGrid) entry.getValue();

            // iterate over channels.

            for (String channel : groupChannelsGrid.getChannels()) {

                // When both x cursors are parked, both cells are set to NaN instead of calculated
                // values.
                if (isVerticalCursorsParked) {
                    groupChannelsGrid.setChannelCursor1Value(channel, Double.NaN);
                    groupChannelsGrid.setChannelCursor2Value(channel, Double.NaN);
                } else {

                    // yCursor1Value - p - value at the xCursor; i - color index
                    DoubleIntPair yCursor1Value =
                            xyCursorValues.xCursorYValue(group, channel, xCursor1Position, chartW);

                    // Only the value half of the pair is used; the colour index is not used here.
                    groupChannelsGrid.setChannelCursor1Value(channel, yCursor1Value.getP());

                    // yCursor2Value
                    DoubleIntPair yCursor2Value =
                            xyCursorValues.xCursorYValue(group, channel, xCursor2Position, chartW);

                    groupChannelsGrid.setChannelCursor2Value(channel, yCursor2Value.getP());

                }

            }

        }

    }

    /**
     * Update the Y cursors value grid.
     */
    private void updateValues_valueCurorsGrid() {

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        // As with the x cursors, index 0 is cursor A and index 1 is cursor B.
        List<YWidget> yCursors = mainChart.getXYCursors().getYCursors();

        YWidget yCursor1 = yCursors.get(0);
        YWidget yCursor2 = yCursors.get(1);

        // Check if parked.

        boolean isHorizontalCursorsParked = isHorizontalCursorsParked();


        // Update the grid.

        // Iterate over signal Group Groups.

        Iterator<Map.Entry<String, CursorsGrid>> it =
                horizontalCursorsTitledPane.groupChannelGrids.entrySet().iterator();

        // This map holds the single "groups" entry created by
        // HorizontalCursorsTitledPane.buildGrids.
        while (it.hasNext()) {
            Map.Entry<String, CursorsGrid> entry = it.next();

            // The cast holds because that pane stores only a CursorsGroupsGrid.
            CursorsGroupsGrid groupsGrid = (CursorsGroupsGrid) entry.getValue();

            // iterate over Output Groups.

            for (String group : groupsGrid.getGroups()) {

                // When both y cursors are parked, every group gets NaN for both cursors.
                if (isHorizontalCursorsParked) {

                    groupsGrid.setChannelCursor1Value(group, Double.NaN);
                    groupsGrid.setChannelCursor2Value(group, Double.NaN);

                } else {
                    // yCursor1
                    double yCursor1Value = xyCursorValues.yCursorYValue(group, yCursor1);

                    // The calculator is given the cursor widget itself rather than a position or
                    // chart width, unlike the x-cursor calculation.
                    double yCursor2Value = xyCursorValues.yCursorYValue(group, yCursor2);

                    groupsGrid.setChannelCursor1Value(group, yCursor1Value);
                    groupsGrid.setChannelCursor2Value(group, yCursor2Value);

                }

            }

        }

    }

    /**
     * Parked means both x positions are at or below 2. Example: A at 1.5 and B at 300 count as not
     * parked, so both cursors still get calculated values.
     */
    private boolean isVerticalCursorsParked() {

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();

        XWidget xCursor1 = xCursors.get(0);
        XWidget xCursor2 = xCursors.get(1);

        double xCursor1Pos = xCursor1.getPosition();
        double xCursor2Pos = xCursor2.getPosition();

        // Take epsilon as 2
        // not exactly zero since chart window bounds and plot area
        // are offset i.e. gutter and title area.

        if (xCursor1Pos <= 2 && xCursor2Pos <= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as for the x cursors, applied to the two y positions.
     */
    private boolean isHorizontalCursorsParked() {

        FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

        List<YWidget> yCursors = mainChart.getXYCursors().getYCursors();

        YWidget yCursor1 = yCursors.get(0);
        YWidget yCursor2 = yCursors.get(1);

        double yCursor1Pos = yCursor1.getPosition();
        double yCursor2Pos = yCursor2.getPosition();

        // Take epsilon as 2
        // not exactly zero since chart window bounds and plot area
        // are offset i.e. gutter and title area.

        if (yCursor1Pos <= 2 && yCursor2Pos <= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Convert a record number to a time string in the given units.
     *
     * @param recNum          Record number.
     * @param samplePeriod_nS Sample period in nS.
     * @param timeUnits       One of "nS", "uS", "mS", "S" or "hms".
     *
     * @return The formatted time, or null for unknown units.
     */
    private String recNoToTime(long recNum, long samplePeriod_nS, String timeUnits) {

        // Time in nanoseconds is record number × period, e.g. 2000 × 500 nS = 1,000,000 nS; long
        // multiplication wraps rather than throws if the product passes Long.MAX_VALUE.
        long recNo_nS = recNum * samplePeriod_nS;

        String retVal;

        // Nanoseconds are shown as a whole number, without applying the precision setting.
        if (timeUnits.equals("nS")) {

            retVal = String.valueOf(recNo_nS);

        } else if (timeUnits.equals("uS")) {

            // Microseconds divide by 1000.0; String.format uses the x-axis precision and the
            // default locale's decimal separator.
            double uS = recNo_nS / 1000.0;

            int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();

            String formatter = "%." + xAxisPrecision + "f";

            retVal = String.format(formatter, Double.valueOf(uS));

        } else if (timeUnits.equals("mS")) {

            // Divides by 1E06, so 1,000,000 nS formats as "1.000" at precision 3.
            double uS = recNo_nS / 1E06;

            int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();

            String formatter = "%." + xAxisPrecision + "f";

            retVal = String.format(formatter, Double.valueOf(uS));

        } else if (timeUnits.equals("S")) {

            // Divides by 1E09, so 1,500,000,000 nS formats as "1.50" at precision 2.
            double uS = recNo_nS / 1E09;

            int xAxisPrecision = AppProperties.getInstance().getxAxisTimePrecision();

            String formatter = "%." + xAxisPrecision + "f";

            retVal = String.format(formatter, Double.valueOf(uS));

        } else if (timeUnits.equals("hms")) {

            // The hms form is built from the record number and period directly, not from the
            // nanosecond product.
            retVal = recNoToTime_hms(recNum, samplePeriod_nS);

        } else {
            // The units reach here as "hms" or from TimeUnits.getUnit(); any other string yields
            // null.
            retVal = null;
        }

        return retVal;
    }

    /**
     * Convert a record number to an hours, minutes, seconds time string.
     *
     * @param recNum          Record number.
     * @param samplePeriod_nS Sample period in nS.
     *
     * @return The formatted hms time.
     */
    private String recNoToTime_hms(long recNum, long samplePeriod_nS) {

        // The record formatter works from the sample period as its time base and uses the x-axis
        // precision as its fraction digits.
        TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();

        timeFormatRecordOptions.setTimeBase_nS(samplePeriod_nS);

        timeFormatRecordOptions.setFractionDigits(AppProperties.getInstance().getxAxisTimePrecision());

        TimeFormatRecord tfr = new TimeFormatRecord(timeFormatRecordOptions);

        // HH:MM:SS output is forced, and the x-axis mode setting is passed through.
        tfr.setUseHHMMSS(true);

        tfr.setxAxisMode(AppProperties.getInstance().getxAxisMode());

        TimeUnit.TimeUnits timeUnits = TimeUnit.TimeUnits.NANOSECONDS;

        // The record number is passed as both values; only the first formatted string is returned.
        tfr.setValues(timeUnits, recNum, recNum);

        String[] fStrings = tfr.getFormattedStrings();

        return fStrings[0];
    }

    /**
     * Handle channels tree change; currently no action is taken.
     *
     * @param channelsTreeChange
     */
    public void channelsTreeChange(ChannelsTreeChange channelsTreeChange) {
    }

    /**
     * Handle x / y cursors change by updating the displayed values.
     *
     * @param cursorsChange
     */
    public void cursorsChange(Boolean cursorsChange) {

        // The Boolean is not read; any cursor notification recomputes every displayed value.
        updateValues();

    }

    /**
     * Button controls.
     */
    private class ButtonControls {
        /**
         * Row holding the park and unpark buttons; initialiseControls adds it to anchorPaneVBox
         * below the title.
         */
        protected HBox hbox;
        protected Button parkButton;
        protected Button unparkToDefaultButton;

        public ButtonControls() {

            initialise();
        }

        // ********* Button controls

        private void initialise() {

            // Set up the button controls area.

            hbox = new HBox();

            // Fixed width 225, the same total width the grid header rows use.
            double totalW = 225;

            hbox.setPrefWidth(totalW);
            hbox.setMinWidth(totalW);
            hbox.setMaxWidth(totalW);
            hbox.setPrefHeight(20);

            // Padding of 5 on top and right only.
            hbox.setPadding(new Insets(5, 5, 0, 0));

            hbox.setAlignment(Pos.CENTER_LEFT);

            hbox.setSpacing(5);

            // Add  buttons.

            int buttonWH = 15;

            double factor = 1.0;

            // Icons are loaded at 1.2 × button size (18 px for a 15 px button) and then fitted
            // down to 15 px by the ImageView.
            double imageW = (double) (buttonWH * 1.2);
            double imageH = (double) (buttonWH * 1.2);

            double imageWidth = factor * imageW;
            double imageHeight = factor * imageH;

            // ********** Park button.

            parkButton = new Button();

            parkButton = new Button();

            parkButton.setPrefWidth(buttonWH);
            parkButton.setPrefHeight(buttonWH);
            parkButton.setMaxWidth(buttonWH);
            parkButton.setMaxHeight(buttonWH);

            //  Set the button icon image.

            Image parkSettingsImage = new Image(getClass()
                    .getResource("/application/icons/ic_in_arrow.png")
                    .toExternalForm(), imageWidth, imageHeight, true, true);

            // Preserving the ratio keeps a non-square icon inside the 15 × 15 fit box without
            // stretching.
            ImageView parkImageView = new ImageView(parkSettingsImage);
            parkImageView.setPreserveRatio(true);

            parkImageView.setFitHeight(buttonWH);
            parkImageView.setFitWidth(buttonWH);

            parkButton.setGraphic(parkImageView);

            // Set the button tool tip.
            parkButton.setTooltip(new Tooltip("Park cursors"));

            // Parks all four cursors, stores fresh record numbers on the x cursors, and calls
            // refresh. Because the parked test is position based, the grids show NaN only if
            // parking leaves both positions at or below 2.
            parkButton.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent event) {

                    FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

                    // Park x cursors.

                    List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();

                    XWidget xCursor1 = xCursors.get(0);
                    XWidget xCursor2 = xCursors.get(1);

                    xCursor1.parkCursor();
                    xCursor2.parkCursor();

                    double xCursor1Pos = xCursor1.getPosition();
                    long xCursor1RecNumber = mainChart.xToRecNumber(xCursor1Pos);
                    // Each x cursor stores the record number recomputed from its new position, so
                    // it matches the parked position.
                    xCursor1.setCalculatedRecNumber(xCursor1RecNumber);

                    double xCursor2Pos = xCursor2.getPosition();
                    long xCursor2RecNumber = mainChart.xToRecNumber(xCursor2Pos);
                    xCursor2.setCalculatedRecNumber(xCursor2RecNumber);

                    // Park y cursors.

                    List<YWidget> yCursors = mainChart.getXYCursors().getYCursors();

                    YWidget yCursor1 = yCursors.get(0);
                    YWidget yCursor2 = yCursors.get(1);

                    // The y cursors get no record number, because their values come from the
                    // widget rather than from a record.
                    yCursor1.parkCursor();
                    yCursor2.parkCursor();


                    // Refresh grids to reflect parked state of cursors.

                    refresh();
                }

            });

            // ********** Unpark to default button.

            unparkToDefaultButton = new Button();

            unparkToDefaultButton = new Button();

            unparkToDefaultButton.setPrefWidth(buttonWH);
            unparkToDefaultButton.setPrefHeight(buttonWH);
            unparkToDefaultButton.setMaxWidth(buttonWH);
            unparkToDefaultButton.setMaxHeight(buttonWH);

            //  Set the button icon image.

            Image unparkSettingsImage = new Image(getClass()
                    .getResource("/application/icons/ic_out_arrow.png")
                    .toExternalForm(), imageWidth, imageHeight, true, true);

            ImageView unparkImageView = new ImageView(unparkSettingsImage);
            unparkImageView.setPreserveRatio(true);

            unparkImageView.setFitHeight(buttonWH);
            unparkImageView.setFitWidth(buttonWH);

            unparkToDefaultButton.setGraphic(unparkImageView);

            // Set the button tool tip.
            unparkToDefaultButton.setTooltip(new Tooltip("Move cursors to default positions"));

            // Moves the cursors to fixed fractions of the last drawn area, places x cursor A to
            // the right of B, clears the y cursors' parked flags and then calls refresh.
            unparkToDefaultButton.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent event) {

                    FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();


                    // Move x cursors to default positions.

                    List<XWidget> xCursors = mainChart.getXYCursors().getXCursors();

                    XWidget xCursor1 = xCursors.get(0);
                    XWidget xCursor2 = xCursors.get(1);

                    // Example: width 900 puts A at 600.3 and B at 299.7, so the A − B delta comes
                    // out positive.
                    double canvasW = xCursor1.getLastIrect().getWidth(); // not chart  view.width
                    xCursor1.setPosition(0.667 * canvasW);
                    xCursor2.setPosition(0.333 * canvasW);

                    double xCursor1Pos = xCursor1.getPosition();
                    long xCursor1RecNumber = mainChart.xToRecNumber(xCursor1Pos);
                    xCursor1.setCalculatedRecNumber(xCursor1RecNumber);

                    double xCursor2Pos = xCursor2.getPosition();
                    long xCursor2RecNumber = mainChart.xToRecNumber(xCursor2Pos);
                    xCursor2.setCalculatedRecNumber(xCursor2RecNumber);

                    // Move y cursors to default positions.

                    List<YWidget> yCursors = mainChart.getXYCursors().getYCursors();

                    YWidget yCursor1 = yCursors.get(0);
                    YWidget yCursor2 = yCursors.get(1);

                    // Height of the area the y cursor was last drawn in; it sets the default y
                    // positions.
                    double canvasH = yCursor1.getLastIrect().getHeight();

                    // Example: height 600 puts the first y cursor at 199.8 and the second at
                    // 400.2.
                    yCursor1.setPosition(0.333 * canvasH);
                    yCursor2.setPosition(0.667 * canvasH);

                    // The y cursors are marked unparked explicitly after being moved.
                    yCursor1.setParked(false);
                    yCursor2.setParked(false);

                    // Refresh grids to reflect parked state of cursors.

                    refresh();

                }
            });

            // Place controls on hbox.

            hbox.getChildren().add(parkButton);

            // The buttons appear left to right: park, then unpark.
            hbox.getChildren().add(unparkToDefaultButton);

        }

    }

    /**
     * Base class for titled pane grids.
     */
    private abstract class CursorsTitledPane {
        /**
         * Pane the subclasses fill; its object stays fixed across rebuilds.
         */
        protected TitledPane titledPane;

        /**
         * Content VBox that each build clears and refills.
         */
        protected VBox titledPaneVBox;

        /**
         * Grids keyed by name. The x-values pane has one entry per group; the y pane has one entry
         * under "groups".
         */
        protected Map<String, CursorsGrid> groupChannelGrids;

        /**
         * Constructor for grid pane, create a TitledPane
         */
        public CursorsTitledPane(String titledPaneName) {

            titledPane = new TitledPane();

            // Capitalise title.

            titledPane.setText(Utilities.capitaliseFirstLetter(titledPaneName));

            // Disabling animation makes expanding and collapsing immediate.
            titledPane.setAnimated(false);

            titledPane.setCollapsible(true);

            // Create VBox for controls in titled pane.

            titledPaneVBox = new VBox();

            // Background colour comes from a looked-up stylesheet colour.
            titledPaneVBox.setStyle("-fx-background-color: -fx-quarch-color-002;");

            titledPaneVBox.setPadding(new Insets(5, 5, 0, 5));

            titledPaneVBox.setSpacing(5);

            titledPane.setContent(titledPaneVBox);

            // The TreeMap with GroupNameComparator sets both the display order of the grids and
            // the order the update methods visit them.
            groupChannelGrids = new TreeMap<String, CursorsGrid>(new GroupNameComparator());
        }

        /**
         * Return an HBox containing the calculations grid GridPane title.
         * The title area includes headers for x / y measurements cursor A and cursor B columns.
         *
         * @param gridPaneLabel The group name as the grid GridPane title.
         *
         * @return The HBox for the calculations grid title.
         */
        protected HBox gridHeaderHBox(Label gridPaneLabel, boolean isTimeCursors) {

            String cursor1Text;
            String cursor2Text;

            // Cursor headings

            if (isTimeCursors) {
                // x cursors time.
                cursor1Text = "A";
                cursor2Text = "B";
            } else {
                // y cursors values.
                cursor1Text = "A";
                cursor2Text = "B";
            }

            // Layout

            double totalW = 225;

            double textW;

            // The label column is 40% of 225 = 90 px. Its spacer is 90 minus the label's text
            // width, so a 50 px group name gets a 40 px spacer and the A header starts near x =
            // 90.
            textW = QFontMetrics.computeStringWidth(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"), gridPaneLabel.getText());
            double spaceW = (totalW * 0.4) - textW;

            HBox hbox = new HBox();

            hbox.setPrefWidth(totalW);
            hbox.setMinWidth(totalW);
            hbox.setMaxWidth(totalW);

            hbox.setPadding(new Insets(5, 5, 0, 5));

            hbox.setAlignment(Pos.CENTER_LEFT);

            // Grid pane title.
            hbox.getChildren().add(gridPaneLabel);

            Pane space1 = new Pane();
            space1.setPrefSize(spaceW, 20);

            hbox.getChildren().add(space1);


            // Cursor 1 title.

            Label cursor1Label = new Label(cursor1Text);
            cursor1Label.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            // A is red and B is green, matching the colours used for the two cursors' headers
            // everywhere in the tab.
            cursor1Label.setTextFill(Color.RED);

            hbox.getChildren().add(cursor1Label);

            textW = QFontMetrics.computeStringWidth(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"), cursor1Text);
            // The A column takes 30% of 225 = 67.5 px minus the width of "A", which places the B
            // header near x = 157.5.
            spaceW = (totalW * 0.3) - textW;

            Pane space2 = new Pane();
            space2.setPrefSize(spaceW, 20);

            hbox.getChildren().add(space2);


            // Cursor 2 title.

            Label cursor2Label = new Label(cursor2Text);
            cursor2Label.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            cursor2Label.setTextFill(Color.GREEN);

            hbox.getChildren().add(cursor2Label);

            return hbox;
        }

    }

    /**
     * The x cursors titled pane.
     */
    private class VerticalCursorsTitledPane extends CursorsTitledPane {

        // Controls
        protected ChoiceBox<String> timeFormatChoiceBox;

        /**
         * These value labels are created once and re-parented into fresh rows by each build;
         * updateValues_timeValues sets their text.
         */
        protected Label cursor1TimeLabel;
        protected Label cursor2TimeLabel;
        protected Label deltaTimeLabel;

        /**
         * Create the x cursors titled pane and its controls.
         */
        public VerticalCursorsTitledPane(String titledPaneName) {
            super(titledPaneName);

            // Controls.

            // ChoiceBox with items added to choiceBox.
            timeFormatChoiceBox = new ChoiceBox<String>();

            // Choice items are the same unit strings that recNoToTime accepts.
            timeFormatChoiceBox.getItems().addAll("nS", "uS", "mS", "S", "hms");

            // Default time format S.
            timeFormatChoiceBox.getSelectionModel().select("S");

            cursor1TimeLabel = new Label("");
            cursor2TimeLabel = new Label("");
            deltaTimeLabel = new Label("");

            cursor1TimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            cursor2TimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            deltaTimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));

        }

        /**
         * Build / rebuild the grid.
         */
        public void build() {

            // Clearing first keeps repeated builds from stacking duplicate rows; the persistent
            // labels move into the new rows.
            titledPaneVBox.getChildren().clear();

            HBox hbox1, hbox2, hbox3, hbox4;

            // Each row's spacing is 100 minus its caption width, so value labels line up near x =
            // 100. Example: a 70 px caption gets 30 px of spacing.
            double totalW = 100;

            double textW;
            double spaceW;

            // Time format.

            hbox1 = new HBox();


            hbox1.setMinWidth(200);

            hbox1.setPadding(new Insets(5, 5, 0, 5));

            // Caption widths are measured in the same font the caption is drawn with, so the
            // spacing calculation matches what is drawn.
            textW = QFontMetrics.computeStringWidth(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"), "Time Format");

            spaceW = (totalW) - textW;

            hbox1.setSpacing(spaceW);

            hbox1.setAlignment(Pos.CENTER_LEFT);


            Label timeFormatLabel = new Label("Time Format");

            timeFormatLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            timeFormatLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

            hbox1.getChildren().add(timeFormatLabel);

            hbox1.getChildren().add(timeFormatChoiceBox);

            // A Cursor Time.

            hbox2 = new HBox();


            hbox2.setMinWidth(200);

            hbox2.setPadding(new Insets(5, 5, 0, 5));

            textW = QFontMetrics.computeStringWidth(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"), "A Cursor Time");

            spaceW = (totalW) - textW;

            hbox2.setSpacing(spaceW);

            hbox2.setAlignment(Pos.CENTER_LEFT);


            Label c1TimeLabel = new Label("A Cursor Time");

            c1TimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            c1TimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

            hbox2.getChildren().add(c1TimeLabel);

            hbox2.getChildren().add(cursor1TimeLabel);

            // The A row is added first, then the B row and the delta row.
            titledPaneVBox.getChildren().add(hbox2);

            // B Cursor Time.

            hbox3 = new HBox();


            hbox3.setMinWidth(200);

            hbox3.setPadding(new Insets(5, 5, 0, 5));

            textW = QFontMetrics.computeStringWidth(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"), "B Cursor Time");

            spaceW = (totalW) - textW;

            hbox3.setSpacing(spaceW);

            hbox3.setAlignment(Pos.CENTER_LEFT);


            Label c2TimeLabel = new Label("B Cursor Time");

            c2TimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            c2TimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

            hbox3.getChildren().add(c2TimeLabel);

            hbox3.getChildren().add(cursor2TimeLabel);

            titledPaneVBox.getChildren().add(hbox3);

            // Delta Time.

            hbox4 = new HBox();

            hbox4.setPadding(new Insets(5, 5, 0, 5));

            hbox4.setMinWidth(200);

            textW = QFontMetrics.computeStringWidth(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"), "Delta Time");

            spaceW = (totalW) - textW;

            hbox4.setSpacing(spaceW);

            hbox4.setAlignment(Pos.CENTER_LEFT);


            Label dTimeLabel = new Label("Delta Time");

            dTimeLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
            dTimeLabel.setTextFill(Color.color(1.0, 1.0, 1.0));

            hbox4.getChildren().add(dTimeLabel);

            hbox4.getChildren().add(deltaTimeLabel);

            hbox4.setAlignment(Pos.CENTER_LEFT);

            // The delta row is the last child of the pane.
            titledPaneVBox.getChildren().add(hbox4);

        }
    }

    /**
     * The x cursors values titled pane.
     */
    private class VerticalCursorsValuesTitledPane extends CursorsTitledPane {

        /**
         * Create the x cursors values titled pane.
         */
        public VerticalCursorsValuesTitledPane(String titledPaneName) {
            super(titledPaneName);
        }

        /**
         * Build / rebuild the grid.
         */
        public void build() {

            // Clears the VBox and rebuilds groupChannelGrids, then adds, for each group in
            // comparator order, a header row followed by that group's grid.
            titledPaneVBox.getChildren().clear();

            buildGrids();

            // Display grid.

            Iterator<Map.Entry<String, CursorsGrid>> it = groupChannelGrids.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<String, CursorsGrid> entry = it.next();

                CursorsGroupChannelsGrid groupChannelGrid =
                        (CursorsGroupChannelsGrid) entry.getValue();

                // Full cursors grid HBox containing grid title and controls.

                HBox gridHBox = gridHeaderHBox(groupChannelGrid.getGridPaneLabel(), true);

                // add the grid HBox to the titled pane.

                titledPaneVBox.getChildren().add(gridHBox);

                // Rows with Output Group channels for this grid.

                titledPaneVBox.getChildren().add(groupChannelGrid.getGridPane());
            }

        }

        /**
         * Two passes: the first creates one grid per group at the group's first checked channel
         * and collects the channel names in a temporary map; the second gives each grid its
         * complete channel list.
         */
        protected void buildGrids() {

            ChartChannelsDetailView channelsTree = chartWindowController.getChartChannelsDetailView();

            // Confirm there are some channels selected for display.

            Queue<CheckBoxTreeItem<String>> channelsTreeCheckedItems =
                    TreeUtilities.allCheckedTreeNodes(channelsTree, true);


            // Populate the cursor values data model with data from the channel tree.

            // Temp map of group channels.

            Map<String, List<String>> groupChannels = new HashMap<String, List<String>>();

            // clear group channel grids.

            groupChannelGrids.clear();

            Iterator<CheckBoxTreeItem<String>> it = channelsTreeCheckedItems.iterator();

            while (it.hasNext()) {
                CheckBoxTreeItem<String> item = it.next();

                // Is this a channel (i.e. not group).

                boolean isChannel = TreeUtilities.isChannel(item) && !TreeUtilities.isRoot(item);

                // Only non-root channel items are used; group items are skipped.
                if (isChannel) {
                    // Put channel in a local list for the group.

                    TreeItem<String> parent = item.getParent();

                    // The group name is the parent item's value, so channels under different
                    // parents with equal names go into one grid.
                    String group = parent.getValue();

                    CursorsGrid grpChannelGrids = groupChannelGrids.get(group);

                    if (grpChannelGrids == null) {
                        // New group.

                        grpChannelGrids = new CursorsGroupChannelsGrid(group);
                        // The grid is created at the group's first channel, before its channel
                        // list is complete.
                        groupChannelGrids.put(group, grpChannelGrids);
                    }

                    String channel = item.getValue();

                    List<String> grpChannels = groupChannels.get(group);

                    // The first channel of a group starts its list; later channels append in
                    // tree-queue order.
                    if (grpChannels == null) {
                        List<String> channels = new ArrayList<String>();

                        channels.add(channel);

                        groupChannels.put(group, channels);

                    } else {
                        // Add channel to existing group.

                        grpChannels.add(channel);
                    }

                }
            }

            // iterate over groups and assign channels to groupGrid.

            Iterator<Map.Entry<String, List<String>>> jt;

            jt = groupChannels.entrySet().iterator();

            while (jt.hasNext()) {
                Map.Entry<String, List<String>> entry = jt.next();

                String group = entry.getKey();
                List<String> channels = entry.getValue();

                // Every key here also has a grid, because both are created for the same first
                // channel, so the lookup is never null.
                CursorsGroupChannelsGrid grpChannelGrids = (CursorsGroupChannelsGrid)
                        groupChannelGrids.get(group);

                grpChannelGrids.setChannels(channels);
            }

        }

    }

    /**
     * The y cursors titled pane.
     */
    private class HorizontalCursorsTitledPane extends CursorsTitledPane {

        /**
         * Create the y cursors titled pane.
         */
        public HorizontalCursorsTitledPane(String titledPaneName) {
            super(titledPaneName);
        }

        /**
         * Build / rebuild the grid.
         */
        public void build() {

            // Same clear-and-rebuild sequence as the x-values pane, but it always yields exactly
            // one header and one grid.
            titledPaneVBox.getChildren().clear();

            buildGrids();

            // Display grids.

            Iterator<Map.Entry<String, CursorsGrid>> it = groupChannelGrids.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<String, CursorsGrid> entry = it.next();

                CursorsGroupsGrid groupsGrid =
                        (CursorsGroupsGrid) entry.getValue();

                // Create full cursors grid HBox containing grid title and controls.

                HBox gridHBox = gridHeaderHBox(groupsGrid.getGridPaneLabel(), false);

                // add the grid HBox to the titled pane.

                titledPaneVBox.getChildren().add(gridHBox);

                // Rows with Output Group channels for this grid.

                titledPaneVBox.getChildren().add(groupsGrid.getGridPane());
            }

        }

        /**
         * Builds a single CursorsGroupsGrid from the checked items that are groups; channel items
         * are ignored.
         */
        protected void buildGrids() {

            ChartChannelsDetailView channelsTree = chartWindowController.getChartChannelsDetailView();

            // Get tree items that are currently selected for display.

            Queue<CheckBoxTreeItem<String>> channelsTreeCheckedItems =
                    TreeUtilities.allCheckedTreeNodes(channelsTree, true);


            // Populate the cursor values data model with data from the channel tree.

            // Temp list of groups.

            List<String> groups = new ArrayList<String>();

            // Clear group grids.

            groupChannelGrids.clear();

            // Create a groups grid.

            CursorsGrid grpGrids = new CursorsGroupsGrid();
            // The single entry is keyed "groups"; updateValues_valueCurorsGrid walks it like any
            // other map.
            groupChannelGrids.put("groups", grpGrids);

            Iterator<CheckBoxTreeItem<String>> it = channelsTreeCheckedItems.iterator();

            while (it.hasNext()) {

                CheckBoxTreeItem<String> item = it.next();

                // Is this a group.

                boolean isGroup = TreeUtilities.isGroup(item);

                // Only group items contribute rows; each group's value comes from yCursorYValue.
                if (isGroup) {
                    String group = item.getValue();

                    ((CursorsGroupsGrid) grpGrids).getGroups().add(group);

                    // Each name goes both into the grid's own list and into the local list that
                    // setGroups receives below.
                    groups.add(group);
                }
            }

            ((CursorsGroupsGrid) grpGrids).setGroups(groups);

        }

    }

}
