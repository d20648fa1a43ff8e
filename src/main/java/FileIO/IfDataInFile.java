package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Positioned reader that fills a ByteBuffer from the current position.
 */
public interface IfDataInFile {
    
    public abstract long position();
    
    //set the file position
    public abstract boolean position(long pos);
    
    //read data from the file into the buffer
    public abstract int read(ByteBuffer bBuffer) throws IOException;
    
}
