package FileIndex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import src.com.quarch.utils.Utilities;

/**
 * Reads an .idx file. It holds a 32-byte header of eight big-endian ints, then the channel
 * records, then a 30-byte stream record, then one 32-byte data file name per channel record. It
 * can also write a copy holding only chosen channels.
 */
public final class IdxFileReader
{  	
	//fields in "read order" followed by derived fields
	//derived fields are those which are calculated by processing the fields from the file
	//there are several channelRecord(s) where the individual fields must be accessed via another accessor. See class ChannelRecord for details.
	//numChannelDescriptors indicates the number of channel records (it is redundant, since channelRecords.size() could be used instead)	
		
	
	//************** general file ********************           
	private String idxFile;  //path of the idx file

	//*********** individual leaf variables ************
	public String fileName;   //idx filename (without path or extension) 
	public int fileSizeBytes; //size of the idx file in bytes
	
	//************** header fields ********************
	public int indexVersion;  
	public int value0;        
	public int streamheaderSize; //size of header plus channel records in bytes

	public int deviceHeaderVersion; 
	public int deviceAverage;
	public int deviceChannelsInfo;
	public int deviceSamplePeriod;

	public int numChannelDescriptors;  //the number of channel descriptors = number of channel records in the index file 
				
	// ************ channel_records ********************
	public List<ChannelRecord> channelRecords; 
	
	//************** stream records *********************
	public long timeStamp_mS;  //recording start time in milliseconds since the epoch
	public Timestamp timeStamp;
	public boolean complete; //true when the stream is flagged as complete

	
	//these fields describe the window of data that the file represents 
	public byte recordType;
	public long numRecords;   //should equal last-first+1, caution, this may exceed int max
	public long firstRecordNumber;  //the first record number in the idx file
	public long lastRecordNumber; //the last record number in the idx file

	public List<String> fileNames; 	  //data file names, one per channel record
	
	
	//************************** public methods*****************	
	public IdxFileReader()
	{
		idxFile = null;
	}
	
	public IdxFileReader(String idxFile)
	{
		this.idxFile = idxFile;
	}
	
	//***********************  accessors *************************************************************
	public String getIdxFile() {
		return idxFile;
	}
	
	public void setIdxFile(String idxFile) {
		this.idxFile = idxFile;
	}
	
	//***********************  the work *************************************************************
	public boolean read() {			

		//read the index file		
			try {			

				// idxFile must contain ".idx" and a separator. Example: "/d/run1.idx" gives
				// "run1". A null idxFile throws NullPointerException, which is not caught here.
				int idxIndex = idxFile.indexOf(".idx"); 
				int lastSepIndex = idxFile.lastIndexOf(File.separator);  //platform independent
				if(idxIndex == -1 || lastSepIndex == -1)
				{
					return false;
				}
				//get the file name				
				fileName = idxFile.substring(lastSepIndex + 1, idxIndex);

				//open the file
				RandomAccessFile raf = new RandomAccessFile(idxFile, "r");  //open the file
				FileChannel fc = raf.getChannel();
				MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int)fc.size());
				
				//get the index file size etc 
				fileSizeBytes = (int)fc.size();				
				// The header is eight 4-byte ints, so a shorter file cannot hold it. On any false
				// return, fields already set keep their new values.
				if(fileSizeBytes < 32)
					return closeInvalid(raf, fc);
			
				
				//get the index file header - integer values are big-endian		
				indexVersion = mbb.getInt(0); 
				value0 = mbb.getInt(4);
				streamheaderSize = mbb.getInt(8);
				deviceHeaderVersion = mbb.getInt(12);
				deviceAverage = mbb.getInt(16);
				deviceChannelsInfo = mbb.getInt(20);
				deviceSamplePeriod = mbb.getInt(24);
				numChannelDescriptors = mbb.getInt(28);

				int filePosition = 32; 
				
				//get the channel records
				channelRecords = new ArrayList<ChannelRecord>();
								
				//each channel record needs at least its field count
				if(numChannelDescriptors > (fileSizeBytes - filePosition) / 4)
					return closeInvalid(raf, fc);
				
