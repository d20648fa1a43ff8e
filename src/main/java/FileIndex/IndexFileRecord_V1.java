package FileIndex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The fundamental unit containing data for the Stream File Index. 
 * <br>
 * These are the pieces that are written to a stream file index file.  
 * <br>
 * <B>NOTE</B><br>
 * The data here only pertains to the index of a single file chunk. 
 * It does NOT have any references to the file name of the index file. 
 *
 */
public class IndexFileRecord_V1 
{
	/**
	 * Each file name takes a fixed 32-byte slot of UTF-8 bytes plus a zero terminator, so a name
	 * may encode to at most 31 bytes.
	 */
	static final int  fileNameMaxLength = 32;

	/**
	 * The timestamp of the index record.
	 */
	long timeStamp; //8 bytes
	
	/**
	 *  Whether the file was closed correctly or not.
	 */
	boolean complete = false; // 1 byte
	
	/**
	 * The type of the stream file index record. 
	 * @see StreamFileIndexType
	 */
	StreamFileIndexType type; // 1 byte
	
	/**
	 * The number of records inside the file index record
	 */
	private final AtomicInteger  nRecords = new AtomicInteger( 0 );  // 4 bytes
	
	/**
	 * The index of the first record within the Stream File Index File. 
	 */
	private final  AtomicLong firstRecNo = new AtomicLong();  // 8 bytes
	
	/**
	 * The index of the last record within the Stream File Index File
	 */
	private final AtomicLong lastRecNo = new AtomicLong();  // 8 bytes
	
	/**
	 * Bytes before the name slots: 8 timestamp + 1 complete + 1 type + 4 count + 8 first + 8 last
	 * = 30.
	 */
	static final int fixedRecordSize = 30;
	/**
	 * For variable number of fileNames, that depends on how much data is combined into a single file.
	 */
	public int fullRecordSize = -1;
	
	/**
	 * The filenames inside a block
	 */
	byte[] fileNames;
	
    private String[] fileNameStrs;
    
    /**
     * Wall-clock millis of the last setLastRecNo call; stays 0 until that setter runs or a copy
     * brings one over.
     */
    private long lastRecrodNoSetTimeStamp;
    
	/**
	 * Creates a fileIndex 
	 * @param fileNameStrs
	 * @param timestamp
	 * @param type
	 * @throws StringIndexOutOfBoundsException 
	 */
	public IndexFileRecord_V1( String[] fileNameStrs, long timestamp, StreamFileIndexType type, long firstRecNo )
		throws StringIndexOutOfBoundsException
	{
		this.complete = false;
		this.timeStamp = timestamp;
		this.type = type;
		this.firstRecNo.set( firstRecNo );
		// Last below first marks an empty range, e.g. first 100 gives last 99 before any record is
		// added.
		this.lastRecNo.set( this.firstRecNo.get() - 1 );
		this.fileNames = new byte[ fileNameStrs.length*fileNameMaxLength ];
		// Example: three names give 30 + 3 * 32 = 126 bytes.
		this.fullRecordSize = fixedRecordSize + this.fileNames.length;
		this.setFileNameStrs( fileNameStrs );
		
		for( int strIdx = 0; strIdx < fileNameStrs.length; strIdx++ )
		{
			int offset = strIdx*fileNameMaxLength;
			String fileName = this.getFileNameStrs()[ strIdx ];
			// Rejecting 32 or more bytes leaves room for the terminator written below.
			if( fileName.getBytes( StandardCharsets.UTF_8 ).length >= fileNameMaxLength )
			{
				type = StreamFileIndexType.ERROR;
				throw new StringIndexOutOfBoundsException();
			}
			int i = 0;
			for( byte c : new String(fileName).getBytes( StandardCharsets.UTF_8 ) )
				this.fileNames[ offset + i++ ] = c;
			if ( i < fileName.length() )
				this.fileNames[ i + offset ] = (byte) 0;
			this.fileNames[ offset + i ] = (byte) 0;
		}
	}
	
	/**
	 * Creates a StreamFileRecord from Bytes
	 */
	public IndexFileRecord_V1( ByteBuffer bBuff,  int nElements )
	{
		// Reading always starts at position 0, whatever the buffer's current position.
		bBuff.rewind();
		this.fullRecordSize = fixedRecordSize + ( nElements * fileNameMaxLength );
		this.timeStamp = bBuff.getLong();
		byte bIn = bBuff.get();
		
		// Any nonzero byte counts as complete; the writer uses 0xff.
		if ( bIn != 0x00 )
			this.complete = true;
		else
			this.complete = false;
		
		bIn = bBuff.get();
		switch( bIn )
		{
			case 0:
				type = StreamFileIndexType.ERROR;
				break;
			
			case 1:
				type  = StreamFileIndexType.BUFFER;
				break;
			case 2:
				type = StreamFileIndexType.MAINDATA;
				break;
			case 3:
				type = StreamFileIndexType.SECONDARYDATA;
				break;
			// Unknown codes, including the 0xff written for DATAERROR, read back as DATAERROR.
			default:
				type = StreamFileIndexType.DATAERROR;
				break;
		}
		
		this.nRecords.set( bBuff.getInt() );
		this.firstRecNo.set( bBuff.getLong()  );
		this.lastRecNo.set( bBuff.getLong() );
		this.fileNames  = new byte[ nElements * fileNameMaxLength ];
		bBuff.get( fileNames, 0, fileNameMaxLength * nElements );
		this.setFileNameStrs( new String[ nElements ] );
		for( int strIdx = 0; strIdx < nElements; strIdx++ )
		{
			int offset = strIdx * fileNameMaxLength;
			int i = 0;
			for( i = 0; fileNames[ offset + i] != (byte) 0x00; i++ )
			{}
			// Caps a name at one slot's 32 bytes.
			if ( i > fileNameMaxLength )
				i = fileNameMaxLength;
			this.getFileNameStrs()[strIdx] = new String( fileNames, offset, i, StandardCharsets.UTF_8);
		}
	}
	
