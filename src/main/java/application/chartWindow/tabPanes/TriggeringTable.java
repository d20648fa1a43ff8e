/*
 * Builds and maintains an editable JavaFX table of trigger thresholds for a virtual device, with
 * Channel, Level, Unit and On columns. Each editable cell is paired with a command object that
 * reads the current values of its row and asks abstract builders, supplied by subclasses, for the
 * device command text. Two listeners on the device state poller clear the table when the
 * connection becomes invalid and refill it through addTableRows when it is valid again.
 * Construction runs in a fixed order: fields are assigned, initialise builds and fills the table,
 * and only then are the listeners registered. Row values live in JavaFX properties, so cells and
 * row objects share one copy of each value.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.controls.tableview.ActionCommand;
import application.chartWindow.tabPanes.controls.tableview.CheckBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.CheckboxTableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.ChoiceBoxTableControlCell;
import application.chartWindow.tabPanes.controls.tableview.PollActionCommand;
import application.chartWindow.tabPanes.controls.tableview.TableControlCell;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;
import application.chartWindow.tabPanes.controls.tableview.TableViewControl;
import application.chartWindow.tabPanes.controls.tableview.TextFieldTableControlCell;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import zenteRix.virtualDevice.DeviceProperties;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Subclasses decide which command strings are sent and which rows exist; this class owns the table
 * layout, the wiring between cells and commands, and the reactions to connection changes.
 */
public abstract class TriggeringTable {

	protected TriggeringTabPane triggeringTabPane;

    /**
     * Created in initialise and shared by every command object and cell, which all read rows from
     * it by index.
     */
    protected TableViewControl tableViewControl;

	/**
	 * Passed to the Level text-field cell, so it checks what is typed into that column.
	 */
	protected TextFieldValidator levelTextFieldValidator;

	/**
	 * Set only by the four-argument constructor and otherwise null; it is assigned before
	 * initialise runs, so addTableRows can already read it.
	 */
	protected String outputMode = null;
	
	// These are the rows of the table and their columns.
	
	public class TriggeringThresholdTableRowEntry extends CheckboxTableRowEntry {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Fixed at construction, since there is no setter, and reported by toString; it is
		 * separate from the column indexes used by setValue.
		 */
		protected int rowIndex;
		protected SimpleStringProperty channel;
		protected SimpleStringProperty level;
		protected SimpleStringProperty unit;
		protected SimpleBooleanProperty on;
		
		public TriggeringThresholdTableRowEntry(int rowIndex, String channel, String level, String unit, boolean on) {
			this.rowIndex = rowIndex;
			this.channel = new SimpleStringProperty(channel);
			this.level = new SimpleStringProperty(level);
			this.unit = new SimpleStringProperty(unit);
			this.on = new SimpleBooleanProperty(on);
		}
		
		/**
		 * Copies the current values into new property objects, so edits to the copy never reach
		 * the original or anything bound to it.
		 */
		public TriggeringThresholdTableRowEntry(TriggeringThresholdTableRowEntry te) {
			this.rowIndex = te.rowIndex;
			this.channel = new SimpleStringProperty(te.channel.get());
			this.level = new SimpleStringProperty(te.level.get());
			this.unit = new SimpleStringProperty(te.unit.get());
			this.on = new SimpleBooleanProperty(te.on.get());
		}

		public String getChannel() {
			return channel.get();
		}

		public void setChannel(String channel) {
			this.channel.set(channel);
		}

		public String getLevel() {
			return level.get();
		}

		public void setLevel(String level) {
			this.level.set(level);
		}

		public String getUnit() {
			return unit.get();
		}

		public void setUnit(String unit) {
			this.unit.set(unit);
		}

		public boolean getOn() {
			return on.get();
		}

		public void setOn(boolean on) {
			this.on.set(on);
		}

		public int getRowIndex() {
			return rowIndex;
		}

		/**
		 * Column indexes follow the layout built in initialise: 0 Channel, 1 Level, 2 Unit, 3 On;
		 * any other index is ignored. A value of the wrong type for the column throws
		 * ClassCastException from the cast.
		 */
		public void setValue(int colIndex, Object newValue) {
			if (colIndex == 0) channel.set((String)newValue);
			else if (colIndex == 1) level.set((String)newValue);
			else if (colIndex == 2) unit.set((String)newValue);
			else if (colIndex == 3) on.set((Boolean)newValue);
		}
		
