/*
 * Supplies fixed device command strings for a table cell: the same poll and action strings are
 * returned for every row and column, values sent to the device pass through unchanged, and polled
 * responses have their units removed.
 */
package application.chartWindow.tabPanes.controls.tableview;

import src.com.quarch.utils.ScalableUnits;

class VoltagePollActionCommand implements PollActionCommand{

	private String pollCommand;
	private String actionCommand;
	
	//constructor
	public VoltagePollActionCommand(String pollCommand, String actionCommand) {
		this.pollCommand = pollCommand;
		this.actionCommand = actionCommand;
	}
	
	@Override
	public String pollCommand(int rowIndex, int colIndex) {
		
		return pollCommand;
	}

	@Override
	public String actionCommand(int rowIndex, int colIndex) {

		return actionCommand;
	}

	@Override
	public String fromDeviceConverter(String value) {
		
		//strip the units from the response
		String strFiltered = ScalableUnits.removeUnits(value);
		
		return strFiltered;
	}

	@Override
	public String toDeviceConverter(String value) {
		
		return value;
	}
}
