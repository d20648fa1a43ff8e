package norroRen;

import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javafx.beans.property.IntegerProperty;

/**
 * The constructor starts its own thread, which serves pollQ until terminate() or an interrupt.
 */
public class DeviceDataPoll implements Runnable {
	public static final int highestPriority = Integer.MAX_VALUE;
	public static final int interactivePriority = highestPriority - 1;
	public static final int lowestPriority = 0;
	private int priorityWaterMark = lowestPriority;
	private static int threadCount = 0;
	//
	// poll area ..
	//
	private final DeviceCommandInterface deviceCommandInterface;
	/**
	 * Reversed, so larger priority values are taken first. Entries of equal priority come out in
	 * no guaranteed order.
	 */
	Comparator<DataPollEntry> pollEntrySorter = Comparator.comparing(DataPollEntry::getPriority).reversed();
	PriorityBlockingQueue<DataPollEntry> pollQ = new PriorityBlockingQueue<DataPollEntry>(32, pollEntrySorter);
	private final ConcurrentLinkedQueue<DataPollEntry> responseQ;
	private boolean terminate = false;
	private int defaultPollDelay = 20;
	private int skippedEntryDelay = 100;  // if the next first DataPollEntry is lower priority, only check it after 100ms
	
//
// The main thread is expected to just enqueue device commands, which can be a mix of things to
//  be processed and dataPolling requests.  Basically CmdStructs with a callback to process
//  the response is done.
//
	public DeviceDataPoll(final DeviceCommandInterface deviceCommandInterface, final ConcurrentLinkedQueue<DataPollEntry> responseQ) {
		this.deviceCommandInterface = deviceCommandInterface;
		this.responseQ = responseQ;
		Thread t1 = new Thread(this);
		t1.setName("DeviceDataPoll " + threadCount++);
		t1.start();
	}

	public void setPollEnable(boolean enable) {
		// Disabled means a watermark of 1. Only priority-0 entries (data polls) are skipped, while
		// interactive entries still run.
		if (enable) {
			// turn on polling at the default priority
			setPriorityWaterMark(lowestPriority);
		} else {
			// off = skip entries at the lowest priority
			setPriorityWaterMark(lowestPriority + 1);
		}
	}
	//
	// add a DataPollEntry to the Q at its own priority
	//
	public void add(final DataPollEntry entry) {
		pollQ.add(entry);
	}
	public void addAsInteractive(final DataPollEntry entry) {
		entry.setPriority(interactivePriority);
		// Re-issue is cleared so an interactive entry runs once, even if its handler's listener is
		// attached.
		entry.setReIssue(false);
		add(entry);
	}
	public void addAsInteractiveResponse(final DataPollEntry entry) {
		entry.setPriority(interactivePriority - 1);
		entry.setReIssue(false);
		add(entry);
	}
	public void addAsDataPoll(final DataPollEntry entry) {
		entry.setPriority(lowestPriority);
		add(entry);
	}
	public void stop() {
		if (terminate) {
			return;
		}
		terminate();
	}
	
	public void terminate() {
		// Clearing the queue and then adding the empty entry at the highest priority wakes a
		// blocked take(), so run() exits promptly.
		terminate = true;
		// empty the Q
		pollQ.clear();
		//
		// add an empty which will pop to the top and
		//  cause the terminate to run through.
		//
		DataPollEntry empty = DataPollEntry.newEmptyEntry();
		empty.setPriority(highestPriority);
		pollQ.add(empty);
	}
	
	@Override
	public void run() {
		DataPollEntry entry;
		while (!terminate) {
			try {
				//
				// take next command from Q
				//
				try {
					entry = pollQ.take();
				} catch (InterruptedException e1) {
					terminate = true;
					continue;
				}
				//
				// if this is the empty entry, then we are stopping
				//
				if (entry.isEmpty()) {
					terminate = true;
					continue;
				}
				//
				// if this is a priority, then handle it
				//
				if (isPriority(entry)) {
					entry.pollData(deviceCommandInterface);
					// Queued for the GUI only after the poll returns, so updateGUI sees the data
					// the poll produced.
					responseQ.add(entry);
					if (getDefaultPollDelay() > 0) {
						try {
							Thread.sleep(getDefaultPollDelay());
						} catch (InterruptedException e) {
							// ignore any interrupted sleep
						}
					}
				} else {
					try {
						//
						// slow down next processing so we don't spin in loops
						//
						Thread.sleep(getSkippedEntryDelay());
						//
						// re-queue the skipped entry
						//
						entry.setWasSkipped(true);
						pollQ.add(entry);
					} catch (InterruptedException e) {
						// interrupted - stop polling
						terminate = true;
					}
				}
			} catch (Exception e) {
				// Exceptions from a handler are printed rather than rethrown, so the poll thread
				// keeps running.
				e.printStackTrace();
			}
		}
	}

	private boolean isPriority(final DataPollEntry entry) {
		return entry.getPriority() >= getPriorityWaterMark();
	}

	public int getPriorityWaterMark() {
		return priorityWaterMark;
	}

	public void setPriorityWaterMark(int priorityWaterMark) {
		this.priorityWaterMark = priorityWaterMark;
	}

	public DeviceCommandInterface getDeviceCommandInterface() {
		return deviceCommandInterface;
	}

	public int getDefaultPollDelay() {
		return defaultPollDelay;
	}

	public void setDefaultPollDelay(int defaultPollDelay) {
		this.defaultPollDelay = defaultPollDelay;
	}

	public int getSkippedEntryDelay() {
		return skippedEntryDelay;
	}

	public void setSkippedEntryDelay(int skippedEntryDelay) {
		this.skippedEntryDelay = skippedEntryDelay;
	}
	
	class testClass implements 	DataPollEntry.DataPollEntryHandler {
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface) {
			executeCount++;
		}

		int executeCount = 0;
		int updateCount = 0;
		@Override
		public void executeGUIUpdate() {
			updateCount++;
		}
		@Override
		public IntegerProperty getGUIUpdateCompleteProperty() {
			return null;
		}

	}
	public void test() {
		DataPollEntry entry = new DataPollEntry();
		entry.setDataPollEntryHandler(new testClass());
		add(entry);
		
	}
		
}
