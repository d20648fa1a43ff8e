package gartaLin;

import ElraVio.FXChart2d;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSourceView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;

import properties.AppProperties;

import src.com.quarch.utils.javafx.JavaFXUtilities;

/**
 * Navigation of one chart (the main chart or the timeline).
 * 
 * It holds what the chart is asked to show - the whole recording (zoom level -1), the latest
 * records of a live stream, or a record range chosen by the user - and runs the request loop:
 * a read request is put to the StreamSourceView whenever the chart's buffer is free and the view
 * has changed, the reply is handed to the chart and the chart is drawn.
 * 
 * Paused means the chart stays on its record range instead of following the live stream.
 */
public class GartaLinControls
{
	// records per pixel when following a live stream
	private static final double DEFAULT_LIVE_ZOOM = 1.0;
	// fraction of the shown range moved by one pan step
	private static final double PAN_FRACTION = 0.1;
	// factor by which one zoom step divides or multiplies the shown range
	private static final double ZOOM_FACTOR = 2.0;
	
	private final FXChart2d chart;
	private final boolean isTimeline;
	
	private StreamSourceView view = null;
	private DeviceChannels deviceChannels = null;
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	
	private final BooleanProperty pausedProperty = new SimpleBooleanProperty(false);
	private volatile double zoomLevel;
	/**
	 * These are -1 while no record range is chosen; both are always set together.
	 */
	private volatile long requestStartRecNo = -1;
	private volatile long requestEndRecNo = -1;
	private volatile boolean rangeChanged = true;
	private boolean requestPending = false;
	private double lastRequestWidth = -1;
	private long lastStreamSize = -1;
	
	private boolean dragZoomActive = false;
	
	private volatile long chartLastUpdateStartRecNo = 0;
	private volatile long chartLastUpdateEndRecNo = 0;
	private volatile long datasetStartRecNo = -1;
	private volatile long datasetEndRecNo = -1;
	
	private ToolBar tbNavigation = null;
	private Consumer<GroupedSourceDataBufferLists> replyListener = null;
	
	
	/**
	 * startZoomLevel is in records per pixel, or -1.0 for the whole recording.
	 */
	public GartaLinControls(FXChart2d chart, boolean isTimeline, double startZoomLevel)
	{
		this.chart = chart;
		this.isTimeline = isTimeline;
		this.zoomLevel = startZoomLevel;
	}
	
	//------------------------------------------------------------------------
	// Data source
	//------------------------------------------------------------------------
	
	/**
	 * Attach the view the chart reads from, or detach with null.
	 */
	public void setStreamSourceView(StreamSourceView view, DeviceChannels deviceChannels)
	{
		this.view = view;
		this.deviceChannels = deviceChannels;
		// Replies meant for the previous view are dropped, and rangeChanged forces a request for
		// the new one.
		replyQ.clear();
		requestPending = false;
		lastStreamSize = -1;
		rangeChanged = true;
		chart.mainView = view;
	}
	
	/**
	 * Told of each reply handed to the chart, e.g. for the statistics of the data in view.
	 */
	public void setReplyListener(Consumer<GroupedSourceDataBufferLists> replyListener)
	{
		this.replyListener = replyListener;
	}
	
	public StreamSourceView getStreamSourceView()
	{
		return view;
	}
	
	/**
	 * Ask for new data on the next update, e.g. when a sparse channel value was logged.
	 */
	public void refresh()
	{
		rangeChanged = true;
	}
	
