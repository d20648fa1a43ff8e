/*
 * Base data input file named by a base, an index and a number, such as T1D1_001_000000012;
 * parseFileName splits a name into these fields and fileName rebuilds it with zero padding. The
 * number can be set or incremented only while isOpen is false, and each call returns whether the
 * change happened. Open, close, position, read and cache calls do nothing here and return fixed
 * results (true or 0).
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DataInFileBase implements IfDataInFile {
    
    protected String fileBaseDir = null;
    protected String baseFileName;
    public int fileIndex;
    public int fileNumber;
    protected boolean isOpen = false;
    
    
    //T1D1_001_000000012 --> T1D1 (baseFileName), 001 (fileIndex), 000000012 (filenumber)
    public void parseFileName(String fileName) {
        // The first underscore ends the base name; a name without one gives -1 here, and substring
        // then throws.
        int pos = fileName.indexOf("_");
        baseFileName = fileName.substring(0, pos);
        pos++;
        int pos2 = fileName.indexOf("_", pos);
        // Integer.valueOf drops leading zeros, so "001" becomes 1; a non-numeric part throws
        // NumberFormatException.
        fileIndex = Integer.valueOf(fileName.substring(pos, pos2));
        fileNumber = Integer.valueOf(fileName.substring(pos2 + 1));
    }
    
    
    public String getFileBaseDir() {
        return fileBaseDir;
    }
    
    //reconstruct the file name with zero-padded index and number
    //e.g. "T1D1_001_000000012"
    public String fileName() {
        // Widths 3 and 9 restore the zeros that parsing dropped: index 1 and number 12 give 001
        // and 000000012.
        String dataIdStr = String.format("%03d", fileIndex);
        String fileNumberStr = String.format("%09d", fileNumber);
        return baseFileName + "_" + dataIdStr + "_" + fileNumberStr;
        
    }
    
    /**
     * While open, this returns false and keeps the old number.
     */
    public boolean setFileNumber(int newNumber) {
        if (isOpen == false) {
            fileNumber = newNumber;
            return true;
        }
        return false;
    }
    
    //the file number only changes while the file is closed
    public boolean incFileNumber() {
        if (isOpen == false) {
            fileNumber++;
            return true;
        }
        return false;
    }
    
    public void open() throws FileNotFoundException {
    }
    
    public void closeRW() {
    }
    
    public void closeRO() {
    }
    
    @Override
    public boolean position(long pos) {
        return true;
    }
    
    @Override
    public int read(ByteBuffer bBuffer) throws IOException {
        return 0;
    }
    
    @Override
    public long position() {
        return 0;
    }
    
    public void setCacheMode(String groupID, boolean readOnly) {
    }
    
}
