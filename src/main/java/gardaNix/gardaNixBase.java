/*
 * Base class that stores the concurrent queue that subclasses fill with gardaNixThreadUpdateCall
 * actions instead of changing controls directly.
 */
package gardaNix;

import java.util.concurrent.ConcurrentLinkedQueue;

public class gardaNixBase {
	private ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQueue ;
	
	public ConcurrentLinkedQueue<gardaNixThreadUpdateCall> getGuiUpdateQueue() {
		return guiUpdateQueue;
	}
	public void setGuiUpdateQueue(ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQueue) {
		this.guiUpdateQueue = guiUpdateQueue;
	}

}