				//make sure descriptors are available
				if(numChannelDescriptors > 0)
				{
					for(int i = 0; i < numChannelDescriptors; i++)
					{
						ChannelRecord channelRecord = new ChannelRecord();			
						
						// Each read is bounds-checked first, so a truncated file returns false
						// instead of throwing IndexOutOfBoundsException.
						if(filePosition > fileSizeBytes - 4)
							return closeInvalid(raf, fc);
						int numFieldsInDescriptor = mbb.getInt(filePosition);
						filePosition = filePosition + 4;
						// Each field takes at least its length byte.
						if(numFieldsInDescriptor > fileSizeBytes - filePosition)
							return closeInvalid(raf, fc);
						
						//get the descriptors relating to this channel, each is a length byte followed by the string
						for(int j = 0; j < numFieldsInDescriptor; j++)
						{
							if(filePosition >= fileSizeBytes)
								return closeInvalid(raf, fc);
							// The mask reads the length as unsigned, 0 to 255. Without it, lengths
							// above 127 would be negative.
							int stringLength = mbb.get(filePosition) & 0xFF;
							filePosition = filePosition + 1;
							if(stringLength > fileSizeBytes - filePosition)
								return closeInvalid(raf, fc);
							
							// The bulk get is relative, so the mapped buffer must be positioned at
							// the absolute offset tracked in filePosition.
							mbb.position(filePosition);
							byte[] bytes = new byte[stringLength];
							mbb.get(bytes, 0,  stringLength);		                            
				            String descriptor = new String(bytes, StandardCharsets.UTF_8);  //get a string   
							
							filePosition = filePosition + stringLength;
							
							channelRecord.descriptors.add(descriptor);		
						}	
						
						//add the descriptor information to the list of descriptors
						channelRecords.add(channelRecord);										
					}	
					
					String fileName;
					fileNames = new ArrayList<String>();
					
					//the stream record and the fixed length file names must fit in the file
					if((long)filePosition + 30L + 32L * numChannelDescriptors > fileSizeBytes)
						return closeInvalid(raf, fc);
					
					//get the file information
					timeStamp_mS = mbb.getLong(filePosition);  
					timeStamp = new Timestamp(timeStamp_mS);
					filePosition += 8;
					byte b = mbb.get(filePosition);
					complete = false;
					// Any nonzero byte means complete. The writer below uses 0xFF.
					if(b != 0)
						complete = true;
					filePosition++;
					recordType = mbb.get(filePosition);
					filePosition++;
					numRecords = mbb.getInt(filePosition);
					filePosition += 4;
					firstRecordNumber = mbb.getLong(filePosition);
					filePosition += 8;
					lastRecordNumber = mbb.getLong(filePosition);
					filePosition += 8;
					
					//get the file names - one per channel descriptor
					for(int i = 0; i < numChannelDescriptors; i++)
					{
						mbb.position(filePosition);
						byte[] bytes = new byte[32];
						mbb.get(bytes, 0,  32);		                            
						fileName = new String(bytes, StandardCharsets.UTF_8);  //get a string
						// trim() also strips the trailing zero bytes that pad names to 32.
						fileName = fileName.trim();
						filePosition = filePosition + 32; //file names are fixed length 32
						
						fileNames.add(fileName);
					}	
					
					//the stored record count is an int, so derive it from the record numbers when it would not fit
					long actualNumRecords = (lastRecordNumber - firstRecordNumber) + 1L;
					
					// Example: first 0 and last 3,000,000,000 give 3,000,000,001, which replaces
					// the stored int.
					if(actualNumRecords > Integer.MAX_VALUE)
						numRecords = actualNumRecords;
					
				}						
				else
					numRecords = 0;									
				
				//close the file				
				fc.close(); 
				raf.close();
				
