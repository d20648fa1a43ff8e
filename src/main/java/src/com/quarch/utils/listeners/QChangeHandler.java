/*
 * Keeps a list of change listeners and hands each fired value to every listener in the order
 * added.
 */
package src.com.quarch.utils.listeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QChangeHandler<T> {

	// allow concurrent listener addition / removals from different threads
	private List<QChangeListener<T>> list = new CopyOnWriteArrayList<QChangeListener<T>>();
	
	
	public void addListener(QChangeListener<T> cl) {
		list.add(cl);
	}

	public void removeListener(QChangeListener<T> cl) {
		list.remove(cl);
	}

	public void fire(T t) {
		// The copy-on-write list iterates a snapshot, so listeners added or removed during firing
		// take effect next time.
		for (QChangeListener<T> cl: list) {
			cl.changedSimple(t);
		}
	}
}
