/*
 * Holds the record-enable flags for the 3.3 V, 5 V and 12 V rails and sends them to a stream
 * source as on/off channel commands, followed by one power stream mode.
 */
package devices;

import dataSource.StreamSource;

public class HDPPMRecordChannelOptions implements IFStreamStartOptions {

    /**
     * No constructor or setter changes the 3.3 V flags, so both 3.3 V channels are always sent as
     * "on".
     */
    boolean v3Voltage = true;
    boolean v3Current = true;

    boolean v5Voltage = true;
    boolean v5Current = true;
    boolean v5Power;

    boolean v12Voltage;
    boolean v12Current;
    boolean v12Power;

    boolean totalPower;

    /**
     * With the no-argument constructor, every voltage and current channel is enabled and every
     * power flag stays false.
     */
    public HDPPMRecordChannelOptions(){
        v12Voltage = true;
        v12Current = true;
    }

    public HDPPMRecordChannelOptions(boolean v5_Voltage,
                                     boolean v5_Current,
                                     boolean v5_Power,
                                     boolean v12_Voltage,
                                     boolean v12_Current,
                                     boolean v12_Power,
                                     boolean total_Power){
        v5Voltage = v5_Voltage;
        v5Current = v5_Current;
        v5Power = v5_Power;
        v12Voltage = v12_Voltage;
        v12Current = v12_Current;
        v12Power = v12_Power;
        totalPower = total_Power;
    }

    @Override
    public boolean sendOptionsTo(StreamSource streamSource){
        streamSource.cmdSetChannelRecordEnable("3v3:voltage",v3Voltage?"on":"off");
        streamSource.cmdSetChannelRecordEnable("3v3:current",v3Current?"on":"off");

        streamSource.cmdSetChannelRecordEnable("5v:voltage",v5Voltage?"on":"off");
        streamSource.cmdSetChannelRecordEnable("5v:current",v5Current?"on":"off");

        streamSource.cmdSetChannelRecordEnable("12v:voltage",v12Voltage?"on":"off");
        streamSource.cmdSetChannelRecordEnable("12v:current",v12Current?"on":"off");

        // Total power takes precedence. Otherwise the per-rail power flags only choose between
        // "enable" and "disable"; no command names a rail, so setting just v5Power or just
        // v12Power gives the same result.
        if(totalPower)
            streamSource.cmdSetStreamModePower("total");
        else{
            boolean channelPower = v5Power || v12Power;
            if(channelPower)
                streamSource.cmdSetStreamModePower("enable");
            else
                streamSource.cmdSetStreamModePower("disable");
        }

        return true;
    }
}
