/*
 * Maintains a JavaFX table of synthetic channel definitions and keeps it in step with a virtual
 * device by sending create and delete command strings through ExecuteCommand. On construction it
 * builds a two-column table and fills it by asking the device for its created channels and parsing
 * each response line into a row entry. Once createButtonHandlers has been called, the control's
 * add, edit, delete and clear buttons open the editor dialog or act on the selected row. They send
 * the matching device commands and log the first response line, and unless cancelled or rejected
 * they fire the control's entry event and refresh cache statistics. Lookups match channel names
 * case-insensitively and groups after abbreviation conversion, and row indices are renumbered to
 * table positions after each removal.
 */
package application.chartWindow.tabPanes.controls.synchls;

import RenlaTra.CmdStructUtilities;
import RenlaTra.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.chartWindow.tabPanes.controls.synchls.xml.Function;
import application.userMessages.UserMessageDialog;

import dataSource.DeviceChannels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import properties.AppProperties;

import src.com.quarch.utils.stats.CacheStats;

public final class ChannelFunctionsTable {

    /**
     * Used only for severe messages when a device command fails; command and response traffic goes
     * to the application logger obtained through AppProperties instead.
     */
    private static final Logger LOGGER = Logger.getLogger(ChannelFunctionsTable.class.getName());

    /**
     * Owning control. It supplies the buttons, the XML function definitions, the known-channel
     * map, the feedback label and the entry event, and every device command here is sent to its
     * virtual device.
     */
    private final SyntheticChannelsControl syntheticChannelsControl;

    // Channel functions table
    TableView<ChannelFunctionsTableRowEntry> table;

    // Columns
    private TableColumn<ChannelFunctionsTableRowEntry, Integer> idxColumn;
    /**
     * Shows each entry's summaryValue; the column is marked non-editable, so changes go through
     * the editor dialog rather than in-cell typing.
     */
    private TableColumn<ChannelFunctionsTableRowEntry, String> expColumn;
    // text field table cell
    private final PopupTextFieldTableCell<ChannelFunctionsTableRowEntry, String> popupTextFieldTableCell;

    /**
     * Constructor.
     */
    public ChannelFunctionsTable(final SyntheticChannelsControl syntheticChannelsControl) {
        this.syntheticChannelsControl = syntheticChannelsControl;
        // The popup cell must exist before buildTable, because createCellFactories takes the
        // expression column's cell factory from it. buildUI must run before buildTable because
        // buildColumns adds columns to the table it creates. initialiseTable runs last because it
        // sends a device query and adds parsed rows to the finished table.
        this.popupTextFieldTableCell = new PopupTextFieldTableCell<>(this);
        buildUI();
        buildTable();
        initialiseTable();
    }

    /**
     * Creates the table with a minimum and preferred size of 220 by 250; buildColumns later
     * overrides the preferred width and sets a maximum width from the column sizes.
     */
    private void buildUI() {
        table = new TableView<>();

        final int tableWidth = 220;
        table.setMinWidth(tableWidth);
        table.setPrefWidth(tableWidth);
        final int tableHeight = 250;
        table.setMinHeight(tableHeight);
        table.setPrefHeight(tableHeight);
        table.setEditable(true);
    }

    private void buildTable() {
        // Create columns
        buildColumns();
        // Create cell factories
        createCellFactories();
    }

    private void buildColumns() {

        // columnWidths defines actual column viewing sizes
        final int[] columnWidths = {23, 170};
        // Sums the column widths: 23 + 170 = 193. The 2 added below gives 195 for the table's
        // maximum and preferred width.
        int totalColumnWidths = 0;
        for (int i : columnWidths) {
            totalColumnWidths += i;
        }

        // The "#" column shows the row index and the "Channel" column shows the entry summary.
        idxColumn = new TableColumn<>("#");
        expColumn = new TableColumn<>("Channel");

        idxColumn.setMaxWidth(columnWidths[0]);
        idxColumn.setPrefWidth(columnWidths[0]);

        expColumn.setMaxWidth(columnWidths[1]);
        expColumn.setPrefWidth(columnWidths[1]);

        final int totWidth = totalColumnWidths + 2;

        table.setMaxWidth(totWidth);
        table.setPrefWidth(totWidth);

        // add columns to table
        table.getColumns().addAll(Arrays.asList(
                idxColumn,
                expColumn));
    }

