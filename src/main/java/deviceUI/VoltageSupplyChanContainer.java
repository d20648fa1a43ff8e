/*
 * Groups voltage channels under one VoltageLevelContainerUI. Each added channel is kept in a list,
 * and its row is appended to the shared HBox. Placement in a pane or toolbar is passed straight to
 * the UI controller. Hiding applies to the HBox and to the base class, and archive mode hides the
 * whole group.
 */
package deviceUI;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

import zenteRix.virtualDevice.VirtualDevice;

public class VoltageSupplyChanContainer extends DeviceUIBase<VoltageLevelContainerUI> implements UIBaseIF {

	List<VoltageLevelChannel> voltageLevelChannelList = new ArrayList<>();
	VoltageLevelContainerUI voltageLevelContainerUI;

	public VoltageSupplyChanContainer(VirtualDevice virtualDevice) {
		super(virtualDevice, VoltageLevelContainerUI.class.getSimpleName());
		init();
	}

    private void init() {
		voltageLevelContainerUI = uiRef;
        if(isLiveConnection()) {
            initLiveConnection();
        }
    }

    private void initLiveConnection() {

    }


    @Override
	public void setEnabled(boolean enable) {
		super.setEnabled(true);		// Always enabled
	}

	@Override
	public void setHidden(boolean hide) {
		// The HBox is hidden or shown before the base class handles its own state.
		setManagedNodeHidden(((VoltageLevelContainerUI)uiRef).hboxOutputVoltage, hide);
		super.setHidden(hide);
	}

	@Override
	public int actionArchive(ObservableValue<? extends ChartMode> observable,
							 ChartMode oldVal, ChartMode newVal) {
		// Any change of chart mode hides the group; 0 is returned for every mode.
		setHidden(true);
		return 0;
	}


	@Override
	public void addToContainer(Pane container) {
		uiRef.addToContainer(container);
	}

	@Override
	public void addToContainer(ToolBar toolBar) {
		uiRef.addToContainer(toolBar);
	}

	public void addChannelUI(VoltageLevelChannel voltageLevelChannel) {
		voltageLevelChannelList.add(voltageLevelChannel);
		voltageLevelContainerUI.addChannelUI(voltageLevelChannel);
	}

}
