/*
 * Runs an animation timer whose update step takes poll entries from a shared concurrent queue and
 * calls each entry's GUI update.
 */
package norroRen;

import java.util.concurrent.ConcurrentLinkedQueue;

import src.com.quarch.utils.javafx.QAnimationTimer;

public class UIUpdater {
	private QAnimationTimer displayUpdateTimer;
	private final ConcurrentLinkedQueue<DataPollEntry> uiUpdateQ = new ConcurrentLinkedQueue<DataPollEntry>();

	public UIUpdater() {
		// setup the GUI display updates
		displayUpdateTimer = new QAnimationTimer(1.0) {

			@Override
			public void handleUpdate(long nowNS) {
				DataPollEntry entry = null;
				// Loops until poll returns null, so one tick shows every waiting entry.
				do {
					entry = getUiUpdateQ().poll();
					if (entry != null) {
						entry.updateGUI();
					}
				} while (entry != null );

			}
			
		};
		displayUpdateTimer.start();
	}
	public ConcurrentLinkedQueue<DataPollEntry> getUiUpdateQ() {
		return uiUpdateQ;
	}
	
	public void stop() {
		displayUpdateTimer.stop();
	}
}
