package belbeVel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class SpecificKeyDetectionHandler implements EventHandler<KeyEvent> {
    private final Set<KeyCode> set = Collections.synchronizedSet(new HashSet<KeyCode>());
    /**
     * Latched on a press of the configured key, whatever key that is. It stays true after release
     * until reset().
     */
    private final AtomicBoolean escHasBeenPressed = new AtomicBoolean(false);
    private final KeyCode keyCode;

    public SpecificKeyDetectionHandler(KeyCode keyCode) {
        this.keyCode = keyCode;
    }

    @Override
    public void handle(KeyEvent event) {
        // Only the configured key
        if (event.getCode().equals(keyCode)) {
            // If the event is key pressed
            if (KeyEvent.KEY_PRESSED.equals(event.getEventType())) {
                // Auto-repeated presses just re-add the same code.
                set.add(keyCode);
                escHasBeenPressed.set(true);
            }
            // If the event is key released
            else if (KeyEvent.KEY_RELEASED.equals(event.getEventType())) {
                set.remove(keyCode);
            }
        }
    }

    // Check if the key is currently down
    public boolean isKeyDown() {
        return !set.isEmpty() && set.contains(keyCode);
    }

    // Reset the key detection
    public void reset() {
        // Clears only the latch; a key still held keeps isDetected true.
        escHasBeenPressed.set(false);
    }

    // Check if the key has been pressed or is currently down
    public boolean isDetected() {
        // True if the key was pressed since the last reset, even if it has since been released.
        return escHasBeenPressed.get() || isKeyDown();
    }
}
