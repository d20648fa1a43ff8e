package norroRen;

import RenlaTra.CmdStruct;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * An entry carries one poll and one GUI update. The poll runs on the DeviceDataPoll thread, and
 * updateGUI runs later, when the UIUpdater drains the response queue.
 */
public class DataPollEntry {

	public interface DataPollEntryHandler 
		extends DataPollInterface, GUIUpdateInterface {
		//
		// isTwoLineResponse assumes two lines returned. The first one is 
		//  OK or anything else to indicate success/fail
		//
		static boolean isTwoLineResponseOK(CmdStruct cmd) {
			// True only for exactly two lines whose first line is "OK", ignoring case. A one-line
			// "OK" reply fails.
			if (cmd.response.size() == 2 && cmd.response.get(0).equalsIgnoreCase("OK")) {
				return true;
			} else {
				return false;
			}
		}

		static boolean isTwoLineResponseSuccess(CmdStruct cmd) {
			// Looser than isTwoLineResponseOK: any first line that does not start with "FAIL"
			// counts as success, so "ERROR" passes.
			if (cmd.response.size() == 2 && !cmd.response.get(0).toUpperCase().startsWith("FAIL")) {
				return true;
			} else {
				return false;
			}
		}
	}

	public interface GUIUpdateInterface {
		public IntegerProperty getGUIUpdateCompleteProperty();
	
		public void executeGUIUpdate();
	
		/**
		 * Each call bumps the counter so that its change listeners fire. For a re-issuing entry,
		 * that listener re-queues the entry as a data poll.
		 */
		public default void guiUpdateComplete(IntegerProperty completeTrigger) {
			int lastValue = completeTrigger.get();
			completeTrigger.set(lastValue + 1);		
		}; // end guiUpdateComplete()
	} // end GUIUpdateInterface
	//
	// DataPollInterface handles processing of data/status/etc polling 
	//  from fully functional device.  May be null if no polling required.
	//
	// Methods need to handle most likely error conditions to resolve any
	//  errors that happen so that executor doesn't abort.
	//
	@FunctionalInterface
	public interface DataPollInterface {
		public void executePoll(final DeviceCommandInterface deviceCommandInterface);
	}
	private DataPollInterface dataPollInterface = null;
	private GUIUpdateInterface guiUpdateInterface = null;
	//
	private boolean empty = false;
	private boolean reIssue = true;				// reIssue polling once GUI Updates completed
	private boolean wasSkipped = false;			// a callback to allow poller to indicate status, normally un-used
	/**
	 * Equals DeviceDataPoll.highestPriority. An entry passed to add() without a priority therefore
	 * sorts ahead of interactive entries.
	 */
	private int priority = Integer.MAX_VALUE;	// default priority is highest (bottom to zero)
	private ChangeListener<? super Number> guiUpdateCompleteChangeListener;
	private DeviceDataPoll myDeviceDataPoll;

	//
	// plain entry without handler and without re-issue
	//
	public DataPollEntry() {
		setReIssue(false);
	}

	public DataPollEntry(final DataPollEntryHandler dataPollEntryHandler, boolean reIssue, DeviceDataPoll deviceDataPoll) {
		// if this entry is always to be reused, make sure the GUIUpdateComplete
		//  value changes and reissue the dataPollInterface to run again.
		//
		setReIssue(reIssue);
		myDeviceDataPoll = deviceDataPoll;
		// The listener is attached only here, and only when re-issue is on at construction and the
		// property is non-null. Calling setReIssue(true) later attaches nothing. The handler is
		// dereferenced only when reIssue is true.
		if (isReIssue() && dataPollEntryHandler.getGUIUpdateCompleteProperty() != null) {
			guiUpdateCompleteChangeListener = newGUIUpdateCompleteChangeListener();
			dataPollEntryHandler.getGUIUpdateCompleteProperty().addListener(guiUpdateCompleteChangeListener);
		}

		// initialise as per normal
		setDataPollEntryHandler(dataPollEntryHandler);
	}
	
	private ChangeListener<? super Number> newGUIUpdateCompleteChangeListener() {
		final DataPollEntry localThis = this;
		return new ChangeListener<Number> () {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// enqueue our self for another execution
				if (isReIssue() && myDeviceDataPoll != null) {
					// addAsDataPoll resets the priority to lowestPriority, so a re-issued entry
					// always rejoins at 0. The listener also checks isReIssue, so
					// setReIssue(false) stops further re-queuing.
					myDeviceDataPoll.addAsDataPoll(localThis);
				}
			}
		};
	}
	
	public void pollData(final DeviceCommandInterface deviceCommandInterface) {
		// Cleared before every poll, so isWasSkipped reports only skips since the last run.
		setWasSkipped(false);
		if (dataPollInterface != null) {
			dataPollInterface.executePoll(deviceCommandInterface);
		}
	}
	//
	// updateGUI shall only be called within the JavaFX GUI Thread
	//
	public void updateGUI() { 
		if (guiUpdateInterface != null) {
			guiUpdateInterface.executeGUIUpdate();
		}
	}
	
	public void setDataPoll(DataPollInterface poll) {
		dataPollInterface = poll;
	}
	public void setGUIUpdate(GUIUpdateInterface update) {
		guiUpdateInterface = update;
	}
	public void setDataPollEntryHandler(DataPollEntryHandler eif) {
		setDataPoll(eif);
		setGUIUpdate(eif);
	}
	public static DataPollEntry newEmptyEntry() {
		DataPollEntry entry = new DataPollEntry();
		entry.setEmpty(true);
		return entry;
	}
	private void setEmpty(boolean value) {
		empty = value;
	}
	public boolean isEmpty() { return empty; }
	public boolean isReIssue() {
		return reIssue;
	}
	public void setReIssue(boolean reIssue) {
		this.reIssue = reIssue;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isWasSkipped() { return wasSkipped; }
	protected void setWasSkipped(boolean wasSkipped) { this.wasSkipped = wasSkipped; }

}
