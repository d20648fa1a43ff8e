/*
 * Holds per-channel shunt settings (a display name, an integer value and a ShuntUnit), each kept
 * in its own map keyed by channel id, together with the fixture's allowed value range and
 * permitted units. setChannelValues is the one call that fills all three maps for a channel; the
 * single-field setters and getters then read or replace entries, and the getters fall back to min
 * and OHM for ids with no entry. No setter notifies listeners, so callers must invoke
 * triggerRefresh after editing. clear restores the defaults the constructor sets but keeps
 * registered listeners.
 */
package application.chartWindow.tabPanes.controls.shunt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ShuntState {

    /**
     * TreeMap keys make getChannelIds return ids in sorted string order; the returned key set is a
     * live view that changes as channels are added or cleared.
     */
    private final Map<String,String> channelIdNameMap = new TreeMap<>();
    private final Map<String,Integer> channelShuntValues = new TreeMap<>();
    private final Map<String, ShuntUnit> channelUnits = new TreeMap<>();

    /**
     * The defaults of 1 and 999 are restored by clear; setFixtureCapabilities overwrites them
     * without checking that min <= max.
     */
    private int min = 1;
    private int max = 999;

    /**
     * A TreeSet of enum constants iterates in declaration order, from MICRO_OHM through to ERROR.
     */
    private final Set<ShuntUnit> permittedUnits = new TreeSet<>();

    private final List<ShuntStateRefreshListener> refreshListeners = new ArrayList<>();

    public ShuntState(){
        super();
        permittedUnits.addAll(Arrays.asList(ShuntUnit.values()));
    }

    public String getChannelName(String id){
        return channelIdNameMap.get(id);
    }

    public Set<String> getChannelIds(){
        return channelIdNameMap.keySet();
    }

    public Integer getChannelShuntValue(String channelId){
        // A channel never given a value reports the current min, for example 1 right after clear.
        return channelShuntValues.getOrDefault(channelId,min);
    }

    public void setChannelShuntValue(String channelId,Integer value){
        channelShuntValues.put(channelId,value);
    }

    public String getChannelUnitDisplayValue(String channelId){
        return channelUnits.getOrDefault(channelId,ShuntUnit.OHM).getDisplayValue();
    }

    public void setChannelUnit(String channelId,String unitDisplayValue){
        // A display string that matches no unit stores ERROR rather than failing.
        channelUnits.put(channelId, ShuntUnit.fromDisplayValue(unitDisplayValue));
    }

    public String getChannelUnitXmlUnit(String channelId){
        return channelUnits.getOrDefault(channelId,ShuntUnit.OHM).getXmlId();
    }

    public void setChannelValues(String channelId,String channelName,Integer shuntValue,String xmlUnit){
        this.setChannelValues(channelId,channelName,shuntValue,ShuntUnit.fromXmlId(xmlUnit));
    }

    public void setChannelValues(String channelId, String channelName, Integer shuntValue, ShuntUnit unit){
        channelIdNameMap.put(channelId,channelName);
        channelShuntValues.put(channelId,shuntValue);
        channelUnits.put(channelId,unit);
    }

    public void setFixtureCapabilities(int min,int max,Set<ShuntUnit> permittedUnits){
        this.min = min;
        this.max = max;
        this.permittedUnits.clear();
        this.permittedUnits.addAll(permittedUnits);
    }


    public int getMin(){
        return min;
    }

    public int getMax(){
        return max;
    }

    public Set<ShuntUnit> getPermittedUnits() {
        // Returns the live set, so a caller that changes it alters this state directly.
        return permittedUnits;
    }

    public void clear(){
        min = 1;
        max = 999;
        channelIdNameMap.clear();
        channelShuntValues.clear();
        channelUnits.clear();
        permittedUnits.clear();
        permittedUnits.addAll(Arrays.asList(ShuntUnit.values()));
    }

    public void addShuntStateRefreshListener(ShuntStateRefreshListener listener){
        refreshListeners.add(listener);
    }

    public void triggerRefresh(){
        refreshListeners.forEach(ShuntStateRefreshListener::stateRefreshed);
    }

    @Override
    public String toString() {
        return "ShuntState{" +
                "channelIdNameMap=" + channelIdNameMap +
                ", channelShuntValues=" + channelShuntValues +
                ", channelUnits=" + channelUnits +
                ", min=" + min +
                ", max=" + max +
                ", permittedUnits=" + permittedUnits +
                '}';
    }

    public interface ShuntStateRefreshListener{
        void stateRefreshed();
    }

}
