/*
 * Decodes a packed stream of channel-group records into per-group buffer lists, with one list per
 * group and one double buffer per enabled channel. The constructor allocates the lists.
 * copyFromByteBuffer then walks the byte buffer record by record, updates each channel's most
 * recent value, and writes the sample into the list chosen by the group's sorted id at that list's
 * current row. A list built with no groups serves as the shutdown marker, which isShutdownList
 * recognises.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

// Holds one SourceDataBufferList per channel group, filled from the incoming stream data

public class SourceDataGroupList {

	private final SourceDataBufferList outerGroupBufferList[];
	private final int groupCount;
	private final ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList;
	
	

	public SourceDataGroupList(
			ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList,
			long startRecordNum, int [] groupStripes,
			LinkedBlockingQueue<SourceDataGroupList> returnQ) {

		this.channelGroupList =  channelGroupList;
		groupCount = channelGroupList.size();
		outerGroupBufferList = new SourceDataBufferList[getGroupCount()];
		for (int i = 0; i < getOuterGroupBufferList().length; i++) {
			// Each group gets one buffer per enabled channel with room for groupStripes[i]
			// doubles, so groupStripes needs at least as many entries as channelGroupList.
			getOuterGroupBufferList()[i] = SourceDataBufferList.newSourceDataBufferList(channelGroupList.get(i).getDetailsDeviceEnabledList().size(), 
					startRecordNum, groupStripes[i], SourceDataBuffer_double.dataElementByteSize, null);
		}		
	}


	public static SourceDataGroupList newSourceDataGroupList(
			ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList, 
			long startRecordNum, int [] groupStripes,
			LinkedBlockingQueue<SourceDataGroupList> returnQ) {

	    SourceDataGroupList retVal;
	    
	    
	    retVal = new SourceDataGroupList(channelGroupList, startRecordNum, groupStripes, returnQ);
		return retVal;
	}

	public void setBuffers(ByteBuffer bb) {
		
	}

	/**
	 * A deviceGroupId of -1 means every record starts with a short group id; any other value fixes
	 * the group for all records. Each channel takes one byte if digital or four if not, so a
	 * record holding two analog channels and one digital channel spans 2+4+4+1 = 11 bytes.
	 */
	public void copyFromByteBuffer(ByteBuffer bb, int deviceGroupId, int groupIdLimit) {
		
		double value;
		int groupCount = getGroupCount();
		// Holds the next row to write in each sorted group's list, starting at zero on every call.
		int [] bufferListIndx = new int[groupCount];
		boolean getGroupFromBuffer = (deviceGroupId == -1);
		
		while (bb.hasRemaining()) {
			if (getGroupFromBuffer) {
				deviceGroupId =  bb.getShort();
			}
	    	if (deviceGroupId == -1) {
	    		// saw shutdown marker in data
	    		break;
	    	}
	    	
	    	if (deviceGroupId >= groupIdLimit){
	    		// data for a group that is not part of our data range; step over its record
	    		StreamHeaderBaseData.ChannelGroup skipGroup = getChannelGroupByDeviceGroupId(deviceGroupId);
	    		// With a fixed out-of-range group or an unknown id there is no way to find the
	    		// record length, so decoding stops.
	    		if (!getGroupFromBuffer || skipGroup == null) {
	    			break;
	    		}
	    		for (ChannelInfoRecord skipCir : skipGroup.getDetailsDeviceEnabledList()) {
	    			int skipBytes = skipCir.getScalableUnits().isTypeDigital ? 1 : 4;
	    			// Clamped to the limit so a truncated final record cannot move the position
	    			// past the end.
	    			bb.position(Math.min(bb.limit(), bb.position() + skipBytes));
	    		}
	    		continue;
	    	}
	    	
	        StreamHeaderBaseData.ChannelGroup channelGroup = getChannelGroupByDeviceGroupId(deviceGroupId);
			ArrayList<ChannelInfoRecord> cirDetailsList = channelGroup.getDetailsDeviceEnabledList();		
			// The first channel's sorted id picks which buffer list receives this group's samples.
			int sortedGroupId = cirDetailsList.get(0).getSortedGroupId();
		
			// now we loop through each channel in the group, saving the values

            int noElements = cirDetailsList.size();
            
            
            for (int elementIdx = 0; elementIdx <  noElements; elementIdx++) {
            	ChannelInfoRecord cir = cirDetailsList.get(elementIdx);

        		boolean isDigital = cir.getScalableUnits().isTypeDigital;

            	if (isDigital) {
					byte b = bb.get();
					if (b ==  Byte.MIN_VALUE) {
						value = ChannelInfoRecord.NoValueAvailable;
					} else {
	            		value = b;
	            	}
				} else {
					// A tail shorter than four bytes loses one byte for each remaining analog
					// channel and stores nothing for that channel.
					if (bb.limit() - bb.position() < 4) {
						if (bb.hasRemaining()) {
							// bb has an orphaned 1-3 bytes at end of buffer, so discard one of them
							bb.get();
						}
						continue; // too few bytes left for this channel's value
					}
					int i = bb.getInt();
					if (i == Integer.MIN_VALUE) {
						value = ChannelInfoRecord.NoValueAvailable;
					} else {
						value = i;
					}
				}
                cir.setMostRecentNewValue(value);
                getOuterGroupBufferList()[sortedGroupId].getSourceDataBuffer(elementIdx).setValue(bufferListIndx[sortedGroupId], value);

            }

            for (ChannelInfoRecord cir: cirDetailsList) {
                cir.updateMostRecentValue();
			}
			// The row advances once per record, after all of its channels are stored.
			bufferListIndx[sortedGroupId]++;
		}
	}

	private StreamHeaderBaseData.ChannelGroup getChannelGroupByDeviceGroupId(int deviceGroupId) {
	
	    // Linear search in which the first group with a matching groupId wins; returns null if
	    // none match.
	    for (StreamHeaderBaseData.ChannelGroup channelGroup : channelGroupList) {
	    	if (channelGroup.groupId == deviceGroupId) {
	    		return channelGroup;
	    	}
		}
		return null;
	}
	
	public static SourceDataGroupList newShutdownBuffer(ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList) {
		int groupCount = channelGroupList.size();
		int [] groupStripes = new int [groupCount];
		SourceDataGroupList outerGroupBufferList;
		
		// An empty group list gives zero buffer lists, which isShutdownList treats as the marker.
		outerGroupBufferList = 	new SourceDataGroupList(new ArrayList<StreamHeaderBaseData.ChannelGroup>(), -1, groupStripes, null);
		return outerGroupBufferList;
	}

	public boolean isShutdownList() {
		return (getOuterGroupBufferList().length == 0);
	}

	public void returnToQ() {
	}

	private int getGroupCount() {
		return groupCount;
	}

	public SourceDataBufferList[] getOuterGroupBufferList() {
		return outerGroupBufferList;
	}


}
