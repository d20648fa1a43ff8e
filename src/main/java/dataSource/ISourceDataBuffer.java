/*
 * Declares indexed storage that takes values as bytes or doubles and returns doubles.
 */
package dataSource;

import java.nio.ByteBuffer;

public interface ISourceDataBuffer {
        public void setValue(int index, ByteBuffer bb);
        public void setValue(int index, double val);        
        public double getValueAsDouble(int index);
}
