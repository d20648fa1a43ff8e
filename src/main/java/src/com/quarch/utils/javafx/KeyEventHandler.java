/*
 * Tracks the set of keys currently held down from pressed and released events. Every event,
 * including typed ones, is also passed to an optional callback.
 */
package src.com.quarch.utils.javafx;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Keyboard event handler.
 * Keeps track of keys pressed down with EventHandler<KeyEvent> key up and key down.
 */
public class KeyEventHandler implements EventHandler<KeyEvent>
{
	private final Set<KeyCode> activeKeys = new HashSet<>();
	/**
	 * Null when built with the no-argument constructor; events are then only tracked.
	 */
	final EventHandler<KeyEvent> callback;

	public KeyEventHandler()
	{
		this.callback = null;
	}

	public KeyEventHandler(EventHandler<KeyEvent> callback)
	{
		this.callback = callback;
	}

	@Override
	public void handle(KeyEvent event)
	{
		if ( KeyEvent.KEY_PRESSED.equals(event.getEventType()) )
		{
			activeKeys.add(event.getCode());
		}
		else if ( KeyEvent.KEY_RELEASED.equals(event.getEventType()) )
		{
			activeKeys.remove(event.getCode());
		}

		if ( callback != null )
		{
			callback.handle(event);
		}
	}
	/**
	 * The returned view is read-only but reflects later presses and releases.
	 */
	public Set<KeyCode> getActiveKeys()
	{
		return Collections.unmodifiableSet(activeKeys);
	}
	public boolean containsKey(KeyCode keyCode)
	{
		return getActiveKeys().contains(keyCode);
	}
}
