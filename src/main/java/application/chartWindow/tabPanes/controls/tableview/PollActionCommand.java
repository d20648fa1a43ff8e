package application.chartWindow.tabPanes.controls.tableview;

/**
 * Interface defining the communication between the PC and the device.
 * The interface is understood as two parts: a poll command or action command.
 * The poll command is used to retrieve data from the device and by design should not modify any settings on the device such as resetting a value.
 * The action command is used to modify the state of the device.
 */
public interface PollActionCommand {
	
	/**
	 * Method gets the poll command.
	 * 
	 * @param rowIndex The row of the tableview
	 * @param colIndex The column of the tableview
	 * @return The poll command that can be sent to the device to retrieve information about the state of the device
	 */
	String pollCommand(int rowIndex, int colIndex);
	
	/**
	 * Method gets the action command.
	 * 
	 * @param rowIndex The row of the tableview
	 * @param colIndex The column of the tableview
	 * @return The action command that can be sent to the device to change the state of the device
	 */
	String actionCommand(int rowIndex, int colIndex);
	
	/**
	 * Method converts the poll command from the device (rawCmdResponse) to a value that can be used in the table (to convert to a new state).
	 * 
	 * @param rawCmdResponse The raw poll command from the device
	 * @return The converted rawCmdResponse to a value that can be used in the table
	 */
	String fromDeviceConverter(String rawCmdResponse);
	
	/**
	 * Method converts the image of an action command from the table to a action command that can be sent to the device which will alter the
	 * state of the device.
	 * 
	 * @param tableEntry The value from the table
	 * @return A processed tableEntry to a raw command that can be sent to the device
	 */
	String toDeviceConverter(String tableEntry);
}
