/*
 * Base for shunt controllers: it holds the listener lists and the last reported error. Subclasses
 * supply the ShuntState and the apply operation, and call the protected notify methods to report
 * errors and completion. The error fields are stored before listeners run, so isInErrorState and
 * getLastError already return the new values inside a listener.
 */
package application.chartWindow.tabPanes.controls.shunt;

import java.util.ArrayList;
import java.util.List;

public abstract class ShuntController {
    private final List<ShuntControllerErrorStateListener> errorStateListeners = new ArrayList<>();
    private final List<ShuntControllerApplyCompleteListener> applyListeners = new ArrayList<>();
    private boolean inErrorState = false;
    private String lastError = "";

    public abstract ShuntState getShuntState();

    public abstract void applyShuntSettings(final ShuntState shuntState);

    /**
     * Listeners run on whatever thread calls this, which in FixtureShuntController can be a
     * background task.
     */
    protected void notifyErrorStateUpdated(final boolean inErrorState, final String error) {
        this.inErrorState = inErrorState;
        this.lastError = error;
        errorStateListeners.forEach(listener -> listener.notifyErrorStateUpdated(inErrorState, error));
    }

    public void addShuntControllerErrorStateListener(final ShuntControllerErrorStateListener listener) {
        errorStateListeners.add(listener);
    }

    public void clearShuntControllerErrorStateListeners() {
        errorStateListeners.clear();
    }

    /**
     * Completion is not stored, so only listeners registered before the call learn of it.
     */
    protected void notifyApplyCompleted(final boolean success) {
        applyListeners.forEach(shuntControllerApplyCompleteListener -> shuntControllerApplyCompleteListener.notifyApplyComplete(success));
    }

    public void addShuntControllerApplyCompleteListener(final ShuntControllerApplyCompleteListener listener) {
        applyListeners.add(listener);
    }

    public void clearShuntControllerApplyCompleteListeners() {
        applyListeners.clear();
    }

    /**
     * Resets the stored error without notifying listeners, unlike notifyErrorStateUpdated(false,
     * "").
     */
    protected void clearError() {
        this.inErrorState = false;
        this.lastError = "";
    }

    public boolean isInErrorState() {
        return inErrorState;
    }

    public String getLastError() {
        return lastError;
    }

    public interface ShuntControllerErrorStateListener {
        void notifyErrorStateUpdated(final boolean inErrorState, final String error);
    }

    public interface ShuntControllerApplyCompleteListener {
        void notifyApplyComplete(final boolean success);
    }
}