	/**
	 * One step of the request loop, on the FX thread: hand a reply to the chart, draw it, and
	 * request more data when the chart has room for it and something changed.
	 * 
	 * @param streamSize amount of data written so far (grows while live; 0 means nothing to read yet)
	 * @param isLive true while the stream source is a live stream that may grow
	 */
	public void update(long streamSize, boolean isLive)
	{
		if (view == null)
		{
			chart.mainDraw(AppProperties.getInstance().getxAxisMode());
			return;
		}
		
		boolean newData = false;
		// At most one reply is taken per update.
		GroupedSourceDataBufferLists reply = replyQ.poll();
		if (reply != null)
		{
			requestPending = false;
			if (isValidReply(reply))
			{
				noteReplyRange(reply);
				view.setDataBufferList(reply);
				view.status.setReady();
				newData = true;
				if (replyListener != null)
				{
					replyListener.accept(reply);
				}
			}
			else
			{
				// An invalid reply frees the view so that the next request can be sent.
				view.status.setFree();
			}
		}
		
		chart.mainDraw(AppProperties.getInstance().getxAxisMode());
		if (newData)
		{
			// maps the drawn buffers onto the axes for the redraws that follow; without it the
			// axes draw nothing until the next reply
			chart.createMappedData();
		}
		
		double width = chart.getDataAreaWidth();
		// Requests are sized in pixels, so a resize needs new data.
		if (width != lastRequestWidth)
		{
			rangeChanged = true;
		}
		if (isLive && (streamSize != lastStreamSize))
		{
			// Growth of a live stream only triggers a new request while the chart follows it; the
			// timeline always shows the whole recording.
			if (isTimeline || !isPaused())
			{
				rangeChanged = true;
			}
		}
		
		// Only one request is in flight at a time; requestPending is cleared when its reply, valid
		// or not, is polled.
		if (!requestPending && rangeChanged && view.status.isFree() && (width > 1) && (streamSize > 0))
		{
			// rangeChanged stays set when no request went out, so the next update tries again.
			if (requestData((int) width, isLive))
			{
				lastRequestWidth = width;
				lastStreamSize = streamSize;
				rangeChanged = false;
			}
		}
	}
	
	private boolean isValidReply(GroupedSourceDataBufferLists reply)
	{
		if (reply.errorCode != SourceDataBufferListErrorCode.Ok)
		{
			return false;
		}
		for (int i = 0; i < reply.size(); i++)
		{
			SourceDataBufferList sdbl = reply.get(i);
			if ((sdbl == null) || (sdbl.bufferList == null))
			{
				return false;
			}
		}
		// A reply with no lists is invalid too.
		return reply.size() > 0;
	}
	
	private void noteReplyRange(GroupedSourceDataBufferLists reply)
	{
		// Only the first buffer of the first list sets the shown record range.
		SourceDataBufferList sdbl = reply.get(0);
		if (!sdbl.bufferList.isEmpty() && (sdbl.bufferList.get(0) != null))
		{
			chartLastUpdateStartRecNo = sdbl.bufferList.get(0).getStartRecNumber();
			chartLastUpdateEndRecNo = sdbl.bufferList.get(0).getEndRecNumber();
		}
		// Negative dataset bounds in a reply keep the values already known.
		if (sdbl.datasetStartRecNo >= 0)
		{
			datasetStartRecNo = sdbl.datasetStartRecNo;
		}
		if (sdbl.datasetFinalRecNo >= 0)
		{
			datasetEndRecNo = sdbl.datasetFinalRecNo;
		}
	}
	
	private boolean requestData(int widthPixels, boolean isLive)
	{
		if ((deviceChannels == null) || deviceChannels.isEmpty())
		{
			// an empty request would end the view's read thread
			return false;
		}
		
		long start;
		long end;
		double zoom;
		
		// The timeline always reads the whole recording unless a record range was set; the main
		// chart does so only at zoom level -1.
		if (((zoomLevel == -1.0) || isTimeline) && (requestStartRecNo < 0))
		{
			// the whole recording
			start = 0;
			end = -1;
			zoom = -1.0;
		}
		else if ((requestStartRecNo >= 0) && (isPaused() || !isLive || isTimeline))
		{
			// a chosen record range
			start = requestStartRecNo;
			end = requestEndRecNo;
			// This caps magnification at 20 pixels per record: 10 records over 800 pixels would
			// give 0.0125, which is raised to 0.05.
			zoom = Math.max((end - start) / (double) widthPixels, 1.0 / 20.0);
		}
		else
		{
			// the latest records of the stream
			start = -1;
			end = -1;
			zoom = (zoomLevel > 0) ? zoomLevel : DEFAULT_LIVE_ZOOM;
		}
		
		// the main chart's statistics (min, max, mean, rms) are the Stats tab's values
		BufferDataStats[] bufferDataStats = isTimeline ? BufferDataStats.makeArrayBufferDataStatsMinMax(deviceChannels.size()) : BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
		ReadRequestBlock rrb = new ReadRequestBlock(replyQ, widthPixels, zoom, deviceChannels, start, end, bufferDataStats, null);
		// No request goes out without a reply queue.
		if (rrb.returnQ == null)
		{
			return false;
		}
		// the whole recording is stretched across the chart, as is a stream with fewer records than the chart has pixels
		rrb.allowStretchToFill = (zoom == -1.0) || ((start == -1) && (datasetEndRecNo < widthPixels));
		
		requestPending = true;
		view.status.setFilling();
		view.requestData(rrb);
		return true;
	}
	
