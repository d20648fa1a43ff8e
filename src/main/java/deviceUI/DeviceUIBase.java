/*
 * Base for device UI panels. The constructor loads an FXML view named by the subclass, casts the
 * loaded result to the controller type T, and, when a VirtualDevice is given, keeps its connection
 * and chart-mode property and subscribes to mode changes. Each chart mode change is dispatched
 * through chartModeChangeListener to one of four action hooks, which here only return a fixed
 * constant, so subclasses override the ones they need. Enabled and hidden are plain flags, and
 * adding to a Pane or ToolBar is forwarded to the loaded controller.
 */
package deviceUI;

import norroRen.UIDefaults;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * T is the controller type the subclass expects from its FXML; the cast in the constructor is not
 * checked at run time against T.
 */
public class DeviceUIBase<T extends UIBaseIF> implements DeviceUIBaseIF
{
    //---------------
    // UI controller
    protected T uiRef;
    //---------------
    // Various references
    protected final VirtualDevice virtualDeviceRef;
    protected final DeviceConnection deviceConnectionRef;
    //----------
    // Chart mode
    protected final ObjectProperty<ChartMode> chartModePropertyRef;
    //-----------------------------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------
    // Constructor
    public DeviceUIBase(final VirtualDevice virtualDevice, final String fxmlClassSimpleName) {

        // getClass() is the runtime subclass, so for a subclass named Foo the file Foo.fxml is
        // looked up beside that subclass, not beside DeviceUIBase.
        uiRef = (T) UIDefaults.loadFromFXML((getClass().getResource(fxmlClassSimpleName + ".fxml")));

        if(virtualDevice!=null)
        {
            virtualDeviceRef= virtualDevice;
            deviceConnectionRef = virtualDevice.getDeviceConnection();
            chartModePropertyRef = virtualDevice.getChartModeProperty();
            // Dispatch goes through the overridable chartModeChangeListener, so a subclass can
            // replace the whole switch or only single hooks.
            chartModePropertyRef.addListener(new ChangeListener<ChartMode>(){
                @Override
                public void changed(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue){
                    chartModeChangeListener(observable,oldValue,newValue);
                }
            });
        }
        else
        {
            // With no device, all three references are null: isLiveConnection then returns false,
            // and getChartMode must not be called because it dereferences chartModePropertyRef.
            virtualDeviceRef = null;
            deviceConnectionRef = null;
            chartModePropertyRef = null;
        }
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // ChartMode property listener
    //    Switch through chart mode choices and have associated function call updated.
    //    For LiveIdle override if separate behaviour needed own version of actionLiveIdle()
    @Override
    public void chartModeChangeListener(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) {
        // A null newValue makes the switch throw NullPointerException before any hook runs.
        switch (newValue) {
            case Archive:
                actionArchive(observable, oldValue, newValue);
                break;
            case LiveIdle:
                actionLiveIdle(observable, oldValue, newValue);
                break;
            case LiveStream:
                actionLiveStream(observable, oldValue, newValue);
                break;
            // Reached by any ChartMode constant other than the three listed.
            default:
                actionUnknown(observable, oldValue, newValue);
                break;
        }
    }
    //---------------------------------
    // Actions for chart mode change
    //   [note devices will use specific versions when needed]
    @Override
    public int actionUnknown(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) { return -2147483647; };
    /**
     * These defaults, like actionUnknown above, only return -2147483647; chartModeChangeListener
     * ignores the returned value, so it matters only to direct callers.
     */
    @Override
    public int actionArchive(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) { return -2147483647; }
    @Override
    public int actionLiveIdle(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) { return -2147483647;}
    @Override
    public int actionLiveStream(ObservableValue<? extends ChartMode> observable, ChartMode oldValue, ChartMode newValue) { return -2147483647;}
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // Helper functions that can remove a managed node from the layout to get a more compact view
    protected void setManagedNodeHidden(Node managedNode, boolean hide) {
        // Clearing managed as well as visible makes the parent layout stop reserving space, so
        // surrounding nodes close up; passing false restores both.
        managedNode.setVisible(!hide);
        managedNode.setManaged(!hide);
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // Getters and setters
    public VirtualDevice getVirtualDevice(){return virtualDeviceRef;}
    /**
     * True only when built with a device whose getDeviceConnection returned non-null.
     */
    public boolean isLiveConnection() { return deviceConnectionRef!=null; }
    public ChartMode getChartMode(){ return chartModePropertyRef.get(); }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // Toggles
    private boolean isEnabled = false;
    /**
     * These flags only record state; nothing in this class reads them to change the view.
     */
    private boolean isHidden = false;
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    // Usual methods found in devices
    @Override
    public void setEnabled(boolean enable) { isEnabled = enable; }
    @Override
    public boolean isEnabled(){ return isEnabled; }
    //----------------
    @Override
    public void setHidden(boolean hide) { isHidden = hide; }
    @Override
    public boolean isHidden(){ return isHidden; };
    //----------------
    @Override
    public void addToContainer(Pane container){ uiRef.addToContainer(container); }
    /**
     * Both overloads delegate to the controller loaded in the constructor; the argument's static
     * type chooses between the Pane and ToolBar versions at compile time.
     */
    @Override
    public void addToContainer(ToolBar toolBarContainer){ uiRef.addToContainer(toolBarContainer); }
    //-----------------------------------------------------------------------------------------------------------------
}
