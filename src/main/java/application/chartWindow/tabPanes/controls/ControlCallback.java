/*
 * Contract that turns a device response into a string, one method for polls and one for actions.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.DeviceResponseObject;

public interface ControlCallback {
    public String pollCallback(DeviceResponseObject obj);
    public String actionCallback(DeviceResponseObject obj);
}
