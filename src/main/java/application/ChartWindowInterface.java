package application;

import ElraVio.FXChart2d;

import gartaLin.GartaLinControls;

import javafx.beans.property.LongProperty;

// Interface to allow window tree to request access, via nodedata
// to key elemets within the chartwindow
public interface ChartWindowInterface {
    /**
     * Returning properties lets callers bind to or listen on the dataset record range.
     */
    public LongProperty getDatasetStartRecNo() ;
    public LongProperty getDatasetEndRecNo();
    public void setSampleAveragingTime(String val);
    public FXChart2d getMainChart2dCanvas();
    public FXChart2d getTimelineCanvas();
    public GartaLinControls getMainNavigation();
    public GartaLinControls getTimelineNavigation();
}
