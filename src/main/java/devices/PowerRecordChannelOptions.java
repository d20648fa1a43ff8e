/*
 * Holds per-rail and total power flags and turns them into a single power stream mode command on a
 * stream source. Flags can be changed one at a time, by matching a channel name, or all at once.
 * When the current device is identified as AC, power streaming is always disabled and the flags
 * are ignored.
 */
package devices;

import application.Globals;

import dataSource.StreamSource;

import java.util.logging.Level;

import properties.AppProperties;

import src.com.quarch.utils.Utilities;

public class PowerRecordChannelOptions implements IFStreamStartOptions {

    private boolean power_3v3 = true;
    private boolean power_5v = true;
    private boolean power_12v = true;
    private boolean powerTotal = true;

    public boolean isPower_3v3() {
        return power_3v3;
    }

    public void setPower_3v3(boolean power_3v3) {
        this.power_3v3 = power_3v3;
    }

    public boolean isPower_5v() {
        return power_5v;
    }

    public void setPower_5v(boolean power_5v) {
        this.power_5v = power_5v;
    }

    public boolean isPower_12v() {
        return power_12v;
    }

    public void setPower_12v(boolean power_12v) {
        this.power_12v = power_12v;
    }

    public boolean isPowerTotal() {
        return powerTotal;
    }

    public void setPowerTotal(boolean powerTotal) {
        this.powerTotal = powerTotal;
    }

    /**
     * takes a string power channel ID and a boolean for setting the channel
     *
     * @param channel String power channel
     * @param value   whether the selected channel is enabled/disabled
     * @return a boolean whether the channel was found or not
     */
    public boolean setPower(String channel, boolean value) {
        boolean isSet = false;
        // Matching is a case-insensitive substring test, checked in this order; a name that fits
        // none of the rails returns false and nothing changes. The total flag cannot be set
        // through this method.
        if (Utilities.containsCaseInsensitive(channel, "3v3") || Utilities.containsCaseInsensitive(channel, "3.3v")) {
            power_3v3 = value;
            isSet = true;
        } else if (Utilities.containsCaseInsensitive(channel, "5v")) {
            power_5v = value;
            isSet = true;
        } else if (Utilities.containsCaseInsensitive(channel, "12v")) {
            power_12v = value;
            isSet = true;
        }

        return isSet;
    }

    /**
     * Unlike setPower, this also sets the total flag.
     */
    public void setAll(boolean value) {

        this.power_3v3 = value;
        this.power_5v = value;
        this.power_12v = value;
        this.powerTotal = value;
    }

    @Override
    public boolean sendOptionsTo(StreamSource streamSource) {
        // if AC then disable power streaming
        if (Globals.qpsMainController.getDevice().getVirtualDevice().getIdentity().isPAM_AC()) {
            // The response is logged only on this AC path and is then ignored; the method still
            // returns true.
            String response = streamSource.cmdSetStreamModePower("disable");
            AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, "Cmd: stream mode power disable; Res: " + response);
            return true;
        }


        // Total wins over the per-rail flags. Those flags only decide "enable" versus "disable",
        // because no per-rail command is sent. For example, with the total flag off and only 12 V
        // on, the mode is still "enable".
        if (powerTotal)
            streamSource.cmdSetStreamModePower("total");
        else {
            boolean channelPower = power_3v3 || power_5v || power_12v;
            if (channelPower)
                streamSource.cmdSetStreamModePower("enable");
            else {
                streamSource.cmdSetStreamModePower("disable");
            }
        }

        return true;
    }
}
