package application.chartWindow.tabPanes.controls.tableview;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * 
 * Class represented an entry in the table which will be displayed in the TableViewControl.
 * The rows in this table can be updated. If the instances fields become updated, the class is responsible for 
 * keeping both hand sides in sync (i.e. the objects reference and the items in the table). This can done in a set method.
 * All values in the table are strings, so the methods needs to convert form other primitive types.
 * 
 */
public abstract class TableRowEntry extends Event {
	private static final long serialVersionUID = 1L;
	
	public TableRowEntry() {
		// Event accepts a null event type; rows built this way carry none.
		super(null);
	}
	
	public TableRowEntry(EventType<? extends Event> eventType) {
		super(eventType);
	}
	
	/**
	 * Method returns the specific row value in this instance of the row 
	 * 
	 * @param colIndex The column index of the value
	 * @return The value at the indexed column
	 */
	public String getRowValue(int colIndex) {
		// colIndex must be within getRowValues(); otherwise the list throws
		// IndexOutOfBoundsException.
		return getRowValues().get(colIndex);
	}


	public abstract int getRowIndex();
	
	public abstract void setValue(int index, Object value) ;
	
	public abstract List<String> getRowValues();	
}
