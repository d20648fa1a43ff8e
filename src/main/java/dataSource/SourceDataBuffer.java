package dataSource;

import Channels.ChannelInfoRecord;

import chartSeries.DataToChart;

import java.nio.ByteBuffer;

public class SourceDataBuffer implements ISourceDataBuffer {

	/**
	 * -1 marks a record number that has not been set yet.
	 */
	private long startRecNumber = -1;
	private long endRecNumber = -1;
	private long timePerCount_nS = 1; ///< nanoseconds per count - used to calculate time stamps from sample number
	private double zoomLevel;
	private boolean allowStretchTofill = false;
	public double dataPerPixelStripe = 1;
	public int pixelStripeLength = 1;
	public BufferDataStats bufferDataStats = null; ///< point to buffer data stats block associated with this source buffer data
	public int backingBufferByteLength = -1; ///< size of backing buffer into which this sourceDataBuffer wraps
	private int validDataByteLen = -1; ///< data size in underlying bytes
	private ChannelInfoRecord chanelDefinition = null;
	public int tag;///< to track any required information in this object
	private DataToChart dataToChart = null;
	private int validDataElementLen;
	private boolean isMultiRate;
	private long calculatedEnd;///< used for optimising data to chart algorithm - send this number of data items to chart


	/**
	 * Constant buffer size -not growable
	 *
	 */
	public SourceDataBuffer(final long recNo, final int backingBufferByteLength, final int dataLen) {
		setStartRecNumber(recNo);
		setValidDataByteLen(dataLen);
		this.backingBufferByteLength = backingBufferByteLength;
	}


	public ChannelInfoRecord getChanelDefinition() {
		return chanelDefinition;
	}


	public void setChanelDefinition(ChannelInfoRecord chanelDefinition) {
		this.chanelDefinition = chanelDefinition;
		// chanelDefinition must not be null because it is dereferenced here. The sample time it
		// supplies replaces any value set earlier.
		this.timePerCount_nS = chanelDefinition.getSampleTime_nS();
		
	}


	public int getValidDataByteLen() {
		return validDataByteLen;
	}
	/**
	 * This is integer division and truncates. For example, 100 bytes with an 8-byte type give 12.
	 * After reset, -1 bytes with an 8-byte type give 0.
	 */
	public int getValidDataByteLenAsType(final int typeByteSize) {
		return validDataByteLen / typeByteSize;
	}

	
	public void setValidDataByteLen(int validDataByteLen) {
		this.validDataByteLen = validDataByteLen;
	}
	


	public int getValidDataElementLen() {
		return validDataElementLen;
	}


	public void setValidDataElementLen(int validDataElementLen) {
		this.validDataElementLen = validDataElementLen;
	}


	public void reset(final long startRecordNum) {
		setStartRecNumber(startRecordNum);
		setEndRecNumber(-1);
		setCalculatedEnd(-1);
		// This stores 1000 ns per count (1 µs).
		setTimePerCountuS(1);
		setZoomLevel(0);
		setAllowStretchTofill(false);
		pixelStripeLength = 1;
		bufferDataStats = null;
		setValidDataByteLen(-1);
		setValidDataElementLen(-1);
		// reset leaves dataPerPixelStripe, tag, isMultiRate, dataToChart and
		// backingBufferByteLength unchanged.
		chanelDefinition = null;
	}


	@Override
	public void setValue(int idx, ByteBuffer bb) {
		
	}


	@Override
	public void setValue(int idx, double value) {
		
	}


	@Override
	public double getValueAsDouble(int idx) {
		return 0;
	}


	public double getZoomLevel() {
		return zoomLevel;
	}


	public void setZoomLevel(double zoomLevel) {
		this.zoomLevel = zoomLevel;
	}


	public boolean isAllowStretchTofill() {
		return allowStretchTofill;
	}


	public void setAllowStretchTofill(boolean allowStretchTofill) {
		this.allowStretchTofill = allowStretchTofill;
	}


	public long getStartRecNumber() {
		return startRecNumber;
	}


	public void setStartRecNumber(long startRecNumber) {
		this.startRecNumber = startRecNumber;
	}


	public long getEndRecNumber() {
		return endRecNumber;
	}


	public void setEndRecNumber(long endRecNumber) {
		this.endRecNumber = endRecNumber;
	}


	public long getTimePerCountuS() {
		// This truncates. For example, 1500 ns gives 1 µs, and anything under 1000 ns gives 0.
		return getTimePerCount_nS()/1000;
	}


	public void setTimePerCountuS(long timePerCountuS) {
		// For example, 2 µs is stored as 2000 ns.
		setTimePerCount_nS(timePerCountuS * 1000);
	}
	public long getTimePerCount_nS() {
		return timePerCount_nS;
	}
	public void setTimePerCount_nS(long timePerCount_nS) {
		this.timePerCount_nS = timePerCount_nS;
	}


	public boolean isMultiRate() {
		return isMultiRate;
	}


	public void setMultiRate(boolean isMultiRate) {
		this.isMultiRate = isMultiRate;
	}


	public long getCalculatedEnd() {
		return calculatedEnd;
	}


	public void setCalculatedEnd(long calculatedEnd) {
		this.calculatedEnd = calculatedEnd;
	}
	
	/**
	 * get no. of records in this buffer
	 * @return no. of data records in buffer
	 */
	public long getDataRecordRange() {
		// The end is exclusive. For example, start 100 and end 150 give 50. While the end is still
		// -1 the result is negative.
		return endRecNumber - startRecNumber;
	}
	
	
	/**
	 * get the number of records spanned by the calculated end compared to the data end.
	 * This is for calculating the number of available records when returning data to
	 * applications. For instance when reading with different resample rate, the returning data
	 * buffer may have <b>greater</b> number of samples (i.e. calculated samples) than the source
	 * data. This routine determines the appropriate limit by returning either
	 * <b> end record number - start record number </b>
	 * or
	 * <b> calculated record number - start record number </b>
	 * whichever is the greater.
	 * 
	 * @return calculated samples
	 */
	public long getCalculatedRecordRange() {
		// For example, with start 100, end 150 and calculated end 200 the result is 100. With a
		// calculated end of -1 it falls back to 50.
		if (calculatedEnd > endRecNumber) {
			return calculatedEnd - startRecNumber;
		}
		return getDataRecordRange();
	}


	public DataToChart getDataToChart() {
		return dataToChart;
	}


	public void setDataToChart(DataToChart dataToChart) {
		this.dataToChart = dataToChart;
	}
}
