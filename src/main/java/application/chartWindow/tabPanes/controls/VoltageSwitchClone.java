/*
 * Builds a second on/off voltage switch for a chart tab that mirrors an existing toolbar switch,
 * so that either control drives the same output. A constructor picks the switch kind, simple or
 * with disable, and records it in isSimple. initialise then sizes the copy's toggle button and
 * status field, puts them in an HBox, and binds their properties both ways to the toolbar switch's
 * controls. setSwitchState works on the toolbar switch, and the bindings carry the change to the
 * copy. The setDisable methods enable or disable the tab copy, the toolbar switch, or both.
 */
package application.chartWindow.tabPanes.controls;

import deviceUI.DeviceUIBase;
import deviceUI.SimpleVoltageSwitch;
import deviceUI.SimpleVoltageSwitchUI;
import deviceUI.VoltageSwitchWithDisable;

import norroRen.UIDefaults;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import zenteRix.virtualDevice.VSupply;
import zenteRix.virtualDevice.VirtualDevice;

public class VoltageSwitchClone {
    private HBox outputEnableHBox;
    /**
     * Both switches are typed as DeviceUIBase, so every use of their buttons first casts to the
     * concrete type that isSimple names.
     */
    private DeviceUIBase<SimpleVoltageSwitchUI> voltageSwitchClone, voltageSwitchToolbar;
    private boolean isSimple;

    public VoltageSwitchClone(SimpleVoltageSwitch voltageSwitchToolbar, VoltageSwitchCloneSetup controlSetup) {
        this.voltageSwitchToolbar = voltageSwitchToolbar;
        // The copy is built on the same virtual device as the toolbar switch, so both act on one
        // device.
        voltageSwitchClone = new SimpleVoltageSwitch(voltageSwitchToolbar.getVirtualDevice());
        isSimple = true;
        initialise(controlSetup);
    }

    public VoltageSwitchClone(VoltageSwitchWithDisable voltageSwitchToolbar, VoltageSwitchCloneSetup controlSetup) {
        this.voltageSwitchToolbar = voltageSwitchToolbar;
        voltageSwitchClone = new VoltageSwitchWithDisable(voltageSwitchToolbar.getVirtualDevice());
        isSimple = false;
        initialise(controlSetup);
    }

    public VoltageSwitchClone(VirtualDevice virtualDevice, VoltageSwitchCloneSetup controlSetup) {
        VSupply vSupply = virtualDevice.getVSupply();
        // The switch to mirror comes from the device's supply rather than from the caller, and its
        // runtime class decides which kind of copy is built.
        voltageSwitchToolbar = vSupply.getVoltageSwitchUI();

        if (voltageSwitchToolbar instanceof SimpleVoltageSwitch) {
            voltageSwitchClone = new SimpleVoltageSwitch(virtualDevice);
            isSimple = true;
        } else if (voltageSwitchToolbar instanceof VoltageSwitchWithDisable) {
            voltageSwitchClone = new VoltageSwitchWithDisable(virtualDevice);
            isSimple = false;
        }
        initialise(controlSetup);
    }

