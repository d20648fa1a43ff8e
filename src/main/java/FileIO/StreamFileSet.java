/*
 * Manages the on-disk file set of one recording, both when it is written and when it is read back.
 * For writing, it builds a base directory named from the recording name, or from the device name
 * and a timestamp, creates the .qps id file, notes, triggers and configuration there, and then
 * makes one IndexedFileSet per channel group in the stream header. For reading, it opens an
 * existing directory through its header and base index. Grouped writes and reads go to the
 * IndexedFileSet at the same position as the buffer list in the SourceDataGroupList. The
 * deprecated paths keep parallel per-file lists of locks, counts, out files and in files.
 * constrainedCopy exports a record range by copying the data files partly or whole, followed by
 * the sparse headers, annotations and ancillary files.
 */
package FileIO;

import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import application.QPSFile;
import application.configuration.Configuration;

import dataSource.SaveDataStruct;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDataGroupList;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;

import norroRen.DeviceInfoBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import javafx.beans.property.IntegerProperty;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.SizedRetireBuffer;
import src.com.quarch.utils.SizedRetireBufferList;

public class StreamFileSet {
    /**
     * Base data name handed to every IndexedFileSet created for writing.
     */
    private static final String defaultBaseDataName="data";
    /**
     * Every constructor points this at group 0's index, or at the index it is given, so the
     * deprecated accessors act on the first group.
     */
    @Deprecated
    private StreamFileIndex streamFileIndex;
    private String deviceName = null;
    /**
     * Index record that the deprecated writeDataList extends; it is closed and replaced with a
     * fresh one each time the output files are split.
     */
    private InternalIndexRecord currentIndexRecord;
    public InternalIndexRecord fileSetIndexRecord = null;
    /**
     * The four lists below are parallel: entry i of each belongs to the same channel file on the
     * deprecated paths.
     */
    private final List<String> fileBaseDir = new ArrayList<>();
    private final List<Semaphore> fileLocks = new ArrayList<>();
    private final List<StreamOutFile> outFiles = new ArrayList<>();
    private final List<DataInFileBase> inFiles = new ArrayList<>();

    /**
     * Cap of 134,217,728 records per data file; at 8 bytes per record that is 1,073,741,824 bytes.
     */
    public static final int maxDataRecordsPerFile = 128 * 1024 * 1024;
    /**
     * Records written to each current output file; an entry is reset to zero when its file is
     * split.
     */
    private int[] currentFileDataCount;
    static final String fileSeparator = AppProperties.fileSeparator;
    static final String fileNameSeparator = "_";
    /**
     * The index name and the export data directory name below share the same value.
     */
    static final String defaultIndexName = "data000";
    static final String defaultDataDirName = "data000";
    /**
     * Each record is one double of 8 bytes; record numbers are multiplied by this to get byte
     * offsets.
     */
    private static final int dataByteLength = 8;
    public String fullBaseDir = null;
    /**
     * One entry per channel group in header order; position i matches buffer list i of a
     * SourceDataGroupList.
     */
    public List<IndexedFileSet> indexedFileSets = new ArrayList<>();
    private ByteBuffer[] fileWriteByteBufferArray = null;
    private String fixtureNameString;
    private DeviceInfoBase deviceDetails;

    //
    //Used for writing data to file
    //
    public StreamFileSet(String directoryPath, String deviceName, DeviceInfoBase deviceInfoBase, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType) throws IOException {
        try {
            // Gives a second-resolution timestamp joined by dashes. Passing an empty recording
            // name makes initialise name the directory deviceName_timestamp and use the timestamp
            // as the recording name.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String dateTime = df.format(new Date(System.currentTimeMillis()));
            initialise(directoryPath, "", dateTime, deviceName, deviceInfoBase, streamHeader, useHeaderEntry, startingIndexType);
        }
        catch (IOException io) {
            // the caller's start of the recording fails, rather than writing to a half-made file set
            throw io;
        }
    }
    //
    //Used for writing data to file
    //
    public StreamFileSet(String directoryPath, String recordingName, String deviceName, DeviceInfoBase deviceInfoBase, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType) throws IOException {
        try {
            // Because dateTime is empty, an empty recordingName would give a directory named
            // deviceName followed by a bare underscore.
            String dateTime = "";
            initialise(directoryPath, recordingName, dateTime, deviceName, deviceInfoBase, streamHeader, useHeaderEntry, startingIndexType);
        }
        catch (IOException io) {
            // the caller's start of the recording fails, rather than writing to a half-made file set
            throw io;
        }
    }
    //
    //  Main initialisation for writing new data
    //
    public void initialise(String directoryPath, String recordingName, String dateTime, String deviceName, DeviceInfoBase deviceInfoBase, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType) throws IOException {
        // Must be set before createFileStructure, which writes the id file through deviceDetails.
        deviceDetails = deviceInfoBase;
        // With separator S, an empty name gives directoryPath S deviceName _ dateTime S, and
        // otherwise directoryPath S recordingName S; recordingName also names the .qps file.
        if (recordingName.isEmpty()) {
            fullBaseDir = directoryPath + fileSeparator + deviceName + "_" + dateTime + fileSeparator;
            recordingName = dateTime;
        }
        else {
            fullBaseDir = directoryPath + fileSeparator + recordingName + fileSeparator;
        }
        setDeviceName(deviceName);
        // The directory and its id files are made before the group file sets, which each receive
        // fullBaseDir.
        createFileStructure(fullBaseDir, recordingName);
        // Each group gets its own IndexedFileSet, told its group number i.
        for (int i = 0; i < streamHeader.getChannelGroupCount(); i++) {
            getIndexedFileSets().add(new IndexedFileSet(fullBaseDir, defaultBaseDataName, streamHeader, i, startingIndexType));
        }
        // With zero channel groups, get(0) throws IndexOutOfBoundsException.
        setStreamFileIndex(indexedFileSets.get(0).getStreamFileIndex());
    }

