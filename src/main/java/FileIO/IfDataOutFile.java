/*
 * Declares writes of a whole ByteBuffer and of one double at a position.
 */
package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IfDataOutFile {
    
    public abstract void write(ByteBuffer bBuffer) throws IOException;
    
    public abstract void write(long pos, double value) throws IOException;
    
}
