/*
 * Bundles chart display flags, the x axis number format, statistics controllers and the annotation
 * set into one object whose public fields are read and written directly; only the annotations pass
 * through a setter, which signals a change.
 */
package ElraVio;

import BrireBex.ChartChannelsDetailView;

import quataLio.StatsGridController;

import annotations.Annotations;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;

import src.com.quarch.utils.TimeFormatRecord;

public class FXChart2dOptions {

    public boolean labels = true;
    public boolean xAxisBottom = true;
    public boolean fullXAxisLabels = true;
    public boolean midXAxisLabel = false;
    public boolean calcStatistics = false;
    public boolean dragGesture = false;
    public boolean dragNavigation = false;
    /**
     * Uses the default locale's number format unless replaced.
     */
    public NumberFormat xAxisTimeFormat = NumberFormat.getInstance();
    private Annotations annotations = null;
    public BooleanProperty annotationsChangeToggle = new SimpleBooleanProperty();
    public Image annotationIcon;

    public StatsWindowController statsController;
    public StatsGridController statsGridController;
    public TimeFormatRecord timeFormatRecord = null;
    public ObjectProperty<ChartChannelsDetailView> chartChannelsDetailViewProperty = new SimpleObjectProperty();

    public Annotations getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
        // Flipping the toggle changes its value on every call, so listeners fire even when the
        // same Annotations object is set again.
        annotationsChangeToggle.set(!annotationsChangeToggle.get());
    }

    public long recordingStartDateTime_nS = -1;
}