    //
    //  for reading data from file
    //
    public StreamFileSet(String directoryPath) throws IOException {
        fullBaseDir = directoryPath;
        // The header read from the directory lists one index file name per group, and that list
        // sets the group count below.
        StreamHeaderBase streamHeader = new StreamHeader_V2(directoryPath);
        StreamFileIndex baseFileIndex = new StreamFileIndex(defaultIndexName, directoryPath);
        // An invalid base index ends construction with an IOException that has no message, before
        // any group file set is opened.
        if(!baseFileIndex.isValid()) {
            throw new IOException();
        }
        for (int i = 0; i < streamHeader.indexFileNames.size(); i++) {
            getIndexedFileSets().add(new IndexedFileSet(fullBaseDir, streamHeader, i));
        }
        setStreamFileIndex(indexedFileSets.get(0).getStreamFileIndex());
    }

    /**
     * One read file per name; openDataFilesRO may rewrite entries of fileNames with the names
     * reported by the opened files.
     */
    public StreamFileSet(StreamFileIndex baseFileIndex, String[] fileNames) {
        initialise(baseFileIndex, fileNames, fileNames.length);
    }

    /**
     * Builds a new set over the same directory from another set's groups, copying its base path,
     * device name and fixture name.
     */
    public StreamFileSet(StreamFileSet fileSet) {
        int nGroups =  fileSet.getIndexedFileSets().size();
        // Must run first: it fills the device and fixture names into the source set from its .qps
        // file when the source has no device name, so the getters below see them.
        readFileSetIdInfo(fileSet);
        fullBaseDir = fileSet.fullBaseDir;
        setDeviceName(fileSet.getDeviceName());
        setFixtureName(fileSet.getFixtureName());
        for (int i = 0; i < nGroups; i++) {
            try {
                // A group whose IndexedFileSet throws is printed and left out, so every later
                // group moves down one position in the list.
                getIndexedFileSets().add(new IndexedFileSet(fileSet.getIndexedFileSets().get(i),i));
            }
            catch (IOException io) {
                //TODO handle properly
                io.printStackTrace();
            }
        }
        // Fails with IndexOutOfBoundsException if no group could be copied.
        setStreamFileIndex(getIndexedFileSets().get(0).getStreamFileIndex());
    }

    /**
     * Sets up one fair lock, one zero count and one base directory per file, in name order, and
     * then opens the files read-only.
     */
    private void initialise(StreamFileIndex baseFileIndex, String[] fileNames, int numElements) {
        setStreamFileIndex(baseFileIndex);
        currentFileDataCount = new int[numElements];
        currentIndexRecord = null;
        // This local hides the field, so the field fullBaseDir stays null on this path.
        String fullBaseDir = getStreamFileIndex().directoryPath;
        for (int i = 0; i < numElements; i++) {
            currentFileDataCount[i] = 0;
            // A fair semaphore with one permit makes each file's reads, writes and closes take
            // turns in arrival order.
            fileLocks.add(new Semaphore(1, true));
            String xfileBaseDir = DataInFileFactory.inferBaseDir(fileNames[i]); //TODO this needs to come from header
            // Each file's directory is the index directory plus the base inferred from the file
            // name, ending with a separator.
            fileBaseDir.add(fullBaseDir + xfileBaseDir + fileSeparator);
        }
        openDataFilesRO(fileNames);
    }

