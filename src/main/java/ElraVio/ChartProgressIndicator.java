/*
 * A JavaFX progress indicator that appears only after a countdown of tickles: arming loads the
 * counter from the reset count, each tickle decrements it, and once it reaches zero the show flag
 * is set. Clearing the show flag hides the node, but only promote makes it visible, so a caller
 * checks isShowProgressIndicator and then calls promote.
 */
package ElraVio;

import javafx.scene.control.ProgressIndicator;

public class ChartProgressIndicator extends ProgressIndicator {
    private int progressIndicatorResetCount = 20;

    private boolean isProgressIndicatorArmed = true;
    /**
     * Field initializers run in order, so this reads the reset count already set to 20.
     */
    private int progressIndicatorCount = getProgressIndicatorResetCount();
    private boolean showProgressIndicator = false;

    public ChartProgressIndicator() {
        setLayoutX(0);
        setLayoutY(0);
        setMinHeight(5);
        setMinWidth(5);
        setPrefHeight(80);
        setPrefWidth(80);
        setMaxHeight(80);
        setMaxWidth(80);
        setStyle("-fx-progress-color: white;");

    }

    public void promote(double size, double transX, double transY) {
        setPrefHeight(size);
        setPrefWidth(size);
        translateXProperty().set(transX);
        translateYProperty().set(transY);
        toFront();
        setVisible(true);
    }

    public void armProgressIndicator() {
        // A countdown already running is not restarted; rearming only happens when disarmed or
        // when the reset count is zero or less.
        if (!(isProgressIndicatorArmed() && (getProgressIndicatorResetCount() > 0))) {
            setProgressIndicatorArmed(true);
            setProgressIndicatorCount(getProgressIndicatorResetCount());
            setShowProgressIndicator(false);
        }
    }

    public void showProgressIndicator() {
        setProgressIndicatorArmed(true);
        setProgressIndicatorCount(0);
        setShowProgressIndicator(true);
    }

    public void disarmProgressIndicator() {
        setProgressIndicatorArmed(false);
        setProgressIndicatorCount(getProgressIndicatorResetCount());
        setShowProgressIndicator(false);
    }

    /**
     * With the default reset count of 20, the first 20 tickles after arming take the count to zero
     * and the 21st sets the show flag.
     */
    public void tickleProgressIndicator() {
        if (isProgressIndicatorArmed()) {
            if (getProgressIndicatorCount() > 0) {
                setProgressIndicatorCount(getProgressIndicatorCount() - 1);
            } else {
                setShowProgressIndicator(true);
            }
        }
    }

    public boolean isShowProgressIndicator() {
        return showProgressIndicator;
    }

    /**
     * Setting false hides the node at once; setting true leaves visibility alone.
     */
    public void setShowProgressIndicator(boolean showProgressIndicator) {
        this.showProgressIndicator = showProgressIndicator;
        if (!this.showProgressIndicator) {
            setVisible(false);
        }
    }

    public int getProgressIndicatorResetCount() {
        return progressIndicatorResetCount;
    }

    public void setProgressIndicatorResetCount(int progressIndicatorResetCount) {
        this.progressIndicatorResetCount = progressIndicatorResetCount;
    }

    public boolean isProgressIndicatorArmed() {
        return isProgressIndicatorArmed;
    }

    public void setProgressIndicatorArmed(boolean isProgressIndicatorArmed) {
        this.isProgressIndicatorArmed = isProgressIndicatorArmed;
    }

    public int getProgressIndicatorCount() {
        return progressIndicatorCount;
    }

    public void setProgressIndicatorCount(int progressIndicatorCount) {
        this.progressIndicatorCount = progressIndicatorCount;
    }
}
