package application.chartWindow.tabPanes.controls.tableview;

/**
 * an interface to provide (optional) conversion of a GUI start tables row/col indexes to a device command, 
 * and (optionally) any as responseEntry into a consumer command 
 * This is NOT needed where command-table indexes exactly match row/col indexes,
 * but you can use the various converters to implement fancier mapping arrangements
 */
public interface ActionCommand {
	
	/**
	 * Row and column are the indexes of the table cell that changed. The returned command is
	 * passed through the matching converter below before it is sent to the device.
	 */
	public String selectedActionCommand(int rowIndex, int colIndex); 
	// get the command for the action/item that needs to be invoked if this control is 'enabled'
	// e.g. returns the command to 'enable' this item
	public String unselectedActionCommand(int rowIndex, int colIndex); 
	// get the command for the poll/action that needs to be invoked if this control is 'unselected'
	// e.g. returns the command to 'disable' this item

	public String selectedToDeviceConverter(String command) ;
	// the converters optionally modify the rowIndex/colIndex mapped command into a device command string
	public String unselectedToDeviceConverter(String command) ;

}