				return true; 
			}
			catch(FileNotFoundException fileNotFoundException)
			{
				fileNotFoundException.printStackTrace();
				return false;
			}
			catch(IOException ioException)
			{
				ioException.printStackTrace();
				return false;
			}

	}
	
	/**
	 * Returns false so the caller can write "return closeInvalid(...)". Close failures still
	 * throw.
	 */
	private static boolean closeInvalid(RandomAccessFile raf, FileChannel fc) throws IOException {
		fc.close();
		raf.close();
		return false;
	}
	
	//debugging
	public void print() {
		
			System.out.println("*** file ***");  
			System.out.println("idxFile: " + idxFile);
			System.out.println("file name: " + fileName);
			System.out.println("idxFile length in bytes: " + fileSizeBytes);
			System.out.println("*** header ***");
			System.out.println("indexVersion: " + indexVersion);
			System.out.println("value0: " + value0);
			System.out.println("streamheaderSize: " + streamheaderSize);
			System.out.println("deviceHeaderVersion: " + deviceHeaderVersion);
			System.out.println("deviceAverage: " + deviceAverage);
			System.out.println("deviceChannelsInfo: " + deviceChannelsInfo);
			System.out.println("deviceSamplePeriod: " + deviceSamplePeriod);
			System.out.println("numChannelDescriptors: " + numChannelDescriptors);				
			System.out.println("*** channel records ***");
			
			for(int i = 0; i < channelRecords.size(); i++)
			{
				System.out.println("channel record: " + i);

				ChannelRecord channelRecord = channelRecords.get(i);

				//print the descriptors relating to this channel
				for(int j = 0; j < channelRecord.descriptors.size(); j++)
				{
					System.out.println("descriptor: " + channelRecord.descriptors.get(j));
				}										
			}
			
			System.out.println("*** channel index files ***");
			System.out.println("timeStamp (mS): " + timeStamp_mS + ", time: " + timeStamp);				
			System.out.println("indexRecordState: " + complete);
			System.out.println("recordType: " + recordType);
			System.out.println("numRecords: " + numRecords);
			System.out.println("firstRecordNumber: " + firstRecordNumber);
			System.out.println("lastRecordNumber: " + lastRecordNumber);
			
			for(int i = 0; i < numChannelDescriptors; i++)
			{
                System.out.println("fileName: " + fileNames.get(i));				
			}	
	}

	/**
	 * read() must have run first. Names and records share an index. Returns {group, channel} for
	 * the first exact name match, or null.
	 */
	public String [] dataFileNameToGroupChannel(String dataFileName) {
		
		String [] groupChannel = null;
		
		//try to find the idx records associated with the .dat filename
		for(int i = 0; i < fileNames.size(); i++)
		{
			String fileName = fileNames.get(i);
			
			if(fileName.equals(dataFileName))
			{
				//we have found the idx associated with the .dat filename
				ChannelRecord channelRecord = channelRecords.get(i);
				String group = channelRecord.descriptors.get(0);
				String channel = channelRecord.descriptors.get(1);
				
				//build the group / channel strings
				groupChannel = new String [] { group, channel};
			
				break;
			}					
		}
		
		return groupChannel;
	}
	
	/**
	 * Group and channel match ignoring case. The first match wins, and null means none was found.
	 */
	public String groupChannelToDataFileName(String group, String channel) {
				
		//try to find the .dat filename from the group / channel
		int dataFileIndex = -1;
		for(int i = 0; i < channelRecords.size(); i++)
        {
        	ChannelRecord channelRecord = channelRecords.get(i);
        	
        	if(channelRecord.isSameGroupChannel(group, channel) == true)
        	{
        		dataFileIndex = i;
        		break;
        	}
        }
		
		if(dataFileIndex == -1)
			return null;
		
		String dataFilename = fileNames.get(dataFileIndex);

		return dataFilename;		
	}
	
	/**
	 * Re-reads this idx file, then writes the reduced file. Records appear in source order, not
	 * list order. Bad arguments throw. A failed read, a missing channel or an IOException returns
	 * false.
	 */
	public boolean generateReducedIdxFile(String reducedIdxFile, List<String[]> group_ch_list) throws IllegalArgumentException 
	{

		//perform some checks
		if(reducedIdxFile == null || group_ch_list == null)
			throw new IllegalArgumentException("reducedIdxFile and group_ch_list cannot be null");
		
		if(group_ch_list.isEmpty() == true)
			throw new IllegalArgumentException("group_ch_list is empty - nothing to do");
			
		//check filename is correct and has a valid path
		Optional<String> optional = Utilities.extension(reducedIdxFile);
		if(!optional.isPresent())
			throw new IllegalArgumentException("reducedIdxFile does not have an extension");
		String ext = optional.get();
		if(!ext.equals("idx"))
			throw new IllegalArgumentException("reducedIdxFile extension is not .idx");	
		
		//check the path
		File file = new File(reducedIdxFile);
		File fileParent = file.getAbsoluteFile().getParentFile();
		// getAbsoluteFile() gives a bare file name a parent to check.
		if(!fileParent.isDirectory() || !fileParent.exists())
		{
			//not a valid directory, throw
			throw new IllegalArgumentException("reducedIdxFile is an invalid file path");
		}
			
		//get info from the idx file
		boolean readOK = read();
		if(readOK == false)
			return false;
		
		//have valid filename, path, data, begin to build the file
		try
		{		                 
			RandomAccessFile raf = new RandomAccessFile(reducedIdxFile, "rw");  //open the file			
			FileChannel fileChannel = raf.getChannel();
		    
		    long filePosition = 0;	//used to keep track of where in the file we are
		    
			//integer data wrapper
	        int numberOfBytes = Integer.BYTES;
	        // ByteBuffer.allocate is big-endian, matching what read() expects.
	        ByteBuffer ibBuffer = ByteBuffer.allocate(numberOfBytes);
	        
			//long data wrapper
	        numberOfBytes = Long.BYTES;
	        ByteBuffer lbBuffer = ByteBuffer.allocate(numberOfBytes);
	        
	        //byte data wrapper
	        numberOfBytes = Byte.BYTES;
	        ByteBuffer bbBuffer = ByteBuffer.allocate(numberOfBytes);
	        		        	                        
	        //process the header as int
	        ibBuffer.putInt(indexVersion);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer);	//0
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(value0);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//4
	        // The header size is only known after the channel records are written. It is patched
	        // at offset 8 below.
	        int reducedStreamheaderSize = -1; //placeholder, the real value is written once the entire header is known
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(reducedStreamheaderSize);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//8
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(deviceHeaderVersion);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//12
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(deviceAverage);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//16
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(deviceChannelsInfo);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//20
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(deviceSamplePeriod);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//24
	        int reducedNumChannelDescriptors = group_ch_list.size();
	        filePosition += 4;
	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(reducedNumChannelDescriptors);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, filePosition);	//28
	        filePosition += 4;

	        //we have the header, now process the channel records (only the selected ones)
	        //first, get a handle to the channel records we will be using in this reduced file 
	        List<ChannelRecord> reducedChannelRecords = new ArrayList<ChannelRecord>();
	        for(int i = 0; i < channelRecords.size(); i++)
	        {
	        	ChannelRecord channelRecord = channelRecords.get(i);
	        	
	        	//now step through the required group_channel list matching with the channel and adding the channel record if they match
	        	for(int j = 0; j < group_ch_list.size(); j++)
	        	{	
	        		//get the requested pair of group_channel to check against
	        		String [] group_channel = group_ch_list.get(j);
	        		if(channelRecord.isSameGroupChannel(group_channel[0], group_channel[1]) == true)
	        		{
	        			reducedChannelRecords.add(channelRecord);
	        			break;
	        		}
	        	}
	        }
	        
	        //every requested group / channel must have been found
	        if(reducedChannelRecords.size() != group_ch_list.size())
	        {
	        	fileChannel.close(); //close the file
	        	raf.close();
	        	return false;
	        }
	        
	        //now write the channel records in the same format as read() expects
	        for(int i = 0; i < reducedChannelRecords.size(); i++)
	        {
	        	//get the record
	        	ChannelRecord channelRecord = reducedChannelRecords.get(i);
				int numFieldsInDescriptor = channelRecord.descriptors.size();
			        	
	            //write the number of descriptors
		        ibBuffer.rewind();
		        ibBuffer.putInt(numFieldsInDescriptor);	            
		        ibBuffer.rewind();
	            fileChannel.write(ibBuffer, filePosition);
	            filePosition += 4;	
	            
	            //now write out the descriptors
				for(int j = 0; j < numFieldsInDescriptor; j++)
				{
					//get the extracted channel group descriptor string
					String descriptor = channelRecord.descriptors.get(j);
					
					//get the size of the string
					int stringLength = descriptor.getBytes(StandardCharsets.UTF_8).length;		
		            bbBuffer.rewind();
		            // read() treats this byte as unsigned, so lengths up to 255 bytes round-trip.
		            bbBuffer.put((byte) stringLength);  
		            bbBuffer.rewind();
		            fileChannel.write(bbBuffer, filePosition);
		            filePosition += 1;
		            
		            //now write the string
		            byte [] descriptorBytes = descriptor.getBytes(StandardCharsets.UTF_8);		            
		            int numBytes = descriptorBytes.length;		            
		            ByteBuffer descriptorBuffer = ByteBuffer.allocate(numBytes);
		            descriptorBuffer.put(descriptorBytes);
		            descriptorBuffer.rewind();
		            fileChannel.write(descriptorBuffer, filePosition);		            
		            filePosition += numBytes;
				}		
	        }	        		
	        
	        // Everything before the stream record: the header plus the channel records.
	        reducedStreamheaderSize = (int)filePosition;
	        
	        //fix header	        
	        ibBuffer.rewind();
	        ibBuffer.putInt(reducedStreamheaderSize);
	        ibBuffer.rewind();
	        fileChannel.write(ibBuffer, 8);	//8, the size of the header and channel records in bytes, 
	        		//updated now the whole size is known
				
			
			//process the file record - this part uses existing structures in the class       			

	        //process the timestamp
	        lbBuffer.rewind();
	        lbBuffer.putLong(timeStamp_mS);
	        lbBuffer.rewind();
            fileChannel.write(lbBuffer, filePosition);
            filePosition += 8;
            
	        //process whether the file is complete or not
            byte completeByte = 0;
            if(complete == true)
            	completeByte = (byte)0xFF;
            bbBuffer.rewind();
            bbBuffer.put(completeByte);  
            bbBuffer.rewind();
            fileChannel.write(bbBuffer, filePosition);
            filePosition += 1;	

			//process the record type       
            bbBuffer.rewind();
            bbBuffer.put((byte)recordType);  
            bbBuffer.rewind();
            fileChannel.write(bbBuffer, filePosition);
            filePosition += 1;	            
            
            //process the number of records
            ibBuffer.rewind();
            // Counts above Integer.MAX_VALUE wrap here. read() then recomputes them from the first
            // and last record numbers.
            ibBuffer.putInt((int)numRecords);
            ibBuffer.rewind();
            fileChannel.write(ibBuffer, filePosition);
            filePosition += 4;	
            
            //process the first record                       
            lbBuffer.rewind();
            lbBuffer.putLong(firstRecordNumber);
            lbBuffer.rewind();
            fileChannel.write(lbBuffer, filePosition);
            filePosition += 8;
            
            //process the last record                       
            lbBuffer.rewind();
            lbBuffer.putLong(lastRecordNumber);
            lbBuffer.rewind();
            fileChannel.write(lbBuffer, filePosition);
            filePosition += 8;
            
            //now process the associated file names, in the order of the channel records written above
            for(int i = 0; i < reducedNumChannelDescriptors; i++)
            {
            	//get the group channel of the written channel record
            	List<String> grpCh = reducedChannelRecords.get(i).descriptors;
            	String grp = grpCh.get(0);
            	String ch = grpCh.get(1);
            	//get the associated .dat file name
            	String dataFilename = groupChannelToDataFileName(grp, ch);
            	
            	//copy the file name into a 32 byte buffer 
                byte[] dst = new byte[32];		                    
                // UnsupportedEncodingException is an IOException, so the catch below covers it.
                byte [] src = dataFilename.getBytes("utf-8");	                		                    
                // Names shorter than 32 bytes are zero-padded, which read() trims. A name over 32
                // bytes makes arraycopy throw IndexOutOfBoundsException, which is not caught.
                System.arraycopy(src, 0, dst, 0, src.length);

                //write the buffer
                ByteBuffer fileNameBuffer = ByteBuffer.allocate(32);
                fileNameBuffer.put(dst);
                fileNameBuffer.rewind();

                fileChannel.write(fileNameBuffer, filePosition);
                filePosition += 32;					
            }
            
            //close the file
            fileChannel.close();
			
			raf.close();	    
		}
		catch(IOException exception)
		{
			return false;
		}
			
		//we have successfully built the file
		return true;
	}

	//*********************************** class ************************************************
	class ChannelRecord
	{
		public List<String> descriptors;
		
		public ChannelRecord()
		{
			descriptors = new ArrayList<String>();
		}
		
		//the following method assumes that the channel record is in the form where:
		//descriptors.get(0) is the group
		//descriptors.get(1) is the channel		
		public boolean isSameGroupChannel(String group, String channel)
		{
			// Needs at least two descriptors. A shorter record throws IndexOutOfBoundsException.
			String thisGroup = descriptors.get(0);
			String thisChannel = descriptors.get(1);
			
			if((thisGroup.equalsIgnoreCase(group)) && thisChannel.equalsIgnoreCase(channel))
				return true;
			else
				return false;			
		}
		
	}
}