		/**
		 * Returns values in column order with the flag upper-cased, so a row for channel "A" at
		 * level "5" in "mV" that is switched on gives ["A", "5", "mV", "TRUE"].
		 */
		public List<String> getRowValues() {	
			List<String> rowValues = new ArrayList<>();			
			rowValues.add(channel.get());
			rowValues.add(level.get());
			rowValues.add(unit.get());
			rowValues.add(Boolean.toString(on.get()).toUpperCase());			
			return rowValues;
		}	
		
		@Override
		public java.lang.String toString() {
			// Concatenates the property objects themselves, so each field appears as its
			// property's own toString text rather than as the bare value.
			return "TriggeringThresholdTableRowEntry [row=" + rowIndex + ", channel=" + channel + ", level=" + level + ", unit=" + unit + ", on=" + on
					+ "]";
		}
		
		/**
		 * Hands out the live property rather than a copy, so ticking the checkbox cell writes
		 * straight into this row's On value.
		 */
		@Override
		public SimpleBooleanProperty checkboxProperty() {
			return on;
		}
	}

	/**
	 * Adds a Polarity column at index 3, which moves the On flag to index 4; command code that
	 * reaches polarity has to cast rows to this exact type.
	 */
	public final class TriggeringThresholdTableRowEntry_PAM_Analogs extends TriggeringThresholdTableRowEntry {
		
		private static final long serialVersionUID = 1L;
		
		private SimpleStringProperty polarity;
		
		public TriggeringThresholdTableRowEntry_PAM_Analogs( int rowIndex, String channel, String level, String unit, String polarity, boolean on ) {
			
			super(rowIndex, channel, level, unit, on);
			
			this.polarity = new SimpleStringProperty( polarity );
		}
		
		/**
		 * Builds fresh properties through the superclass constructor and then copies polarity, so
		 * the new row shares no property with the source row.
		 */
		public TriggeringThresholdTableRowEntry_PAM_Analogs( TriggeringThresholdTableRowEntry_PAM_Analogs te ) {
			
			super(te.rowIndex, te.channel.get(), te.level.get(), te.unit.get(), te.on.get());
			
			polarity = new SimpleStringProperty( te.polarity.get() );
		}
		
		public String getPolarity() {
			
			return polarity.get();
		}
		
		public void setPolarity( String polarity ) {
			
			this.polarity.set( polarity );
		}
		
		/**
		 * Column mapping here is 0 Channel, 1 Level, 2 Unit, 3 Polarity, 4 On; a value for the On
		 * column arriving at index 3 would be treated as a String and fail to cast.
		 */
		@Override
		public void setValue( int colIndex, Object newValue ) {
			
			if( colIndex == 0 ) {
				
				channel.set( (String)newValue );
			}
			else if( colIndex == 1 ) {
				
				level.set( (String)newValue );
			}
			else if( colIndex == 2 ) {
				
				unit.set( (String)newValue );
			}
			else if( colIndex == 3 ) {
				
				polarity.set( (String)newValue );
			}
			else if( colIndex == 4 ) {
				
				on.set( (Boolean)newValue );
			}
		}
		
		/**
		 * Keeps the same order as setValue, for example ["A", "5", "mV", "Rising", "FALSE"], with
		 * polarity placed before the upper-cased flag.
		 */
		@Override
		public List<String> getRowValues() {
			
			List<String> rowValues = new ArrayList<String>();
			
			rowValues.add( channel.get()                     );
			rowValues.add( level.get()                       );
			rowValues.add( unit.get()                        );
			rowValues.add( polarity.get()                    );
			rowValues.add( Boolean.toString(on.get()).toUpperCase() );
			
			return rowValues;
		}
		
		@Override
		public java.lang.String toString() {

			return "TriggeringThresholdTableRowEntry [row=" + rowIndex + ", channel=" + channel + ", level=" + level + ", unit=" + unit + ", polarity=" + polarity + ", on=" + on + "]";
		}
	}
	
	/**
	 * Has no level or unit and does not extend TriggeringThresholdTableRowEntry, so only commands
	 * that cast to this type or test for it with instanceof can handle these rows.
	 */
	public final class TriggeringThresholdTableRowEntry_Digitals extends CheckboxTableRowEntry {
		
