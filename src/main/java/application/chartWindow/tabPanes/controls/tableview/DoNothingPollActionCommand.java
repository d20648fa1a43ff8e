package application.chartWindow.tabPanes.controls.tableview;

/**
 * Class extends a PollActionCommand. The class represents the implementation of the 'do nothing' implementation of the 
 * PollActionCommand interface.
 */
class DoNothingPollActionCommand implements PollActionCommand {
	/**
	 * String containing an empty Poll Command (therefore does nothing)
	 */
	private String pollCommand = "";
	/**
	 * String containing an empty Action Command (therefore does nothing)
	 */
	private String actionCommand = "";
	
	/**
	 * DoNothingAction PollActionCommand constructor
	 */
	public DoNothingPollActionCommand() {}

	/**
	 * Method gets the poll command (that in this instance), is no command to poll.
	 * 
	 * @return The empty pollCommand
	 */
	@Override
	public String pollCommand(int rowIndex, int colIndex) {
		// The same empty command is returned for every row and column; the indexes are ignored.
		return pollCommand; // return an empty poll command		
	}

	/**
	 * Method gets the action command (that in this instance), is no command to do anything with.
	 */
	@Override
	public String actionCommand(int rowIndex, int colIndex) {
		return actionCommand;
	}

	/**
	 * Method does nothing
	 * 
	 * @return The original value
	 */
	@Override
	public String fromDeviceConverter(String value) {
		// Both converters return their input unchanged, so commands and values pass through
		// exactly as given.
		return value;
	}
	
	/**
	 * Method does nothing
	 * 
	 * @return The original value	 
	 */
	@Override
	public String toDeviceConverter(String value) {
		return value;
	}
}
