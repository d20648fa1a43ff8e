package application.chartWindow.tabPanes.controls.tableview;

/**
 * a simple class to provide (optional) conversion of a GUI start tables row/col indexes to a device command strings
 * - the main use case is for a On/Off type control, with a 'selected/unselected <--> On/Off state mapping...
 */
class CheckBoxActionCommand implements ActionCommand {

	private String selectedActionCommand; 
	private String unselectedActionCommand; 
	
	public CheckBoxActionCommand(String selectedActionCommand, String unselectedActionCommand) {
		this.selectedActionCommand = selectedActionCommand;
		this.unselectedActionCommand = unselectedActionCommand ;
	}
	
	/**
	 * Row and column are ignored, so every cell that shares this instance sends the same on/off
	 * pair. Both converters return the command unchanged.
	 */
	@Override
	public String selectedActionCommand(int rowIndex, int colIndex) {
		return selectedActionCommand;
	}

	@Override
	public String selectedToDeviceConverter(String command) {
		return command;
	}

	@Override
	public String unselectedActionCommand(int rowIndex, int colIndex) {
		return unselectedActionCommand;
	}
	
	@Override
	public String unselectedToDeviceConverter(String command) {
		return command;
	}


}
