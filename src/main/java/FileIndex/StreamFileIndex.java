package FileIndex;

import FileIO.IndexListRangeRecord;

import dataSource.SaveDataStruct;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeader;
import dataSource.StreamHeader_V2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import properties.AppProperties;

import sparseData.SparseDataInFile;

public class StreamFileIndex {
	private static final int thisVersion = 2;
	private boolean isValid = false;
	AtomicBoolean isOpen = new AtomicBoolean(false);
	private ReentrantLock accessSemaphore = new ReentrantLock(true);
	/**
	 * record the end of the last record written
	 * It is used when appending records to continue from the end of the
	 * last record
	 */
	private long positionAfterLastWrite = -1;
	private long positionAfterHeader = -1;
	String fileSeparator = AppProperties.fileSeparator;
	int fileVersion;
	int groupId; // the id of the data group that this index is for
	int sizeofStreamHeader;
	public StreamHeader_V2 header;
	public String directoryPath;//data archive folder
	// the root file name (without sequence no) of the index
	public String indexFileName; // idx file
	String fullName; // full path name of idx file
	public InternalIndexRecord firstIndexRecord = null;
	// used as a place marker when seeking offset
	InternalIndexRecord lastIndexRecord = null;
	
	StreamFileIndexType  currentIndexType;
	
	FileChannel fcHeader;
	RandomAccessFile raFile;
	
	private List<SparseDataInFile> sparseDataList = new ArrayList<>();
	
	// used by cloneForRead
	public StreamFileIndex(){
	}
	
	/**
	 * create a new stream file index
	 * @param startingIndexType the type of index record to start with
	 */
	public StreamFileIndex(String directoryPath, String indexFileName, 
			StreamHeader_V2 header, int groupId, StreamFileIndexType startingIndexType) throws IOException 
	{
		this.directoryPath = directoryPath;
		this.indexFileName = indexFileName;
		this.groupId = groupId;
		this.header = header;
		if (!this.directoryPath.endsWith(fileSeparator)) {
			this.directoryPath += fileSeparator;					
		}
		currentIndexType = startingIndexType;
		
		this.fullName = this.directoryPath + this.indexFileName;
		
		File dir = new File(this.directoryPath + this.indexFileName);
		dir.mkdirs();

		openCHeader();
		isOpen.set(true);
		
		writeHeader(fcHeader, true, groupId);

		setValid(true);
	}
	
	public StreamFileIndex cloneForRead() {
		
		StreamFileIndex sfi = new StreamFileIndex();
		sfi.currentIndexType = this.currentIndexType;
		sfi.directoryPath = this.directoryPath;
		sfi.fcHeader = this.fcHeader;
		sfi.fileVersion = this.fileVersion;
		if (this.firstIndexRecord != null) {
			sfi.firstIndexRecord = this.firstIndexRecord.clone();	
		} else {
			sfi.firstIndexRecord = null; 
		}		
		sfi.fullName = this.fullName;
		sfi.groupId = this.groupId;
		sfi.header = this.header;
		sfi.indexFileName = this.indexFileName;
		sfi.isOpen = this.isOpen;
		sfi.isValid = this.isValid;
		if (this.lastIndexRecord != null) {
			sfi.lastIndexRecord = this.lastIndexRecord.clone();
		} else {
			sfi.lastIndexRecord = null;
		}
		sfi.positionAfterHeader = this.positionAfterHeader;
		sfi.positionAfterLastWrite = this.positionAfterLastWrite;
		sfi.raFile = this.raFile;
		sfi.sizeofStreamHeader  = this.sizeofStreamHeader;
		sfi.sparseDataList = this.sparseDataList;
		sfi.weOpenedFCHeader = this.weOpenedFCHeader;
		
		return sfi;
	}
	
	
	
