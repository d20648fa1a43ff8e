/*
 * Stores a device's channel records as a JavaFX observable list and adds channel-specific queries
 * over them. Every List and ObservableList method delegates to observableList, a synchronized
 * wrapper around an observable view of the baseList ArrayList. Listeners registered here therefore
 * see every change made through this class. The extra methods disable channels by string id,
 * collect disabled ids and group names, look records up by group and name or by device group, and
 * choose the sort group with the fastest non-sparse sample time.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import sparseData.SparseDataInFile;

public class DeviceChannels implements ObservableList<ChannelInfoRecord> {
	
	private List<ChannelInfoRecord> baseList = new ArrayList<ChannelInfoRecord>();
	private ObservableList<ChannelInfoRecord> baseObvList = FXCollections.observableList(baseList);
	/**
	 * The three fields share one storage: changes through observableList land in baseList and fire
	 * events from baseObvList.
	 */
	private ObservableList<ChannelInfoRecord> observableList = FXCollections.synchronizedObservableList(baseObvList);

	public DeviceChannels() {
		super();
	}
	
	/**
	 * Joins group and name with a single space and keeps their case, e.g. group "Engine" and name
	 * "RPM" give "Engine RPM".
	 */
	public static String makeGNKey(String group, String name) {
		return (group+" "+name);
	}
	
	/**
	 * Reads the group through getGroup() but the name straight from the name field.
	 */
	public static String makeGNKey(ChannelInfoRecord channelInfoRecord) {
		return makeGNKey(channelInfoRecord.getGroup(), channelInfoRecord.name);
	}
	
	/**
	 * Collects the string ids of records whose enabled flag is false, in list order; the result is
	 * empty when every channel is enabled.
	 */
	public ArrayList< DeviceChannelStringId	> getDisabledChannels() {
		ArrayList< DeviceChannelStringId	> retVal = new ArrayList<DeviceChannelStringId	>();
		for(ChannelInfoRecord cir : this.observableList) {
			if(cir.isEnabled() == false) {
				retVal.add(cir.getStringId());
			}
		}
		return(retVal);
	}
	
	/**
	 * Trace: records with sample times 1000 (sort group 2), 500 (sort group 3, sparse) and 250
	 * (sort group 1) return 1. Sparse groups and times of zero or less never update the best. The
	 * strict less-than makes the first of equal times win. With no qualifying record the result
	 * stays 0.
	 */
	public int getFastestSampleTimeGroupIndex() {
		int retVal = 0;
		long fastestSampleTime = Long.MAX_VALUE;
		for(ChannelInfoRecord cir : this.observableList) {
			if(cir.getSampleTime_nS() < fastestSampleTime) {
				long smpleTime = cir.getSampleTime_nS();
				int sGroupId = cir.getSortedGroupId();
				if(SparseDataInFile.isSparseDataGroup(sGroupId) == false) {
					if(smpleTime>0) {
						fastestSampleTime = smpleTime;
						retVal = sGroupId;
					}
				}
			}
		}
		return(retVal);
	}
	
	/**
	 * Every record matching each id is disabled, so duplicate ids are harmless; a null list does
	 * nothing and no channel is ever re-enabled here.
	 */
	public void applyDisabledChannelList(ArrayList< DeviceChannelStringId	> channelDisableList) {
		if(channelDisableList != null) {
			for(DeviceChannelStringId strId : channelDisableList) {
				for(ChannelInfoRecord cir : this.observableList) {
					if(cir.stringIdMatches(strId)) {
						cir.setEnabled(false);
					}
				}
			}
		}
	}
	
	/**
	 * Each override below delegates to the synchronized observable wrapper, so changes notify
	 * listeners added through addListener.
	 */
	@Override
	public boolean add(ChannelInfoRecord e) {
		return observableList.add(e);
	}

	@Override
	public void add(int index, ChannelInfoRecord element) {
		observableList.add(index, element);
	}

	@Override
	public boolean addAll(Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends ChannelInfoRecord> c) {
		return observableList.addAll(index, c);
	}

	@Override
	public void clear() {
		observableList.clear();
	}

	@Override
	public boolean contains(Object o) {
		return observableList.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return observableList.containsAll(c);
	}

	@Override
	public ChannelInfoRecord get(int index) {
		return observableList.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return observableList.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return observableList.isEmpty();
	}

	@Override
	public Iterator<ChannelInfoRecord> iterator() {
		return observableList.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return observableList.lastIndexOf(o);
	}

	@Override
	public ListIterator<ChannelInfoRecord> listIterator() {
		return observableList.listIterator();
	}

	@Override
	public ListIterator<ChannelInfoRecord> listIterator(int index) {
		return observableList.listIterator(index);
	}

	@Override
	public boolean remove(Object o) {
		return observableList.remove(o);
	}

	@Override
	public ChannelInfoRecord remove(int index) {
		return observableList.remove(index);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return observableList.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return observableList.retainAll(c);
	}

	@Override
	public ChannelInfoRecord set(int index, ChannelInfoRecord element) {
		return observableList.set(index, element);
	}

	@Override
	public int size() {
		return observableList.size();
	}

	@Override
	public List<ChannelInfoRecord> subList(int fromIndex, int toIndex) {
		return observableList.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return observableList.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return observableList.toArray(array);
	}

	@Override
	public void addListener(InvalidationListener listener) {
		observableList.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		observableList.removeListener(listener);
	}

	@Override
	public boolean addAll(ChannelInfoRecord... elements) {
		return observableList.addAll(elements);
	}

	@Override
	public void addListener(ListChangeListener<? super ChannelInfoRecord> listener) {
		observableList.addListener(listener);
	}

	@Override
	public void remove(int from, int to) {
		observableList.remove(from, to);
	}

	@Override
	public boolean removeAll(ChannelInfoRecord... elements) {
		return observableList.removeAll(elements);
	}

	@Override
	public void removeListener(ListChangeListener<? super ChannelInfoRecord> listener) {
		observableList.removeListener(listener);
	}

	@Override
	public boolean retainAll(ChannelInfoRecord... elements) {
		return observableList.retainAll(elements);
	}

	@Override
	public boolean setAll(ChannelInfoRecord... elements) {
		return observableList.setAll(elements);
	}

	@Override
	public boolean setAll(Collection<? extends ChannelInfoRecord> col) {
		return observableList.setAll(col);
	}


	/**
	 * Goes through add, so registered listeners are notified of the new record.
	 */
	public void addInfoRecord(ChannelInfoRecord ci) {
		this.add(ci);
	}
	
	/**
	 * Returns group names lower-cased and without repeats, in first-seen order, e.g. "Engine" then
	 * "ENGINE" yields just "engine". It iterates the underlying ArrayList, which holds the same
	 * elements as the wrapper.
	 */
	public ArrayList <String> getGroupNames() {
		ArrayList <String> groupNames = new ArrayList<String>();
		for(ChannelInfoRecord cir : baseList) {
			if(! groupNames.contains(cir.getGroup().toLowerCase())) {
				groupNames.add(cir.getGroup().toLowerCase());
			}
		}
		return(groupNames);
	}
	
	/**
	 * Returns the first record whose group and name both match ignoring case, or null when none
	 * does.
	 */
	public ChannelInfoRecord getByGroupAndName(String chGrp, String chName) {
		for(ChannelInfoRecord cir : this.observableList) {
			if(cir.getGroup().equalsIgnoreCase(chGrp) && cir.getName().equalsIgnoreCase(chName)) {
				return(cir);
			}
		}
		return(null);
	}
	
	/**
	 * Builds a new list of matching records in list order; it is empty when no record has that
	 * device group id.
	 */
	public List<ChannelInfoRecord> getByDeviceGroup(int deviceGrp) {
		List<ChannelInfoRecord> deviceGrpCIRs = new ArrayList<ChannelInfoRecord>();
		for(ChannelInfoRecord cir : this.observableList) {
			if(cir.getDeviceGroupId() == deviceGrp) {
				deviceGrpCIRs.add(cir);
			}
		}
		return(deviceGrpCIRs);
	}
	
	/**
	 * Counts distinct device group ids, e.g. ids 0, 0 and 2 give 2; an empty list gives 0.
	 */
	public int numDeviceGroups() {
		Set<Integer> deviceGroups = new HashSet<Integer>();
		for(ChannelInfoRecord cir : this.observableList) {
			int cirDeviceGroup = cir.getDeviceGroupId();
			if(! deviceGroups.contains(cirDeviceGroup)) {
				deviceGroups.add(cirDeviceGroup);
			}
		}
		return(deviceGroups.size());
	}
}