    private void createCellFactories() {
        // Index column
        idxColumn.setCellValueFactory(new PropertyValueFactory<>("index"));
        idxColumn.setEditable(false);
        idxColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        // Expression column
        expColumn.setCellValueFactory(new PropertyValueFactory<>("summaryValue"));
        expColumn.setEditable(false);
        expColumn.setStyle("-fx-alignment: CENTER-LEFT;");

        // Cells in the expression column come from the popup text field cell, which was
        // constructed with a reference back to this table.
        expColumn.setCellFactory(popupTextFieldTableCell.forTableColumn2());
        expColumn.setOnEditCommit(this::setOnEditCommit);

    }

    /**
     * Each line returned by the device query is parsed into a row. Lines the parser returns null
     * for are logged as warnings and skipped, but the index is still taken from the line position.
     * For example, three lines with the second unparseable give rows with indices 0 and 2 until a
     * later removal renumbers them. Each parsed row goes through addRow, so its create command is
     * sent to the device again and duplicate name/group pairs are dropped.
     */
    private void initialiseTable() {
        final SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();
        final List<String> deviceStreamCreatedChannels = deviceStreamCreatedChannelStrings();
        for (int i = 0; i < deviceStreamCreatedChannels.size(); i++) {
            final String deviceCommand = deviceStreamCreatedChannels.get(i);
            final ChannelFunctionsTableRowEntry row = syntheticChannelParser.parse(deviceCommand);
            if (row == null) {
                AppProperties.getInstance().getQPSLogger().logToDefault(Level.WARNING,
                        "Synthetic channel function parser error or unrecognised function name for command: " + deviceCommand);
            } else {
                row.setIndex(i);
                addRow(row);
            }
        }
    }

    private void setOnEditCommit(TableColumn.CellEditEvent<ChannelFunctionsTableRowEntry, String> event) {
    }


    /**
     * The constructor does not call this, so the owner must call it after its buttons exist. Until
     * then the buttons do nothing to this table.
     */
    void createButtonHandlers() {
        syntheticChannelsControl.addButton.setOnAction(event -> addRow());
        syntheticChannelsControl.editButton.setOnAction(event -> editRow());
        syntheticChannelsControl.deleteButton.setOnAction(event -> deleteRow());
        syntheticChannelsControl.clearButton.setOnAction(event -> clearTable());
    }

    /**
     * A blank entry with the next free index is appended before the dialog opens. On cancel or
     * device failure it is discarded with deleteLastRow, which relies on that entry still being
     * the last item.
     */
    private void addRow() {

        final ChannelFunctionsTableRowEntry rowEntry = generateNextEntry();

        final ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
        tableItems.add(rowEntry);

        // The dialog gets the function definitions keyed by name and the known input channels with
        // their groups, so it can offer both for selection.
        final Map<String, Function> nameFunctionMap = syntheticChannelsControl.xmlFunctionDefinitions.toNameFunctionMap();
        // this next one provides a Map of input channel, group (displayNames)
        final Map<String, List<String>> allKnownChannels = syntheticChannelsControl.getAllKnownChannels();
        final SyntheticChannelEditorDialog dialog = new SyntheticChannelEditorDialog(nameFunctionMap, allKnownChannels);
        // Show editor
        final application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog.DialogResult dialogResult = dialog.showAndWait();
        // Cancel is detected by identity against the dialog's CANCEL_RESULT constant, not by
        // comparing field values.
        if (dialogResult == SyntheticChannelEditorDialog.CANCEL_RESULT) {

            // Remove row
            deleteLastRow();
            return;
        }

        final String outputChannelName = dialogResult.getOutputChannelName();
        final String outputChannelGroup = dialogResult.getOutputChannelGroup();
        final String functionName = dialogResult.getFunctionName();
        final List<String> parameterValues = dialogResult.getParameterValues();
        rowEntry.setChannelName(outputChannelName);
        rowEntry.setGroupName(outputChannelGroup);
        rowEntry.setFunctionName(functionName);
        rowEntry.getFunctionArguments().addAll(parameterValues);
        // The stored command expression is the exact string sent to the device below. editRow
        // later compares against it, ignoring case, to decide whether anything changed.
        rowEntry.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(outputChannelName, outputChannelGroup, functionName, parameterValues));