	private void openCHeader() {
		
		fullName = directoryPath + indexFileName + ".idx";
		
		try {
			raFile = new RandomAccessFile(fullName, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		fcHeader = raFile.getChannel();
	}
	private void closeFCHeader() {
		try {
			fcHeader.close();
			fcHeader = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * used to read an existing idx file and create this index
	 * @param indexFileName only the root name of the index file without a sequence no or file extension
	 * @param fullArchivePath
	 * @throws IOException
	 */
	public StreamFileIndex(String indexFileName, String fullArchivePath) throws IOException {
		if (fullArchivePath.endsWith(fileSeparator)) {
			this.directoryPath = fullArchivePath;
		} else {
			this.directoryPath = fullArchivePath + fileSeparator;
		}
		this.indexFileName = indexFileName;
		if (this.indexFileName.endsWith(".idx")) {
			this.fullName = this.directoryPath + this.indexFileName;
		} else {
			this.fullName = this.directoryPath + this.indexFileName + ".idx";			
		}	
		initialiseFromFullFilePath(fullName);		
	}
	
	public StreamFileIndex(String fullFilePath) throws IOException {
		initialiseFromFullFilePath(fullFilePath);
	}

	private void initialiseFromFullFilePath(String fullName) throws FileNotFoundException, IOException {
		long pos;
		raFile = new RandomAccessFile(fullName, "r");
		fcHeader = raFile.getChannel();
		isOpen.set(true);
		long fileSize =  fcHeader.size();
		readHeader();
		if (getSparseDataList().size() == 0) {
			File[] headerFiles = SparseDataInFile.scanHeaderFiles(new File(this.directoryPath + "data001"));
			for (File f : headerFiles) {
				getSparseDataList().add(new SparseDataInFile(f));
			}
		}

		// read the first & last index records		
		pos = fcHeader.position();
		firstIndexRecord = readIndexRecordAtCurrentFilePos();

		// seek to last record in file
		if (firstIndexRecord !=null) {
			pos = fileSize - firstIndexRecord.fileIndexRecord.fullRecordSize;
		} else {
			pos = fileSize;
		}
		if (pos < 0) {
			pos = 0;
		}
		fcHeader.position(pos);
		lastIndexRecord = readIndexRecordAtCurrentFilePos();
		
		setValid(validate());
	}

	/**
	 * checks that the index file has at least one set of file name strings
	 * and the channels should be greater than 0
	 * if there are zero channels there will be no files
	 * if there is not first record then the file is new
	 * returns true if not empty and has at least one data file name string
	 * @return
	 */
	public boolean validate() {
		boolean retVal = false;
		
		if (firstIndexRecord == null && this.header.data.channels == 0) {
			return true;
		}
		
		boolean ok;
		if (this.firstIndexRecord != null && this.firstIndexRecord.getFileNameStrs().length > 0) {
			ok = true;
			for (String s : firstIndexRecord.getFileNameStrs()) {
				if (s.equals("")) {
					ok = false;
				}
			}
			retVal = ok;
		}
		
		return retVal;
	}
	
	/**
	 * returns the stream header of this index
	 * @return
	 */
	public StreamHeader_V2 getHeader() {
		return this.header;
	}


	/**
	 * get the number of channels for this stream
	 * @return
	 */
	public int getChannelCount() {
		return this.header.getDetailsList().size();
	}

	/**
	 * get the first record no from the first record of the index
	 * @return
	 */
	public long getFirstRecordNumber(){
		return this._getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
	}
	
	/**
	 * get last record no from the last record of the index
	 * @return
	 */
	public long getLastRecordNumber(){
		return this._getLastIndexRecord().fileIndexRecord.getLastRecNo();
	}

	public long[] getLastRecNoStamp() {
		return this._getLastIndexRecord().fileIndexRecord.getLastRecNoStamp();
	}
	public void closeIndexRecord(InternalIndexRecord iir) {
		if (iir.fileIndexRecord.complete) return; // already completed
		iir.fileIndexRecord.complete = true;
		writeIndexRecord(iir);
	}

	public void _writeIndexRecord(InternalIndexRecord iir, FileChannel fc)
			throws IOException {
		ByteBuffer outBuffer = iir.fileIndexRecord.toByteBuffer();		
		fc.write(outBuffer);
		fc.force(false);
	}



	public void _writeIndexRecord(InternalIndexRecord iir) {
		try {
			if (fcHeader != null) {
				fcHeader.position(positionAfterLastWrite);
				_writeIndexRecord(iir, fcHeader);
				positionAfterLastWrite = fcHeader.position();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void writeIndexRecord(InternalIndexRecord iir) {

		accessSemaphore.lock();

		try {
			if (iir.fileIndexRecord.type == StreamFileIndexType.BUFFER) {
				_writeIndexRecord(iir);
			} else if (iir.fileIndexRecord.type == StreamFileIndexType.ERROR) {
				_writeIndexRecord(iir);
			} else {
				_writeIndexRecord(iir);
			}
		} finally {
			accessSemaphore.unlock();
		}

	}

	public InternalIndexRecord getNewIndexRecord(String[] fileNames, long firstRecNo) {
		
		InternalIndexRecord iir = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		iir = new InternalIndexRecord(new IndexFileRecord_V1(fileNames, timestamp.getTime(),
				currentIndexType, firstRecNo), sparseDataList);
		iir.filePosition = positionAfterLastWrite;
		
		if (firstIndexRecord == null) {
			// this is the first record
			firstIndexRecord = iir;
			lastIndexRecord = null;
		} else {
			lastIndexRecord = iir;
		}
		
		return iir;
		
	}
	
	private void writeHeader(FileChannel fc, boolean updatePositionInfo, int groupId) throws IOException {
		accessSemaphore.lock();
		try {

			fc.position(0);

			LinkedList<ByteBuffer> bufferList = new LinkedList<ByteBuffer>();
			if (groupId >= this.header.getChannelGroupCount()) {
				sizeofStreamHeader = header.toByteBufferList(bufferList, 0);
			} else {				
				sizeofStreamHeader = header.toByteBufferList(bufferList, groupId);
			}
			ByteBuffer outBuffer = ByteBuffer.allocate(12);
			outBuffer.putInt(thisVersion); // 4 bytes
			outBuffer.putInt(groupId);
			outBuffer.putInt(sizeofStreamHeader); //4 bytes
			outBuffer.flip();

			fc.write(outBuffer);
			
			for (ByteBuffer bb : bufferList){
				fc.write(bb);				
			}
				
			

		if (updatePositionInfo) {
			positionAfterLastWrite = fc.position();
			positionAfterHeader = fc.position();
		}
		} catch (IOException e) {
			// an index without its header can't be read: the new recording, or the saved copy, fails
			throw e;
		} finally {
			accessSemaphore.unlock();
		}

	}
	
	private void readHeader() {
		
		
		accessSemaphore.lock();
		
		try {
			
			fcHeader.position(0);
			
			ByteBuffer inBuffer = ByteBuffer.allocate(12);
			fcHeader.read(inBuffer);
			inBuffer.flip();
			fileVersion = inBuffer.getInt();			
			groupId = inBuffer.getInt();
			sizeofStreamHeader = inBuffer.getInt();
			ByteBuffer tstBB = ByteBuffer.allocate(sizeofStreamHeader);
			fcHeader.read(tstBB);
			tstBB.flip();
			positionAfterHeader = fcHeader.position();
			if (fileVersion == 1) {
				StreamHeader sh = (StreamHeader) convertFromBytes(tstBB.array());
				header = new StreamHeader_V2(sh);
			}
			if (fileVersion == 2) {
				header = new StreamHeader_V2(tstBB, groupId);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			accessSemaphore.unlock();
		}
		
	}

	private Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
	    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	         ObjectInput in = new ObjectInputStream(bis) {
	        	 @Override
	        	 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		 if (!isHeaderClassName(desc.getName())) {
	        			 throw new InvalidClassException(desc.getName(), "unexpected class in stream header");
	        		 }
	        		 return super.resolveClass(desc);
	        	 }

	        	 @Override
	        	 protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
	        		 throw new InvalidClassException("proxy", "unexpected class in stream header");
	        	 }
	         }) {
	        return in.readObject();
	    }
	}

	private static boolean isHeaderClassName(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true; // primitive array component
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		String headerPackage = StreamHeader.class.getName().substring(0, StreamHeader.class.getName().lastIndexOf('.') + 1);
		return n.startsWith("java.") || n.startsWith(headerPackage);
	}
	
	
	public void close() throws IOException {
		accessSemaphore.lock();
		try {
			closeFCHeader();
			raFile.close();
			raFile = null;
			isOpen.set(false);
		} finally {
			accessSemaphore.unlock();
		}
	}

	private InternalIndexRecord readIndexRecordAtCurrentFilePos() {
		
		long startPos=-1;		
		IndexFileRecord_V1 ir=null;
		int bytesRead = 0;
		InternalIndexRecord iir = null;
		ByteBuffer inBuffer = ByteBuffer.allocate(IndexFileRecord_V1.recordSize(header.getDetailsList().size()));
		try {
			startPos = fcHeader.position();
			bytesRead = fcHeader.read(inBuffer);
			inBuffer.rewind();
		} catch (IOException e) {
			e.printStackTrace();
		}			
		if (bytesRead > 0) {
			ir = new IndexFileRecord_V1(inBuffer, header.getDetailsList().size());
			iir = new InternalIndexRecord(ir, this.getSparseDataList());
			iir.filePosition = startPos;			
		}
		return iir;
	}

	private InternalIndexRecord _getFirstIndexRecord() {
		InternalIndexRecord retVal=null;
		accessSemaphore.lock();
		try {
			retVal = firstIndexRecord.clone();
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}
	private InternalIndexRecord _getLastIndexRecord() {
		InternalIndexRecord retVal=null;
		if (lastIndexRecord == null) {
			retVal = _getFirstIndexRecord();
		} else {
			accessSemaphore.lock();
			try {
				retVal = lastIndexRecord.clone();
			} finally {
				accessSemaphore.unlock();
			}
		}
		return retVal;
	}

	public InternalIndexRecord getFirstIndexRecord() {
		return _getFirstIndexRecord();
	}

	public InternalIndexRecord getLastIndexRecord() {
		return _getLastIndexRecord();
	}
	
	public Long getNoRecords() {
		return this._getLastIndexRecord().fileIndexRecord.getLastRecNo() - this._getFirstIndexRecord().fileIndexRecord.getFirstRecNo() + 1;
	}

	public int getGroupId() {
		return groupId;
	}

	
	public StreamFileIndexType getCurrentIndexType() {
		return currentIndexType;
	}

	
	public void addSparseDataFile(SparseDataInFile sdif) {
		this.getSparseDataList().add(sdif);
	}
	
	private InternalIndexRecord getNextIndexRecord(InternalIndexRecord indexRecord) {
		
		InternalIndexRecord retVal = null;
		long newPosition = -1;
		
		accessSemaphore.lock();
		
		try {
			try {
				newPosition = indexRecord.nextFilePosition();
				if (newPosition < _getLastIndexRecord().filePosition) {
					fcHeader.position(newPosition);			
					retVal = readIndexRecordAtCurrentFilePos();						
				}
				// when writing the second to last record this will pick up the last record
				if (newPosition == _getLastIndexRecord().filePosition) { 
					retVal = _getLastIndexRecord();
				}
			} catch (IOException e) {
				e.printStackTrace();
				retVal = null;
			}
		} catch (NullPointerException e) {
			retVal = null;
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}

	private InternalIndexRecord getPrevIndexRecord(InternalIndexRecord indexRecord) {
		
		InternalIndexRecord retVal = null;
		
		accessSemaphore.lock();
		
		try {
			try {
				
				long newPosition = indexRecord.prevFilePosition();
				if (newPosition >= this.positionAfterHeader) {
					fcHeader.position(newPosition);			
					retVal = readIndexRecordAtCurrentFilePos();						
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				retVal = null;
			}
		} catch (NullPointerException e) {
			retVal = null;
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}

	/**
	 * returns all index records, starting with the first
	 * @return
	 */
	public ArrayList<InternalIndexRecord> getIndexRecords() {
		ArrayList<InternalIndexRecord> indexRecords = new ArrayList<InternalIndexRecord>();
		InternalIndexRecord retVal;
		InternalIndexRecord indexRecord = this.firstIndexRecord;
		indexRecords.add(firstIndexRecord);
		do {
			retVal = getNextIndexRecord(indexRecord);
			if (retVal != null) {
				indexRecords.add(retVal);					
				indexRecord = retVal;
			} else {
				indexRecord = null;
			}
		} while (indexRecord != null) ;
		return indexRecords; 
	}
	

	/**
	 * based on the index record list
	 * Only include indexes upto the index containing the last record being
	 * written
	 * 
	 * this must be done fresh each time as must point to circular buffer structures
	 * in recording process
	 * @param pixelStripLength
	 * @param startRec
	 * @param endRec
	 * @param len
	 * @return
	 */
	public IndexListRangeRecord getIndexListForRange(int pixelStripLength,
			long startRec, long endRec, long len) {
		IndexListRangeRecord retVal = new IndexListRangeRecord();
		
		retVal.setLen(len);
		
		if (len == 0) {
			return retVal;
		}
		
		InternalIndexRecord getIndexFirst_IIR = this._getFirstIndexRecord();
		InternalIndexRecord getIndexLast_IIR = this._getLastIndexRecord();
		InternalIndexRecord getIndexList_IIR=null;
		InternalIndexRecord lastIndex;
		long diff;
		
		// find the range of index records containing the records from start to end inclusive
		if (startRec != -1) {
			
			if (startRec < getIndexFirst_IIR.fileIndexRecord.getFirstRecNo()) {
				retVal.setFindEarliest(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo());
			} else {
				retVal.setFindEarliest(startRec);
			}
				
			if (endRec == -1) {
				retVal.setFindLatest((retVal.getFindEarliest() + len-1));				
			} else {
				retVal.setFindLatest(endRec);
			}
			
			
			// overflow fix
			if (retVal.getFindLatest() < 0) {
				retVal.setFindLatest(Long.MAX_VALUE);
				retVal.setFindEarliest(retVal.getFindLatest() - len);
			}
			
			lastIndex = this._getLastIndexRecord();
			if (lastIndex.fileIndexRecord.getLastRecNo() < retVal.getFindLatest()) {
				diff = retVal.getFindLatest() - lastIndex.fileIndexRecord.getLastRecNo();
				retVal.setFindLatest(retVal.getFindLatest() - diff);				
			}
			
			getIndexList_IIR = getIndexFirst_IIR;
			while (getIndexList_IIR != null && getIndexList_IIR.fileIndexRecord.getLastRecNo() < retVal.getFindEarliest()) {
				getIndexList_IIR = this.getNextIndexRecord(getIndexList_IIR);
			}
			while (getIndexList_IIR != null && (getIndexList_IIR.fileIndexRecord.getFirstRecNo() <=  retVal.getFindLatest()) && getIndexList_IIR.fileIndexRecord.getNRecords() > 0)
			{
				retVal.getRangeList().add(getIndexList_IIR);
				// stop once the last index record has been added
				if (getIndexList_IIR.fileIndexRecord.getFirstRecNo() == lastIndex.fileIndexRecord.getFirstRecNo()) break;
				getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);
			}
						
		} else {
			
			if (endRec == -1) {
				retVal.setFindLatest(getIndexLast_IIR.fileIndexRecord.getLastRecNo());
				getIndexList_IIR = getIndexLast_IIR;
			} else {
				retVal.setFindLatest(endRec);				
				getIndexList_IIR = getIndexLast_IIR;
				while (getIndexList_IIR != null && (getIndexList_IIR.fileIndexRecord.getFirstRecNo() >=retVal.getFindLatest()) && (getIndexList_IIR.fileIndexRecord.getNRecords() > 0)) {
					getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
				}
			}
			retVal.setFindEarliest(retVal.getFindLatest() - len + 1);			
			retVal.setFindEarliest((retVal.getFindEarliest() / pixelStripLength) * pixelStripLength);
			if (retVal.getFindEarliest() < 0) retVal.setFindEarliest(0);  // make sure we do not request negative records
			 
			while ((getIndexList_IIR != null) && (getIndexList_IIR.fileIndexRecord.getLastRecNo() >= retVal.getFindEarliest()) && (getIndexList_IIR.fileIndexRecord.getNRecords() > 0)) {
				retVal.getRangeList().add(0, getIndexList_IIR);
				getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
			}
		}
		retVal.setLen(len);

		retVal.setDatasetStartRecNo(getIndexFirst_IIR.fileIndexRecord.getFirstRecNo());
		retVal.setDatasetFinalRecNo(getIndexLast_IIR.fileIndexRecord.getLastRecNo() + 1);
		
		return retVal;
	}

	/**
	 * copies a new idx file upto a len of data archive to the destinedFolder
	 * it is not possible to create an index for files which are partly within the range of 
	 * data and the st prior to the start of the data but still contain some of the data
	 * true if ok else false
	 * @param saveDataStruct [input] destination directory and range list
	 * @param groupId [input]
	 * @return
	 */
	public boolean constrainedCopy(SaveDataStruct saveDataStruct, int groupId) {
		boolean retVal = false;	
		// record count is the actual no records in the data range required
		// rec count = endRec - startRec + 1;
		
		String path = saveDataStruct.selectedDirectory.getPath();
		if (!path.endsWith(fileSeparator)) {
			path += fileSeparator;
		}

		String destIdxFillName = path + this.indexFileName + ".idx";
		
		saveDataStruct.currentDestFileName.set(destIdxFillName);
		
		try {
			RandomAccessFile raFile = new RandomAccessFile(destIdxFillName, "rw");
			FileChannel fc = raFile.getChannel();
			
					
			writeHeader(fc, false, groupId);
			
			IndexListRangeRecord rangeList = saveDataStruct.rangeList; 
			
			if (rangeList.size() > 0) {
				
				InternalIndexRecord newFirstiir = rangeList.get(0).clone();
				newFirstiir.fileIndexRecord.setFirstRecNo(rangeList.getFindEarliest());
				if (rangeList.size() == 1) {					
					// reposition the first record
					newFirstiir.fileIndexRecord.setLastRecNo(rangeList.getFindLatest());
					newFirstiir.fileIndexRecord.setNRecords((int) (rangeList.getFoundSpan() + 1));					
					
					try {
						this._writeIndexRecord(newFirstiir, fc);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} else {
					// reposition the last record
					InternalIndexRecord newLastiir = rangeList.get(rangeList.size() - 1).clone();
					newLastiir.fileIndexRecord.setLastRecNo(rangeList.getFindLatest());
					
					long tmp = rangeList.get(0).fileIndexRecord.getNRecords() - (rangeList.getFindEarliest() - rangeList.get(0).fileIndexRecord.getFirstRecNo() );
					newFirstiir.fileIndexRecord.setNRecords((int) tmp);
					
					tmp = rangeList.get(rangeList.size() - 1).fileIndexRecord.getNRecords() - (rangeList.get(rangeList.size() - 1).fileIndexRecord.getLastRecNo() -  rangeList.getFindLatest());
					newLastiir.fileIndexRecord.setNRecords((int) tmp);

					try {
						this._writeIndexRecord(newFirstiir, fc);
	
						for (int i = 1; i < rangeList.size() - 1 ; i++) {
							this._writeIndexRecord(rangeList.get(i), fc);
						}
						this._writeIndexRecord(newLastiir, fc);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			
			fc.close();
			raFile.close();
			retVal = true;
		} catch (IOException e1) {
			e1.printStackTrace();
		}


		return retVal;
	}

	public boolean isValid() {
		return isValid;
	}
	
	void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	private boolean weOpenedFCHeader = false;
	
	public void initForCopy() {
		if (this.fcHeader == null) {
			this.openCHeader();
			weOpenedFCHeader = true;
		}
	}
	
	public void closeForCopy() {
		if (weOpenedFCHeader){
			this.closeFCHeader();
		}
		weOpenedFCHeader = false;
	}

	public boolean isOpen() {
		return this.isOpen.get();
	}

	public ArrayList<StreamDataGroup_V2> getDataGroups() {
		
		return this.header.getDataGroups();

	}

	public int getNumDataElements(int groupId) {
		return this.header.data.getDetailsList(groupId).size();
	}

	public int getNumDataElements() {
		return this.header.getDataGroups().get(0).detailsList.size() + this.getSparseDataList().size();
	}

	public List<SparseDataInFile> getSparseDataList() {
		return sparseDataList;
	}

	public void setSparseDataList(List<SparseDataInFile> sparseDataList) {
		this.sparseDataList = sparseDataList;
	}
	
}