		private static final long serialVersionUID = 1L;
		
		private int rowIndex;
		private SimpleStringProperty channel;
		private SimpleStringProperty polarity;
		private SimpleBooleanProperty on;
		
		public TriggeringThresholdTableRowEntry_Digitals( int rowIndex, String channel, String polarity, boolean on ) {
		
			this.rowIndex = rowIndex;
			this.channel  = new SimpleStringProperty( channel  );
			this.polarity = new SimpleStringProperty( polarity );
			this.on       = new SimpleBooleanProperty( on      );
		}
		
		public TriggeringThresholdTableRowEntry_Digitals( TriggeringThresholdTableRowEntry_Digitals te ) {
			
			this.rowIndex = te.rowIndex;
			this.channel  = new SimpleStringProperty( te.channel.get()  );
			this.polarity = new SimpleStringProperty( te.polarity.get() );
			this.on       = new SimpleBooleanProperty( te.on.get()      );
		}

		public String getChannel() {
			
			return channel.get();
		}

		public void setChannel(String channel) {
			
			this.channel.set( channel );
		}
		
		public String getPolarity() {
			
			return polarity.get();
		}

		public void setPolarity(String polarity) {
			
			this.polarity.set( polarity );
		}

		public boolean getOn() {
			
			return on.get();
		}

		public void setOn(boolean on) {
			
			this.on.set( on );;
		}

		public int getRowIndex() {
			
			return rowIndex;
		}

		/**
		 * Column mapping is 0 Channel, 1 Polarity, 2 On; other indexes are ignored.
		 */
		public void setValue(int colIndex, Object newValue) {
			
			if (colIndex == 0) {
				
				channel.set((String)newValue);
			}
			else if (colIndex == 1) {
				
				polarity.set((String)newValue);
			}
			else if (colIndex == 2) {
				
				on.set((Boolean)newValue);
			}
		}
		
		/**
		 * Returns three values, for example ["D0", "High", "TRUE"].
		 */
		public List<String> getRowValues() {	
			
			List<String> rowValues = new ArrayList<String>();			
			
			rowValues.add(channel.get()                     );
			rowValues.add(polarity.get()                    );
			rowValues.add(Boolean.toString(on.get()).toUpperCase());			
			
			return rowValues;
		}	
		
		@Override
		public java.lang.String toString() {
			
			return "TriggeringThresholdTableRowEntry [row=" + rowIndex + ", channel=" + channel + ", polarity=" + polarity + ", on=" + on + "]";
		}
		
		/**
		 * Returns the live On property so that the checkbox cell edits this row directly.
		 */
		@Override
		public SimpleBooleanProperty checkboxProperty() {
			
			return on;
		}
	}
	
	// Listeners for getting data about the state of the device.
	
	private class FixtureChangeHandler implements QChangeListener<FixtureProperties> {
		
		@Override
		public void changedSimple(FixtureProperties fixProps) {
			
			if (fixProps.isValidConnection() == false) {
				
				tableViewControl.clearTable();
			} 
			else {	
				
				addTableRows();
			}
		}
	}
		
	private class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {
		
		/**
		 * Acts only on a change of state: it clears only a non-empty table and fills only an empty
		 * one, so repeated valid notifications leave the existing rows and their edits in place.
		 */
		public void changedSimple(DeviceProperties devProps) {
			
			if (devProps.getIsValidConnection() == false) {
				
				if (tableViewControl.isEmpty() == false) {
					
					tableViewControl.clearTable();
				}
			}
			else {	
	
				if (tableViewControl.isEmpty() == true) { 
					
					addTableRows();
				}
			}
		}
	}

	/**
	 * Used for columns that send nothing to the device: both commands are empty strings and both
	 * converters return their input unchanged.
	 */
	protected final class DoNothingPollActionCommand implements PollActionCommand {
		
		private TableViewControl tableViewControl;
		private String pollCommand = "";
		private String actionCommand = "";
		
		/**
		 * Only this command exposes a getter for its table control; the other commands only accept
		 * one.
		 */
		public TableViewControl getTableViewControl() {
			
			return tableViewControl;
		}

		public void setTableViewControl(TableViewControl tableViewControl) {
			this.tableViewControl = tableViewControl;
		}

		public String pollCommand(int rowIndex, int colIndex) {
			
			return pollCommand;
		}
		
