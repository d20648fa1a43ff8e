/*
 * Maps group numbers to sample-time strings and reports whether every group uses the same time.
 */
package application.chartWindow.tabPanes.controls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class GroupSampleTimes{
	public Map<Integer, String> groupSampleTimes;
	
	public GroupSampleTimes(){
		groupSampleTimes = new HashMap<Integer, String>();
	}
	
	/**
	 * Stores the caller's map itself, so later add calls change that map.
	 */
	public GroupSampleTimes(Map<Integer, String> groupSampleTimes){
		this.groupSampleTimes = groupSampleTimes;
	}
	
	public int numberGroups(){
		return groupSampleTimes.size();
	}
	
	public boolean isAllGroupsSameTime(){
		// Collects the distinct values. For example, {1:"10", 2:"10"} gives one value and returns
		// true, while an empty map gives none and returns false.
		TreeSet<String> uniqueSet = new TreeSet<String>();
		Iterator<Map.Entry<Integer, String>> it = groupSampleTimes.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, String> entry = it.next();
			uniqueSet.add(entry.getValue());
		}
		if(uniqueSet.size() == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * A repeated group number replaces that group's earlier time.
	 */
	public void add(int groupNumber, String sampleTime){
		groupSampleTimes.put(groupNumber, sampleTime);
	}
}
