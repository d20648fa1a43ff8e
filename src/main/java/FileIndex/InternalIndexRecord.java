/*
 * Pairs an index record with its byte offset in the index file and a list of sparse data entries.
 * Neighbouring offsets are found by stepping one full record size, and name queries combine the
 * record's stream file names with the sparse entries' names.
 */
package FileIndex;

import java.util.List;

import sparseData.SparseDataInFile;

public class InternalIndexRecord 
{
	public final IndexFileRecord_V1 fileIndexRecord;
	public long filePosition = -1;
	public List< SparseDataInFile > sparseDataList;
	
	public InternalIndexRecord( final IndexFileRecord_V1 fileIndexRecord, List< SparseDataInFile> sparseDataList )
	{
		this.fileIndexRecord = fileIndexRecord;
		this.sparseDataList = sparseDataList;
	}

	public IndexFileRecord_V1 getFileIndexRecord()
	{
		return this.fileIndexRecord;
	}
	
	public long 
	nextFilePosition()
	{
		// -1 marks an unknown offset and is passed on unchanged; otherwise, with two names the
		// size is 30 + 2*32 = 94, so offset 100 gives 194.
		if (this.filePosition == -1 )
			return -1L;
		return this.filePosition+ fileIndexRecord.fullRecordSize;
	}
	
	public long
	prevFilePosition()
	{
		if ( this.filePosition == -1 )
			return -1L;
		return this.filePosition - fileIndexRecord.fullRecordSize; 
	}
	
	
	public InternalIndexRecord clone()
	{
		// The index record is deep-copied, but both copies share the same sparse data list.
		InternalIndexRecord retVal = new InternalIndexRecord( this.fileIndexRecord.clone(), this.sparseDataList );
		retVal.filePosition = this.filePosition;
		return retVal;
	}
	
	public String[] getFileNameStrs()
	{
		// Stream file names come first, then sparse entry names in list order.
		String[] retVal = new String[ this.fileIndexRecord.getFileNameStrs().length + this.sparseDataList.size() ];
		int idx = 0;
		for ( ; idx < this.fileIndexRecord.getFileNameStrs().length; idx++  )
			retVal[idx] = this.fileIndexRecord.getFileNameStrs()[idx];
		
		for( int i = 0; i < this.sparseDataList.size(); i++ )
		{
			retVal[idx] = this.sparseDataList.get(i).fileName();
			idx++;
		}
		return( retVal);
	}

	public String[] getStreamDataFileNameStrs() 
	{ 
		String[] retVal = new String[ this.fileIndexRecord.getFileNameStrs().length  ];int idx = 0;
		
		for ( ; idx < this.fileIndexRecord.getFileNameStrs().length; idx++  )
			retVal[idx] = this.fileIndexRecord.getFileNameStrs()[idx];
		
		return( retVal);
	}
	
}
