/*
 * Reads fixed-size blocks across the segments described by a FileSource.ReadSolution, with one
 * StreamFileSet per segment. solutionIdx selects the current segment, and solution.startArray
 * holds each segment's read position; getNextBlock and skipBy advance these positions in place,
 * which changes the solution object passed in. When a block crosses a segment boundary,
 * getNextBlock reads the tail of one segment and fills the rest from the next. endOfData is set
 * once the segments run out, and initialise resets only the index and that flag.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import dataSource.concertina.ChannelConcertinaBucketList;
import dataSource.concertina.ConcertinaBucket;

import java.util.ArrayList;
import java.util.List;

public class DataStreamView {
    ArrayList<ChannelInfoRecord> requestedChannels ;
    FileSource.ReadSolution solution ;
    StreamFileSet[] inList ;
    int solutionIdx = 0;
    private boolean endOfData = false;


    public DataStreamView( ArrayList<ChannelInfoRecord> requestedChannels,
                    FileSource.ReadSolution solution,
                    StreamFileSet[] inList){
        initialise(requestedChannels, solution,inList);
    }

    public void initialise(ArrayList<ChannelInfoRecord> requestedChannels,
                           FileSource.ReadSolution solution,
                           StreamFileSet[] inList) {
        this.requestedChannels = requestedChannels;
        this.solution = solution;
        this.inList = inList;
        solutionIdx = 0;
        setEndOfData(false);
    }

    /**
     * Returns up to blockSize samples per requested channel. solutionIdx must still be within
     * startArray, because it is indexed without a check.
     */
    public SourceDataBufferList getNextBlock(int blockSize){
        SourceDataBufferList retVal = null;

        // Short-read path, taken when a full block from the current position would pass foundStart
        // + lenArray[solutionIdx]; e.g. start 900, blockSize 200, foundStart 0, len 1000 gives
        // 1100 > 1000.
        if ( solution.startArray[solutionIdx] + blockSize > solution.foundStart + solution.lenArray[solutionIdx]){
            // Do a short read as we run off the end of the block
            retVal = inList[solutionIdx].readData(
                    requestedChannels,solution.startArray[solutionIdx], 0, (int)blockSize);

            // Channel 0's valid length stands for every channel, and the position advances by what
            // was actually read.
            int numElementsRead = retVal.getSourceDataBuffer(0).getValidDataElementLen();
            solution.startArray[solutionIdx] += numElementsRead ;
            solutionIdx++;

            // Continues into the next segment only if one exists and its start position is
            // positive; otherwise this is the end of the data.
            if ( solutionIdx < solution.startArray.length &&
                 solution.startArray[solutionIdx] > 0  ){
                // e.g. blockSize 200 with 100 read from the first segment leaves 100 to take from
                // the next.
                int remaining = (int)blockSize - retVal.getSourceDataBuffer(0).getValidDataElementLen();
                SourceDataBufferList buff2 = inList[solutionIdx].readData(
                        requestedChannels, solution.startArray[solutionIdx], 0, (int)remaining);
                if(buff2.getSourceDataBuffer(0).getValidDataElementLen() < remaining){
                    setEndOfData(true);
                }

                // Advances by the requested count even when buff2 returned fewer samples.
                solution.startArray[solutionIdx] += remaining ;

                // Appends the next segment's samples after the first segment's valid ones in each
                // channel, raising that channel's valid length by one per sample; each channel's
                // array must hold at least blockSize elements.
                int idx = retVal.getSourceDataBuffer(0).getValidDataElementLen();
                for(int i=0;i<remaining;i++) {
                    for (int j = 0; j < requestedChannels.size(); j++) {
                        retVal.bufferList.get(j).getData()[idx + i] = buff2.bufferList.get(j).getData()[i];

                        retVal.bufferList.get(j).setValidDataElementLen(retVal.bufferList.get(j).getValidDataElementLen() + 1);

                    }
                }

            } else { // This is the end of the data!
                setEndOfData(true);
            }

        } else { // simple you can read solution.startArray[solutionIdx] without going over the end!
            retVal = inList[solutionIdx].readData(
                    requestedChannels,solution.startArray[solutionIdx], 0, (int)blockSize);
            int numElementsRead = retVal.getSourceDataBuffer(0).getValidDataElementLen();
            // The following check adds datasetStartRecNo to turn this segment-relative position
            // into a record number before comparing it with the segment end.
            solution.startArray[solutionIdx] += numElementsRead ;

            // Now look do we need to swap to new Block ?
            // Or are we at the current end of the data
            if (solution.datasetStartRecNo + solution.startArray[solutionIdx] >= solution.foundStart + solution.lenArray[solutionIdx]) {
                // May be multiple Blocks for the entire read queue
                solutionIdx++;
                // Past the last segment there is nothing more to read.
                if (solutionIdx >= solution.startArray.length) {
                    setEndOfData(true);
                }
            }
         }

        if(endOfData){
            // Trims the block to the samples that lie before the end of the last segment used.
            correctValidElemLength(retVal);
         }

        return retVal;
    }

    /**
     * Uses the segment just left (solutionIdx-1), so solutionIdx must be at least 1. e.g.
     * datasetStartRecNo 0, start 1050, foundStart 0, len 1000 gives extra 50, which is taken off
     * every channel's valid length.
     */
    private void correctValidElemLength(SourceDataBufferList retVal) {
        int solIdx = solutionIdx -1;
        long extra = solution.datasetStartRecNo + solution.startArray[solIdx]
                - (solution.foundStart + solution.lenArray[solIdx]);
        List<SourceDataBuffer_double> bufferList = retVal.bufferList;
        for(int i=0;i<bufferList.size();i++) {
            SourceDataBuffer_double sdb = bufferList.get(i);
            int validElemLength = sdb.getValidDataElementLen();
            validElemLength = (int)(validElemLength - extra);
            sdb.setValidDataElementLen(validElemLength);

        }

    }

    public SourceDataBufferList getBlockAt(long startRecNo, int blockSize){
        SourceDataBufferList retVal = null;
        return retVal;
    }

    /**
     * Moves the read position forward by blockSize without reading; the test compares startArray
     * plus blockSize with lenArray of the current segment.
     */
    public void skipBy(int blockSize) {
        if ( solution.startArray[solutionIdx] + blockSize > solution.lenArray[solutionIdx]){
            // Skipping runs off the end of the block
            solutionIdx++;
            if ( solutionIdx < solution.startArray.length ) {
                // Carries the overshoot into the next segment; e.g. len 1000, start 950, blockSize
                // 100 adds 100 - 50 = 50 to the next segment's start.
                int remainig = (int) (blockSize - (solution.lenArray[solutionIdx-1] - solution.startArray[solutionIdx-1]));
                solution.startArray[solutionIdx] += remainig ;
            } else { // This is the end of the data!
                setEndOfData(true);
            }
        } else { // simple you can skip within the current block without going over the end!
            solution.startArray[solutionIdx] += blockSize ;

            // Landing exactly on the segment end also moves on to the next segment.
            if( solution.startArray[solutionIdx] >= solution.lenArray[solutionIdx]) {
                solutionIdx++;
                if (solutionIdx >= solution.startArray.length ) {
                    setEndOfData(true);
                }
            }
        }
    }

    /**
     * Returns the index of the first bucket whose inclusive range contains rangeStart, or -1 when
     * the list is null or no bucket matches. It uses none of this view's state.
     */
    public int getRangeCacheIndex(ChannelConcertinaBucketList groupFirstBucketList, long rangeStart) {
        if(groupFirstBucketList == null){
            return -1;
        }
        ChannelConcertinaBucketList groupStartList = groupFirstBucketList;
        for(int i=0;i<groupStartList.channelConcertinaBuckets.size();i++){
            ConcertinaBucket cb = groupStartList.channelConcertinaBuckets.get(i);
            if(cb.rangeStart <= rangeStart && cb.rangeEnd >= rangeStart){
                return i;
            }
        }
        return -1;
    }

    public long getNextRangeStart() {
        // foundStart, plus the full lengths of segments already passed, plus the offset in the
        // current segment; e.g. foundStart 0, lens {1000, 500}, solutionIdx 1, startArray[1] 200
        // gives 1200.
        long retVal = solution.foundStart;
        int i=0;
        while ( i < solutionIdx ){
            retVal += solution.lenArray[i++];
        }
        // After the last segment only the summed lengths count.
        if ( solutionIdx < solution.startArray.length ){
            retVal += solution.startArray[solutionIdx];
        }
        return retVal;
    }

    public boolean isEndOfData() {
        return endOfData;
    }

    private void setEndOfData(boolean endOfData) {
        this.endOfData = endOfData;
    }

}
