package FileIO;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamHeaderBase;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.beans.property.IntegerProperty;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.SizedRetireBuffer;
import src.com.quarch.utils.SizedRetireBufferList;

/**
 * The IndexedFileSet is intended to record and extract data from index directories.
 * It references the StreamFileIndex (index directory) object and the data files in that directory.
 */
public class IndexedFileSet{
	
	/**
	 * Maximum number of records in any one data file.
	 */
	public static final int maxDataRecordsPerFile = 134217728;		// 2^27 == 134217728
	
	/** string to use as file separator */
	static final String fileSeparator = AppProperties.fileSeparator;

	/** number of bytes in a record */
	private static final int dataByteLength = 8; // one double
	
	/**
	 * The StreamFileIndex is used as the key index into this set of files.
	 * It is either created by the constructor or taken from another IndexedFileSet.
	 */
	private StreamFileIndex streamFileIndex;
	
	/** file write byte buffer array */
	ByteBuffer[] fileWriteByteBufferArray;
	
	/** number of records in the file currently being written */
	int[] currentFileDataRecordCount;
	
	/** the index for the current file being written */
	InternalIndexRecord currentIndexRecord;
	
	/** file locks for locking of file by Semaphore */
	private final List<Semaphore> fileLocks = new ArrayList<Semaphore>();
	
	/** file directory base */
	private final List<String> fileBaseDir = new ArrayList<String>();

	/** full directory base */
	String fullBaseDir;

	/** base Name for data files */
	private String baseDataName;

	/** the StreamHeader descrbing the stream */
	private StreamHeaderBase streamHeader;

	/** List of output data files */
	final List<StreamOutFile> outFiles = new ArrayList<StreamOutFile>();
	
	/** List of input data files */
	public final List<DataInFileBase> inFiles = new ArrayList<DataInFileBase>();
	
	/** name of the streamFileIndex file */
	final String indexFileName;
	
	/**
	 * Constructor for outputting a new set of data files.
	 * Creates the input argument objects and opens files for write.
	 * 
	 * @param fullBaseDir full directory pathname from root
	 * @param baseDataName base of output absolute data file path name
	 * @param streamHeader header for the stream associated with the set of files
	 * @param cardNum header entry number, 0 for the default data set
	 * @param startingIndexType identifies the type of index to be created
	 * @throws IOException
	 */
	public IndexedFileSet(String fullBaseDir, String baseDataName, StreamHeader_V2 streamHeader, int cardNum, StreamFileIndexType startingIndexType) throws IOException{
		this.fullBaseDir = fullBaseDir;
		this.baseDataName = baseDataName;
		setStreamHeader(streamHeader);

		int dataSetNumber;
		if(cardNum == 0)
			dataSetNumber = 0;
		else
			dataSetNumber = 100 + cardNum;
		// A three-digit suffix keeps the default set and the per-card sets apart. Example: cardNum
		// 0 gives "data000" and cardNum 2 gives "data102" for base name "data".
		indexFileName = baseDataName + String.format("%03d", dataSetNumber);
		setStreamFileIndex(new StreamFileIndex(fullBaseDir, indexFileName, streamHeader, cardNum, startingIndexType));
		int numElements = getStreamFileIndex().getNumDataElements(cardNum);
				
		// preallocate output buffers
		fileWriteByteBufferArray = new ByteBuffer[numElements];
		
		// record counts for files
		currentFileDataRecordCount = new int[numElements];
		
		currentIndexRecord = null;
		
		// write initial structure
		for(int i = 0; i < numElements; i++){
			currentFileDataRecordCount[i] = 0;
			fileLocks.add(new Semaphore(1, true));
			fileBaseDir.add(fullBaseDir + indexFileName + fileSeparator);
			fileWriteByteBufferArray[i] = ByteBuffer.allocateDirect(getDatabytelength());
		}
		createDataFilesRW(indexFileName);
	}
	
