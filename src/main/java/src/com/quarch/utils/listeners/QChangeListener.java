package src.com.quarch.utils.listeners;

/**
 * This listener interface provides an easy implementation of the Listener - Observer pattern
 * for simple value changes.
 */

@FunctionalInterface
public interface QChangeListener<T> {
	/**
	 * Called once per fire() with the value passed to it, which may be null.
	 */
	void changedSimple(T t);
}
