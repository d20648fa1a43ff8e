/*
 * Holds one channel's samples as doubles. The array is sized from the backing byte length, and the
 * inherited length is reset to the array's byte size whenever the array is replaced.
 */
package dataSource;

import java.nio.ByteBuffer;

public class SourceDataBuffer_double extends SourceDataBuffer implements ISourceDataBuffer {

	public static final int dataElementByteSize = Double.BYTES;
	private double [] data = null;
	
	public SourceDataBuffer_double(long recNo, int backingBufferByteLength, int dataLen) {
		super(recNo, backingBufferByteLength, dataLen * dataElementByteSize);
		setValidDataElementLen(dataLen);
		if (dataLen > 0) {
			// For example, 1024 backing bytes give 128 doubles, whatever dataLen asks for; a
			// dataLen of zero or less leaves no array.
			setData(new double[(backingBufferByteLength / dataElementByteSize)]);
		} else {
			setData(null);
		}
	}

	public double [] getData() {
		return data;
	}

	public void setData(double [] data) {
		this.data = data;
		if (data == null) {
			backingBufferByteLength = 0;
		} else {
			backingBufferByteLength = data.length * dataElementByteSize;
		}
	}
	public void setElementCount(int n){
	}
	
	public int getElementCount(){
		if (data == null) return -1;
		else return data.length;
	}

	@Override
	public void setValue(int idx, ByteBuffer bb) {
		// Reads a 4-byte int at the buffer's position and stores it widened to a double.
		data[idx] = bb.getInt();
	}
	
	@Override
	public void setValue(int idx, double value) {
		data[idx] = value;
	}

	@Override
	public double getValueAsDouble(int idx) {
		return data[idx];
	}

}