	/**
	 * constructor for read head, i.e. for opening files for read.
	 * Takes its parameters and stream file index from an existing IndexedFileSet.
	 * @param indexedFileSet fileset containing all required parameters
	 * @param cardNum header entry number (not used)
	 * @throws IOException
	 */
	public IndexedFileSet(IndexedFileSet indexedFileSet, int cardNum) throws IOException{
		this.fullBaseDir = indexedFileSet.fullBaseDir;
		this.baseDataName = indexedFileSet.baseDataName;
		indexFileName = indexedFileSet.indexFileName;
		setStreamHeader(indexedFileSet.streamHeader);
		
		// record counts for files
		currentFileDataRecordCount = indexedFileSet.currentFileDataRecordCount;
		currentIndexRecord = null;
		
		// set stream file index
		setStreamFileIndex(indexedFileSet.getStreamFileIndex());
		
		// file locks for read
		for(int i = 0; i < currentFileDataRecordCount.length; i++)
			fileLocks.add(new Semaphore(1, true));
	}
	
	/**
	 * Constructor creating a streamFileIndex from an existing index directory.
	 * Creates the input argument objects.
	 * @param fullBaseDir
	 * @param streamHeader
	 * @param cardNum
	 * @throws IOException
	 */
	public IndexedFileSet(String fullBaseDir, StreamHeaderBase streamHeader, int cardNum) throws IOException{
		
		// The separator is appended here, so later path joins add none between fullBaseDir and
		// indexFileName.
		this.fullBaseDir = fullBaseDir + fileSeparator;
		baseDataName = "data";
		setStreamHeader(streamHeader);

		int dataSetNumber;
		if(cardNum == 0)
			dataSetNumber = 0;
		else
			dataSetNumber = 100 + cardNum;
		indexFileName = baseDataName + String.format("%03d", dataSetNumber);
		setStreamFileIndex(new StreamFileIndex(indexFileName, this.fullBaseDir));
		int numElements = getStreamFileIndex().getNumDataElements(0);
				
		// preallocate output buffers
		fileWriteByteBufferArray = new ByteBuffer[numElements];
		
		// record counts for files
		currentFileDataRecordCount = new int[numElements];
		
		currentIndexRecord = null;
		
		// write initial structure
		for(int i = 0; i < numElements; i++){
			currentFileDataRecordCount[i] = 0;
			fileLocks.add(new Semaphore(1, true));
			fileBaseDir.add(this.fullBaseDir + indexFileName + fileSeparator);
			fileWriteByteBufferArray[i] = ByteBuffer.allocateDirect(getDatabytelength());
		}
	}

