/*
 * Adapts a SparseDataSet to the byte-oriented interface of DataInFileBase, so sparse channel data
 * is read like a dense file of doubles. Each constructor derives a base directory and base name,
 * then builds the SparseDataSet, which loads the header and the data at once. read treats the
 * virtual position as a byte offset and asks the set for interpolated values. logValue, saveTo and
 * shutdown pass straight through to the set, and closing saves only when the shared modified flag
 * is set.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IfDataInFile;

import dataSource.SaveDataStruct;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

public class SparseDataInFile extends DataInFileBase implements IfDataInFile, IfSparseDataFileBase{

	private SparseDataSet sparseDataSet;
	final static public int SparseDataGroupId = 9999;
	/**
	 * Virtual byte offset: no file is read, so position(long) only stores the value and always
	 * reports success.
	 */
	private long vPosition;

	public SparseDataInFile(String baseDir, String baseFileName) {

		this.fileBaseDir = baseDir;
		// strip the 10-character suffix from the data file name
		this.baseFileName = baseFileName.substring(0, baseFileName.length() - 10);
		setSparseDataSet(new SparseDataSet(fileBaseDir, this.baseFileName, sparseDataHeaderFileExtension));
		isOpen = true;
	}

	public SparseDataInFile(File f) {
		this.fileBaseDir = f.getParent() + File.separator;
		String fileName = f.getName();
		// The last four characters become the header extension, so 'abc.hdr' gives base name 'abc'
		// and extension '.hdr'.
		this.baseFileName = fileName.substring(0, fileName.length() - 4);
		String headerExtension = fileName.substring(fileName.length() - 4);
		setSparseDataSet(new SparseDataSet(fileBaseDir, this.baseFileName, headerExtension));
		isOpen = true;		
	}

	public SparseDataInFile(String baseDir, String baseFileName, String headerExtension) {
		this.fileBaseDir = baseDir;
		this.baseFileName = baseFileName;
		setSparseDataSet(new SparseDataSet(baseDir, this.baseFileName, headerExtension));
		isOpen = true;

	}

	public ChannelInfoRecord getChannelInfoRecord(){
		return (getSparseDataSet().getChannelInfoRecord()); 
	}

	@Override
	synchronized public void closeRW() {
		if (sparseDataSet.isModified()) {
			// The shared flag is cleared before saving, so a second close, or a close from another
			// instance on the same channel, does not save again.
			sparseDataSet.setModified(false);
			sparseDataSet.save();
		}	
	}

	@Override
	public void closeRO() {
		this.closeRW();
	}

	@Override
	public String fileName() {
		// A fileNumber of 7 gives baseFileName followed by '_000000007'.
		String fileNumberStr = String.format("%09d", fileNumber);
		return baseFileName + "_" + fileNumberStr;
	}

	@Override
	public long position() {
		return vPosition;
	}

	@Override
	public boolean position(long pos) {
		vPosition = pos;
		return true;
	}

	@Override
	public int read(ByteBuffer buff) throws IOException {
		DoubleBuffer dBuffer = buff.asDoubleBuffer();
		// Converts the byte offset to a double index, so position 80 asks for record 10; the full
		// buffer limit is then reported as read.
		sparseDataSet.getData(vPosition / 8L, dBuffer);
		return buff.limit();
	}

	static public File[] scanHeaderFiles(File directory) {
		return IfSparseDataFileBase.scanHeaderFiles(directory);
	}

	public SparseDataSet getSparseDataSet() {
		return sparseDataSet;
	}

	public void setSparseDataSet(SparseDataSet sparseDataSet) {
		this.sparseDataSet = sparseDataSet;
	}

	public void logValue(long recNo, double value) {
		sparseDataSet.addRecord(recNo, value);
	}

	synchronized public void shutdown() {
		sparseDataSet.clear();
	}

	public void saveTo(SaveDataStruct sds) {
		// Sparse output goes into the sparseDataDirectory subfolder of the destination, renumbered
		// from the range start by SparseDataSet.saveTo.
		String outFilePath = sds.dstBaseDir + sparseDataDirectory + "/";
		sparseDataSet.saveTo(outFilePath, sds.getRangeStart(), sds.getRangeEnd());


	}

	static public boolean isSparseDataGroup(int groudId) {
		return groudId == SparseDataGroupId;
	}

}