		public String actionCommand(int rowIndex, int colIndex) {
			
			return actionCommand;
		}

		public String fromDeviceConverter(String str) {
			
			return str;
		}

		public String toDeviceConverter(String str) {
			
			return str;
		}	
	}
	
	protected final class LevelPollActionCommand implements PollActionCommand {
		
		private TableViewControl tableViewControl;

		public void setTableViewControl(TableViewControl tableViewControl) {
			
			this.tableViewControl = tableViewControl;
		}

		/**
		 * Returns null until setTableViewControl has been called or while the table has no rows.
		 * Otherwise it reads channel, level and unit from the row at rowIndex and lets the
		 * subclass build the query; colIndex is not used.
		 */
		public String pollCommand(int rowIndex, int colIndex) {
			
			if (tableViewControl == null || tableViewControl.numberRows() == 0) return null;
			
			// The cast accepts plain threshold rows and PAM analog rows, since the latter are a
			// subclass, but a Digitals row would throw ClassCastException here.
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);

			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			
			String cmd = level_buildPollCommand( channel, level, unit );
			
			return cmd;
		}

		/**
		 * Builds the write command for the edited level from the row's current values; this class
		 * always passes false as the value flag.
		 */
		public String actionCommand(int rowIndex, int colIndex) {
			
			if (tableViewControl == null || tableViewControl.numberRows() == 0) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);

			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();
			
			String cmd = level_buildActionCommand( channel, level, unit, false );
			