	public IndexFileRecord_V1( IndexFileRecord_V1 baseIIR )
	{
		this.complete = baseIIR.complete;
		this.timeStamp = baseIIR.timeStamp;
		this.type = baseIIR.type;
		this.nRecords.set( baseIIR.nRecords.get() );
		this.firstRecNo.set( baseIIR.firstRecNo.get() );
		this.lastRecNo.set( baseIIR.lastRecNo.get() );
		
		// Reads the last record number and its set time in one synchronized call so the pair
		// matches; this replaces the value copied above.
		long[] lastRecordStamp = baseIIR.getLastRecNoStamp();
		this.lastRecrodNoSetTimeStamp = lastRecordStamp[0];
		this.lastRecNo.set( lastRecordStamp[1] );
		
		
		this.fullRecordSize = baseIIR.fullRecordSize;
		// Copies the array so the two records do not share name bytes.
		this.fileNames = baseIIR.fileNames.clone();	
		this.setFileNameStrs( baseIIR.getFileNameStrs().clone() );
	}
	
	/**
	 * @return the size of the actual file index 
	 */
	public int getNRecords() {
		return nRecords.get();
	}

	/**
	 * @param nRecords the size to set
	 */
	public void setNRecords(int nRecords) {
		this.nRecords.set( nRecords );
	}
	
	/**
	 * @return the firstRecordNo
	 */
	public long getFirstRecNo() {
		return firstRecNo.get();
	}

	/**
	 * @param firstRecNo the firstRecordNo to set
	 */
	public void setFirstRecNo(long firstRecNo) {
		this.firstRecNo.set( firstRecNo ) ;
	}

	/**
	 * @return the lastRecordNo
	 */
	public synchronized long getLastRecNo() {
		return lastRecNo.get();
	}

	/**
	 * @param lastRecordNo the lastRecordNo to set
	 */
	public synchronized void setLastRecNo(long lastRecordNo) {
		this.lastRecNo.set( lastRecordNo );
		this.lastRecrodNoSetTimeStamp = System.currentTimeMillis();

	}
	
	public synchronized long[] getLastRecNoStamp()
	{
		long[] retVal = { this.lastRecrodNoSetTimeStamp, this.getLastRecNo()  };
		return retVal; 
	}
	
	@Override
	public synchronized IndexFileRecord_V1 clone()
	{
		IndexFileRecord_V1 retVal = new IndexFileRecord_V1 ( this );
		return retVal;
	}
 

	public static int recordSize( int nElements)
	{
		return  fixedRecordSize + ( nElements * fileNameMaxLength );
	}
	
	public ByteBuffer toByteBuffer()
	{
		// Field order must match the ByteBuffer constructor; ByteBuffer writes big-endian by
		// default.
		ByteBuffer retBuff = ByteBuffer.allocate( this.fullRecordSize);
		retBuff.putLong( this.timeStamp );
		if( this.complete )
			retBuff.put( (byte)0xff );
		else
			retBuff.put( (byte)0x00 );
		
		switch( this.type )
		{
			case BUFFER:
				retBuff.put( (byte)0x01 );
				break;
				
			case MAINDATA:
				retBuff.put((byte)0x02);
				break;
			case SECONDARYDATA:
				retBuff.put((byte)0x03);
				break;
				
			case DATAERROR:
				retBuff.put((byte)0xff);
				break;
				
			case ERROR:
				retBuff.put((byte)0x00);
				break;
			
			default:
				break;
		}
		
		retBuff.putInt( this.nRecords.get() );
		retBuff.putLong( this.firstRecNo.get() );
		retBuff.putLong( this.lastRecNo.get() );
		retBuff.put( this.fileNames, 0, this.fileNames.length );
		// Rewound so the caller reads from the first byte.
		retBuff.rewind();
		
		return retBuff;
	}
	
	/**
	 * 
	 * @return the string array of fileNames 
	 */
	protected String[] getFileNameStrs()
	{
		return this.fileNameStrs;
	}
	
	public void setFileNameStrs( String[] fileNames )
	{
		this.fileNameStrs = fileNames;
	}
}
