/*
 * Wraps a file source as a read-only view and serves data requests through one background thread
 * fed by a blocking queue. The main constructor builds the wrapped source, records its device
 * details and starts that thread; requestData and readData put ReadRequestBlocks on the queue, and
 * the thread hands each one to the source's readData until it takes a block whose return queue is
 * null. A dummy view, built by the boolean constructor, starts no thread and answers each request
 * at once with a no-data buffer. Saves run on threads of their own, and shutdown stops the reader
 * before calling deleteAll on the source when deleteOnClose is set.
 */
package dataSource;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.StreamFileIndex;

import norroRen.DeviceInfoBase;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import src.com.quarch.utils.stats.CacheStats;

public class StreamSourceView {

    /**
     * Set only by the one-argument constructor; when true, readData answers on the caller's thread
     * instead of queuing.
     */
    private boolean isDummy = false;

    /**
     * Represents the currently selected File source and the selected index ranges from within it
     */
    public FileSource roFileSource = null;

    /**
     * Locked while the constructor builds the source and starts the read thread, then set free.
     */
    public BufferStatus status = new BufferStatus();

    private GroupedSourceDataBufferLists groupedDataBufferList = null;

    private boolean deleteOnClose = false;
    DeviceChannels deviceChannels;

    /**
     * Queues a stop block and waits for the read thread to end; the queue is first in first out,
     * so requests queued before it are still served first.
     */
    private void shutdownReadRequestTask() {
        ReadRequestBlock rrb = new ReadRequestBlock();
        // The range fields are set to -1, but the read thread checks only returnQ.
        rrb.reqStart = -1;
        rrb.reqEnd = -1;
        rrb.reqLen = -1;
        // a null return queue tells the read request thread to terminate
        rrb.returnQ = null;

        try {
            readRequestQ.put(rrb);
            // join blocks the caller until the thread has ended; if interrupted, the stack trace
            // is printed and the method returns without waiting further.
            readRequestTask.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public StreamSourceView(DeviceChannels deviceChannels, FileSource baseFileSource,
                            int zoomLevel, boolean deleteOnClose) {
        this.deviceChannels = deviceChannels;
        this.status.setLocked();

        FileSource localBaseFileSource = null;

        this.setDeleteOnClose(deleteOnClose);

        // A base file set without a stream file index is reopened from its archive path; if that
        // throws, localBaseFileSource stays null.
        if (baseFileSource.fileSet.getStreamFileIndex() != null) {
            localBaseFileSource = baseFileSource;
        } else {
            try {
                localBaseFileSource = new FileSource(baseFileSource.fullArchivePath, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The source is set before the thread starts so that the requests it takes can find it;
        // the thread skips requests while the source is null.
        this.setRoFileSource(createFileSource(localBaseFileSource));
        createReadRequestTask();

        this.status.setFree();

    }

    /**
     * Returns one SourceDetails per indexed file set, in the set's order; a set with no first
     * index record gets 0, 0, -1 and Long.MAX_VALUE as its sample period.
     */
    public SourceDetails[] getDetails() {
        StreamFileSet fileSet = this.roFileSource.fileSet;
        SourceDetails[] retVal = new SourceDetails[fileSet.indexedFileSets.size()];

        int i = 0;
        for (IndexedFileSet ifs : fileSet.indexedFileSets) {
            StreamFileIndex streamFileIndex = ifs.getStreamFileIndex();

            if (streamFileIndex.firstIndexRecord != null) {
                retVal[i] = new SourceDetails(streamFileIndex.getFirstRecordNumber(),
                        streamFileIndex.getLastRecordNumber(), streamFileIndex.getLastRecNoStamp()[0],
                        streamFileIndex.header.getSamplePeriod_nS());
            } else {
                retVal[i] = new SourceDetails(0, 0, -1, Long.MAX_VALUE);
            }
            i++;
        }
        return retVal;
    }

    public long getFirstRecordNumber() {
        return getRoFileSource().getFirstRecordNumber();
    }

    public long getLastRecordNumber() {
        return getRoFileSource().getLastRecordNumber();
    }

    public long[] getLastRecNoStamp() {
        return getRoFileSource().getLastRecNoStamp();
    }

    /**
     * Both sample period getters read the header of the source's stream file index, in
     * microseconds and nanoseconds.
     */
    public int getSamplePeriodUS() {
        return getRoFileSource().getStreamFileIndex().header.getSamplePeriod_uS();
    }

    public long getSamplePeriod_nS() {
        return getRoFileSource().getStreamFileIndex().header.getSamplePeriod_nS();
    }

    /**
     * Here we create a file source based on the specified base
     * and record its device details.
     *
     * @param baseFileSource the source to wrap
     * @return the new file source
     */

    private FileSource createFileSource(FileSource baseFileSource)
    {
        // Wraps the base with this view's device channels, copies the device and fixture names
        // from the base's file set, and rebuilds deviceInfoBase from them.
        FileSource retVal = null;

        retVal = new FileSource(deviceChannels, baseFileSource);
        retVal.deviceName = baseFileSource.fileSet.getDeviceName();
        retVal.fixtureNameString = baseFileSource.fileSet.getFixtureName();
        setDeviceDetails(retVal.deviceName, retVal.fixtureNameString);
        return retVal;
    }


    private DeviceInfoBase deviceInfoBase;

    private void setDeviceDetails(String deviceName, String fixtureNameString)
    {
        deviceInfoBase = new DeviceInfoBase(deviceName, fixtureNameString);
    }

    public DeviceInfoBase getDeviceDetails()
    {
        return deviceInfoBase;
    }


    /**
     * No source or read thread is made and the deleteOnClose argument is not stored, so it stays
     * false and shutdown has no thread to stop.
     */
    public StreamSourceView(boolean deleteOnClose)
    {
        isDummy = true;
    }

    public boolean getIsDummy()
    {
        return isDummy;
    }


    /**
     * This is the sanctioned way to request the data buffer.
     * It does this by adding a request to the Q. That will be
     * read on a thread of its own.
     *
     * @param rrb - The specification of the data we want
     * @return always true
     */

    public boolean requestData(ReadRequestBlock rrb)
    {
        // Returns true whatever happens to the request.
        readData(rrb);
        return true;
    }

    /**
     * LinkedBlockingQueue is unbounded here, so put does not wait for room; a dummy view adds the
     * no-data buffer straight to the request's return queue.
     */
    public void readData(ReadRequestBlock rrb) {
        if (!isDummy) {
            try {
                readRequestQ.put(rrb);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            rrb.returnQ.add(GroupedSourceDataBufferLists.createNoDataForRangeBuffer());
        }
    }


    private Thread readRequestTask = null;
    /**
     * Static, so thread names count up across all views, for read and save threads alike.
     */
    private static int threadNumber = 0;
    /**
     * Carries requests from callers to the read thread in arrival order; a block with a null
     * returnQ stops the thread.
     */
    LinkedBlockingQueue  <ReadRequestBlock> readRequestQ = new LinkedBlockingQueue<ReadRequestBlock>();

    private void createReadRequestTask() {

        String name = "SSVReadReq-" + Integer.toString(threadNumber++);

        readRequestTask = new Thread(new Runnable() {

            @Override
            public void run() {

                boolean terminateThread = false;

                // take waits until a block arrives; an interrupt is printed and the loop goes on,
                // so only the stop block ends it.
                while (!terminateThread) {
                    try {
                        ReadRequestBlock rrb = readRequestQ.take();
                        if(rrb.returnQ == null) {
                            terminateThread = true;
                        } else {
                            if(getRoFileSource() != null)
                            {
                                // The request is stamped with this thread's name before the source
                                // reads it.
                                rrb.requester = name;
                                getRoFileSource().readData(rrb);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, name);
        readRequestTask.start();
    }

    /**
     * Does nothing for a dummy view, whose readRequestTask is null.
     */
    public void shutdownNoDelete()
    {
        if(readRequestTask != null)
        {
            shutdownReadRequestTask();
        }
    }



    /**
     * The reader is stopped first, so no queued read is running when deleteAll is called.
     */
    public void shutdown() {
        shutdownNoDelete();

        if(getRoFileSource() != null && this.isDeleteOnClose()) {
            getRoFileSource().deleteAll();
        }
    }


    private Thread saveAsThread = null;

    /**
     * Each call starts a new thread and saveAsThread holds only the latest one; on it the save,
     * then the cache statistics file, then setComplete(true) run in that order, so complete marks
     * the end of both.
     */
    public void saveRangeAs(SaveDataStructList saveDataStructList) {
        saveAsThread = null;

        saveAsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                getRoFileSource().saveRangeAs(saveDataStructList);
                saveStatsCache(saveDataStructList);
                saveDataStructList.setComplete(true);

            }
        }, "SSVGSave-" + Integer.toString(threadNumber++));
        saveAsThread.start();
    }

    @Deprecated
    public void saveRangeAs(SaveDataStruct saveDataStruct) {
        // Same as the list form but saves a single structure, writes no cache statistics, and
        // marks completion with setComplete().
        saveAsThread = null;

        saveAsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                getRoFileSource().saveRangeAs(saveDataStruct);
                saveDataStruct.setComplete();
            }
        }, "SSVSave-" + Integer.toString(threadNumber++));
        saveAsThread.start();
    }
    /**
     * The argument is not read; the cache statistics range file is written only when CacheStats is
     * enabled.
     */
    private void saveStatsCache(SaveDataStructList saveDataStructList)
    {
        if(CacheStats.getInstance().isEnabled()) {
            CacheStats.getInstance().saveCacheStatsRangeFile();
        }
    }

    public boolean isDeleteOnClose() {
        return deleteOnClose;
    }

    public void setDeleteOnClose(boolean deleteOnClose) {
        this.deleteOnClose = deleteOnClose;
    }

    public GroupedSourceDataBufferLists getDataBufferList() { return groupedDataBufferList; }
    public void setDataBufferList(GroupedSourceDataBufferLists groupedDataBufferList) { this.groupedDataBufferList = groupedDataBufferList; }

    /**
     * Returns an empty string when no source is set.
     */
    public String getDeviceName() {
        if(getRoFileSource() == null)
        {
            return "";
        }
        return getRoFileSource().deviceName;
    }

    public FileSource getRoFileSource() {
        return roFileSource;
    }

    public void setRoFileSource(FileSource roFileSource) {
        this.roFileSource = roFileSource;
    }

    /**
     * True only when the last record number is above zero, so a source whose last record is 0
     * reports no data.
     */
    public boolean isHasData()
    {
        return getLastRecordNumber() > 0;
    }
}
