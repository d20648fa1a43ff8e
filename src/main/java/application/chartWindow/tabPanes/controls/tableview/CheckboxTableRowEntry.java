package application.chartWindow.tabPanes.controls.tableview;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.event.EventType;

/**
 * abstract class for TableRowEntries that can be added as Checkbox columns
 */
public abstract class CheckboxTableRowEntry extends TableRowEntry {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passes a null event type to TableRowEntry.
	 */
	public CheckboxTableRowEntry() {
		super(null);
	}

    /**
     * Creates a new event of the given event type.
     * @param eventType The type of the new event.
     */
    public CheckboxTableRowEntry(EventType<? extends Event> eventType) {
		super(eventType);
	}
	
	/**
	 * Must return the same property instance on every call, because the column attaches its
	 * listener only once per row.
	 */
	public abstract SimpleBooleanProperty checkboxProperty();
	
}
