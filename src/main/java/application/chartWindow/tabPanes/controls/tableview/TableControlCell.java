package application.chartWindow.tabPanes.controls.tableview;

import deviceUI.DeviceConnection;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * This abstract class represents the table control cell this control can be used to enter data into each of the cells which resides in the TableViewControl.
 * 
 * @param <TableCellEntry> An extension of a TableRowEntry
 * @param <T> The type of the cell value
 */
public abstract class  TableControlCell<TableCellEntry, T> implements EventHandler<TableColumn.CellEditEvent<TableCellEntry, T>> {
	
	/**
	 * A VirtualDevice associated with this cell
	 */	
	protected VirtualDevice virtualDevice;
	/**
	 * A DeviceConnection associated with this cell
	 */
	protected DeviceConnection deviceConnection;
	/**
	 * The pollCommand associated with this cell
	 */
	protected PollActionCommand pollActionCommand;
	
	/**
	 * The actionCommand associated with this cell
	 */
	protected ActionCommand actionCommand;
	/**
	 * True if the table cell is polled
	 */
	protected boolean isPollEnabled;
	/**
	 * True if the table cell is actioned
	 */
	protected boolean isActionEnabled;
	/**
	 * The row index in the table
	 */
	protected int rowIndex;
	/**
	 * The column index in the table
	 */
	protected int colIndex;
	
	/**
	 * A TableViewControl associated with this TableControlCell
	 */
	protected TableViewControl tableViewControl;

	/**
	 * Constructor for a TableControlCell
	 * 
	 * @param virtualDevice The virtualDevice associated with this control
	 * @param pollActionCommand The pollActionCommand used for this control
	 * @param isPollEnabled True if the control can be polled
	 * @param isActionEnabled True if the control can be actoned
	 */
	public TableControlCell(VirtualDevice virtualDevice, PollActionCommand pollActionCommand, boolean isPollEnabled, boolean isActionEnabled) 
	throws IllegalArgumentException 
	{
		// Checked before virtualDevice is dereferenced for its connection. pollActionCommand is
		// not checked and may be null.
		if (virtualDevice == null) { 
			throw new IllegalArgumentException("TableControlCell.TableControlCell(); virtualDevice cannot be null");
		}
		this.virtualDevice = virtualDevice;
		// The connection is read once here and kept for the life of the cell.
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.pollActionCommand = pollActionCommand;
		// Exactly one of pollActionCommand and actionCommand is set; this constructor leaves
		// actionCommand null.
		this.actionCommand = null;
		this.isPollEnabled = isPollEnabled;
		this.isActionEnabled = isActionEnabled;
	}	
	
	/**
	 * Constructor for an action-only TableControlCell; polling is disabled.
	 * 
	 * @param virtualDevice The virtualDevice associated with this control
	 * @param actionCommand The actionCommand used for this control
	 * @param isActionEnabled True if the control can be actoned
	 */
	public TableControlCell(VirtualDevice virtualDevice, ActionCommand actionCommand, boolean isActionEnabled) 
	throws IllegalArgumentException
	{
		if (virtualDevice == null) { 
			throw new IllegalArgumentException("TableControlCell.TableControlCell(); virtualDevice cannot be null");
		}
		this.virtualDevice = virtualDevice;
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.pollActionCommand = null;
		this.actionCommand = actionCommand;
		// Polling is forced off because this constructor has no poll command. The poll code
		// returns before touching pollActionCommand when isPollEnabled is false.
		this.isPollEnabled = false;
		this.isActionEnabled = isActionEnabled;
	}
			
	/**
	 * tableViewControl stays null until this is called.
	 */
	public void setTableViewControl(TableViewControl tableViewControl) {
		this.tableViewControl = tableViewControl;
	}	
}