	//------------------------------------------------------------------------
	// Pause
	//------------------------------------------------------------------------
	
	public boolean isPaused()
	{
		return pausedProperty.get();
	}
	
	public void setPaused(boolean paused)
	{
		// pausedProperty is bound to the pause toggle, so it is set on the FX thread.
		JavaFXUtilities.runOnFxThread(() -> pausedProperty.set(paused));
		if (!paused)
		{
			dragZoomActive = false;
			// Resuming also ends drag zoom and lets the axes scale follow the data again.
			chart.releaseAxesScale();
		}
		rangeChanged = true;
	}
	
	//------------------------------------------------------------------------
	// Zoom level and record range
	//------------------------------------------------------------------------
	
	/**
	 * Records per pixel; -1.0 means the whole recording fits the chart.
	 */
	public double getZoomLevel()
	{
		return zoomLevel;
	}
	
	public void setZoomLevel(double zoomLevel)
	{
		this.zoomLevel = zoomLevel;
		rangeChanged = true;
	}
	
	public long getChartLastUpdateStartRecNo()
	{
		return chartLastUpdateStartRecNo;
	}
	
	public long getChartLastUpdateEndRecNo()
	{
		return chartLastUpdateEndRecNo;
	}
	
	/**
	 * First record of the whole recording, as last read (-1 before any read).
	 */
	public long getDatasetStartRecNo()
	{
		return datasetStartRecNo;
	}
	
	/**
	 * One past the last record of the whole recording, as last read (-1 before any read).
	 */
	public long getDatasetEndRecNo()
	{
		return datasetEndRecNo;
	}
	
	/**
	 * Show the records from startRec to endRec; the chart stops following a live stream.
	 */
	public void setChartRecRange(long startRec, long endRec)
	{
		if (endRec < startRec)
		{
			long tmp = startRec;
			startRec = endRec;
			endRec = tmp;
		}
		// A negative start is shifted to 0 keeping the width: -5..15 becomes 0..20.
		if (startRec < 0)
		{
			endRec -= startRec;
			startRec = 0;
		}
		// This keeps the zoom level below from being 0.
		if (endRec == startRec)
		{
			endRec = startRec + 1;
		}
		requestStartRecNo = startRec;
		requestEndRecNo = endRec;
		double width = chart.getDataAreaWidth();
		if (width > 1)
		{
			// For example, 2000 records over 1000 pixels gives zoom 2.0; at 1 pixel or less the
			// old zoom level is kept.
			zoomLevel = (endRec - startRec) / width;
		}
		// Choosing a range always stops following a live stream.
		if (!isPaused())
		{
			setPaused(true);
		}
		rangeChanged = true;
	}
	
	public void setStartEndRec(long startRec, long endRec)
	{
		setChartRecRange(startRec, endRec);
	}
	
	/**
	 * Keep the shown width and move it so that it centres on recNo.
	 */
	public void setChartCentreRecNo(long recNo)
	{
		long range = currentRange();
		// Near record 0 the range is shifted, not centred: a range of 100 at recNo 30 gives
		// -20..80, which is moved to 0..100.
		long start = recNo - (range / 2);
		setChartRecRange(start, start + range);
	}
	
	private long currentRange()
	{
		long range = chart.getMaxXRecNo() - chart.getMinXRecNo();
		// While paused on a chosen range, the requested range counts rather than the axes.
		if ((requestStartRecNo >= 0) && isPaused())
		{
			range = requestEndRecNo - requestStartRecNo;
		}
		// With nothing on the axes, one record per pixel is assumed.
		if (range <= 0)
		{
			range = Math.max(1, (long) chart.getDataAreaWidth());
		}
		return range;
	}
	