    /**
     * Returns the name of the first .qps file that listFiles yields, in the order listFiles
     * returns them, or null when there is none.
     */
    private String getArchiveName(String path) {
        String retVal = null;
        File dir = new File(path);

        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".qps");
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files != null && files.length > 0) {
            retVal = files[0].getName();
        }
        return retVal;
    }
    /**
     * Returns false if the directory already existed, because mkdirs then returns false, or if any
     * of the file steps throws.
     */
    private boolean createFileStructure(String fullBaseDir, String recordingName) {
        File dir = new File(fullBaseDir);
        boolean fileIOSuccess = dir.mkdirs();
        File notes = new File(fullBaseDir +  "notes.txt");
        File triggers = new File(fullBaseDir + "triggers.txt");

        // The id file is named recordingName.qps; createNewFile leaves an existing file unchanged.
        File fileSetId = new File(fullBaseDir + recordingName + "." + "qps");
        try {
            fileSetId.createNewFile();
            notes.createNewFile();
            triggers.createNewFile();
            // The configuration file is made in the new directory and reloaded before the device
            // details are written into the id file; an exception at any step skips all the steps
            // after it.
            Configuration.getInstance().createNewFile(fullBaseDir);
            Configuration.getInstance().loadConfig();
            deviceDetails.writeFileSetIdInfo(fileSetId);
        }
        catch (IOException io) {
            fileIOSuccess = false;
        }
        return fileIOSuccess;
    }
    private void readFileSetIdInfo(StreamFileSet fileSet) {
        // Only runs when the source set has no device name, as with sets opened for reading.
        if (fileSet.getDeviceName() == null) {
            // When no .qps file exists, archiveName is null and string concatenation puts the text
            // null at the end of the path, so opening fails and the IOException is printed with
            // the names left unset.
            String archiveName = getArchiveName(fileSet.fullBaseDir);
            String fullFilePath = fileSet.fullBaseDir;
            if (!fullFilePath.endsWith(fileSeparator)) {
                fullFilePath = fullFilePath + fileSeparator;
            }
            fullFilePath = fullFilePath + archiveName;

            File fileSetIdFile = new File(fullFilePath);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(fileSetIdFile));
                // The first two lines are skipped; the third holds the device entry and the fourth
                // the fixture entry, both parsed by QPSFile.
                reader.readLine();
                reader.readLine();
                String deviceNameString = QPSFile.device(reader.readLine());
                String fixtureNameString = QPSFile.fixture(reader.readLine());
                reader.close();
                if (deviceNameString != null) {
                    // Keeps the text after the first underscore, so abc_dev1 gives dev1; with no
                    // underscore indexOf gives -1, pos is 0 and the whole string is kept.
                    int pos = deviceNameString.indexOf("_") + 1;
                    fileSet.setDeviceName(deviceNameString.substring(pos));
                }
                else {
                    fileSet.setDeviceName(deviceNameString);
                }
                if (fixtureNameString != null) {
                    fileSet.setFixtureName(fixtureNameString);
                }
                else {
                    // A missing fixture is stored as an empty string, so after a successful read
                    // getFixtureName returns a non-null value.
                    fileSet.setFixtureName("");
                }
            }
            catch (IOException io) {
                io.printStackTrace();
                //TODO proper handling of error
            }
        }
    }

    //old use
    @Deprecated
    public void openDataFilesRO(String[] fileNames) {
        // The index i advances only after a file opens, so inFiles stays dense and fileNames[i]
        // takes the name reported by the i-th opened file.
        inFiles.clear();
        int i = 0;
        for (String fileName : fileNames) {
            try {
                inFiles.add(DataInFileFactory.newDataInFile(fileBaseDir.get(i), fileName));
                inFiles.get(i).open();
                fileNames[i] = inFiles.get(i).fileName();
                i++;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeDataFilesRO() {
        // Closes the group read files first and then the deprecated ones, skipping files that are
        // not open.
        for (IndexedFileSet iFileSet : indexedFileSets) {
            for (DataInFileBase iFile : iFileSet.inFiles) {
                if (iFile.isOpen) {
                    iFile.closeRO();
                }
            }
        }
        for (DataInFileBase inFile : inFiles) {
            if (inFile.isOpen) {
                inFile.closeRO();
            }
        }
    }

    //old use, writing data directly to a file
    @Deprecated
    private long writeToFile(int fileIdx, int startIdx, int len, SourceDataBuffer_double dataBuffer) {
        // The returned value is len as passed in, even when the write is skipped.
        int byteLength = len;
        try {
            // Holding the file's semaphore keeps this write from overlapping a read or close on
            // the same index; the inner finally releases it even when the write throws.
            fileLocks.get(fileIdx).acquire();
            try {
                ByteBuffer fileWriteByteBuffer = fileWriteByteBufferArray[fileIdx];
                int nStripes = len/getDatabytelength();
                // A reused buffer that is too small is replaced for this call by a new direct
                // buffer of byteLength; otherwise it is cleared and limited to byteLength.
                if (fileWriteByteBuffer.capacity() < byteLength) {
                    fileWriteByteBuffer = null;
                    fileWriteByteBuffer= ByteBuffer.allocateDirect(byteLength);
                }
                else {
                    fileWriteByteBuffer.clear();
                    fileWriteByteBuffer.limit(byteLength);
                }
                DoubleBuffer dBuffer = fileWriteByteBuffer.asDoubleBuffer();
                // Copies nStripes doubles, starting at startIdx in the source array, through a
                // double view of the byte buffer.
                dBuffer.put(dataBuffer.getData(), startIdx, nStripes);
                dBuffer.rewind();
                outFiles.get(fileIdx).write(fileWriteByteBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } finally {
                fileLocks.get(fileIdx).release();
            }
        } catch (InterruptedException e) {
            // If interrupted while waiting for the lock, nothing is written and len is still
            // returned.
            e.printStackTrace();
        }
        return byteLength;
    }

    //old use, writing data directly to a file
    @Deprecated
    public long writeDataList(SourceDataBufferList dataList) {
        long retVal = 0;

        SourceDataBuffer_double firstSDB = (SourceDataBuffer_double)dataList.getSourceDataBuffer(0);
        //TODO datastructure needs to be changed for multiple data buffers sizes defined
        if (currentFileDataCount[0] + firstSDB.getValidDataByteLenAsType(dataByteLength) >= maxDataRecordsPerFile) {
            int splitFirst=0;
            int secondLen = 0;
            splitFirst = maxDataRecordsPerFile - currentFileDataCount[0];
            secondLen = firstSDB.getValidDataByteLenAsType(dataByteLength) - splitFirst;
            for(int i = 0; i< dataList.size(); i++) {
                SourceDataBuffer_double sdb = (SourceDataBuffer_double)dataList.getSourceDataBuffer(i);
                // Every file receives its first splitFirst records before any file is rolled over.
                retVal += writeToFile(i, 0, splitFirst, sdb);
            }
            //TODO verify logic
            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo()+splitFirst);
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirst);
            //
            long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
            // endingRecordNo is read after the first part is added, so the new record begins one
            // past it; the old record is closed and cleared before the new files are opened.
            getStreamFileIndex().closeIndexRecord(currentIndexRecord);
            currentIndexRecord = null;
            String[] fileNames = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                // Each file is closed, its file number is advanced, it is reopened, and its count
                // restarts.
                openNextOutFile(i);
                fileNames[i] = outFiles.get(i).fileName();
                currentFileDataCount[i]=0;
            }
            currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo+1); //1 element past the end of the previous file
            for (int i = 0; i < dataList.size(); i++) {
                SourceDataBuffer_double sdb = (SourceDataBuffer_double)dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, splitFirst, secondLen, sdb);
                // Counts start again from the part written into the new files.
                currentFileDataCount[i] += secondLen;
            }

            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo()+secondLen);
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondLen);

        } else { //small data
            // Each buffer is written whole and counted for its own file, while the index record
            // below advances by the first buffer's count only.
            for (int i = 0; i < dataList.size(); i++) {
                SourceDataBuffer_double sdb = (SourceDataBuffer_double)dataList.getSourceDataBuffer(i);
                retVal += writeToFile(i, 0, sdb.getValidDataByteLenAsType(dataByteLength), sdb);
                currentFileDataCount[i] += sdb.getValidDataByteLenAsType(dataByteLength);
            }
            //TODO this assumes the first entry is always the smallest
            currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo()+firstSDB.getValidDataByteLenAsType(dataByteLength));
            currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataByteLenAsType(dataByteLength));
        }
        return retVal;
    }

    /**
     * Buffer list i goes to indexedFileSets i; lists without data are skipped, and the result is
     * the sum returned by the group writes.
     */
    public long writeDataList(SourceDataGroupList dataBufferGroupList) {
        long retVal = 0;

        for (int i = 0; i < indexedFileSets.size(); i++) {
            // The outer list must have at least as many entries as there are groups.
            SourceDataBufferList sdbl = dataBufferGroupList.getOuterGroupBufferList()[i];
            if (sdbl.hasData()) {
                retVal += indexedFileSets.get(i).writeDataList(sdbl);

            }
        }
        return retVal;
    }

    //old use, writing data directly to a file
    @Deprecated
    private void closeOutFile(int fileIdx) {
        try {
            // Closing under the same semaphore keeps it from overlapping a write or read on that
            // file.
            fileLocks.get(fileIdx).acquire();
            try {
                outFiles.get(fileIdx).closeRW();
            } finally {
                fileLocks.get(fileIdx).release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void openNextOutFile(int fileIdx) {
        try {
            closeOutFile(fileIdx);
            outFiles.get(fileIdx).incFileNumber();
            outFiles.get(fileIdx).open();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void _closeOutFile(int fileIdx) {
        closeOutFile(fileIdx);
    }

    /**
     * Closes in order: deprecated out files, open group out files, every read file, then each
     * group's index record and index, and last the deprecated record and index.
     */
    public void shutdown() {
        for (int i = 0; i < outFiles.size(); i++) {
            _closeOutFile(i);
        }
        for (IndexedFileSet ifs : indexedFileSets) {
            for (DataInFileBase outFile : ifs.outFiles) {
                if (outFile.isOpen) {
                    outFile.closeRW();
                }
            }
        }
        closeDataFilesRO();

        for (IndexedFileSet ifs : indexedFileSets) {
            if (ifs.currentIndexRecord !=null) {
                // Each group's open record is closed through the deprecated index before that
                // group's own index is closed and released.
                getStreamFileIndex().closeIndexRecord(ifs.currentIndexRecord);
            }
            ifs.currentIndexRecord=null;
            try {
                if (ifs.getStreamFileIndex() != null) {
                    if(ifs.getStreamFileIndex().isOpen()) {
                        ifs.getStreamFileIndex().close();
                    }
                    // Releasing the index lets a second shutdown skip this group.
                    ifs.setStreamFileIndex(null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (currentIndexRecord!=null) {
            getStreamFileIndex().closeIndexRecord(currentIndexRecord);
        }
        currentIndexRecord=null;
        // The isOpen check matters because the deprecated index may be the same object as group
        // 0's index, which the loop above has already closed.
        if(getStreamFileIndex() != null) {
            try {
                if (getStreamFileIndex().isOpen()) {
                    getStreamFileIndex().close();
                }
                setStreamFileIndex(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A pool shared by all instances, with size classes from 256 to 102,400,000 bytes; read
     * buffers are returned here after use.
     */
    private static final SizedRetireBufferList<ByteBuffer> retireBufferList = new SizedRetireBufferList<>(new int[]{256, 512, 1024, 10240, 102400, 1024000, 10240000, 102400000});

    //TODO refactor ByteBuffer still
    @Deprecated
    private ByteBuffer getFreeBuffer(int capacity) {
        // When no retired buffer of the matching class is queued, a heap buffer of the class
        // length from getModifiedLength is allocated; otherwise a queued one is taken and cleared.
        SizedRetireBuffer<ByteBuffer> matchingRetiredBuffer = retireBufferList.getMatchingRetiredBuffer(capacity);
        if (matchingRetiredBuffer == null || matchingRetiredBuffer.isQEmpty()) {
            return ByteBuffer.allocate(retireBufferList.getModifiedLength(capacity));
        }
        else {
            ByteBuffer match = matchingRetiredBuffer.poll();
            if(match != null) {
                match.clear();
            }
            return match;
        }
    }

    //TODO refactor ByteBuffer still
    @Deprecated
    private void readFromFile(int fileIdx, long startRecNo, int byteLen, SourceDataBuffer_double dataBuffer) {
        try {
            fileLocks.get(fileIdx).acquire();
            try {
                int capacity = byteLen;
                ByteBuffer bBuffer = getFreeBuffer(capacity);
                // A pooled buffer can be larger than requested, so the limit caps the read at
                // byteLen.
                bBuffer.limit(capacity);
                // A negative start record is clamped to 0 before it is turned into a byte offset.
                if (startRecNo < 0) {
                    startRecNo=0;
                }
                // Example: start record 10 and byteLen 800 give byte position 80 and a read of up
                // to 800 bytes, which is 100 doubles.
                inFiles.get(fileIdx).position(startRecNo*getDatabytelength());
                int bytesRead = inFiles.get(fileIdx).read(bBuffer);
                // Integer division drops a trailing partial record, so 804 bytes read gives 100
                // valid elements.
                dataBuffer.setValidDataElementLen(bytesRead/getDatabytelength());
                DoubleBuffer dBuffer = bBuffer.asDoubleBuffer();
                dBuffer.get(dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen());
                // The buffer is returned to the pool under its capacity for later reads; if an
                // exception happens first, it is not returned.
                retireBufferList.addToRetireQ(bBuffer, bBuffer.capacity());
                dBuffer=null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fileLocks.get(fileIdx).release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void readData(int fileIdx, SourceDataBuffer_double dataBuffer) {
        // The start record and byte length both come from the buffer itself.
        readFromFile(fileIdx , dataBuffer.getStartRecNumber(), dataBuffer.getValidDataByteLen(), dataBuffer);
    }

    //TODO remove need for casting here
    @Deprecated
    public void readDataList_double(SourceDataBufferList dataList) {
        // Buffer i is read from file i; null entries are skipped.
        for (int i = 0; i < dataList.size(); i++) {
            SourceDataBuffer_double sdb = (SourceDataBuffer_double)dataList.getSourceDataBuffer(i);
            if (sdb != null) {
                readData(i , sdb);
            }
        }
    }

    /**
     * Buffer list i of the group list is filled by indexedFileSets i.
     */
    public void readDataList_double(SourceDataGroupList dataBufferGroupList) {
        for (int i = 0; i < indexedFileSets.size(); i++) {
            indexedFileSets.get(i).readDataList_double(dataBufferGroupList.getOuterGroupBufferList()[i]);
        }
    }

    //TODO This needs looking in to
    @Deprecated
    public SourceDataBufferList readData(ArrayList<ChannelInfoRecord> requestedChannels, long start, long end, int len) {
        // One buffer per requested channel, starting at start and holding len records of 8 bytes
        // each.
        SourceDataBufferList dataList = SourceDataBufferList.newSourceDataBufferList(requestedChannels.size(), start, len, dataByteLength, null);
        if (len > 1600) {
            len += 0;
        }
        int idx = 0;
        // Channel definitions are assigned in list order, so buffer i pairs with requestedChannels
        // i and with file i.
        for (SourceDataBuffer sdb : dataList.bufferList) {
            ChannelInfoRecord cir = requestedChannels.get(idx);
            sdb.setChanelDefinition(cir);
            idx++;
        }
        readDataList_double(dataList);
        return dataList;
    }

    /**
     * Copies the selected records to a new directory and returns false if any step fails.
     */
    public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles) {
        SaveDataStruct localSaveDataStruct = saveDataStruct;
        boolean retVal = true;
        String path = localSaveDataStruct.selectedDirectory.getPath();
        if (!path.endsWith(fileSeparator)) {
            path = path + fileSeparator;
        }
        localSaveDataStruct.dstBaseDir = path;
        localSaveDataStruct.dstDataPath = path + defaultDataDirName;

        File dest = new File(localSaveDataStruct.dstDataPath);
        // mkdir returns false for an existing directory, so isDirectory accepts that case.
        retVal = dest.mkdir() || dest.isDirectory();
        localSaveDataStruct.dstDataPath = localSaveDataStruct.dstDataPath + fileSeparator;
        // Source paths are built by concatenation onto the deprecated index's directoryPath, so it
        // needs a trailing separator.
        localSaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;
        localSaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + defaultIndexName + fileSeparator;
        // Offsets are counted in records from the first record of the first and last range
        // entries. Example: first entry starting at 900 with earliest 1,000 gives firstSkip 100,
        // and last entry starting at 4,800 with latest 5,000 gives lastWriteLen 200.
        long firstSkip = localSaveDataStruct.rangeList.getFindEarliest() - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
        long lastWriteLen = localSaveDataStruct.rangeList.getFindLatest() - localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size()-1).fileIndexRecord.getFirstRecNo();

        int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
        int fileSets = localSaveDataStruct.rangeList.size();
        int extraFiles = 4;

        // Sets the progress total; for example, 3 sets of 4 files plus the 4 extra files gives 16.
        saveDataStruct.setNumberOfFiles(fileSets*filesPerSet + extraFiles);
        saveDataStruct.setFileCount(0);
        if (localSaveDataStruct.rangeList.size() == 1 ) {
            localSaveDataStruct.fileSetIndex = 0;
            // With one entry both offsets are measured from the same first record, so the length
            // copied is lastWriteLen minus firstSkip, for example 300 - 100 = 200 records.
            retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen - firstSkip, dataByteLength, localSaveDataStruct);
        }
        else {
            localSaveDataStruct.fileSetIndex = 0;
            // The first file set is copied from firstSkip to its end (-1), the middle sets are
            // copied whole, and the last set is copied from its start for lastWriteLen records.
            retVal = retVal && copyDataFileSet(firstSkip, -1, dataByteLength, localSaveDataStruct);
            // The loop stops at the first failed copy, and the && skips every copy after that.
            for(int i = 1; i < localSaveDataStruct.rangeList.size()-1 && retVal; i++) {
                localSaveDataStruct.fileSetIndex = i;
                retVal = retVal && copyDataFileSet(localSaveDataStruct, dataByteLength);
            }
            localSaveDataStruct.fileSetIndex = localSaveDataStruct.rangeList.size()-1;
            retVal = retVal && copyDataFileSet(0, lastWriteLen, dataByteLength, localSaveDataStruct);
        }

        //copy other files and get/create annotations
        if (retVal && saveAdditionalFiles) {
            retVal =
                    retVal  &&
                    saveSparseData(saveDataStruct);
            if (saveDataStruct.annotations != null) {
                //update timing and save
                Annotations annoSave = new Annotations(saveDataStruct.annotations, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
                annoSave.saveToFile(path + "annotations.xml");
            }
            retVal = retVal && saveAncilFiles(saveDataStruct, path);
        }
        return retVal;
    }
    private boolean saveSparseData(SaveDataStruct saveDataStruct) {
        boolean retVal = true;

        // Does nothing unless the first range entry has sparse data.
        InternalIndexRecord iir = saveDataStruct.rangeList.get(0); //sparse data only in first file element
        if (iir.sparseDataList.size() > 0 ) {
            String srcBaseDir  = saveDataStruct.srcBaseDir;
            String dstBaseDir  = saveDataStruct.dstBaseDir;
            String subDir = "data001";
            String srcPath = srcBaseDir + subDir + "/";
            String dstPath = dstBaseDir + subDir + "/";

            //copy files from the selected directories
            File srcDir = new File(srcPath);
            // Only the .hdr files of data001 are copied here; the sparse data itself is written
            // below by each sparse file from the deprecated index.
            String[] files = srcDir.list();
            File destDir = new File(dstPath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            for (String s : files) {
                File srcFile = new File(srcPath + s);
                File dstFile = new File(dstPath + s);
                //only the header files are copied here
                if (srcFile.getName().toLowerCase().endsWith(".hdr")) {
                    // Each copied header counts toward the progress total and is named in the
                    // progress label.
                    saveDataStruct.setCurrentDestFileName("data001/" + s);
                    saveDataStruct.incrementFileCount();
                    retVal = retVal && copyFile(srcFile, dstFile);
                }
            }


            //get selected sparse data buffers and write to file
            for (SparseDataInFile sdif : getStreamFileIndex().getSparseDataList()) {
                sdif.saveTo(saveDataStruct);
            }
        }
        return retVal;
    }

    private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {

        SaveDataStruct localSaveDataStruct = saveDataStruct;
        boolean retVal = true;

        //sort out notes and triggers
        File notes = new File(localSaveDataStruct.srcBaseDir + "notes.txt");
        File triggers = new File(localSaveDataStruct.srcBaseDir + "triggers.txt");
        File conf = new File(localSaveDataStruct.srcBaseDir + "conf.xml");
        new File(localSaveDataStruct.srcBaseDir + "annotations.xml");
        // Notes, triggers and conf.xml are copied only if present, and each copy is counted in the
        // progress.
        if (notes.exists()) {
            saveDataStruct.setCurrentDestFileName("notes.txt");
            saveDataStruct.incrementFileCount();
            File dest = new File(path + "notes.txt");
            retVal = retVal && copyFile(notes, dest);
        }
        if (triggers.exists()) {
            saveDataStruct.setCurrentDestFileName("triggers.txt");
            saveDataStruct.incrementFileCount();
            File dest = new File(path + "triggers.txt");
            retVal = retVal && copyFile(triggers, dest);
        }
        if (conf.exists()) {
            saveDataStruct.setCurrentDestFileName("conf.xml");
            saveDataStruct.incrementFileCount();
            File dest = new File(path + "conf.xml");
            retVal = retVal && copyFile(conf, dest);
        }
        // The source .qps file is copied under the new recording name; when the source has none,
        // an empty file with that name is created instead.
        String archiveName = getArchiveName(localSaveDataStruct.srcBaseDir);
        if (archiveName != null) {
            File recording = new File(localSaveDataStruct.srcBaseDir + archiveName );
            saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
            saveDataStruct.incrementFileCount();
            File dest = new File(path + localSaveDataStruct.recordingName);
            retVal = retVal && copyFile(recording, dest);
        }
        else {
            saveDataStruct.setCurrentDestFileName(localSaveDataStruct.recordingName);
            saveDataStruct.incrementFileCount();
            File dest = new File(path + localSaveDataStruct.recordingName);
            try {
                dest.createNewFile();
            } catch (IOException e) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * skip and writeLen are in records and are turned into bytes with dataSize; writeLen -1 means
     * copy to the end of the file.
     */
    private boolean copyDataFile(long skip, long writeLen, int dataSize, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent) {
        boolean retVal = false;
        try {
            fileCopyPercent.set(0);
            RandomAccessFile raSrc =  new RandomAccessFile(srcFullPath,"r");
            FileChannel fcSrc = raSrc.getChannel();
            long fileSize = raSrc.length();
            RandomAccessFile raDst =  new RandomAccessFile(dstFullPath,"rw");
            FileChannel fcDst = raDst.getChannel();
            if (writeLen == -1) {
                writeLen = Long.MAX_VALUE;
            }
            else {
                writeLen *= dataSize;
            }
            // Each transfer moves 1% of the file, at least 4096 bytes: a 1,000,000-byte file uses
            // 10,000, and a 200,000-byte file uses 4096.
            long segment = fileSize/100; //1% or go in 4k blocks if file too small
            if (segment<4096) {
                segment = 4096;
            }
            long n;
            long start = skip*dataSize;
            // Comparing against fileSize - start avoids overflow for Long.MAX_VALUE. Example: skip
            // 100 and writeLen 200 at 8 bytes give start 800 and end 2,400, clamped to fileSize
            // when that is smaller.
            long end = writeLen > fileSize - start ? fileSize : start + writeLen;
            // transferTo writes at the destination's own position, which starts at 0, so the
            // skipped bytes do not appear in the copy; the loop also ends when a transfer moves
            // nothing.
            while (start < end && (n = fcSrc.transferTo(start, Math.min(segment, end - start), fcDst)) > 0) {
                start += n; //update the start to the position we actually managed to read to
                // The percentage is based on the source offset over the whole file, so a copy that
                // begins after a skip starts above 0.
                fileCopyPercent.set((int)((100*start)/fileSize)); //update the percentage done
            }
            fcSrc.close();
            raSrc.close();
            fcDst.close();
            raDst.close();
            retVal = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the text before the first underscore, so abc_1 gives abc; a name without an
     * underscore makes substring throw StringIndexOutOfBoundsException.
     */
    private String getDefaultSubDir(String s) {
        String retVal = "";
        int pos = s.indexOf("_");
        retVal = s.substring(0, pos);
        return retVal;
    }

    /**
     * Copies each non-null stream file of the current range entry with the same skip and length
     * into the subdirectory named by its prefix; copies stop after the first failure.
     */
    private boolean copyDataFileSet(long skip, long writeLen, int dataSize, SaveDataStruct saveDataStruct) {
        boolean retVal = true;
        InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

        //copy large files from the selected directory
        String srcBaseDir = saveDataStruct.srcBaseDir;
        String dstBaseDir = saveDataStruct.dstBaseDir;
        for (String s : iir.getStreamDataFileNameStrs()) {
            if (s != null) {
                String subDir = getDefaultSubDir(s);
                saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
                saveDataStruct.incrementFileCount();
                String srcPath = srcBaseDir + subDir + "/";
                String dstPath = dstBaseDir + subDir + "/";
                retVal = retVal && copyDataFile(skip, writeLen, dataSize, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent) ;
            }
        }
        return retVal;
    }

    /**
     * Whole-file version of the method above, used for the middle range entries.
     */
    private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int dataSize) {
            boolean retVal = true;
            InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);

            //copy large files from the selected directory
            for (String s : iir.getStreamDataFileNameStrs()) {
                if (s != null) {
                    String subDir = getDefaultSubDir(s);
                    saveDataStruct.setCurrentDestFileName(subDir + "/" + s);
                    saveDataStruct.incrementFileCount();
                    retVal = retVal && copyDataFile(0, -1,  dataSize, saveDataStruct.srcBaseDir + subDir + "/" + s, saveDataStruct.dstBaseDir + subDir + "/" + s, saveDataStruct.fileCopyPercent) ;
                }
            }
            return retVal;
    }

    /**
     * Copies src over dst, replacing dst if it exists; returns false on an IOException.
     */
    private boolean copyFile(File src, File dst) {
        boolean retVal = false;
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            retVal = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public void addToInfiles(DataInFileBase difb) {
        inFiles.add(difb);
    }

    public int getChannelCount() {
        // Counts the deprecated read files only, not the group channels.
        return inFiles.size();
    }

    /**
     * Closes the open index record of each group through IndexedFileSet.closeIndexRecord; groups
     * without an open record are skipped.
     */
    public void flush() {
        List<IndexedFileSet> l_IndexedFileSets = getIndexedFileSets();
        for (int i = 0; i < l_IndexedFileSets.size(); i++) {
            IndexedFileSet indexedFileSet = l_IndexedFileSets.get(i);
            if(indexedFileSet.currentIndexRecord != null) {
                indexedFileSet.closeIndexRecord();
            }
        }
    }

    public List<IndexedFileSet> getIndexedFileSets() {
        return indexedFileSets;
    }

    public void setIndexedFileSets(List<IndexedFileSet> indexedFileSets) {
        // Replaces the list reference only; the deprecated index field is left unchanged.
        this.indexedFileSets = indexedFileSets;
    }

    //
    //call from multiple read threads
    //
    public void setCacheMode(boolean mode) {
        // The calling thread's name is passed as the group id to each deprecated read file; the
        // group file sets are not changed.
        String groupId = Thread.currentThread().getName();
        for(DataInFileBase difb : inFiles) {
            difb.setCacheMode(groupId, mode);
        }
    }

    public static int getDatabytelength() {
        return dataByteLength;
    }

    @Deprecated
    public StreamFileIndex getStreamFileIndex() {
        return streamFileIndex;
    }

    @Deprecated
    public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
        this.streamFileIndex = streamFileIndex;
    }

    /**
     * Returns the index for group groupIdx; an index outside the group list throws.
     */
    public StreamFileIndex getStreamFileIndexForGroup(int groupIdx)
    {
        return getIndexedFileSets().get(groupIdx).getStreamFileIndex();
    }

    public String getDeviceName() {
        return deviceName;
    }

    private void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public DeviceInfoBase getDeviceDetails() {
        return deviceDetails;
    }

    private void setFixtureName(String fixtureNameString) {
        this.fixtureNameString = fixtureNameString;
    }
    public String getFixtureName() {
        return fixtureNameString;
    }

    public List<StreamOutFile> getOutFiles() {
        return outFiles;
    }

    public List<DataInFileBase> getInFiles() {
        return inFiles;
    }

    /**
     * Groups every channel by sample period in nanoseconds, in ascending order of period, so
     * channels at 250 ns and 1000 ns give keys 250 and 1000.
     */
    public Map<Long, List<ChannelInfoRecord>> sampleTimeChannels() {
        Map<Long, List<ChannelInfoRecord>> sampleTimeChannels = new TreeMap<>();

        for (int i = 0; i < indexedFileSets.size(); i++) {
            IndexedFileSet indexedFileSet = indexedFileSets.get(i);
            StreamHeaderBase streamHeader = indexedFileSet.getStreamHeader();
            ArrayList<StreamDataGroup_V2> dataGroups = streamHeader.getDataGroups();

            for (int j = 0; j < dataGroups.size(); j++) {
                StreamDataGroup_V2 dataGroup = dataGroups.get(j);
                ArrayList<ChannelInfoRecord> groupCIRs = dataGroup.getDetailsList();
                for (int k = 0; k < groupCIRs.size(); k++) {
                    ChannelInfoRecord cir = groupCIRs.get(k);
                    long dt_nS = cir.getSampleTime_nS();
                    List<ChannelInfoRecord> dtCIRs = sampleTimeChannels.get(dt_nS);
                    if (dtCIRs == null) {
                        dtCIRs = new ArrayList<>();
                        dtCIRs.add(cir);
                        sampleTimeChannels.put(dt_nS, dtCIRs);
                    } else {
                        // contains uses equals, so a channel that appears in more than one group
                        // is listed once under its period.
                        if (!dtCIRs.contains(cir)) {
                            dtCIRs.add(cir);
                        }
                    }
                }
            }
        }
        return sampleTimeChannels;
    }
}
