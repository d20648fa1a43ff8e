/*
 * Carries a chart window's disabled channel list and stats grid properties from
 * ChartWindow.shutdown to a new window. The no-argument constructor leaves both fields null.
 */
package application;

import dataSource.DeviceChannelStringId;

import java.util.ArrayList;

import properties.StatsGridProperties;

public class ChartWindowPersistentData {
    ArrayList<DeviceChannelStringId> channelDisabledList;

    StatsGridProperties statsGridProperties;

    public ChartWindowPersistentData(ArrayList<DeviceChannelStringId> disabledList, StatsGridProperties statsGridProperties) {
        channelDisabledList = disabledList;
        this.statsGridProperties = statsGridProperties;
    }

    public ChartWindowPersistentData(){
        // null constructor
    }


}
