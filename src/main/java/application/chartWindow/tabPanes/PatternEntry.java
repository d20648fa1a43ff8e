/*
 * Holds one row of a voltage pattern as JavaFX properties, so a TableView can bind to it: a
 * position index, a time with its units, a voltage in millivolts and an interpolate flag. Rows are
 * built from fields, copied, or parsed from a comma-separated string. They are written back out as
 * a device command or a file line. updateTableIndices renumbers a table's rows after their order
 * changes.
 */
package application.chartWindow.tabPanes;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

import src.com.quarch.utils.UnitConverter;

public class PatternEntry
	{
	private int index;
	private SimpleStringProperty time;
	private SimpleStringProperty timeUnits;
	/**
	 * Bare number string; getVoltageInt parses it, so it must hold only digits for that call.
	 */
	private SimpleStringProperty voltage;
	private SimpleBooleanProperty interpolate;

	public PatternEntry(int index, String time, String timeUnits, String voltage, boolean interpolate)
		{
		this.index = index;
		this.time = new SimpleStringProperty(time);
		this.timeUnits = new SimpleStringProperty(timeUnits);
		this.voltage = new SimpleStringProperty(voltage);
		this.interpolate = new SimpleBooleanProperty(interpolate);
		}

	/********************************************************
	 * copy ctor
	 *
	 * @param pe source PatternEntry
	 ********************************************************/
	public PatternEntry(PatternEntry pe){
		this.index = pe.index;
		// Each property is rebuilt from the source's value, so edits to the copy never reach the
		// source's bound table cells.
		this.time = new SimpleStringProperty(pe.time.get());
		this.timeUnits = new SimpleStringProperty(pe.timeUnits.get());
		this.voltage = new SimpleStringProperty(pe.voltage.get());
		this.interpolate = new SimpleBooleanProperty(pe.interpolate.get());
		}

	/********************************************************
	 * Create a PatternEntry object from a comma separated string from the device.
	 *
	 * @param patStr comma separated patter entry string using the format: index, timeValWithUnits, voltageValWithUnits, interpolate
	 ********************************************************/
	public PatternEntry(String patStr)
		{
		String[] fields;

		// Needs at least four comma-separated fields; fewer throws ArrayIndexOutOfBoundsException,
		// and a non-numeric index throws NumberFormatException.
		fields = patStr.split(",");
		this.index = Integer.parseInt(fields[0].trim());	// 0
		fields[1] = fields[1].trim();  			// 1  time with units, e.g. "1ms" or "30s"
        // Units are chosen by letter. A field containing m or u takes its last two characters, so
        // "1ms" gives "ms". Anything else, such as "30s", gets "S", which getTimeUS matches
        // case-insensitively as seconds.
        if (fields[1].contains("m") || fields[1].contains("u")) {
            fields[1].substring(0, fields[1].length() - 2);
            String u = fields[1].substring(fields[1].length() - 2, fields[1].length());
            this.time = new SimpleStringProperty(fields[1]);
            this.timeUnits = new SimpleStringProperty(u);
        } else {
            fields[1].substring(0, fields[1].length() - 1);
            String u = "S";
            this.time = new SimpleStringProperty(fields[1]);
            this.timeUnits = new SimpleStringProperty(u);
        }
		fields[2] = fields[2].trim();  			// 2
		// Drops the last two characters, so "500mV" gives "500"; the file loader appends "mv" to
		// each voltage so this strip works.
		String mV = fields[2].substring(0,fields[2].length() - 2);	// remove mV units
		this.voltage = new SimpleStringProperty(mV);
		fields[3] = fields[3].trim();  			// 3 interpolate
		// Only a case-insensitive "true" sets the flag; any other text, including "1", clears it.
		if (fields[3].toLowerCase().equals("true"))
			{
			this.interpolate = new SimpleBooleanProperty(true);
			}
		else
			{
			this.interpolate = new SimpleBooleanProperty(false);
			}
		
		}
	
	// Creat the string for the command to set and entry in the device patter list
	public String asCmdString()
		{
		// Layout is <time><units> <voltage>, plus " i" when interpolating; units are stripped from
		// the time first so they are not written twice.
		String timeNoUnits = UnitConverter.removeUnits(this.time.get());
		if (this.interpolate.get() == true)
			{
			return timeNoUnits + this.timeUnits.get() + " " + this.voltage.get() + " i";
			}
		else
			{
			return timeNoUnits + this.timeUnits.get() + " " + this.voltage.get() ;
			}
		}

	// creat the string for saving to disk
	public String asFileString()
		{
		// Same layout as asCmdString but ending in TRUE or FALSE; PatternFileIO reads the line
		// back by splitting it into exactly three tokens.
		String timeNoUnits = UnitConverter.removeUnits(this.time.get());
		if (this.interpolate.get() == true)
			{
			return timeNoUnits + this.timeUnits.get() + " " + this.voltage.get() + " TRUE";
			}
		else
			{
			return timeNoUnits + this.timeUnits.get() + " " + this.voltage.get() + " FALSE";
			}
		}


	public int getIndex()
		{
		return this.index;
		}
	public void setIndex(int index)
		{
		this.index = index;
		}

	public String getTime()
		{
		return this.time.get();
		}
	public void setTime(String time)
		{
		this.time.set(time);
		}
	public long getTimeUS()
		{
		// Any unit other than s or ms counts as microseconds. For example, time 30 with units "s"
		// gives 30 × 1,000,000 = 30,000,000; the long multiplier widens the int time, so the
		// product cannot overflow.
		long multiplier = 1;
		if ( this.timeUnits.get().equalsIgnoreCase("s") ) {
			multiplier = 1000000;
		} else if ( this.timeUnits.get().equalsIgnoreCase("ms") ) {
			multiplier = 1000;
		} else {
			multiplier = 1;
		}

		String timeNoUnits = UnitConverter.removeUnits(this.time.get());
		int t = Integer.parseInt(timeNoUnits);
		return t * multiplier;
		}

	public String getTimeUnits()
		{
		return this.timeUnits.get();
		}
	public void setTimeUnits(String timeUnits)
		{
		this.timeUnits.set(timeUnits);
		}
	
	public String getVoltage()
		{
		return this.voltage.get();
		}
	public int getVoltageInt()
		{
		return Integer.parseInt(this.voltage.get());
		}
	
	public void setVoltage(String voltage)
		{
		this.voltage.set(voltage);
		}

	public boolean isInterpolate()
		{
		return this.interpolate.get();
		}
	public void setInterpolate(boolean interpolate)
		{
		this.interpolate.set(interpolate);
		}

	public static void updateTableIndices(TableView<PatternEntry> tableView)
		{
		// Update the table indices
		ObservableList<PatternEntry> patternEntries = tableView.getItems();
		// Indices become 0..n-1 in current table order; call this after rows are added, removed or
		// moved.
		int numEntries =    patternEntries.size();
		for (int i = 0; i < numEntries ; i++) 
			{
			PatternEntry pe = patternEntries.get(i);
			pe.setIndex(i);
			}
		}	
	}