        final String rowCmdExpression = rowEntry.getCommandExpression();

        DeviceResponseObject deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);

        // Only the first response line is logged, and logging is skipped when the response is null
        // or empty.
        if (deviceResponse.rawDeviceResponse != null && !deviceResponse.rawDeviceResponse.isEmpty()) {
            final String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + deviceResponse.rawDeviceResponse.get(0);
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }
        // On failure the placeholder row is removed and an error is shown. No entry event is fired
        // and cache statistics are not updated.
        if (deviceResponse.isFAIL) {
            LOGGER.severe("Failed to execute device setup command");
            deleteLastRow();
            UserMessageDialog.showError("Synthetic Channel Setup Error",
                    "An error occurred while applying the synthetic channel definition");
            return;
        }

        syntheticChannelsControl.setUserFeedbackLabel("", true, false);

        // Fire event signalling that new channel or channel function added
        syntheticChannelsControl.fireSyntheticChannelEntryEvent();
        updateCacheStats();
    }

    /**
     * Edits the selected row by deleting its channel on the device and creating the new
     * definition. If the create fails, the original channel and row values are restored.
     */
    private void editRow() {
        final int selectedTableRowIndex = table.getSelectionModel().getSelectedIndex();
        if (selectedTableRowIndex == -1) {
            return;
        }

        final ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
        final ChannelFunctionsTableRowEntry rowEntry = tableItems.get(selectedTableRowIndex);
        final String originalChannelName = rowEntry.getChannelName();
        final String originalGroupName = rowEntry.getGroupName();
        final String originalFunctionName = rowEntry.getFunctionName();
        // The arguments are copied because the row's live list is cleared and refilled after the
        // delete. Without the copy, the rollback would restore the new values instead of the old
        // ones.
        final List<String> originalArguments = new ArrayList<>(rowEntry.getFunctionArguments());
        final String originalCommand = rowEntry.getCommandExpression();

        final Map<String, Function> nameFunctionMap = syntheticChannelsControl.xmlFunctionDefinitions.toNameFunctionMap();
        // this next one provides a Map of input channel, group (displayNames)
        final Map<String, List<String>> allKnownChannels = syntheticChannelsControl.getAllKnownChannels();
        final SyntheticChannelEditorDialog dialog = new SyntheticChannelEditorDialog(nameFunctionMap, allKnownChannels);
        // Pre-fill the editor with the row's current values
        dialog.setCurrentValues(rowEntry.getGroupName(), rowEntry.getChannelName(), rowEntry.getFunctionName(), rowEntry.getFunctionArguments());
        // Show editor
        final application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog.DialogResult dialogResult = dialog.showAndWait();

        if (dialogResult == SyntheticChannelEditorDialog.CANCEL_RESULT) {
            return;
        }

        final String outputChannelName = dialogResult.getOutputChannelName();
        final String outputChannelGroup = dialogResult.getOutputChannelGroup();
        final String functionName = dialogResult.getFunctionName();
        final List<String> parameterValues = dialogResult.getParameterValues();

        final String commandString = SyntheticChannelCommandUtils.generateCreateCommandString(outputChannelName, outputChannelGroup, functionName, parameterValues);
        // If the regenerated command equals the current one, ignoring case, no device command is
        // sent. For example, a change that only alters letter case in a name counts as no change.
        if (commandString.equalsIgnoreCase(rowEntry.getCommandExpression())) {
            return;
        }

        // Delete existing command
        final String deleteCommand = SyntheticChannelCommandUtils.generateDeleteCommandString(originalChannelName, originalGroupName);
        DeviceResponseObject deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), deleteCommand);
        if (deviceResponse.rawDeviceResponse != null && !deviceResponse.rawDeviceResponse.isEmpty()) {
            final String logMsg = "SyntheticChannelsControl; Cmd: " + deleteCommand + "; Res: " + deviceResponse.rawDeviceResponse.get(0);
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }
        if (deviceResponse.isFAIL) {
            LOGGER.severe("Failed to execute channel delete command");
            UserMessageDialog.showError("Synthetic Channel Setup Error",
                    "An error occurred while applying the synthetic channel definition");
            return;
        }

        // Update row entry
        rowEntry.setChannelName(outputChannelName);
        rowEntry.setGroupName(outputChannelGroup);
        rowEntry.setFunctionName(functionName);
        rowEntry.getFunctionArguments().clear();
        rowEntry.getFunctionArguments().addAll(parameterValues);
        rowEntry.setCommandExpression(commandString);

        final String rowCmdExpression = rowEntry.getCommandExpression();

        deviceResponse = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);

        if (deviceResponse.rawDeviceResponse != null && !deviceResponse.rawDeviceResponse.isEmpty()) {
            final String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + deviceResponse.rawDeviceResponse.get(0);
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }
        // On failure every field is restored from the snapshot, and the original create command is
        // re-sent to bring back the channel that was deleted above; the response to that re-send
        // is not examined. The refresh makes the table show the restored values.
        if (deviceResponse.isFAIL) {
            LOGGER.severe("Failed to execute device setup command");
            rowEntry.setChannelName(originalChannelName);
            rowEntry.setGroupName(originalGroupName);
            rowEntry.setFunctionName(originalFunctionName);
            rowEntry.getFunctionArguments().clear();
            rowEntry.getFunctionArguments().addAll(originalArguments);
            rowEntry.setCommandExpression(originalCommand);
            ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), originalCommand);
            table.refresh();
            UserMessageDialog.showError("Synthetic Channel Setup Error",
                    "An error occurred while applying the synthetic channel definition");
            return;
        }

        syntheticChannelsControl.setUserFeedbackLabel("", true, false);

        // Fire event signalling that new channel or channel function added
        syntheticChannelsControl.fireSyntheticChannelEntryEvent();
        updateCacheStats();
    }

    /**
     * A selected index of -1 means nothing is selected, and then no command is sent.
     */
    private void deleteRow() {
        final int selectedTableRowIndex = table.getSelectionModel().getSelectedIndex();
        if (selectedTableRowIndex == -1) {
            return;
        }
        deleteRow(selectedTableRowIndex);
    }

    /**
     * Sends a delete for the row's name and group, then removes the row, renumbers the rest and
     * fires the entry event. rowIndex must be within the table; otherwise ObservableList.get
     * throws IndexOutOfBoundsException before any command is sent.
     */
    public void deleteRow(int rowIndex) {
        final ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
        final ChannelFunctionsTableRowEntry selectedRow = tableItems.get(rowIndex);
        final String chName = selectedRow.getChannelName();
        final String displayGrp = selectedRow.getGroupName();
        final String command = SyntheticChannelCommandUtils.generateDeleteCommandString(chName, displayGrp);
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
        if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
            final String logMsg = "SyntheticChannelsControl; Cmd: " + command + "; Res: " + devResObj.rawDeviceResponse.get(0);
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }
        if (devResObj.isFAIL) {
        }
        // The row is removed whatever the device returned, so the table can drop a channel the
        // device still holds.
        tableItems.remove(rowIndex);
        updateTableIndices();
        table.refresh();
        syntheticChannelsControl.setUserFeedbackLabel("", true, false);

        // Fire event signalling that the synthetic channel entries changed
        syntheticChannelsControl.fireSyntheticChannelEntryEvent();
        updateCacheStats();
    }

    /**
     * Each deleteRow call fires its own entry event and cache statistics update, so clearing n
     * rows gives n events and updates plus one more at the end.
     */
    public void clearTable() {
        int numberRows = table.getItems().size();

        // Delete from the end so remaining indices stay valid
        for (int rowIndex = numberRows - 1; rowIndex >= 0; rowIndex--) {
            deleteRow(rowIndex);
        }

        // After the table is emptied, the device is queried again and each channel it still
        // reports is deleted by name and group. This also removes channels that never had a row in
        // the table. The results of those deletes are not examined.
        final List<String[]> deviceStreamCreatedChannels = deviceStreamCreatedChannels();
        for (String[] deviceStreamCreatedChannel : deviceStreamCreatedChannels) {
            final String displayName = deviceStreamCreatedChannel[0];
            final String displayGrp = deviceStreamCreatedChannel[1];
            final String command = SyntheticChannelCommandUtils.generateDeleteCommandString(displayName, displayGrp);
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
            if (devResObj.isFAIL) {}
        }

        syntheticChannelsControl.setUserFeedbackLabel("", true, false);

        // Fire event signalling that the synthetic channel entries changed
        syntheticChannelsControl.fireSyntheticChannelEntryEvent();
        updateCacheStats();
    }

    /**
     * Changes only the table: no device command is sent and no entry event is fired. On an empty
     * table only the feedback label is reset.
     */
    public void deleteLastRow() {

        int numberRows = table.getItems().size();
        if (numberRows > 0) {
            table.getItems().remove(numberRows - 1);
            updateTableIndices();
            table.refresh();
        }
        syntheticChannelsControl.setUserFeedbackLabel("", true, false);
    }

    /**
     * For changes in synthetic channels we need to pass the device channels
     */
    private void updateCacheStats() {
        // Runs only when cache statistics are both enabled and initialised. It then passes the
        // current device channels from the global chart window's stream source.
        if (CacheStats.getInstance().isEnabled()) {
            if (CacheStats.getInstance().isInitialised()) {
                final DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
                CacheStats.getInstance().updateDeviceChannels(deviceChannels);
            }
        }
    }

    /**
     * Needed when row entry fields change outside the table, such as after an external edit, so
     * the cells re-read their values.
     */
    public void refreshTable() {
        table.refresh();
    }


    public void setDisable(boolean isDisabled) {
        table.setDisable(isDisabled);
    }

    /**
     * Adds the given entry to the table, unless its name and group are already present,
     * and sends its command to the device
     */
    public void addRow(final ChannelFunctionsTableRowEntry newEntry) {

        // The duplicate check matches name and group as getRowFromNameAndGroup does. A duplicate
        // is neither added nor sent, and no event is fired.
        if (isAlreadyTableDisplayNameGroup(newEntry)) {
            return; // It is a duplicate
        }
        ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
        tableItems.add(newEntry);
        // The entry just appended is at size - 1, so the entry read here is newEntry itself.
        final int selectedTableRowIndex = tableItems.size() - 1;
        final ChannelFunctionsTableRowEntry channelFunctionsTableRowEntry = tableItems.get(selectedTableRowIndex);
        final String rowCmdExpression = channelFunctionsTableRowEntry.getCommandExpression();
        // A null or empty command is not sent; the row is still added and the invalid command is
        // logged with the channel and function names when present.
        if (rowCmdExpression != null && !rowCmdExpression.isEmpty()) {

            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);
            if (devResObj.isFAIL) {
            }
            if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
                final String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + devResObj.rawDeviceResponse.get(0);
                AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
            }
        } else {
            String logMsg = "SyntheticChannelsControl; Invalid Cmd";
            if (channelFunctionsTableRowEntry.getChannelName() != null) {
                logMsg += "; display channel name: " + channelFunctionsTableRowEntry.getChannelName();
            }
            if (channelFunctionsTableRowEntry.getFunctionName() != null) {
                logMsg += "; function: " + channelFunctionsTableRowEntry.getFunctionName();
            }
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }

        // Fire event signalling that new channel or channel function added
        syntheticChannelsControl.fireSyntheticChannelEntryEvent();
    }

    /**
     * For updating the table based on changes made in the separate synthetic channels editor
     * dialog
     */
    public void externalEditRow(final ChannelFunctionsTableRowEntry updatedRow) {
        // Deletes and re-creates the channel on the device using the updated row's own name and
        // group and its command expression. The table items are not changed here. The delete's
        // result is only logged, and an error dialog is shown when the create response is neither
        // SUCCESS nor OK.
        final String chName = updatedRow.getChannelName();
        final String displayGrp = updatedRow.getGroupName();
        final String deleteCommand = SyntheticChannelCommandUtils.generateDeleteCommandString(chName, displayGrp);
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), deleteCommand);
        if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
            final String logMsg = "SyntheticChannelsControl; Cmd: " + deleteCommand + "; Res: " + devResObj.rawDeviceResponse.get(0);
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }

        final String rowCmdExpression = updatedRow.getCommandExpression();
        devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), rowCmdExpression);

        if (devResObj.rawDeviceResponse != null && !devResObj.rawDeviceResponse.isEmpty()) {
            final String logMsg = "SyntheticChannelsControl; Cmd: " + rowCmdExpression + "; Res: " + devResObj.rawDeviceResponse.get(0);
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
        }
        if (!devResObj.isSUCCESS && !devResObj.isOK) {
            UserMessageDialog.showError("Synthetic Channel Setup Error",
                    "An error occurred while refreshing synthetic channel definitions");
        }

        // Fire event signalling that new channel or channel function added
        syntheticChannelsControl.fireSyntheticChannelEntryEvent();
        updateCacheStats();
    }

    /**
     * @return instance of ChannelFunctionsTableRowEntry with correct fresh row index.
     */
    public ChannelFunctionsTableRowEntry generateNextEntry() {
        // The new index is one more than the highest stored index, not the row count. For example,
        // indices 0, 1 and 3 give 4, and an empty table gives -1 + 1 = 0.
        int maxIndex = -1;
        final ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
        for (ChannelFunctionsTableRowEntry entry: tableItems) {
            int rowIndex = entry.getIndex();
            if (rowIndex > maxIndex) {
                maxIndex = rowIndex;
            }
        }
        final int newEntryIndex = maxIndex + 1;
        final String newEntryExp = "";
        final ChannelFunctionsTableRowEntry nextEntry = new ChannelFunctionsTableRowEntry(newEntryIndex);
        return nextEntry;
    }

    /**
     * Update row indices assuming row arrangement is unchanged. For example when row deleted.
     */
    private void updateTableIndices() {
        // Sets each entry's index to its position. For example, deleting row 1 from rows indexed
        // 0, 1 and 2 leaves two rows renumbered 0 and 1.
        final ObservableList<ChannelFunctionsTableRowEntry> tableItems = table.getItems();
        final int numItems = tableItems.size();
        if (numItems == 0) {
            return;
        }
        for (int i = 0; i < numItems; i++) {
            final ChannelFunctionsTableRowEntry entry = tableItems.get(i);
            entry.setIndex(i);
        }
    }

    /**
     * Finds the row in this table matching the channel name and group, comparing groups
     * after abbreviation conversion.
     */
    public Optional<ChannelFunctionsTableRowEntry> getRowFromNameAndGroup(final String channelName,
                                                                                     final String displayGroupName) {

        // Both the requested group and each row's group are converted, so an abbreviated and a
        // full form of the same group compare equal. Names are compared ignoring case, rows with a
        // null name or group never match, and the first match in table order wins.
        final String testGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(displayGroupName);

        Optional<ChannelFunctionsTableRowEntry> rowOpt = table.getItems().stream()
                .filter(entry -> {
                    String rowChannelName = entry.getChannelName();
                    String rowGroupName = entry.getGroupName();
                    final String testEntryGroup = (rowGroupName != null) ? SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(rowGroupName) : null;
                    return rowChannelName != null && rowGroupName != null &&
                            rowChannelName.equalsIgnoreCase(channelName) &&
                            testEntryGroup.equalsIgnoreCase(testGroup);
                })
                .findFirst();
        return rowOpt;
    }

    /**
     * Get a list of displayName and its associated display group
     * stream created channels?
     * should return command such as:
     * [stream create channel
     * chan(abc,alt) setup(print()) output(off)     ;
     * chan(abc_and_rot,alt) setup(add(abc,rot))
     * chan(ch24,alt) setup(read())
     * 3 Created Channels
     * $
     * @return list of arrays pairs holding display name and corr groups
     */
    public List<String[]> deviceStreamCreatedChannels() {
        // Parses the response to "stream created channels?" into name and group pairs. A response
        // is accepted when it is flagged SUCCESS or multiline. A two-line reply starting with "No
        // Created Channels" gives an empty list.
        final List<String[]> existingFunctionChannels = new ArrayList<>();

        final String command = "stream created channels?";
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
        if (devResObj.isSUCCESS || devResObj.isMultilineResponse) {
            // just to check if any created channels?
            if (devResObj.rawDeviceResponse != null && devResObj.rawDeviceResponse.size() == 2) {
                final String response = devResObj.rawDeviceResponse.get(0);
                if (response.equals("No Created Channels")) {
                    return existingFunctionChannels;
                }
            }
            if (devResObj.rawDeviceResponse != null && devResObj.rawDeviceResponse.size() >= 2) {
                // The last response line is treated as a trailer and skipped; lines without the
                // chan( pattern, such as a count line, add nothing.
                for (int i = 0; i < devResObj.rawDeviceResponse.size() - 1; i++) {
                    final String chFunc = devResObj.rawDeviceResponse.get(i);
                    int chanIndex = chFunc.indexOf("chan(");
                    // The comma is searched for after "chan(" and the closing bracket after the
                    // comma. For "chan(abc,alt) setup(print())", chanIndex is 0, the comma is at 8
                    // and the bracket at 12, giving the pair abc and alt. If "chan(" is absent the
                    // search starts at 4, but the check below rejects the line.
                    int commaIndex = chFunc.indexOf(",", chanIndex + 5);
                    int closingBracketIndex = chFunc.indexOf(")", commaIndex + 1);
                    if (chanIndex != -1 && commaIndex != -1 && closingBracketIndex != -1) {
                        String displayName = chFunc.substring(chanIndex + 5, commaIndex);
                        String displayGroup = chFunc.substring(commaIndex + 1, closingBracketIndex);
                        displayName = displayName.trim();
                        displayGroup = displayGroup.trim();
                        final String[] pair = { displayName, displayGroup };
                        existingFunctionChannels.add(pair);
                    }
                }
            }
        }
        return existingFunctionChannels;
    }

    /**
     * Get list of all device channels as stream sees them.
     * Unparsed version of deviceStreamCreatedChannels() above;
     * must parse elsewhere
     * @return full list of command responses
     */
    public List<String> deviceStreamCreatedChannelStrings() {
        // Returns the raw channel lines for the parser, again without the final trailer line.
        // Failure is decided by CmdStructUtilities.isTwoLineResponseFAIL rather than by the
        // response flags.
        final List<String> existingFunctionChannels = new ArrayList<>();

        final String command = "stream created channels?";
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(syntheticChannelsControl.getVirtualDevice(), command);
        boolean isFail = CmdStructUtilities.isTwoLineResponseFAIL(devResObj.rawDeviceResponse);

        if (!isFail) {
            // just to check if any created channels?
            if (devResObj.rawDeviceResponse.size() == 2) {
                final String response = devResObj.rawDeviceResponse.get(0);
                if (response.equals("No Created Channels")) {
                    return existingFunctionChannels;
                }
            }
            if (devResObj.rawDeviceResponse.size() >= 2) {
                for (int i = 0; i < devResObj.rawDeviceResponse.size() - 1; i++) {
                    final String chFunc = devResObj.rawDeviceResponse.get(i);
                    existingFunctionChannels.add(chFunc);
                }
            }
        }
        return existingFunctionChannels;
    }

    /**
     * Checks the table itself for a row with the same channel name and group.
     */
    public boolean isAlreadyTableDisplayNameGroup(final ChannelFunctionsTableRowEntry tableRow) {
        // Delegates with the entry's name and group, so an entry with a null name or group never
        // counts as a duplicate.
        return isAlreadyTableDisplayNameGroup(tableRow.getChannelName(), tableRow.getGroupName());
    }


    /**
     * The table entries and device may be non conformant so use both checks for display
     * name and group and if group conversion matches
     */
    public boolean isAlreadyTableDisplayNameGroup(final String displayName, final String displayGroupName) {
        // True when getRowFromNameAndGroup finds any row, using the same case-insensitive and
        // group-conversion rules.
        Optional<ChannelFunctionsTableRowEntry> row = getRowFromNameAndGroup(displayName, displayGroupName);
        return row.isPresent();
    }

    /**
     * Checks display name and group and if group conversion matches
     *
     * @param existingChannels full list of existing channels
     */
    public static boolean isExistingChannel(final List<String[]> existingChannels, final String channelName, final String channelGroup) {

        // Applies the same matching to name and group pairs, such as those from
        // deviceStreamCreatedChannels. Each array must hold the name at 0 and the group at 1.
        final String testGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(channelGroup);

        boolean anyMatch = existingChannels.stream().anyMatch(existingChannel -> {
            String existingTestGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(existingChannel[1]);
            return existingChannel[0].equalsIgnoreCase(channelName) &&
                    existingTestGroup.equalsIgnoreCase(testGroup);
        });

        return anyMatch;
    }

    /**
     * @return pairs of channel name and group for each table row that has both
     */
    public List<String[]> tableChannelNamesAndGroups() {
        // Rows missing a name or a group are skipped, so the list can be shorter than the table.
        List<String[]> listOfPairs = table.getItems().stream()
                .filter(entry -> entry.getChannelName() != null && entry.getGroupName() != null)
                .map(entry -> new String[]{entry.getChannelName(), entry.getGroupName()})
                .collect(Collectors.toList());

        return listOfPairs;

    }

    /**
     * Returns the table row index for this channel name and group. If there is no match
     * then -1 is returned
     *
     * @param rowChannelName the name of the channel/row
     * @param rowGroupName   the display group to use in the lookup
     * @return the row index
     */
    public int getRowIndex(final String rowChannelName, final String rowGroupName) {
        // Returns the row's stored index field rather than its position. The two agree after
        // updateTableIndices, but rows loaded by initialiseTable may have gaps.
        Optional<ChannelFunctionsTableRowEntry> rowFromNameAndGroup = this.getRowFromNameAndGroup(rowChannelName, rowGroupName);
        return rowFromNameAndGroup.map(ChannelFunctionsTableRowEntry::getIndex).orElse(-1);
    }

    /**
     * Current number of rows, including a placeholder row that addRow has added while its dialog
     * is open.
     */
    public int numberTablesRows() {
        return table.getItems().size();
    }

}
