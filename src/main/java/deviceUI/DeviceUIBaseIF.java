/*
 * Contract for device UI components: one entry point receives chart mode changes, and four
 * int-returning hooks handle the Archive, LiveIdle, LiveStream and unknown cases, alongside
 * enabled and hidden state accessors and placement into a Pane or ToolBar container.
 */
package deviceUI;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

public interface DeviceUIBaseIF
{
    //---------------------------------
    // Listener
    void chartModeChangeListener(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue);
    //---------------------------------
    // Actions for chart mode change
    //   [note devices will use specific versions when needed]
    int actionUnknown(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue);
    int actionArchive(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue);
    int actionLiveIdle(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue);
    int actionLiveStream(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue);
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // Usual methods found in devices
    void setEnabled(boolean enable);
    /**
     * DeviceUIBase keeps enabled and hidden in plain fields; each implementation decides whether
     * they affect the view.
     */
    boolean isEnabled();
    //------------
    void setHidden(boolean hide);
    boolean isHidden();
    //------------
    void addToContainer(Pane container);
    void addToContainer(ToolBar toolBarContainer);
    //-----------------------------------------------------------------------------------------------------------------

}