	/**
	 * Copy a range of the file set.
	 * 
	 * @param saveDataStruct save operation description structure
	 * @param saveAdditionalFiles set to true to save ancillary files as well.
	 * @return True for success, otherwise false
	 */
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, boolean saveAdditionalFiles)
	{
		SaveDataStruct lsaveDataStruct = saveDataStruct;
		boolean retVal = true;
		
		// add trailing "/" to path if missing
		String path = lsaveDataStruct.selectedDirectory.getPath();
		if(!path.endsWith(fileSeparator))
			path += fileSeparator;
		lsaveDataStruct.dstBaseDir = path;
		
		// create target directory
		lsaveDataStruct.dstDataPath = path + indexFileName;
		File dest = new File(lsaveDataStruct.dstDataPath);
		// Success needs either a new directory or an existing one. If both fail, the && below
		// stops any data copy.
		retVal = dest.mkdir() || dest.isDirectory();
		lsaveDataStruct.dstDataPath += fileSeparator;
		
		// source info
		lsaveDataStruct.srcBaseDir = getStreamFileIndex().directoryPath;
		lsaveDataStruct.srcDataPath = getStreamFileIndex().directoryPath + indexFileName + fileSeparator;
		
		// copy the data file sets that are in range
		if(saveDataStruct.rangeList.getRangeList().size() > 0)
		{
			// Records to skip in the first file of the range. Example: the first file starts at
			// record 1000 and the earliest requested is 1250, so 250 records are skipped.
			long firstSkip = lsaveDataStruct.rangeList.getFindEarliest() - lsaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo();
			// An inclusive count of records to write from the last file, measured from its first
			// record. Example: the last file starts at 5000 and the latest requested is 5099, so
			// 100 records are written.
			long lastWriteLen = lsaveDataStruct.rangeList.getFindLatest() - lsaveDataStruct.rangeList.get(lsaveDataStruct.rangeList.size() -1).fileIndexRecord.getFirstRecNo() + 1;
			
			int filesPerSet = lsaveDataStruct.rangeList.get(0).getFileNameStrs().length;
			int fileSets = lsaveDataStruct.rangeList.size();
			int extraFiles = 4;		// number of ancillary files
			// This is the progress total: every data file in every set plus four ancillary files.
			saveDataStruct.setNumberOfFiles((filesPerSet * fileSets) + extraFiles);
			
			saveDataStruct.setFileCount(0);	// reset file counter
			
			// there is only 1 IIR
			if(lsaveDataStruct.rangeList.size() == 1)
			{
				lsaveDataStruct.fileSetIndex = 0;
				// When there is one file, firstSkip and lastWriteLen share the same origin, so
				// their difference is the length. Example: with a range of 1250..1299 in a file
				// starting at 1000, skip 250 and write 300 − 250 = 50.
				retVal = retVal && copyDataFileSet(firstSkip, lastWriteLen - firstSkip, getDatabytelength(), lsaveDataStruct);	// primary file
			}
			else
			{
				// first file
				lsaveDataStruct.fileSetIndex = 0;
				retVal = retVal && copyDataFileSet(firstSkip, -1, getDatabytelength(), lsaveDataStruct);	// primary file
				
				// The loop stops at the first failed file set.
				for(int i = 1; i < lsaveDataStruct.rangeList.size() - 1 && retVal; i++)
				{
					lsaveDataStruct.fileSetIndex = i;
					retVal = retVal && copyDataFileSet(lsaveDataStruct, getDatabytelength());		// process intermediate full files
				}
				
				// last file
				lsaveDataStruct.fileSetIndex = lsaveDataStruct.rangeList.size() - 1;	// last file
				retVal = retVal && copyDataFileSet(0, lastWriteLen, getDatabytelength(), lsaveDataStruct);	// primary file
			}
		}
		else
			retVal = true;			// empty data, not error
		
		// ancillary files
		if(retVal && saveAdditionalFiles)
		{
			// Annotations are saved below regardless of this result. The remaining ancillary copy
			// runs only while everything has succeeded.
			retVal = retVal && saveSparseData(saveDataStruct);
			
			// save annotations if there are any
			if(saveDataStruct.annotations != null)
			{
				// The annotations are limited to the saved range. They are written straight to the
				// destination and are not counted in the file total.
				Annotations annoSave = new Annotations(saveDataStruct.annotations, saveDataStruct.getRangeStart(), saveDataStruct.getRangeEnd());
				annoSave.saveToFile(path + "annotations.xml");
			}
			
			retVal = retVal && saveAncilFiles(saveDataStruct, path);
		}
		
		return retVal;
	}
	
	/**
	 * Copy the first or last data files in the set to the new files.
	 * 
	 * @param skip records to skip
	 * @param writeLen number of records to write
	 * @param dataSize size of record in bytes
	 * @param saveDataStruct save operation description structure
	 * @return True for success, otherwise false
	 */
	private boolean copyDataFileSet(long skip, long writeLen, int dataSize, SaveDataStruct saveDataStruct)
	{
		boolean retVal = true;
		
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;
		
		for(String s : iir.getStreamDataFileNameStrs())
		{
			// Null entries in the name list are skipped.
			if(s != null)
			{
				String subDir = getDefaultSubDir(s);
				saveDataStruct.setCurrentDestFileName(subDir + "/" + s);	// for informational display.
				saveDataStruct.incrementFileCount();

				String srcPath = srcBaseDir + subDir + "/";
				String dstPath = dstBaseDir + subDir + "/";
				retVal = retVal && copyDataFile(skip, writeLen, dataSize, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
			}
		}	// for(Strings variable
		
		return retVal;
	}
	
	
	/**
	 * Get the file directory name expected for the specified file name
	 * @param s where to find file
	 * @return sub folder file should be in
	 */
	private String getDefaultSubDir(String s)
	{
		String retVal = "";
		// extract the base from s
		int pos = s.indexOf("_");		// separating character for stream name and source number
		// Names must contain "_". Otherwise indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		retVal = s.substring(0, pos);
		return retVal;
	}
	
	/**
	 * Copy data file from src to dst filenames.
	 * This copy may not be a complete copy of source, but a partial copy from a recording archive.
	 * The copy starts after the skipped records and holds writeLen records (to the end of the source file for -1).
	 * 
	 * @param skip number of records to skip at the start of the source
	 * @param writeLen number of records to copy, -1 for all
	 * @param dataSize byte length of a record
	 * @param srcFullPath source file full path to copy
	 * @param dstFullPath destination file full path to copy to
	 * @param fileCopyPercent integer updated with progress copying the file
	 * @return true for success, otherwise false
	 */
	private boolean copyDataFile(long skip, long writeLen, int dataSize, String srcFullPath, String dstFullPath, IntegerProperty fileCopyPercent)
	{
		boolean retVal = false;
		
		try {
			fileCopyPercent.set(0);
			RandomAccessFile raSrc = new RandomAccessFile(srcFullPath, "r" );
			FileChannel fcSrc = raSrc.getChannel();
			long fileSize = raSrc.length();
			
			RandomAccessFile raDst = new RandomAccessFile(dstFullPath, "rw" );
			FileChannel fcDst = raDst.getChannel();
			
			// handle partial copy
			if(writeLen == -1)
				writeLen = Long.MAX_VALUE;
			else
				writeLen *= dataSize;		// convert number of records to number of bytes.
			
			// segment at which a percentage complete update will occur.
			long segment = fileSize / 100;
			if(segment < 4096)
				segment = 4096;
			
			long start = skip * dataSize;	// number of bytes to skip before start
			long end = start + Math.min(writeLen, fileSize - start);
			long n;
			// transferTo may move fewer bytes than asked, so the loop advances by the actual
			// count. It ends when the remaining count reaches 0. The destination channel writes
			// from its own position, so the copied range lands at the start of the destination
			// file.
			while ((n = fcSrc.transferTo(start, Math.min(segment, end - start), fcDst)) > 0) {
				start += n;
				// The percentage is relative to the whole source file, so a partial copy finishes
				// below 100.
				fileCopyPercent.set((int)(start * 100.0 / fileSize));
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
	 * Copy a complete intermediate data file set to the new files.
	 * 
	 * @param saveDataStruct save operation description structure
	 * @param dataSize - size of each group of recorded data
	 * @return True for success, otherwise false
	 */
	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int dataSize)
	{
		boolean retVal = true;
		
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcPath = saveDataStruct.srcDataPath;
		String dstPath = saveDataStruct.dstDataPath;
		
		for(String s : iir.getStreamDataFileNameStrs())
		{
			saveDataStruct.setCurrentDestFileName(s);
			saveDataStruct.incrementFileCount();	// for informational display.
			retVal = retVal && copyDataFile(0, -1, dataSize, srcPath + s, dstPath + s, saveDataStruct.fileCopyPercent);
		}	// for(Strings variable
		
		return retVal;
	}
	
	/**
	 * Save sparse data in range from this index, if there is any
	 * @param saveDataStruct save operation description structure
	 * @return True for success, otherwise false
	 */
	private boolean saveSparseData(SaveDataStruct saveDataStruct)
	{
		// this assumes that the sparse record map in the master StreamFileIndex covers all of the data in range of the SFI
		
		boolean retVal = true;
		
		// Only the first file set in the range decides whether sparse data is saved.
		InternalIndexRecord iir = saveDataStruct.rangeList.get(0);		// sparse data is associated with the first data file in the range
		if(iir.sparseDataList.size() > 0)
		{
			String srcBaseDir = saveDataStruct.srcBaseDir;
			String dstBaseDir = saveDataStruct.dstBaseDir;
			String subDir = "data001";
			String srcPath = srcBaseDir + subDir + "/";
			String dstPath = dstBaseDir + subDir + "/";
			
			File srcDir = new File(srcPath);
			String[] files = srcDir.list();
			
			// create destination path if it doesn't exist
			File destDir = new File(dstPath);
			if (!destDir.exists()) {
			    destDir.mkdirs();
			}
			
			for(String s : files){
				File srcFile = new File(srcPath + s);
				File dstFile = new File(dstPath + s);
				// Only the .hdr files from the fixed data001 directory are copied here. The sparse
				// data itself is written by each SparseDataInFile.
				if(srcFile.getName().toLowerCase().endsWith(".hdr"))
				{
					saveDataStruct.setCurrentDestFileName(subDir + "/" + s);	// for informational display.
					saveDataStruct.incrementFileCount();
					retVal = retVal && copyFile(srcFile, dstFile);				// copy the file
				}
			}
			// for each sparse file
			for(SparseDataInFile sdif : getStreamFileIndex().getSparseDataList())
			{
				sdif.saveTo(saveDataStruct);
			}
		}
		
		return retVal;
	}

	/**
	 * Save that ancillary files associated with and applicable to the stream.
	 * 
	 * @param saveDataStruct save operation description structure
	 * @param path - destination path
	 * @return True for success, otherwise false
	 */
	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path)
	{
		SaveDataStruct lsaveDataStruct = saveDataStruct; 
		boolean retVal = true;
		
		File notes = new File(lsaveDataStruct.srcBaseDir + "notes.txt");
		File triggers = new File(lsaveDataStruct.srcBaseDir + "triggers.txt");
		File conf = new File(lsaveDataStruct.srcBaseDir + "conf.xml");
		File annotate = new File(lsaveDataStruct.srcBaseDir + "annotations.xml");	// not copied here, annotations are saved separately
	    
		// copy notes
	    if(notes.exists())
	    {
	    	saveDataStruct.setCurrentDestFileName("notes.txt");	// for informational display.
	    	saveDataStruct.incrementFileCount();
	    	File dest = new File(path + "notes.txt");
	    	retVal = retVal && copyFile(notes, dest);
	    }
	    
	    // copy triggers
	    if(triggers.exists())
	    {
	    	saveDataStruct.setCurrentDestFileName("triggers.txt");	// for informational display.
	    	saveDataStruct.incrementFileCount();
	    	File dest = new File(path + "triggers.txt");
	    	retVal = retVal && copyFile(triggers, dest);
	    }
	    
	    // copy conf
	    if(conf.exists())
	    {
	    	saveDataStruct.setCurrentDestFileName("conf.xml");	// for informational display.
	    	saveDataStruct.incrementFileCount();
	    	File dest = new File(path + "conf.xml");
	    	retVal = retVal && copyFile(conf, dest);
	    }
	    
	    // copy record
	    String archiveName = getArchiveName(lsaveDataStruct.srcBaseDir);
	    // With no .qps file in the source, an empty file under recordingName is created, so the
	    // destination always has a recording file.
	    if(archiveName != null)
	    {
	    	File recording = new File(lsaveDataStruct.srcBaseDir + archiveName);
	    	saveDataStruct.setCurrentDestFileName(lsaveDataStruct.recordingName);	// for informational display.
	    	saveDataStruct.incrementFileCount();
	    	File dest = new File(path + lsaveDataStruct.recordingName);
	    	retVal = retVal && copyFile(recording, dest);
	    }
	    else
	    {
	    	saveDataStruct.setCurrentDestFileName(lsaveDataStruct.recordingName);	// for informational display.
	    	saveDataStruct.incrementFileCount();
	    	File dest = new File(path + lsaveDataStruct.recordingName);
	    	try {
				// createNewFile returns false when the file already exists, which is not treated
				// as an error.
				dest.createNewFile();		// create an empty qps file in the destination directory
			} catch (IOException e) {
				retVal = false;
			}
	    }
		return retVal;
	}
	
	/**
	 * Copy from source File to destination File.
	 * 
	 * @param sourceFile full path to source file
	 * @param destFile full path to destination file
	 * @return true if successful, otherwise false
	 */
	private boolean copyFile(File sourceFile, File destFile)
	{
		boolean retVal = false;
		try {
			// An existing destination file is overwritten.
			Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Get the name of the file with the ".qps" extension.
	 * This method assumes only one.
	 * 
	 * @param path to the directory
	 * @return name of the qps file, otherwise null
	 */
	private String getArchiveName(String path)
	{
		String retVal = null;
		
		File dir = new File(path);
		
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".qps");
			}
		});
		
		// get first element of list
		if(files.length > 0)
		{
			// When several .qps files exist, the first entry in listFiles order is used, and that
			// order is unspecified.
			retVal = files[0].getName();
		}
		return retVal;
	}

	/**
	 * Create a StreamOutFile for creating the data files.
	 * Also creates an IndexRecord for the first output files.
	 * 
	 * @param defaultIndexName file name to use as stream default index
	 */
	private void createDataFilesRW(String defaultIndexName) {
		String[] fileNames = new String[fileBaseDir.size()];
		for(int i = 0; i < fileBaseDir.size(); i++){
			
			try {
				//create output file
				outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
				outFiles.get(i).open();
				
				// If opening fails, this name stays null in the index record. The copy code skips
				// null names.
				fileNames[i] = outFiles.get(i).fileName();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// The first index record starts at record number 0.
		currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, 0);
	}

	/**
	 * Close the output file, holding its lock while closing.
	 * 
	 * @param fileIdx - file index, per stream source
	 */
	private void closeOutFile(int fileIdx) {
		
		try {
			// Holding the lock keeps the close from interleaving with a write on the same file. If
			// the wait is interrupted, the file is left open.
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
	
	/**
	 * Open a new out file, closing the old one first.
	 *
	 * @param fileIdx - file index, per stream source
	 */
	private void openNextOutFile(int fileIdx){
		try {
			//close file
			closeOutFile(fileIdx);

			//increment fileIndex for new file
			outFiles.get(fileIdx).incFileNumber();
			
			//open new file
			outFiles.get(fileIdx).open();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Write the specified data to the specified file.
	 * Synchronized through use of Semaphores.
	 *
	 * @param fileIdx - file index
	 * @param startIdx start index
	 * @param len - number of records written to the file.
	 * @param dataBuffer - data to write to file
	 * @return byte count
	 */
	private long writeToFile(int fileIdx, int startIdx, int len, SourceDataBuffer_double dataBuffer){
		// len is at most maxDataRecordsPerFile (2^27), so the int byte count reaches at most 2^30
		// and does not overflow. Example: 1,000 records give 8,000 bytes.
		int lenBytes = len * getDatabytelength();
		int nElements = len;
		try{
			fileLocks.get(fileIdx).acquire();
			try{
				// get correct byteBuffer
				ByteBuffer fileWriteByteBuffer = fileWriteByteBufferArray[fileIdx];
				// The preallocated buffer holds one record. A larger write allocates a direct
				// buffer of exactly lenBytes, used for this call only.
				if(fileWriteByteBuffer.capacity() < lenBytes){
					fileWriteByteBuffer = null;
					fileWriteByteBuffer = ByteBuffer.allocateDirect(lenBytes);
				}
				else{
					// just reset position and limit
					fileWriteByteBuffer.clear();	// sets position to 0, limit to capacity
					// The limit is needed because the buffer may be larger than this write.
					// Without it, stale bytes past lenBytes would be written.
					fileWriteByteBuffer.limit(lenBytes);
				}
				// The double view starts at the byte buffer's position 0 and does not move it, so
				// the byte buffer keeps position 0 and limit lenBytes, and the write covers
				// exactly the data put here. ByteBuffer defaults to big-endian, so the files hold
				// big-endian doubles.
				DoubleBuffer dBuffer = fileWriteByteBuffer.asDoubleBuffer();					//put data into Stream File byte ByteBuffer
				dBuffer.put(dataBuffer.getData(), startIdx, nElements);
				dBuffer.rewind();
				outFiles.get(fileIdx).write(fileWriteByteBuffer);
			} catch (IOException e) {
				e.printStackTrace();
			}catch (NullPointerException e){
				e.printStackTrace();
			}
			finally{
				fileLocks.get(fileIdx).release();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// This returns the requested byte count even when the write failed or the lock was
		// interrupted.
		return lenBytes;
	}
	
	/**
	 * Write all of the data values in the list to files.
	 * Index records are updated as the files are used and written to.
	 * Internally keeps track of the number of records written to a file in order to know when to split the index into the next file.
	 *
	 * @param dataList - list of data to write to files
	 * @return number of bytes written to files
	 */
	public long writeDataList(SourceDataBufferList dataList){
		long retVal = 0;
		final SourceDataBuffer_double firstSDB = (SourceDataBuffer_double) (dataList.getSourceDataBuffer(0));
		
		// test whether the data spans into the next file
		if(currentFileDataRecordCount[0] + firstSDB.getValidDataByteLenAsType(dataByteLength) >= maxDataRecordsPerFile){
			retVal = dataBufferListToFileSpan(dataList, retVal, firstSDB);
		}
		else{
			retVal = dataBufferListToFile(dataList, retVal, firstSDB);		
		}

		return retVal;
	}

	/**
	 * Write each data buffer in the data buffer list to its file (1:1) where the data spans two files.
	 * The first part fills the current files, then the index record is closed, the next files are
	 * opened with a new index record, and the remainder is written to them.
	 *
	 * @param dataList list of source data buffers
	 * @param retVal byte count
	 * @param firstSDB first source data buffer
	 * @return byte count
	 */
	public long dataBufferListToFileSpan(SourceDataBufferList dataList, long retVal, SourceDataBuffer_double firstSDB) {
		// simple mode, use 1 source for case of data span files
		final int splitFirstRecordCount = maxDataRecordsPerFile - currentFileDataRecordCount[0];
		final int secondRecordCount = firstSDB.getValidDataByteLenAsType(dataByteLength) - splitFirstRecordCount;
		
		// fill the current files
		for(int i = 0; i < dataList.size(); i++){
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) (dataList.getSourceDataBuffer(i));
			// The first part goes to the files being closed, so their counts are not advanced. The
			// counts are reset to 0 below.
			retVal += writeToFile(i, 0, splitFirstRecordCount, sdb);
		}
		
		// update length of file
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + splitFirstRecordCount);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + splitFirstRecordCount);
		long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
		
		//close index record
		getStreamFileIndex().closeIndexRecord(currentIndexRecord);
		currentIndexRecord = null;
		
		String[] fileNames = new String[dataList.size()];
		for(int i = 0; i < dataList.size(); i++){
			//open new file
			openNextOutFile(i);
			fileNames[i] = outFiles.get(i).fileName();
			currentFileDataRecordCount[i] = 0;
		}
		// The new record continues numbering directly after the closed one. Example: if the old
		// record ended at 999, the new one starts at 1000.
		currentIndexRecord = getStreamFileIndex().getNewIndexRecord(fileNames, endingRecordNo + 1);

		//write data into new files
		for(int i = 0; i < dataList.size(); i++){		// all sources in sourceDataBufferList
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) (dataList.getSourceDataBuffer(i));				
			// write buffered data
			retVal += writeToFile(i, splitFirstRecordCount, secondRecordCount, sdb);
			currentFileDataRecordCount[i] += secondRecordCount;
		}
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + secondRecordCount);
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + secondRecordCount);
		return retVal;
	}

	/**
	 * Simpler situation, each sourceDataBuffer in dataList is the corresponding buffer for each outFile.
	 * valid data values in the source buffer are considered the valid number of object data elements.
	 * 
	 * @param dataList list of source data buffers
	 * @param retVal byte count
	 * @param firstSDB first source data buffer
	 * @return byte count
	 */
	public long dataBufferListToFile(SourceDataBufferList dataList, long retVal, SourceDataBuffer_double firstSDB) {
		for(int i = 0; i < dataList.size(); i++){		// all sources in sourceDataBufferList
			SourceDataBuffer_double sdb = (SourceDataBuffer_double) (dataList.getSourceDataBuffer(i));
			retVal += writeToFile(i, 0, sdb.getValidDataByteLenAsType(dataByteLength), sdb);
			// Per-file counts follow each buffer's own length, but the index record below advances
			// by the first buffer's length only.
			currentFileDataRecordCount[i] += sdb.getValidDataByteLenAsType(dataByteLength);
		}
		currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo() + firstSDB.getValidDataByteLenAsType(dataByteLength));
		currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords() + firstSDB.getValidDataByteLenAsType(dataByteLength));
		return retVal;
	}
	
	/**
	 * close the current index record
	 */
	public void closeIndexRecord()
	{
		getStreamFileIndex().closeIndexRecord(currentIndexRecord);
	}

	/**
	 * A RetireBufferList is a list of RetireBuffers, each of a specified block size, sorted by that block size.
	 */
	private static final SizedRetireBufferList<ByteBuffer> retireBufferList = 
			new SizedRetireBufferList<ByteBuffer>(new int[]{256, 512, 1024, 10240, 100 * 1024, 1000 * 1024, 10000 * 1024, 100000 * 1024});
	
	/**
	 * Get a free buffer of the specified size from the retireBufferList
	 * @param capacity minimum size of data buffer
	 * @return pointer to a ByteBuffer from the free list
	 */
	private ByteBuffer getFreeBuffer(int capacity)
	{
		SizedRetireBuffer<ByteBuffer> matchingRetiredBuffer = retireBufferList.getMatchingRetiredBuffer(capacity);
		if (matchingRetiredBuffer != null && !matchingRetiredBuffer.isQEmpty())
		{
			ByteBuffer match = matchingRetiredBuffer.poll();
			if (match != null)
			{
				// clear resets position and limit only. Old contents remain until overwritten.
				match.clear();
			}
			return match;			
		}
		else
			return ByteBuffer.allocate(retireBufferList.getModifiedLength(capacity)); 
	}

	/**
	 * Read data from file and place in dataBuffer provided.
	 * Updates dataBuffer thru dataBuffer.getData(), which should have valid data len of zero when it arrives.
	 *
	 * @param fileIdx - file index
	 * @param startRecNo - start record number
	 * @param len - number of records to read
	 * @param dataBuffer - input live read data buffer
	 */
	private void readFromFile(int fileIdx, long startRecNo, int len, SourceDataBuffer_double dataBuffer){
		try {
			fileLocks.get(fileIdx).acquire();
			try {
				int capacity = len * getDatabytelength();
				ByteBuffer bBuffer = getFreeBuffer(capacity);		// allow for capacity != limit after limit set in next step

				// The limit caps the read at the requested bytes, because a pooled buffer can be
				// larger.
				bBuffer.limit(capacity);
				// A negative start record is read from the beginning of the file.
				if(startRecNo < 0)
					startRecNo = 0;
				inFiles.get(fileIdx).position(startRecNo * getDatabytelength());
				int bytesRead = inFiles.get(fileIdx).read(bBuffer);
				
				// Integer division drops a trailing partial record. Example: 20 bytes read gives 2
				// records.
				dataBuffer.setValidDataElementLen(bytesRead/getDatabytelength());
				// flip sets the limit to the bytes actually read, so the double view covers only
				// those bytes.
				bBuffer.flip();
				
				DoubleBuffer dBuffer = bBuffer.asDoubleBuffer();
				dBuffer.get(dataBuffer.getData(), 0, dataBuffer.getValidDataElementLen());

				//retire capacity
				retireBufferList.addToRetireQ(bBuffer, bBuffer.capacity());
				dBuffer = null;
			}
			catch (IOException e){
				e.printStackTrace();
			}
			finally{
				fileLocks.get(fileIdx).release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Read data from file and place in dataBuffer provided.
	 * Updates dataBuffer thru buffer(), which should have valid data len of zero when it arrives.
	 *
	 * @param fileIdx file set index (or source number)
	 * @param dataBuffer recorded data buffer
	 */
	private void readData(int fileIdx, SourceDataBuffer_double dataBuffer){
		readFromFile(fileIdx, dataBuffer.getStartRecNumber(), dataBuffer.getValidDataByteLenAsType(dataByteLength), dataBuffer);
	}

	/**
	 * Read data from all files to their sequentially ordered buffer in the sorce data buffer listed.
	 *
	 * @param dataList list of data buffer to be filled
	 */
	public void readDataList_double(SourceDataBufferList dataList){
		SourceDataBuffer_double sdb;	// buffer to read into
		for(int i = 0; i < dataList.size(); i++){
			sdb = (SourceDataBuffer_double) (dataList.getSourceDataBuffer(i));
			// Null entries are skipped, and index i still maps to file i.
			if(sdb != null){
				readData(i, sdb);
			}
		}
	}
	
	/**
	 * Retrieve the file stream header descriptor object
	 * 
	 * @return file stream header descriptor object
	 */
	public StreamHeaderBase getStreamHeader() {
		return streamHeader;
	}

	/**
	 * Save pointer to the file stream header descriptor object
	 * 
	 * @param streamHeader file stream header descriptor
	 */
	public void setStreamHeader(StreamHeaderBase streamHeader) {
		this.streamHeader = streamHeader;
	}
	
	/**
	 * Retrieve the stream file index object
	 * 
	 * @return object containing the stream index
	 */
	public StreamFileIndex getStreamFileIndex() {
		return streamFileIndex;
	}

	/**
	 * Save pointer to the stream file index
	 * 
	 * @param streamFileIndex object containing the stream index
	 */
	public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
		this.streamFileIndex = streamFileIndex;
	}
	
	/**
	 * Get the number of bytes in a single data element (set)
	 * 
	 * @return number of data bytes
	 */
	static int getDatabytelength() {
		return dataByteLength;
	}

	/**
	 * Display index file name
	 * 
	 * @return index file name
	 */
	public String getIndexFileName()
	{
		return indexFileName;
	}
}
