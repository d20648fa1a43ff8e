package quataLio;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.LinkedBlockingQueue;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * This class is used to provide data to the stats grid. It will be associated with a StreamSource.
 *
 */
public class StatsDataView {

  private StreamSourceView dataView;
  private StreamSource streamSource;
  private boolean isValid = false;

  /** This property/listener is provided so calling code can react when the data length increases in the view.
   * It holds long value, equal to the last record number in the view. The value comes from the getLastRecordNumber()
   * method of StreamSourceView.
   */
  public LongProperty lastRecordProperty = new SimpleLongProperty(0L);

  private ChangeListener<Number> FXSyncListener = null;

  private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();

  private SourceDataBufferListErrorCode readRequestErrorCode;

  public StatsDataView(StreamSource streamSource) {
    this.streamSource = streamSource;
    // Get a view for a new data stream. The view is only valid if one was created.
    dataView = streamSource.createView(0);

    // A view may not be created. In that case no listener is attached and isValid stays false.
    if (dataView != null) {
      streamSource.streamSizeFXSynced.addListener(FXSyncListener = new ChangeListener<Number>() {

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
          // Reads the view's own last record number instead of using newValue, so the property
          // follows the view and not the raw stream size.
          lastRecordProperty.set(dataView.getLastRecordNumber());
        }

      });

      // Called only after the listener is attached, and only when a view exists.
      streamSource.initFXSync();

      setValid(true);
    }

  }

  /**
   * Sends nothing and returns false when there are no device channels. The reply is expected on
   * replyQ, not on this object's own queue.
   */
  public boolean requestData(LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ, int len, double zoomLevel, DeviceChannels deviceChannelsRef,
                             long startRecordNo, long endRecordNo) {
    boolean retVal = false;

    if (deviceChannelsRef.size() != 0) {
      BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannelsRef.size());
      ReadRequestBlock rrb = new ReadRequestBlock(replyQ, len, zoomLevel, deviceChannelsRef, startRecordNo,
          endRecordNo, bufferDataStats, null);

      // set the statsFlag in the request block. This causes the buffer data to be provided to the
      // SourceDataBuffer with the stats instead of the scaled buffer data
      rrb.statsFlag = true;

      // requests requiring no data are not sent on the request queue
      dataView.readData(rrb);

      retVal = true;
    }

    return retVal;
  }

  /**
   * Request data buffers for all device channels of the stream source and the time range represented
   * by startRecNo & endRecNo. Returns null if interrupted while waiting for the read request reply.
   *
   * @param startRecNo
   * @param endRecNo
   * @return
   */
  public GroupedSourceDataBufferLists groupedSourceDataBufferLists(long startRecNo, long endRecNo) {
    DeviceChannels deviceChannels = streamSource.getDeviceChannels();

    // Zoom is records per buffer entry. For example, 10240 records over 1024 entries gives zoom
    // 10.0. An empty range gives 0.0.
    long recLength = endRecNo - startRecNo;
    // We want 1 buffers worth in the read request, but then we also want a zoom level
    int buffSize = 1024;
    double zoom = (double) recLength / buffSize;

    BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());

    ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, startRecNo, endRecNo, bufferDataStats,
        null);

    // set the statsFlag in the request block. This causes the buffer data to be provided to the
    // SourceDataBuffer with the stats instead of the scaled buffer data
    rrb.statsFlag = true;

    dataView.readData(rrb);

    GroupedSourceDataBufferLists dataBufferGroupList = null;
    try {
      // Blocks the calling thread until a reply is queued. On interrupt it returns null and leaves
      // readRequestErrorCode unchanged.
      dataBufferGroupList = readReplyQ.take();

    } catch (InterruptedException exception) {
      exception.printStackTrace();
      return null;
    }

    // Kept so getReadRequestErrorCode reports the last reply that was actually received.
    readRequestErrorCode = dataBufferGroupList.errorCode;

    return dataBufferGroupList;
  }

  /** Removes the FX sync listener and shuts down the view without deleting it.
   *
   */
  public void shutdown() {
    // The listener exists only if a view was created in the constructor.
    if (FXSyncListener != null) {
      try {
        streamSource.streamSizeFXSynced.removeListener(FXSyncListener);

      } catch(Exception e) {
      }
    }

    dataView.shutdownNoDelete();
  }

  // delegated StreamSourceView methods ===============================

  public long getFirstRecordNumber() {
    return dataView.getFirstRecordNumber();
  }

  public long getFirstRecordTimeUS() {
    // Integer arithmetic truncates. For example, record 2000 at 500 ns per sample gives 2000 * 500
    // / 1000 = 1000 µs.
    return (getFirstRecordNumber() * streamSource.getSamplePeriod_nS()) / 1000;
  }

  /**
   * @return the isValid
   */
  public boolean isValid() {
    return isValid;
  }

  /**
   * @param isValid the isValid to set
   */
  public void setValid(boolean isValid) {
    this.isValid = isValid;
  }

  /**
   * @return the details
   */
  public SourceDetails[] getDetails() {
    return dataView.getDetails();
  }

  /**
   * @return the readRequestErrorCode
   */
  public SourceDataBufferListErrorCode getReadRequestErrorCode() {
    return readRequestErrorCode;
  }

}
