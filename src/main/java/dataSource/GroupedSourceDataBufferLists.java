/*
 * Carries an array of SourceDataBufferList slots together with an error code, the fastest sample
 * period in nanoseconds and a navigation command list. The static factories build one-slot
 * instances that hold a no-data-for-range buffer or a shutdown buffer.
 */
package dataSource;

import gartaLin.NavigationCommandsList;

// "grouped" means that the list is a list of SourceDataBufferList objects.
public class GroupedSourceDataBufferLists {
	 private SourceDataBufferList[] groupedList; // use get(), set(), clear(), and size() to work with it
	 public SourceDataBufferListErrorCode errorCode;
	 public long fastestSampleRate_nS;
	 public NavigationCommandsList dataCommandsList = null;
	 
	/**
	 * Slots start out null until set is called.
	 */
	public GroupedSourceDataBufferLists(int length) {
		this.setGroupedList(new SourceDataBufferList[length]);
	}
	
	public SourceDataBufferList[] getGroupedList() {
		return groupedList;
	}
	public void setGroupedList(SourceDataBufferList[] groupedList) {
		this.groupedList = groupedList;
	}
	
	/**
	 * An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public SourceDataBufferList get (int index) {
		return(this.groupedList[index]);
	}
	
	public void set (int index, SourceDataBufferList sdbl) {
		this.groupedList[index] = sdbl;
	}

	/**
	 * Empties every slot but keeps the array length and the other fields.
	 */
	public void clear(){
		for(int i = 0; i < this.groupedList.length; i++){
			set(i, null);
		}
	}
	
	public int size(){
		return (this.groupedList.length);
	}
	
	static public GroupedSourceDataBufferLists createNoDataForRangeBuffer() {
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(1);
		retVal.set(0,SourceDataBufferList.newNoDataForRangeBuffer() );
		return(retVal);
	}
	
	
	static public GroupedSourceDataBufferLists createShutdownGroup() {
		GroupedSourceDataBufferLists retVal = new GroupedSourceDataBufferLists(1);
		retVal.set(0,SourceDataBufferList.newShutdownBuffer() );
		return(retVal);
	}
	
}
