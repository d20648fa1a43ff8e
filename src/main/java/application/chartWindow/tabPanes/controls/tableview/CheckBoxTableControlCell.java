/*
 * Binds a Boolean table column to check-boxes that send device commands when toggled. getCallback
 * hands each row's checkbox property to the column and attaches one change listener per row. On a
 * change, the listener resolves the row and column indexes, writes the value into the row and
 * notifies any table callback. If actions are enabled, it also stores the selected or unselected
 * command in the nested action and queues its poll entry as interactive. The device poll later
 * calls executePoll, which sends that stored command and logs the reply.
 */
package application.chartWindow.tabPanes.controls.tableview;

import RenlaTra.CmdStruct;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

public class CheckBoxTableControlCell<TableCellEntry> extends TableControlCell<TableCellEntry, Boolean>  {
	
	/**
	 * Created during field initialisation, before the constructor body runs init;
	 * getCheckBoxTableCell casts it, which holds only while createTableCell returns a
	 * CheckBoxTableCell.
	 */
	private TableCell<TableCellEntry, Boolean> checkBoxTableCell = createTableCell();

	/**
	 * Keyed by row hashCode, so rows with equal hash codes share one entry and only the first of
	 * them gets a listener.
	 */
	private Set<Integer> rowListenersAdded;	
	private CheckBoxControlAction action; 
	private DataPollEntry actionHandler; // poll entry used to schedule the action command of this check-box
	
	public CheckBoxTableControlCell(VirtualDevice virtualDevice, ActionCommand actionCommand, boolean isActionEnabled) {
		super(virtualDevice, actionCommand, isActionEnabled);
		init();
	}
	
	private void init() {
		rowListenersAdded = new HashSet<Integer>();
		action = new CheckBoxControlAction(this);
		// Unlike a data poll, this entry is only queued on demand, from the listener via
		// addAsInteractive.
		actionHandler = new DataPollEntry(action, false, null);
	}
	
	public TableCell<TableCellEntry, Boolean> createTableCell() {
		TableCell<TableCellEntry, Boolean> cell = new CheckBoxTableCell<TableCellEntry, Boolean>() ;
		return cell;
	}
	
	public TableCell<TableCellEntry, Boolean> getTableCell() {
		return checkBoxTableCell;
	}
	
	public CheckBoxTableCell<TableCellEntry, Boolean> getCheckBoxTableCell() {
		return (CheckBoxTableCell<TableCellEntry, Boolean>) checkBoxTableCell;
	}
	
	public Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> getCallback(){
		Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> cb = new Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>() {
		    
		    @Override
		    public ObservableValue<Boolean> call(final TableColumn.CellDataFeatures<TableRowEntry, Boolean> param) {
		    	
		        final TableRowEntry row = param.getValue();
		        // The cast requires every row in this column to be a CheckboxTableRowEntry;
		        // returning this same property to the column lets checkbox clicks change it and
		        // fire the listener.
		        final SimpleBooleanProperty checkboxProperty = ((CheckboxTableRowEntry) row).checkboxProperty();
		        
		        // add only one listener per row
		        if(!rowListenersAdded.contains(row.hashCode())) {
			        checkboxProperty.addListener(new ChangeListener<Boolean>() {
	
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
							TableColumn<TableRowEntry, Boolean> col = param.getTableColumn();
							String collName =  col.getText();
							
							TableView<TableRowEntry> table = param.getTableView();
							// Stored in inherited fields rather than locals, so they keep the
							// indexes of the last toggled cell.
							rowIndex = row.getRowIndex();
	
							// find the column index by matching the column name
							ObservableList<TableColumn<TableRowEntry, ?>> tableCols =  table.getColumns();
							// Matches by header text and the first match wins, e.g. columns Index,
							// Channel, Enable give a toggle under Enable colIndex 2; if no header
							// matches, colIndex keeps its previous value.
							for(int i=0; i<tableCols.size(); i++) {
								TableColumn<TableRowEntry, ?> tableCol = tableCols.get(i);
								String tableColName = tableCol.getText();
								if(tableColName.equals(collName)) {
									colIndex =  i;
									break;
								}
							}
							
							// set the model to the new selection
							Boolean newSelection = newValue;
							row.setValue(colIndex, newSelection);
	
				    	    if(tableViewControl.tableControlCallback!=null) {
				    	    	tableViewControl.tableControlCallback.tableControlCallback(table, row, rowIndex, colIndex);
				    		}
						    
						    if(isActionEnabled) {
						    	// send a new command for this check-box selection
						    	boolean isSelected = newValue;
						    	// The command is resolved and converted now, at toggle time, so
						    	// executePoll only sends the stored string; a second toggle before
						    	// the poll runs overwrites it.
						    	if(isSelected) {
							    	String command = actionCommand.selectedToDeviceConverter(actionCommand.selectedActionCommand(rowIndex, colIndex)) ;
							    	action.command.set(command);					    		
						    	}
						    	else {
							    	String command = actionCommand.unselectedToDeviceConverter(actionCommand.unselectedActionCommand(rowIndex, colIndex)) ;
							    	action.command.set(command);					    		
						    	}
						    	deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
						    }
						    
						}
			        });

			        // Recorded after the listener is added, so later calls of this callback for
			        // the same row return the property without stacking further listeners.
			        rowListenersAdded.add(row.hashCode());
		        }
		        return checkboxProperty;
		    }
		};
		return cb;
	}

	
	@Override
	public void handle(TableColumn.CellEditEvent<TableCellEntry, Boolean> event) {
		// nothing to do here, selection changes are handled by the checkbox property listener
	}

    /**
     * class that represents the execution of a action command on this check-box control
     */
    class CheckBoxControlAction implements DataPollEntry.DataPollEntryHandler {
    	
    	CmdStruct cmd = new CmdStruct();
    	
    	private CheckBoxTableControlCell<TableCellEntry> checkBoxTableControlCell;
    	protected AtomicReference<String> command = new AtomicReference<String>();

    	/**
    	 * Constructor for this nested class
    	 * @param checkBoxTableControlCell
    	 */
		public CheckBoxControlAction(CheckBoxTableControlCell<TableCellEntry> checkBoxTableControlCell) {
			this.checkBoxTableControlCell = checkBoxTableControlCell;
		}

		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			
	    	if(!isActionEnabled) {
	    		return;
	    	}
	    	
			// Nothing is sent until a listener has stored a command.
			if ((command == null) || (command.get() == null)) {
				return;
			}
	    	
			String actionCommand = command.get();
	    	
			// send the action command via the device command interface

    		cmd.command = deviceConnection.makeDeviceCmdString(actionCommand);
            // Cleared before executing so the log below reflects only this command's reply, of
            // which only the first line is logged.
            cmd.response.clear();
            deviceCommandInterface.executeCommand(cmd);

            String msg = "command: " + cmd.command + ", response: " + (cmd.response.isEmpty() ? "no response" : cmd.response.get(0));
            String methodName = "CheckBoxControlAction.executePoll()";
            DebugUtil.devDebugMsgln(msg);
			AppProperties.getInstance().getQPSLogger().logToDefault(checkBoxTableControlCell, methodName, Level.INFO, msg);
			
	    }

	    //we dont need to update the GUI here, so return null refs
		public void executeGUIUpdate() { }
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return null;
		}

    }

}
