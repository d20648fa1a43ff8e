package application.chartWindow.tabPanes.controls.tableview;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Table row entry holding index, channel, voltage, units and interpolate columns
 */
public class ChannelVoltageUnitsTableCellEntryTest extends TableRowEntry {

	/**
	 * Each row keeps its own property objects; the copy constructor builds new ones holding the
	 * same values, so editing a copy leaves the original row's cells unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private SimpleStringProperty index;
	private SimpleStringProperty channel;
	private SimpleStringProperty voltage;
	private SimpleStringProperty units;
	private SimpleBooleanProperty interpolate;
	
	public ChannelVoltageUnitsTableCellEntryTest(String index, String channel, String voltage, String units, boolean interpolate) {
		this.index = new SimpleStringProperty(index);
		this.channel = new SimpleStringProperty(channel);
		this.voltage = new SimpleStringProperty(voltage);
		this.units = new SimpleStringProperty(units);
		this.interpolate = new SimpleBooleanProperty(interpolate);
	}
	
	public ChannelVoltageUnitsTableCellEntryTest(ChannelVoltageUnitsTableCellEntryTest te) {
		index = new SimpleStringProperty(te.index.get());
		channel = new SimpleStringProperty(te.channel.get());
		voltage = new SimpleStringProperty(te.voltage.get());
		units = new SimpleStringProperty(te.units.get());
		interpolate = new SimpleBooleanProperty(te.interpolate.get());
	}

	public String getIndex() {
		return index.get();
	}

	public void setIndex(String index) {
		this.index.set(index);
	}

	public String getChannel() {
		return channel.get();
	}

	public void setChannel(String channel) {
		this.channel.set(channel);
	}

	public String getVoltage() {
		return voltage.get();
	}

	public void setVoltage(String voltage) {
		this.voltage.set(voltage);
	}

	public String getUnits() {
		return units.get();
	}

	public void setUnits(String units) {
		this.units.set(units);
	}
	
	public boolean getInterpolate() {
		return interpolate.get();		
	}
	
	public void setInterpolate(boolean interpolate) {
		this.interpolate.set(interpolate);
	}

	@Override
	public int getRowIndex() {
		// The row index is parsed from the index column text, e.g. "3" gives 3. Text that is not a
		// whole number throws NumberFormatException.
		return Integer.parseInt(index.get());
	}

	/**
	 * helper method to set a value of a specific column, coded to this specific view
	 * 
	 * @param colIndex
	 * @param newValue as an object that is cast to the type of the column
	 */
	@Override
	public void setValue(int colIndex, Object newValue) {
		// Only the channel, voltage and units columns (1 to 3) can be set here; any other column
		// index is ignored. A value that is not a String throws ClassCastException.
		if(colIndex==1) {
			channel.set((String) newValue);
		}
		else if(colIndex==2) {
			voltage.set((String) newValue);
		}
		else if(colIndex==3) {
			units.set((String) newValue);
		}
	}
	
	@Override
	/**
	 * method to return the values of all columns of this row as strings
	 */
	public List<String> getRowValues() {
		// Values are listed in column order: index, channel, voltage, units, interpolate. The
		// interpolate flag is rendered as "true" or "false".
		List<String> rowValues = new ArrayList<String>();
		 
		rowValues.add(index.get());
		rowValues.add(channel.get());
		rowValues.add(voltage.get());
		rowValues.add(units.get());
		
		rowValues.add(Boolean.toString(interpolate.get()));
		
		return rowValues;		
	}


}
