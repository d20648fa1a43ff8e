package application.chartWindow.tabPanes.controls.tableview;

import javafx.scene.control.TableView;

/**
 * Interface defines and sets the way in which a callback is triggered a TableViewControl and a control cell.
 */
public interface TableControlCallback {
	/**
	 * The method is invoked with the parent tableView and the affected row and cell position.
	 * 
	 * @param tableView The parent tableView
	 * @param tableRowEntry A specific row entry for the tableData
	 * @param rowIndex The current row index
	 * @param colIndex The current column index
	 */
	void tableControlCallback(TableView<?> tableView, TableRowEntry tableRowEntry, int rowIndex, int colIndex);
}
