/*
 * Carries one data read request: the channels wanted, the record range and length, the zoom level,
 * and the queue on which grouped results are returned. A block can be reused by calling initialise
 * again, which overwrites the request fields and resets calculatedEnd and statsFlag.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import gartaLin.NavigationCommandsList;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ReadRequestBlock{
    /**
     * Copy of the device channels; kept from the previous request when the new set has the same
     * size and all its members are already present.
     */
    public ArrayList<ChannelInfoRecord> requestedChannels;
    public long reqStart;               // requested start of data
    public long reqEnd;                 // requested end of data
    public int reqLen;                  // requested amount of data
    public double zoomLevel;
    public boolean allowStretchToFill;
    public LinkedBlockingQueue<GroupedSourceDataBufferLists> returnQ;
    public NavigationCommandsList dcl;
    public String requester;
    
    public BufferDataStats[] bufferDataStats;
    /**
     * Reset to false by initialise.
     */
    public boolean statsFlag;
    public long calculatedEnd;          // record number, -1 until calculated
    
    /**
     * Leaves every field at its default; initialise must run before the block is used.
     */
    public ReadRequestBlock(){
    }
           
    /**
     * The result of initialise is not kept, so with no device channels the block keeps its default
     * field values.
     */
    public ReadRequestBlock(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int len, double zoomLevel, DeviceChannels deviceChannelsRef, 
            long startRecordNo, long endRecordNo, BufferDataStats[] bufferDataStats, NavigationCommandsList dcl){
        initialise(replyQ, len, zoomLevel, deviceChannelsRef, startRecordNo, endRecordNo, bufferDataStats, dcl);
    }
    
    /**
     * Returns false and changes nothing when deviceChannelsRef is empty. allowStretchToFill and
     * requester are not set here, so a reused block keeps their earlier values.
     */
    public boolean initialise(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int len, double zoomLevel, DeviceChannels deviceChannelsRef, 
            long startRecordNo, long endRecordNo, BufferDataStats[] bufferDataStats, NavigationCommandsList dcl){
        boolean retVal = false;
        if (deviceChannelsRef.size() != 0) {

            // check if we need to update the device channels reference in the block
            if (this.requestedChannels == null) {
                this.requestedChannels = new ArrayList<>(deviceChannelsRef);
            }else{
                if (this.requestedChannels.size() != deviceChannelsRef.size()) {
                    this.requestedChannels = new ArrayList<>(deviceChannelsRef);
                }else{
                    // Same size with a channel missing forces a fresh copy; the same channels in
                    // another order keep the old list and its order.
                    if (!this.requestedChannels.containsAll(deviceChannelsRef)){
                        this.requestedChannels = new ArrayList<>(deviceChannelsRef);
                    }
                }                    
            }

            this.reqStart = startRecordNo;
            this.reqEnd = endRecordNo;
            this.calculatedEnd = -1; 

            this.reqLen = len;
            this.zoomLevel = zoomLevel;

            this.returnQ = replyQ;
            this.dcl = dcl;

            this.bufferDataStats = bufferDataStats;
            this.statsFlag = false;
            retVal = true;
        }
        return retVal;        
    }
    
}