			return cmd;
		}

		public String fromDeviceConverter(String str) {
			
			return str;
		}

		public String toDeviceConverter(String str) {
			
			return str;
		}	
	}
	
	protected final class PolarityPollActionCommand implements PollActionCommand {
		
		private TableViewControl tableViewControl;

		public void setTableViewControl( TableViewControl tableViewControl ) {
			
			this.tableViewControl = tableViewControl;
		}

		/**
		 * Chooses the row type at run time, since both PAM analog and digital rows carry a
		 * polarity. Any other row type, including a plain threshold row, yields null, as does an
		 * unset or empty table.
		 */
		public String pollCommand( int rowIndex, int colIndex ) {
			
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			TableRowEntry tableRowEntry = (TableRowEntry)tableViewControl.getItems().get( rowIndex );
			
			String cmd;
			
			// The PAM analog test must be made with the exact subclass, because a plain threshold
			// row has no polarity to read.
			if( tableRowEntry instanceof TriggeringThresholdTableRowEntry_PAM_Analogs ) {
				
				@SuppressWarnings("unchecked")
				TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl.getItems().get( rowIndex );
	
				String channel  = row.getChannel();
				String polarity = row.getPolarity();
				
				cmd = polarity_buildPollCommand( channel, polarity );
			}
			else if( tableRowEntry instanceof TriggeringThresholdTableRowEntry_Digitals ) {
				
				@SuppressWarnings("unchecked")
				TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems().get( rowIndex );
	
				String channel  = row.getChannel();
				String polarity = row.getPolarity();
				
				cmd = polarity_buildPollCommand( channel, polarity );
			}
			else {
				
				return null;
			}
			
			return cmd;
		}

		/**
		 * Mirrors pollCommand, but asks for the write command and always passes false as the value
		 * flag.
		 */
		public String actionCommand(int rowIndex, int colIndex) {
			
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			TableRowEntry tableRowEntry = (TableRowEntry)tableViewControl.getItems().get( rowIndex );
			
			String cmd;
			
			if( tableRowEntry instanceof TriggeringThresholdTableRowEntry_PAM_Analogs ) {
				
				@SuppressWarnings("unchecked")
				TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl.getItems().get( rowIndex );
	
				String channel  = row.getChannel();
				String polarity = row.getPolarity();
				
				cmd = polarity_buildActionCommand( channel, polarity, false );
			}
			else if( tableRowEntry instanceof TriggeringThresholdTableRowEntry_Digitals ) {
				
				@SuppressWarnings("unchecked")
				TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems().get( rowIndex );
	
				String channel  = row.getChannel();
				String polarity = row.getPolarity();
				
				cmd = polarity_buildActionCommand( channel, polarity, false );
			}
			else {
				
				return null;
			}
			
			return cmd;
		}

		public String fromDeviceConverter(String str) {
			
			return str;
		}

		public String toDeviceConverter(String str) {
			
			return str;
		}	
	}
	
	/**
	 * Maps the checkbox state to the flag passed to on_buildActionCommand: true when selected and
	 * false when cleared. Both directions also pass the row's level and unit.
	 */
	protected final class OnActionCommand implements ActionCommand {
		
		private TableViewControl tableViewControl;
		
		public void setTableViewControl(TableViewControl tableViewControl) {
			
			this.tableViewControl = tableViewControl;
		}

		public String selectedActionCommand(int rowIndex, int colIndex) 	{
			
			// Returns null before the table control is set or while the table is empty, so no
			// command is produced during start-up or after a disconnect clears the rows.
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);

			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();

			String cmd = on_buildActionCommand( channel, level, unit, true );
			
			return cmd;
		}

		public String selectedToDeviceConverter(String str) {
			
			return str;
		}

		/**
		 * Same row lookup as the selected case; only the flag differs, so the builder decides how
		 * a false value turns into a device command.
		 */
		public String unselectedActionCommand(int rowIndex, int colIndex) {
			
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry row = (TriggeringThresholdTableRowEntry) tableViewControl.getItems().get(rowIndex);

			String channel = row.getChannel();
			String level = row.getLevel();
			String unit = row.getUnit();

			String cmd = on_buildActionCommand( channel, level, unit, false );
			
			return cmd;
		}

		public String unselectedToDeviceConverter(String str) {
			
			return str;
		}			
	}
	
	/**
	 * Same on and off mapping as OnActionCommand, but it casts to the PAM analog row type, so a
	 * plain threshold row in the table would throw ClassCastException.
	 */
	protected final class OnActionCommand_PAM_Analogs implements ActionCommand {
		
		private TableViewControl tableViewControl;
		
		public void setTableViewControl(TableViewControl tableViewControl) {
			
			this.tableViewControl = tableViewControl;
		}

		public String selectedActionCommand(int rowIndex, int colIndex) 	{
			
			// Polarity is not passed to the builder; only channel, level, unit and the flag are.
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl.getItems().get(rowIndex);

			String channel  = row.getChannel();
			String level    = row.getLevel();
			String unit     = row.getUnit();
			row.getPolarity();
			
			String cmd = on_buildActionCommand( channel, level, unit, true );
			
			return cmd;
		}

		public String selectedToDeviceConverter(String str) {
			
			return str;
		}

		public String unselectedActionCommand(int rowIndex, int colIndex) {
			
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry_PAM_Analogs row = (TriggeringThresholdTableRowEntry_PAM_Analogs) tableViewControl.getItems().get(rowIndex);

			String channel  = row.getChannel();
			String level    = row.getLevel();
			String unit     = row.getUnit();
			row.getPolarity();
			
			String cmd = on_buildActionCommand( channel, level, unit, false );
			
			return cmd;
		}

		public String unselectedToDeviceConverter(String str) {
			
			return str;
		}			
	}
	
	/**
	 * Digital rows have neither a level nor a unit, so empty strings are passed in their place
	 * together with the channel and the flag.
	 */
	protected final class OnActionCommand_Digitals implements ActionCommand {
		
		private TableViewControl tableViewControl;
		
		public void setTableViewControl(TableViewControl tableViewControl) {
			
			this.tableViewControl = tableViewControl;
		}

		public String selectedActionCommand(int rowIndex, int colIndex) 	{
			
			// The initialise method of this class does not create this command, so its table
			// control must be set by whichever code creates it, or every call returns null.
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems().get(rowIndex);

			String channel  = row.getChannel();
			row.getPolarity();
			
			String cmd = on_buildActionCommand( channel, "", "", true );
			
			return cmd;
		}

		public String selectedToDeviceConverter(String str) {
			
			return str;
		}

		public String unselectedActionCommand(int rowIndex, int colIndex) {
			
			if( tableViewControl == null || tableViewControl.numberRows() == 0 ) return null;
			
			@SuppressWarnings("unchecked")
			TriggeringThresholdTableRowEntry_Digitals row = (TriggeringThresholdTableRowEntry_Digitals) tableViewControl.getItems().get(rowIndex);

			String channel  = row.getChannel();
			row.getPolarity();
			
			String cmd = on_buildActionCommand( channel, "", "", false );
			
			return cmd;
		}

		public String unselectedToDeviceConverter(String str) {
			
			return str;
		}			
	}
	
	// Registers the listeners with the device state poller.
	
	private void addListeners() {
		
		// Both handlers are inner-class instances, so they reach this table's tableViewControl and
		// its addTableRows directly; each is registered with the poller of the same virtual
		// device.
		FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
		triggeringTabPane.getVirtualDevice().getDeviceStatePoller().addDeviceFixturePropertiesListener( fixtureChangeHandler );
		
		DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
		triggeringTabPane.getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener( devicePropertiesHandler );
	}
	
	/**
	 * addListeners comes after initialise so that the handlers never see a null tableViewControl;
	 * the first set of rows comes from initialise, and later changes come from the poller.
	 */
	public TriggeringTable( TriggeringTabPane triggeringTabPane, TextFieldValidator levelTextFieldValidator, boolean includeDecimal ) {
		
		this.triggeringTabPane        = triggeringTabPane;
		this.levelTextFieldValidator  = levelTextFieldValidator;
		
		initialise( includeDecimal );
		
		addListeners();
	}
	
	/**
	 * outputMode is assigned before initialise, because initialise calls addTableRows, which may
	 * depend on it.
	 */
	public TriggeringTable( TriggeringTabPane triggeringTabPane, TextFieldValidator levelTextFieldValidator, boolean includeDecimal, String outputMode ) {
		
		this.triggeringTabPane        = triggeringTabPane;
		this.levelTextFieldValidator  = levelTextFieldValidator;
		this.outputMode=outputMode;
		
		initialise( includeDecimal );
		
		addListeners();
	}
	
	/**
	 * Builds four parallel lists (names, cell types, editable flags and checkbox callbacks) whose
	 * positions must match one another and the column indexes used by the row entries' setValue.
	 * Adding a column means extending all four lists and the width bindings together.
	 */
	@SuppressWarnings( "unchecked" )
	protected void initialise(boolean includeDecimal) {

		VirtualDevice virtualDevice = triggeringTabPane.getVirtualDevice();

		// Create actionCommands
		DoNothingPollActionCommand channelPollActionCommand = new DoNothingPollActionCommand(); 
		// Level is the only column that sends poll and write commands, while Channel and Unit use
		// the do-nothing command.
		LevelPollActionCommand levelPollActionCommand = new LevelPollActionCommand();  
		DoNothingPollActionCommand unitActionCommand = new DoNothingPollActionCommand();
		OnActionCommand onActionCommand = new OnActionCommand();

		// Create columnNames
		List<String> columnNames = new ArrayList<>();
		columnNames.add("Channel");	
		columnNames.add("Level");	
		columnNames.add("Unit");
		columnNames.add("On");
		
		// Create a list of Cell types
		List<TableControlCell<TableRowEntry, ?>> cellTypes = new ArrayList<>();
		TableControlCell<TableRowEntry, String>  cellType0;  // channel
		TableControlCell<TableRowEntry, String>  cellType1; // level
		TableControlCell<TableRowEntry, String>  cellType2; // unit
		TableControlCell<TableRowEntry, Boolean> cellType3; // on
		
		cellType0 = new TextFieldTableControlCell<>(virtualDevice, channelPollActionCommand, false, false, null);
		// Unlike the Channel cell, this cell is given the shared level validator, so typed levels
		// are checked before the level command is built.
		cellType1 = new TextFieldTableControlCell<>(virtualDevice, levelPollActionCommand, true, true, levelTextFieldValidator);
		// Offers three units and preselects "mV".
		cellType2 = new ChoiceBoxTableControlCell<>(virtualDevice, unitActionCommand, false, false, 
				FXCollections.observableArrayList(  
						"mV", "mA", "mW"),"mV");
		// The checkbox cell is kept under its own type because its value-factory callback is
		// needed below.
		CheckBoxTableControlCell<TableRowEntry> checkboxCell = new CheckBoxTableControlCell<>(virtualDevice, onActionCommand, true);
		cellType3 = checkboxCell;
		
		cellTypes.add(cellType0);
		cellTypes.add(cellType1);		
		cellTypes.add(cellType2);	
		cellTypes.add(cellType3);
		
		// Create a list of Column Editable settings
		List<Boolean> editableColumns = new ArrayList<>();
		// Only Level and On can be edited, which matches the columns whose cells send commands.
		editableColumns.add(false);		
		editableColumns.add(true);	
		editableColumns.add(false);			
		editableColumns.add(true);
		
		// Create a list of Column CheckBox PropertyValueFactory callbacks - only for columns that use a checkboxCell
		List<Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>>> checkboxValueFactoryCallbacks = new ArrayList<>();
		// Non-checkbox columns get a null placeholder so that the callback for On stays at index
		// 3, aligned with its column.
		checkboxValueFactoryCallbacks.add(null);		
		checkboxValueFactoryCallbacks.add(null);	
		checkboxValueFactoryCallbacks.add(null);	
		CheckBoxTableControlCell<TableRowEntry> cell = checkboxCell; 
		Callback<TableColumn.CellDataFeatures<TableRowEntry, Boolean>, ObservableValue<Boolean>> callback = cell.getCallback();
		checkboxValueFactoryCallbacks.add(callback);	
		
		boolean editableTable = true;
		// The table control exists only from this point, so the commands are wired to it next;
		// until then each returns null.
		tableViewControl = new TableViewControl(virtualDevice, columnNames, cellTypes, editableColumns, checkboxValueFactoryCallbacks, editableTable, includeDecimal);
		
		channelPollActionCommand.setTableViewControl(tableViewControl);
		levelPollActionCommand.setTableViewControl(tableViewControl);
		unitActionCommand.setTableViewControl(tableViewControl);
		onActionCommand.setTableViewControl(tableViewControl);
		
		// Rows are added after the commands have their table control, so any command a new row
		// triggers can already read rows.
		addTableRows();
		
		TableView<TableRowEntry> table = tableViewControl.getTableView();	
		// Column widths below are fractions of this width: 0.40 × 230 = 92 for Channel and 0.20 ×
		// 230 = 46 for each of the other three columns, which together make 92 + 138 = 230.
		table.setPrefWidth(230.0);
		table.setMaxWidth(230.0);	// columns widths are bound to this
		
		// We adjust all of the width bindings of the child columns to this
		
		((TableColumn<?, ?>)(tableViewControl.getTableColumns().get(0))).prefWidthProperty().bind(table.widthProperty().multiply(0.40));
		((TableColumn<?, ?>)(tableViewControl.getTableColumns().get(1))).prefWidthProperty().bind(table.widthProperty().multiply(0.20));
		((TableColumn<?, ?>)(tableViewControl.getTableColumns().get(2))).prefWidthProperty().bind(table.widthProperty().multiply(0.20));
		((TableColumn<?, ?>)(tableViewControl.getTableColumns().get(3))).prefWidthProperty().bind(table.widthProperty().multiply(0.20));		
					
		// Cells receive the control last, after columns, rows and bindings exist.
		cellType0.setTableViewControl(tableViewControl);
		cellType1.setTableViewControl(tableViewControl);
		cellType2.setTableViewControl(tableViewControl);
		cellType3.setTableViewControl(tableViewControl);
	}
	
	public TableViewControl getTableViewControl() {
		
		return tableViewControl;
	}
	
	/**
	 * Receives the row's current channel, level and unit and returns the text that queries the
	 * device for that level; returning null gives the cell no command.
	 */
	protected abstract String level_buildPollCommand( String channel, String level, String unit );
	
	/**
	 * Returns the write command for a level; every caller in this class passes false for value.
	 */
	protected abstract String level_buildActionCommand( String channel, String level, String unit, boolean value );
	
	protected abstract String polarity_buildPollCommand( String channel, String polarity );
	
	/**
	 * Returns the write command for a polarity; every caller in this class passes false for value.
	 */
	protected abstract String polarity_buildActionCommand( String channel, String polarity, boolean value );
	
	/**
	 * value is true when the On checkbox is selected and false when it is cleared; digital rows
	 * pass empty level and unit strings.
	 */
	protected abstract String on_buildActionCommand( String channel, String level, String unit, boolean value );
	
	protected abstract String on_buildPollCommand( String channel, String level );
	
	/**
	 * Runs inside the superclass constructor via initialise, before any field initialisers of the
	 * subclass have run, and runs again whenever a poller handler sees a valid connection.
	 */
	protected abstract void addTableRows();
}