	/**
	 * Zoom in (factor below 1) or out (above 1) about the centre of the shown range.
	 */
	public void zoomBy(double factor)
	{
		long start = chart.getMinXRecNo();
		long end = chart.getMaxXRecNo();
		long range = end - start;
		long centre = start + (range / 2);
		// Zooming in stops at width/20 records, which matches the 20 pixels per record cap in
		// requestData. For example, 1000 records at factor 0.5 become 500 about the same centre.
		long newRange = Math.max((long) (range * factor), Math.max(1, (long) (chart.getDataAreaWidth() / 20.0)));
		long newStart = centre - (newRange / 2);
		long newEnd = newStart + newRange;
		long[] full = chart.getFullRecordRange();
		// full[1] > 0 only once the extent of the recording is known.
		if ((full[1] > 0) && (newRange >= (full[1] - full[0])))
		{
			// fits the whole recording again
			zoomFull();
			return;
		}
		setChartRecRange(newStart, newEnd);
	}
	
	/**
	 * Show the whole recording.
	 */
	public void zoomFull()
	{
		// requestStartRecNo must be negative for requestData to take the whole-recording branch;
		// the pause state is left as it is.
		requestStartRecNo = -1;
		requestEndRecNo = -1;
		zoomLevel = -1.0;
		chart.releaseAxesScale();
		rangeChanged = true;
	}
	
	//------------------------------------------------------------------------
	// Drag zoom
	//------------------------------------------------------------------------
	
	public boolean isDragZoomActive()
	{
		return dragZoomActive;
	}
	
	public void setDragZoomActive(boolean dragZoomActive)
	{
		this.dragZoomActive = dragZoomActive;
	}
	
	//------------------------------------------------------------------------
	// Scrollbar pan
	//------------------------------------------------------------------------
	
	public void doScrollBarPanLeft()
	{
		pan(-1);
	}
	
	public void doScrollBarPanRight()
	{
		pan(1);
	}
	
	private void pan(int direction)
	{
		long range = currentRange();
		// For example, a 1000 record range moves 100 records per step, and never less than 1.
		long step = Math.max(1, (long) (range * PAN_FRACTION));
		long start = (isPaused() && requestStartRecNo >= 0) ? requestStartRecNo : chart.getMinXRecNo();
		start += direction * step;
		long[] full = chart.getFullRecordRange();
		// The start is clamped to the end first and then to 0, so a range longer than the
		// recording starts at 0.
		if ((full[1] > 0) && ((start + range) > full[1]))
		{
			start = full[1] - range;
		}
		if (start < 0)
		{
			start = 0;
		}
		setChartRecRange(start, start + range);
	}
	
	//------------------------------------------------------------------------
	// Navigation toolbar under the chart
	//------------------------------------------------------------------------
	
	/**
	 * Build the chart's navigation toolbar (pan, pause, zoom) and hand it to the chart.
	 */
	public ToolBar createNavigationToolBar()
	{
		Button btnLeft = navigationButton("<", "Pan left");
		btnLeft.setOnAction(e -> doScrollBarPanLeft());
		
		ToggleButton tbtnPause = new ToggleButton("||");
		tbtnPause.setTooltip(new Tooltip("Pause"));
		tbtnPause.setStyle("-fx-padding: 0 4 0 4;");
		// The toggle sets pausedProperty directly, not through setPaused, so toggling alone
		// neither releases the axes scale nor sets rangeChanged.
		tbtnPause.selectedProperty().bindBidirectional(pausedProperty);
		
		Button btnRight = navigationButton(">", "Pan right");
		btnRight.setOnAction(e -> doScrollBarPanRight());
		
		Button btnZoomIn = navigationButton("+", "Zoom in");
		btnZoomIn.setOnAction(e -> zoomBy(1.0 / ZOOM_FACTOR));
		
		Button btnZoomOut = navigationButton("-", "Zoom out");
		btnZoomOut.setOnAction(e -> zoomBy(ZOOM_FACTOR));
		
		Button btnZoomAll = navigationButton("[ ]", "Show all");
		btnZoomAll.setOnAction(e -> zoomFull());
		
		tbNavigation = new ToolBar(btnLeft, tbtnPause, btnRight, btnZoomIn, btnZoomOut, btnZoomAll);
		tbNavigation.setStyle("-fx-padding: 0; -fx-background-color: transparent;");
		// The toolbar starts hidden.
		tbNavigation.setVisible(false);
		chart.setTbNavigation(tbNavigation);
		return tbNavigation;
	}
	
	private Button navigationButton(String text, String tip)
	{
		Button btn = new Button(text);
		btn.setTooltip(new Tooltip(tip));
		btn.setStyle("-fx-padding: 0 4 0 4;");
		return btn;
	}
}