    private void initialise(VoltageSwitchCloneSetup controlSetup) {
        // ---- Clone of Voltage switch
        ToggleButton thisOnOffBtn;
        TextField thisOutputStatusTF;
        // The casts depend on isSimple matching the class chosen in the constructor.
        if (isSimple) {
            SimpleVoltageSwitch simpleVoltageSwitch = (SimpleVoltageSwitch) voltageSwitchClone;
            thisOnOffBtn = simpleVoltageSwitch.getbtnOutputOnOff();
            thisOutputStatusTF = simpleVoltageSwitch.gettfOutputStatus();
        } else {
            VoltageSwitchWithDisable voltageSwitchWithDisable = (VoltageSwitchWithDisable) voltageSwitchClone;
            thisOnOffBtn = voltageSwitchWithDisable.getbtnOutputOnOff();
            thisOutputStatusTF = voltageSwitchWithDisable.gettfOutputStatus();
        }

        // Min and pref are set to the same size, so a layout cannot shrink the button below the
        // configured size.
        thisOnOffBtn.setMinWidth(controlSetup.toggleButtonWidth);
        thisOnOffBtn.setPrefWidth(controlSetup.toggleButtonWidth);
        thisOnOffBtn.setMinHeight(controlSetup.toggleButtonHeight);
        thisOnOffBtn.setPrefHeight(controlSetup.toggleButtonHeight);

        // The status field only displays state; the user cannot type in it, but the text binding
        // below still updates it.
        thisOutputStatusTF.setDisable(true);

        thisOutputStatusTF.setMinWidth(controlSetup.toggleStateButtonWidth);
        thisOutputStatusTF.setPrefWidth(controlSetup.toggleStateButtonWidth);
        thisOutputStatusTF.setMinHeight(controlSetup.toggleStateButtonHeight);
        thisOutputStatusTF.setPrefHeight(controlSetup.toggleStateButtonHeight);

        // Container
        outputEnableHBox = new HBox();
        // The container's pref and max width are both 150, so the button, the 5-pixel gap and the
        // status field share that width.
        outputEnableHBox.setPrefWidth(150);
        outputEnableHBox.setMaxWidth(150);
        outputEnableHBox.setSpacing(5);
        outputEnableHBox.getChildren().addAll(thisOnOffBtn, thisOutputStatusTF);

        // ---- Binding to the Voltage switch ----
        ToggleButton toolbarOnOffBtn;
        TextField toolbarOutputStatusTF;
        if (isSimple) {
            SimpleVoltageSwitch simpleVoltageSwitch = (SimpleVoltageSwitch) voltageSwitchToolbar;
            toolbarOnOffBtn = simpleVoltageSwitch.getbtnOutputOnOff();
            toolbarOutputStatusTF = simpleVoltageSwitch.gettfOutputStatus();
        } else {
            VoltageSwitchWithDisable voltageSwitchWithDisable = (VoltageSwitchWithDisable) voltageSwitchToolbar;
            toolbarOnOffBtn = voltageSwitchWithDisable.getbtnOutputOnOff();
            toolbarOutputStatusTF = voltageSwitchWithDisable.gettfOutputStatus();
        }

        // Calling bindBidirectional on the copy's property first gives it the toolbar's current
        // value, so the copy starts in the toolbar's state. After that, a click or restyle on
        // either control shows on both.
        thisOnOffBtn.selectedProperty().bindBidirectional(toolbarOnOffBtn.selectedProperty());
        thisOnOffBtn.textProperty().bindBidirectional(toolbarOnOffBtn.textProperty());
        thisOnOffBtn.styleProperty().bindBidirectional(toolbarOnOffBtn.styleProperty());

        thisOutputStatusTF.textProperty().bindBidirectional(toolbarOutputStatusTF.textProperty());
        thisOutputStatusTF.styleProperty().bindBidirectional(toolbarOutputStatusTF.styleProperty());
    }

    public DeviceUIBase<SimpleVoltageSwitchUI> getVoltageSwitchClone() {
        return voltageSwitchClone;
    }

    public HBox getOutputEnableHBox() {
        return outputEnableHBox;
    }

    /**
     * Returns the toolbar switch's button, not the copy's; because of the bindings, both buttons
     * hold the same selection.
     */
    public ToggleButton getToggleButton() {
        ToggleButton thisOnOffBtn;
        if (isSimple) {
            SimpleVoltageSwitch simpleVoltageSwitch = (SimpleVoltageSwitch) voltageSwitchToolbar;
            thisOnOffBtn = simpleVoltageSwitch.getbtnOutputOnOff();
        } else {
            VoltageSwitchWithDisable voltageSwitchWithDisable = (VoltageSwitchWithDisable) voltageSwitchToolbar;
            thisOnOffBtn = voltageSwitchWithDisable.getbtnOutputOnOff();
        }
        return thisOnOffBtn;
    }

    /**
     * Goes through the toolbar switch; the bindings then update the copy.
     */
    public void setSwitchState(boolean isOn) {
        if (isSimple) {
            SimpleVoltageSwitch simpleVoltageSwitch = (SimpleVoltageSwitch) voltageSwitchToolbar;
            // the fired toggle goes from the opposite state to the one asked for
            simpleVoltageSwitch.setCurrentOutputState(isOn ? UIDefaults.OutputState.outputOff : UIDefaults.OutputState.outputOn);
            var toggleButton = simpleVoltageSwitch.getbtnOutputOnOff();
            // fire() toggles the button and runs its action handlers, just as a user click would,
            // so the state set just above is flipped to the requested one. For isOn true, the
            // state is set to outputOff and the fire turns it on.
            toggleButton.fire();
        } else {
            VoltageSwitchWithDisable voltageSwitchWithDisable = (VoltageSwitchWithDisable) voltageSwitchToolbar;
            // The switch with disable also gets the requested state directly before its device
            // state is set to the opposite value and the button is fired.
            voltageSwitchWithDisable.setSwitchState(isOn);
            voltageSwitchWithDisable.setDeviceCurrentOutputState(isOn ? UIDefaults.OutputState.outputOff : UIDefaults.OutputState.outputOn);
            var toggleButton = voltageSwitchWithDisable.getbtnOutputOnOff();
            toggleButton.fire();
        }

    }

    /**
     * Only the tab's copy is changed; the toolbar switch keeps its own enabled state.
     */
    public void setDisable_Tab(boolean disable) {
        voltageSwitchClone.setEnabled(!disable);
    }

    public void setDisable_Toolbar(boolean disable) {
        voltageSwitchToolbar.setEnabled(!disable);
    }

    public void setDisable(boolean disable) {
        voltageSwitchClone.setEnabled(!disable);
        voltageSwitchToolbar.setEnabled(!disable);
    }
}
