/*
 * Draws a multi-axis, time-based JavaFX chart of channel data, with a transparent mouse layer on
 * top that carries cursors, annotations and a draggable highlight area. Channels added to the
 * device channel list become series on one y axis per channel group. Each mainDraw call runs draw,
 * which pulls buffers from mainView through processBufferList, takes the visible record range and
 * zoom from the first buffer, and hands the data to matching series. It then repaints axes and
 * grid on the base canvas, paints the data on whichever of two data canvases is not shown, and
 * swaps it in. The record range in minXRecNo/maxXRecNo, the inner rectangle irect and the redraw
 * flags are shared by drawing, pixel-to-record conversion and overlay placement. Most
 * highlightArea_ methods need dragNavigationHighlight, which is built only when dragGesture is off
 * and dragNavigation is on, and changes to the annotation nodes are serialised by a one-permit
 * semaphore.
 */
package ElraVio;

import Channels.ChannelInfoRecord;

import BrireBex.ChartChannelsDetailView;
import BrireBex.XWidget;
import BrireBex.YWidget;

import annotations.Annotation;
import annotations.AnnotationTypes;

import application.QPSFile;

import telvaLio.ChAxis;
import telvaLio.ChAxisNamedDoublePair;
import telvaLio.ChYAxisFactory;
import telvaLio.XAxisModes;
import telvaLio.YAxisList;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDetails;
import dataSource.StreamSourceView;

import lanmeLia.ChartCustomDraw;
import lanmeLia.EcnAnnotation;
import lanmeLia.EcnDragGesture;
import lanmeLia.EcnDragNavigation3;
import lanmeLia.LanmeLia;
import lanmeLia.LanmeLiaNode;

import belbeVel.ChFont;
import belbeVel.ChLine;
import belbeVel.Chart2dInnerRect;
import belbeVel.QFontMetrics;
import belbeVel.Quadrents;
import belbeVel.ResizableCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

public class FXChart2d extends ResizableCanvas {
	/**
	 * Two data canvases used in turn by drawDataCanvas; only the one last drawn is a child of the
	 * pane, the other waits to be redrawn on the next frame.
	 */
	private final List<DataCanvas> dataArea = new ArrayList<>();
	/**
	 * Layer kept above the data canvas and resized to the inner rectangle on every draw; it
	 * receives the chart's mouse handlers and holds the highlight and annotation nodes.
	 */
	private final LanmeLia mouseEventArea = new LanmeLia();
	private final Pane pane;

	public YAxisList yAxisList;
	private double popupX;
	/**
	 * -1 until setPopupRecNo is called; nothing in this class reads it besides the getter.
	 */
	private long popupRecNo = -1;

	/**
	 * firstDataRead is set by createMappedData and firstDataDrawn by drawDataCanvas; neither is
	 * cleared anywhere in this class.
	 */
	public boolean firstDataRead = false;
	public boolean firstDataDrawn = false;
	
	private QChangeHandler<Boolean> registeredCursorsListeners;
	
	private final Timer timer = new Timer();
	
	/**
	 * Rolling mean of the last 256 draw durations in nanoseconds, fed by mainDraw.
	 */
	private final Average frameAvg = new Average(256);
	private long lastAvg = 0;
	/**
	 * Starts true so the first draw does a full redraw; the width and height listeners and
	 * addToYaxis set it, draw clears it.
	 */
	public BooleanProperty hasResizedProperty = new SimpleBooleanProperty(true);
	/**
	 * Index (0 or 1) into dataArea of the canvas currently in the pane.
	 */
	private int dataAreaIdx = 0;
	public final ChartProgressIndicator progressIndicator = new ChartProgressIndicator();
	
	public StringProperty avgChartDrawTime = new SimpleStringProperty();

	private XAxisModes xAxisMode;
	
	// the color map
	private final ChartColorMap chartColorMap;
	
	// color map colors
	private final ChLine backgroundColor;
	private final ChLine axisColor;
	
	private final FXChart2dOptions fxChart2dOptions;

	// cursors - X and Y
	private final XYCursors xyCursors;
	
	// my device channels list - as stored in app
	private final DeviceChannels deviceChannelsRef;

	private final String ownerName;

	public EcnDragGesture dragGestureHighlight = null;
	EcnDragNavigation3 dragNavigationHighlight = null;
	
	private EventHandler<MouseEvent> dataCanvasMouseHandler = null;
	
	ChFont fontDef = new ChFont(8, 10, "Monospaced", Color.WHITE, Color.WHITE.invert());

	private ToolBar tbNavigation = null;
	private HBox newTbNavigation;
	
	/**
	 * Acts as a counter: any change to its value fires the listener that calls fullRedrawNeeded,
	 * so incrementing it is the way other code (channel enable changes, axes given it in addAxis)
	 * requests a full repaint.
	 */
	private final IntegerProperty fullRedrawNeededProperty = new SimpleIntegerProperty();

	/**
	 * Filled by setYAxisScaleDimensions: [0] total width of enabled left-hand axes, [1] total
	 * width of enabled right-hand axes, [2] maxSeriesCount * 11.
	 */
	private final double[] yAxisScaleDimensions = new double[3];
	
	/**
	 * X where the first left-hand axis starts; draw also clears a strip this wide at the far left.
	 */
	private final double yAxesLHSLeft = 5;

	/**
	 * Record range of the current view, taken from the first buffer in configureChart; every
	 * pixel/record conversion and annotation clamp reads these, and the atomics allow reads from
	 * other threads.
	 */
	private final AtomicLong minXRecNo = new AtomicLong(); // absolute record number
	private final AtomicLong maxXRecNo = new AtomicLong();
	
	private final ChLine gridColor;
	private Chart2dInnerRect irect = null;

	public StreamSourceView mainView = null;;

	/**
	 * Consumed by drawGrid with getAndSet(false), so each request repaints the grid once.
	 */
	public AtomicBoolean redrawNeededGrid = new AtomicBoolean(true);
	private final ChLine dataAreaColor;
	
	/**
	 * Buffer list from the last processBufferList call, reused when mainView is not ready with new
	 * data so the chart redraws what it had.
	 */
	private GroupedSourceDataBufferLists prevBufferList = null;
	
	/**
	 * Bound by every annotation's sourceZoomProperty in createEncAnnotation, so a change set by
	 * configureChart reaches all annotations.
	 */
	private final DoubleProperty chartZoomLevelProperty = new SimpleDoubleProperty(1);
		
	private static final int axesPadding = 10;
	/**
	 * True at start and after fullRedrawNeeded; draw clears it, repaints the whole background and
	 * recomputes irect and axis widths.
	 */
	private boolean redrawFullRedrawNeeded = true;
	/**
	 * Working copy of yAxisScaleDimensions with padding added, handed to irect during a full
	 * redraw.
	 */
	private final double[] localYAxisScaleDimensions = new double[3];

	/**
	 * Set through setChartCustomDraw; when true, draw skips axes, grid labels and data and only
	 * paints the mouse layer.
	 */
	private boolean disableChartData;
	/**
	 * Annotation nodes currently linked to the mouse layer; null until setAnnotationChangeEvent or
	 * initAnnotationHandling creates it, and nulled again by clearEncAnnotations.
	 */
	private	CopyOnWriteArrayList<EcnAnnotation> encAnnotations = null;
	/**
	 * Single fair permit guarding annotation node creation, clearing and positioning, which can
	 * run from different callers.
	 */
	private	final Semaphore	annotationSemaphore = new Semaphore(1, true);
	private AnnotationChangeEventListener annotationChangeEventListener;

	/**
	 * Read in promoteAxisOverlays to show or hide every annotation node; volatile so a change from
	 * another thread is seen on the next draw.
	 */
	private volatile boolean annotationsEnabled = true;

	/**
	 * Entry point for a frame: stores the x-axis mode that xWidgetDetails reads, draws, and times
	 * the draw.
	 */
	public void mainDraw(XAxisModes xAxisMode) {
		long startTime = System.nanoTime();	
		this.xAxisMode = xAxisMode;
		draw();

		// lastAvg is updated only after this line, so the string shows the average up to the
		// previous frame, in microseconds (nanoseconds / 1000).
		avgChartDrawTime.set(Long.toString(lastAvg / 1000));
		clearNeedRedraw();
		long endTime = System.nanoTime();
		long duration = (endTime - startTime);
		// in nanoseconds
		lastAvg = frameAvg.addAndCalc(duration);
	}

	public FXChart2d(String owner,
			DeviceChannels deviceChannels,
			Pane pane,
			ChartColorMap colorMap,
			FXChart2dOptions fxChart2dOptions_) {
		// The pane passed to the super constructor is the same pane that receives the data
		// canvases, mouse layer and indicator below.
		super(pane);
		this.ownerName = owner;
		this.deviceChannelsRef = deviceChannels;
		this.chartColorMap = colorMap;

		// init colorMap
		chartColorMap.colorMapChangedProperty.addListener((observable, oldValue, newValue) -> fullRedrawNeeded());
		
		// Holds the pane that every child added or removed by this class belongs to.
		this.pane = pane;

		this.fxChart2dOptions = fxChart2dOptions_;

		yAxisList = new YAxisList(colorMap);

		// Flipping the toggle below fires this listener once straight away, so annotations that
		// already exist are linked to the mouse layer during construction.
		fxChart2dOptions_.annotationsChangeToggle.addListener((ChangeListener<? super Boolean>)(ob, ol, nv) -> setAnnotationChangeEvent());
		fxChart2dOptions_.annotationsChangeToggle.set(!fxChart2dOptions_.annotationsChangeToggle.getValue());

		// init colors
		backgroundColor = colorMap.get("background");

		// this background fill only gets drawn around the chart area - otherwise
		// canvas displays system theme
		pane.setBackground(new Background(new BackgroundFill(backgroundColor.getNormalColor(), CornerRadii.EMPTY, Insets.EMPTY)));

		// Grid, data-background and axis colours are read from the map once here, so the ChLine
		// objects are shared with the map.
		gridColor = colorMap.get("grid");

		dataAreaColor = colorMap.get("dataBackground");

		axisColor = colorMap.get("axis");

		// add in data canvasses to display area - NB swap between them
		// drawn below the cursor lines and cursor points
		dataArea.add(new DataCanvas(new ResizableCanvas(null)));
		dataArea.add(new DataCanvas(new ResizableCanvas(null)));
		pane.getChildren().add(dataArea.get(0).canvas);

		// Global alpha 0 on the mouse layer keeps it invisible while it still catches mouse events
		// and hosts popups.
		GraphicsContext gc = getMouseEventArea().getGraphicsContext2D();

		// transparent over the top - to absorb mouse events and display mouse popups
		gc.setGlobalAlpha(0);
		// Children added later are drawn on top, so the custom draw canvas sits under the mouse
		// layer, which must be last to get the events.
		pane.getChildren().add(getMouseEventArea().getCustomDrawCanvas());
		pane.getChildren().add(getMouseEventArea());

		// Both size listeners use irect, which is created further down before the size is first
		// set and bound, so these must stay above that code but never fire before irect exists.
		widthProperty().addListener((observable, oldValue, newValue) ->  {
			hasResizedProperty.set(true);

			irect.setOuterWidth(newValue.doubleValue());
			boundsChange();
		});

		heightProperty().addListener((observable, oldValue, newValue) -> {
			hasResizedProperty.set(true);

			irect.setOuterHeight(newValue.doubleValue());
			boundsChange();
		});

		// With labels, space is reserved below the plot for one 10-pixel text row per series, at
		// least 2 rows; e.g. with height 400 and the minimum 2 rows the outer height passed is 400
		// - 20 + 10 + 5 = 395.
		if (fxChart2dOptions_.labels) {
			int textHeight = 10;

			int seriesCount = yAxisList.getMaxSeriesCount();

			if (seriesCount < 2) {
				seriesCount = 2;
			}
			irect = new Chart2dInnerRect(getWidth(), getHeight() - (seriesCount * textHeight) + axesPadding + 5, axesPadding, !fxChart2dOptions_.labels);
			// Lays out the axes once with the initial irect; 40 is the width each axis is given.
			setYAxisScaleDimensions(yAxesLHSLeft, irect.getOuterWidth() - yAxesLHSLeft, irect.getTop(),40, irect.getHeight());			
		}		
		else {
			irect = new Chart2dInnerRect(getWidth(), getHeight(), axesPadding, !fxChart2dOptions_.labels);
			setYAxisScaleDimensions(yAxesLHSLeft, irect.getOuterWidth() - yAxesLHSLeft, irect.getTop(),40, irect.getHeight());
		}

		// Cursors are built after irect because they are laid out against this chart.
		xyCursors = new XYCursors(this);

		// The size is copied first so the listeners above fire with the pane's current size, then
		// bound so later pane resizes follow.
		widthProperty().set(pane.widthProperty().get());
		heightProperty().set(pane.heightProperty().get());
		widthProperty().bind(pane.widthProperty());

		heightProperty().bind(pane.heightProperty());

		createYAxes();

		pane.getChildren().add(progressIndicator);

		// The indicator is added to the pane but starts disarmed.
		progressIndicator.disarmProgressIndicator();
		// Moving over the y axes lets each axis react; a redraw is requested only when some axis
		// reports the mouse is over it.
		setOnMouseMoved(t -> {
			double y = t.getY();
			double x = t.getX();

			if (mouseOverYAxes(x, y)) {
				setNeedRedraw();
			}
		});

		// The two highlight modes are exclusive; with dragGesture set, dragNavigationHighlight
		// stays null and the highlightArea_ methods that dereference it cannot be used.
		if (fxChart2dOptions_.dragGesture  == true) {
			initDragGesture();
		}
		else if (fxChart2dOptions_.dragNavigation == true) {
			initDragNavigationHighlight();
		}
		
		// Turns any change of the counter into a full redraw request.
		fullRedrawNeededProperty.addListener((observable, oldValue, newValue) -> { fullRedrawNeeded();});

		// need to force a redraw if channel enable state is changed
		fxChart2dOptions.chartChannelsDetailViewProperty.get().getChannelEnableStateChangedProperty().addListener((observable, oldValue, newValue) -> {
			// Incrementing (not setting true) guarantees a change event for every enable or
			// disable.
			fullRedrawNeededProperty.set(fullRedrawNeededProperty.get() + 1);

		});
		
		// Must exist before any cursor listener is added or notified.
		registeredCursorsListeners = new QChangeHandler<>();

		// Channels added to the device list after this point become axes and series; channels
		// already in it are not processed here.
		initDeviceChannelsMonitor();

		// Paints the initial axes and grid; redrawNeededGrid starts true so the grid is drawn at
		// once.
		drawGrid(getGraphicsContext2D(), irect);
	}
	
	private DeviceChannels getDeviceChannelsRef() {
		return deviceChannelsRef;
	}
	
	public FXChart2dOptions getFXChart2dOptions() {
		return fxChart2dOptions;
	}
	
	private void initDragGesture() {
		// Created hidden with a 1x1 area; highlightArea_RegionDraw sizes and shows it during a
		// drag.
		dragGestureHighlight =  new EcnDragGesture(getMouseEventArea(), new Point2D(00, 00),new Point2D(01, 01));
		dragGestureHighlight.setVisible(false);
		dragGestureHighlight.setAlpha(0.5);
		dragGestureHighlight.setColor(chartColorMap.get("axis").getNormalColorProperty());
		getMouseEventArea().addNode(dragGestureHighlight);
	}

	private void initDragNavigationHighlight() {
		// Created visible and at full mouse-layer height; its second point is null and the height
		// is set by highlightArea_maximiseYHeight.
		dragNavigationHighlight =  new EcnDragNavigation3(getMouseEventArea(), new Point2D(00, 00), null);
		dragNavigationHighlight.setVisible(true);
		dragNavigationHighlight.setAlpha(0.5);
		dragNavigationHighlight.setColor(chartColorMap.get("axis").getNormalColorProperty());
		getMouseEventArea().addNode(dragNavigationHighlight);
		highlightArea_maximiseYHeight();		
	}

	public void setDataCanvasOnMouseOver(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseMoved(handler);	
	}

	/**
	 * Each remove method detaches the handler both as an added event handler and, when it is the
	 * same instance, from the setOnX property that the matching set method used.
	 */
	public void removeDataCanvasOnMouseOver(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_MOVED, handler);	
		if (getMouseEventArea().getOnMouseMoved() == handler) {
			getMouseEventArea().setOnMouseMoved(null);
		}
	}
	
	public void setDataCanvasOnMouseExited(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseExited(handler);	
	}

	public void removeDataCanvasOnMouseExited(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_EXITED, handler);	
		if (getMouseEventArea().getOnMouseExited() == handler) {
			getMouseEventArea().setOnMouseExited(null);
		}
	}

	
	public void setDataCanvasMouseHandler(EventHandler<MouseEvent> handler) {
		dataCanvasMouseHandler = handler;
		getMouseEventArea().setOnMouseClicked(dataCanvasMouseHandler);
	}

	public void removeDataCanvasMouseHandler(EventHandler<MouseEvent> handler) {
		// The field is replaced by the handler passed in before it is detached, so the field no
		// longer holds the handler from setDataCanvasMouseHandler.
		dataCanvasMouseHandler = handler;
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_CLICKED, dataCanvasMouseHandler);
		if (getMouseEventArea().getOnMouseClicked() == dataCanvasMouseHandler) {
			getMouseEventArea().setOnMouseClicked(null);
		}
	}

	public void setDataAreaOnMouseDragged(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseDragged(handler);
	}

	public void removeDataAreaOnMouseDragged(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_DRAGGED, handler);
		if (getMouseEventArea().getOnMouseDragged() == handler) {
			getMouseEventArea().setOnMouseDragged(null);
		}
	}

	public void setDataAreaOnMousePressed(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMousePressed(handler);
	}

	public void removeDataAreaOnMousePressed(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_PRESSED, handler);
		if (getMouseEventArea().getOnMousePressed() == handler) {
			getMouseEventArea().setOnMousePressed(null);
		}
	}

	public void setDataAreaOnMouseReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseReleased(handler);
	}

	public void removeDataAreaOnMouseReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().removeEventHandler(MouseEvent.MOUSE_RELEASED, handler);
		if (getMouseEventArea().getOnMouseReleased() == handler) {
			getMouseEventArea().setOnMouseReleased(null);
		}
	}

	public void setDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
		getMouseEventArea().setOnScroll(handler);
	}

	public void removeDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
		getMouseEventArea().removeEventHandler(ScrollEvent.SCROLL, handler);
		if (getMouseEventArea().getOnScroll() == handler) {
			getMouseEventArea().setOnScroll(null);
		}
	}

	/**
	 * Converts two pixel positions into record numbers with xToRecNumber; each entry is -1 when
	 * there are no y axes.
	 */
	public long[] getRecordRangeForXRange(double startX, double endX) {
		long[] retVal = new long[2];

		retVal[0] = xToRecNumber(startX);
		retVal[1] = xToRecNumber(endX);

		return retVal;
	}
	
	public EcnDragNavigation3 highlightArea_Region() {
		return dragNavigationHighlight;
	}

	/**
	 * Record range covered by the highlight, from its left edge to left edge plus width.
	 */
	public long[] highlightArea_getRecordRange() {
		double x = dragNavigationHighlight.getX();
		return getRecordRangeForXRange(x, x + dragNavigationHighlight.getWidth());
	}

	public Point2D[] highlightArea_getStartEndPoints() {
		Point2D[] retVal = new Point2D[2];
		retVal[0] = new Point2D(dragNavigationHighlight.getX(), dragNavigationHighlight.getY());
		retVal[1] = new Point2D(dragNavigationHighlight.getX() + dragNavigationHighlight.getWidth(), dragNavigationHighlight.getY() + dragNavigationHighlight.getHeight());
		return retVal;
	}
	
	public double highlightArea_getWidth() {
		Point2D[] pts = highlightArea_getStartEndPoints();
		return pts[1].getX() - pts[0].getX();
	}
	public double highlightArea_getHeight() {
		return dragNavigationHighlight.getHeight();
	}

	public List<ChAxisNamedDoublePair> highlightArea_getYScaleData() {
		double navY = dragNavigationHighlight.getY();

		// Bottom edge is passed first and top second, since screen y grows downward and the bottom
		// pixel holds the smaller scale value.
		return yAxisList.getScaleValuePairsAt(navY + dragNavigationHighlight.getHeight(), navY);
	}

	public void setYScaleMinMax(List<ChAxisNamedDoublePair> scaleData) {
		// Setting a new scale invalidates all cached axis labels and the grid, hence the full
		// redraw.
		yAxisList.setYScaleMinMax(scaleData);		
		fullRedrawNeeded();
	}


	public void highlightArea_addXPosOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.xPosProperty.addListener(changeListener);
	}

	public void highlightArea_addYPosOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.yPosProperty.addListener(changeListener);
	}

	public void highlightArea_addWidthOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.widthProperty.addListener(changeListener);
	}
	public void highlightArea_addHeightOnChange(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.heightProperty.addListener(changeListener);
	}

	public Cursor setCursorForRegion(MouseEvent t) {
		return dragNavigationHighlight.setCursorForRegion(t);
	}

	public boolean highlightArea_isPointIn(double x, double y) {
		return dragNavigationHighlight.isPointInArea(x, y);
	}

	public Quadrents highlightArea_isPointInActiveArea(double x, double y) {
		return dragNavigationHighlight.isPointInActiveQuadrant(x, y);
	}

	public boolean highlightArea_isVisible() {
		return dragNavigationHighlight.isVisible();
	}

	public void highlightArea_setDragging(boolean dragging) {
		dragNavigationHighlight.setDragging(dragging);
	}

	public boolean highlightArea__isDragging() {
		return dragNavigationHighlight.isDragging();
	}
	
	/**
	 * Moves the highlight by a drag delta but stops it at either end; e.g. at x=10 with deltaX=-15
	 * it is placed at x=0 with its width unchanged.
	 */
	public void highlightArea_move(double deltaX, double deltaY) {
		double highlightX = dragNavigationHighlight.getX();
		double highlightW = dragNavigationHighlight.getWidth();
		double timelineW = getDataWidth();

		// lhs stop
		if (highlightX + deltaX < 0) {
			highlightArea_adjustXandWidth(0, highlightW);			
		}
		// right stop
		else if ((highlightX + highlightW) + deltaX > timelineW) {
			// At the right stop the highlight's right edge is placed on the pixel of mainView's
			// last record; getFullRecordRange gives -1 for that record when mainView is null.
			long[] rangeRecNos = getFullRecordRange();  

			double xEnd = xFromRecNumber(rangeRecNos[1]);
			double xStart = xEnd - highlightW;
			highlightArea_adjustXandWidth(xStart, highlightW);			
		}
		else {
			// Within bounds the highlight moves in both x and y.
			dragNavigationHighlight.moveBy(deltaX, deltaY);
		}
	}

	public Cursor highlightArea_getCursor() {
		return dragNavigationHighlight.getCursor();
	}

	public void highlightArea_setPosition(Point2D start, Point2D end) {
		dragNavigationHighlight.setX(start.getX());
		dragNavigationHighlight.setY(start.getY());
		dragNavigationHighlight.setHeight(end.getY() - start.getY());
		dragNavigationHighlight.setWidth(end.getX() - start.getX());		
	}

	public void highlightArea_setY(double topY) {
		dragNavigationHighlight.setY(topY);
	}

	public void highlightArea_adjustXandWidth(double newX, double newWidth) {
		dragNavigationHighlight.setWidth(newWidth);
		dragNavigationHighlight.setX(newX);		
	}
	
	/**
	 * Changes the highlight width while keeping its centre, then clamps into the data area; e.g.
	 * x=100, width 50, new width 80 gives x = 100 - 30/2 = 85.
	 */
	public void highlightAreaSetXWidth(double width) {
		if (width > getDataAreaWidth()) {
			width = getDataAreaWidth();
		}

		double x = dragNavigationHighlight.getX() - ((width - highlightArea_getWidth()) / 2);

		// Pulls the box back so its right edge is at the data area's right edge, then the next
		// test keeps the left edge at 0 or more.
		if ((x + width) >= getDataAreaWidth()) {
			x = getDataAreaWidth() - width;
		}

		if (x < 0) {
			x = 0;
		}
		highlightArea_adjustXandWidth(x, width);
	}
	
	public void highlightArea_adjustYHeight(double newY, double newHeight) {
		dragNavigationHighlight.setHeight(newHeight);
		dragNavigationHighlight.setY(newY);			
	}

	/**
	 * Covers the whole height of the mouse layer, so y scale data spans the full axis.
	 */
	public void highlightArea_maximiseYHeight() {
		dragNavigationHighlight.setY(0);
		dragNavigationHighlight.setHeight(getMouseEventArea().getHeight());
	}


	/**
	 * Resizes from a corner: qI moves the top-right corner, qII the top-left, qIII the bottom-left
	 * and qIV the bottom-right, as mapped from the resize cursors in highlightArea_actionCur.
	 */
	public void highlightArea_actionQuad(double deltaX, double deltaY, Quadrents quad) {
		double w = 0;
		double h = 0;
		double x = 0;
		double y = 0;

		switch (quad) {
		case qI:  
			w = dragNavigationHighlight.getWidth() + deltaX;
			h = dragNavigationHighlight.getHeight() - deltaY;
			x = dragNavigationHighlight.getX();
			// Dragging the top edge down by deltaY moves y down and shrinks the height by the same
			// amount, keeping the bottom edge fixed.
			y = dragNavigationHighlight.getY() + deltaY;
			break;
			
		case qII:
			w = dragNavigationHighlight.getWidth() - deltaX;
			h = dragNavigationHighlight.getHeight() - deltaY;
			x = dragNavigationHighlight.getX() + deltaX;
			y = dragNavigationHighlight.getY() + deltaY;
			break;

		case qIII:
			w = dragNavigationHighlight.getWidth() - deltaX;
			h = dragNavigationHighlight.getHeight() + deltaY;
			x = dragNavigationHighlight.getX() + deltaX;
			y = dragNavigationHighlight.getY();
			break;

		case qIV:
			w = dragNavigationHighlight.getWidth() + deltaX;
			h = dragNavigationHighlight.getHeight() + deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			break;

		default:
			break;		
		}
		
		// Both corners are clamped to the mouse layer, so a drag past an edge stops there instead
		// of moving the whole box.
		dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)),
				constrainToCanvas(getMouseEventArea(), new Point2D((x + w), (y + h))));
	}


	public void highlightArea_actionCur(double deltaX, double deltaY, Cursor cur) {
		double w;
		double h;
		double x;
		double y;

		// E_RESIZE is tested in its own if, so it is followed by the second chain below; no later
		// branch matches E_RESIZE.
		if (cur.equals(Cursor.E_RESIZE)) {
			w = dragNavigationHighlight.getWidth() + deltaX;
			h = dragNavigationHighlight.getHeight();
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)),
					constrainToCanvas(getMouseEventArea(), new Point2D((x + w), (y + h))));
		}

		if (cur.equals(Cursor.W_RESIZE)) {
			w = dragNavigationHighlight.getWidth() - deltaX;
			h = dragNavigationHighlight.getHeight();
			x = dragNavigationHighlight.getX();
			// A west drag is applied only while the resulting width stays above 2 pixels, so the
			// left edge cannot pass the right edge.
			if (w > 2) {
				x = x + deltaX;
				y = dragNavigationHighlight.getY();
				dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)),
						constrainToCanvas(getMouseEventArea(), new Point2D((x + w), (y + h))));
			}
		}
		else if (cur.equals(Cursor.N_RESIZE)) {
			w = dragNavigationHighlight.getWidth();
			h = dragNavigationHighlight.getHeight() - deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY() + deltaY;
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)),
					constrainToCanvas(getMouseEventArea(), new Point2D((x + w), (y + h))));
		}
		else if (cur.equals(Cursor.S_RESIZE)) {
			w = dragNavigationHighlight.getWidth();
			h = dragNavigationHighlight.getHeight() + deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), new Point2D(x, y)),
					constrainToCanvas(getMouseEventArea(), new Point2D((x + w), (y + h))));
		}
		else if (cur.equals(Cursor.NE_RESIZE) || cur.equals(Cursor.NW_RESIZE) || cur.equals(Cursor.SE_RESIZE) || cur.equals(Cursor.SW_RESIZE)) {
			if (cur.equals(Cursor.NE_RESIZE)) {
				highlightArea_actionQuad(deltaX, deltaY, Quadrents.qI);
			}
			else if (cur.equals(Cursor.NW_RESIZE)) {
				highlightArea_actionQuad(deltaX, deltaY, Quadrents.qII);
			}
			else if (cur.equals(Cursor.SE_RESIZE)) {
				highlightArea_actionQuad(deltaX, deltaY, Quadrents.qIV);
			}
			else if (cur.equals(Cursor.SW_RESIZE)) {
				highlightArea_actionQuad(deltaX, deltaY, Quadrents.qIII);
			}
		}
	}

	/**
	 * Clamps a point to the range from the canvas translate to its width in x, and from its
	 * translate to its height in y.
	 */
	private Point2D constrainToCanvas(Canvas c, Point2D p) {
		double px = p.getX();
		double py = p.getY();

		// constrain bounds
		if (px < c.getTranslateX()) {
			px = c.getTranslateX();
		}

		if (px > c.getWidth()) {
			px = c.getWidth();
		}

		if (py < c.getTranslateY()) {
			py = c.getTranslateY();
		}

		if (py > c.getHeight()) {
			py = c.getHeight();
		}	

		return new Point2D(px, py);
	}

	/**
	 * Sizes and shows whichever highlight exists; with both null nothing happens.
	 */
	public void highlightArea_RegionDraw(Point2D p1, Point2D p2) {
		if (dragGestureHighlight != null) {
			dragGestureHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1),
					constrainToCanvas(getMouseEventArea(), p2));
			dragGestureHighlight.setVisible(true);
		}
		
		if (dragNavigationHighlight != null) {
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1),
					constrainToCanvas(getMouseEventArea(), p2));
			dragNavigationHighlight.setVisible(true);
		}
	}

	public void highlightArea__RegionClear() {
		if (dragGestureHighlight != null) {
			dragGestureHighlight.setVisible(false);
		}
		
		if (dragNavigationHighlight != null) {
			dragNavigationHighlight.setVisible(false);
		}
	}

	/**
	 * Width actually holding data: the smaller of the last x drawn by the first axis and the mouse
	 * layer width, or 1 when there are no axes.
	 */
	private double getDataWidth() {
		if (!yAxisList.getyAxisList().isEmpty()) {
			ChAxis chAxis = yAxisList.getFirstYAxis();

			return Math.min(chAxis.getFinalXPointDrawn(), getMouseEventArea().getWidth());
		}
		return 1;
	}

	/**
	 * Uses the first y axis as the reference for all series; returns -1 when there are no axes.
	 */
	public long xToRecNumber(double x) {
		long retVal = -1;

		List<ChAxis> axes = yAxisList.getyAxisList();

		if (!axes.isEmpty()) {
			ChAxis axis = yAxisList.getFirstYAxis();

			if (axis != null) {
				retVal = xToRecNoForYAxis(x, axis);
			}
		}

		return retVal;
	}

	/**
	 * Looks up the record number stored for a pixel column in the axis's record map, with the
	 * view's range used at or past either end.
	 */
	private long xToRecNoForYAxis(double x, ChAxis yAxis) {
		double[] recMap = yAxisList.getRecordNumberMapForYAxis(yAxis);

		if (recMap == null) {
			return -1;
		}

		if (x <= 0) {
			return getMinXRecNo();
		}

		// The last map index and anything beyond it map straight to the maximum record.
		if (x >= (recMap.length - 1)) {
			return getMaxXRecNo();
		}

		long record = getXFromMap(x, recMap);

		// may need to alter for extra scaling - as series may be decimated
		double factor = yAxisList.getRecordConversionFactor(yAxis);
		
		// When the axis's series are decimated the map holds reduced record numbers; e.g. a factor
		// of 4 turns a map value of 250 into record 1000.
		if (factor != 1.0) {
			record *= factor;
		}
		
		return record;
	}

	/**
	 * Record number times the first axis's time per count, e.g. record 1000 at 20,000 ns per count
	 * gives 20,000,000 ns; a -1 record gives a negative time.
	 */
	public long xToTime_nS(double x) {
		// nS	
		long retVal = 0;

		ChAxis yAxis = yAxisList.getFirstYAxis();

		long recNumber = xToRecNoForYAxis(x, yAxis);

		long sampleTime_nS = yAxisList.getTimePerCount_nS_ForYAxis(yAxis);

		retVal = recNumber * sampleTime_nS;

		return retVal;
	}
	
	/**
	 * Reads the record stored for pixel x; if that column holds a negative no-data entry, searches
	 * outward one column at a time, trying the left neighbour before the right at each distance.
	 */
	private long getXFromMap(double x, double[] recMap) {
		int offset = 1;

		long retVal = (long)recMap[(int)x];

		// -1 is no-data indicator
		if (retVal <= -1) {
			while ((retVal <= -1) && (x < recMap.length) && (offset < recMap.length)) {
				// Both start negative so a neighbour outside the map counts as having no data.
				long xLo = -666;
				long xHi = -666;

				if ((((int)x - offset) >= 0)) {
					xLo = (long)recMap[(int)x - offset];
				}

				if (((int)x + offset) < recMap.length) {
					xHi = (long)recMap[(int)x + offset];
				}

				// Example: map [5, -1, -1, 9] and x=2: distance 1 gives left -1 and right 9, so 9
				// is returned and the loop stops.
				if (xLo >= 0) {
					retVal = xLo;
					x -= offset;
				}
				else if (xHi >= 0) {
					retVal = xHi;
					x += offset;
				}
				// else must be -1 for both - continue looping with new offset
				offset++;
			}	

			// whilst loop could hit end of data - in this case return last map entry or maximum
			if ((x >= recMap.length) || (retVal <= -1)) {
				retVal = (long)recMap[recMap.length - 1];
				if (retVal < 0) {
					// still can't find a value !
					retVal = getMaxXRecNo();
				}
			}
		}
		return retVal;
	}

	// map the record number (absolute) into a pixel position for the x-Axis
	// use recordMap lookup to do this - if not using recordMap use another method
    public double xFromRecNumberFloorUsingRecordMap(long recordNumber) {
        double retVal = 0.0;
        long maxRecNo = getMaxXRecNo();
        long minRecNo = getMinXRecNo();

        ChAxis axis = yAxisList.getFirstYAxis();

        if (axis == null) {
            return retVal;
        }

        // may need to alter for extra scaling - as series may be decimated
        double factor = yAxisList.getRecordConversionFactor(axis);

        if (factor != 1.0) {
            // The record is divided by the decimation factor first so it is compared in the same
            // units the map holds.
            recordNumber = (long) (recordNumber / factor);
        }


        double[] recordNumberMap = axis.getRecordNumberMap();
        // Gives 0 when there is no map or the view spans no records.
        if (recordNumberMap == null || maxRecNo <= minRecNo) {
            return retVal;
        }

        int recordIndex;
        for(recordIndex = 0; recordIndex < recordNumberMap.length; ++recordIndex) {
            if (recordNumber <= recordNumberMap[recordIndex]) {
                return recordIndex;
            }
        }

        retVal = recordNumberMap.length + 1;
        return retVal;
    }

	/**
	 * When the view has fewer records than pixels, several pixels share one record, so the map
	 * gives the placement; otherwise the linear formula is used.
	 */
	public double xFromRecNumberFloor(long recNo) {
		long minRecNo = getMinXRecNo();
		long maxRecNo = getMaxXRecNo();
		double xWidth = getDataAreaWidth();

		if ((maxRecNo - minRecNo) < xWidth) {
			return xFromRecNumberFloorUsingRecordMap(recNo);
		}

		return xFromRecordNumberFloorImpl(recNo, minRecNo, maxRecNo, xWidth);
	}

	/**
	 * Linear placement, e.g. view 0..10000 across 1000 pixels puts record 2500 at 0.25 * 1000 =
	 * 250.
	 */
	static double xFromRecordNumberFloorImpl(long recNo, long minRecNo, long maxRecNo, double xWidth) {
		// get a num between 0 -> 1 that represents the recNo in terms of current view
		double recNoRatio = Utilities.parametric_t(minRecNo, maxRecNo, recNo, true);

		// use parameter (recNoRatio) to get corresponding pixel location
		// plain linear version
		return recNoRatio * xWidth;
	}

	public double xFromRecNumber(long r) {
		return xFromRecNumberFloor(r);
	}

	
	/**
	 * Both times stay 0 when there is no navigation highlight.
	 */
	public long[] getEnclosedTimeRange_nS() {
		long[] retVal = new long[2];

		if (dragNavigationHighlight != null) {
			retVal[0] = xToTime_nS(dragNavigationHighlight.getLeft());
			retVal[1] = xToTime_nS(dragNavigationHighlight.getRight());
		}

		return retVal;
	}

	/**
	 * Whole recorded range of mainView, not just the visible part; -1 for both ends when there is
	 * no view.
	 */
	public long[] getFullRecordRange() {
		long[] retVal = new long[2];

		if (mainView != null) {
			retVal[0] = mainView.getFirstRecordNumber();
			retVal[1] = mainView.getLastRecordNumber();
		}
		else {
			retVal[0] = -1;
			retVal[1] = -1;

		}
		return retVal;
	}

	public SourceDetails[] getSourceDetails() {
		if (mainView == null) {
			// nothing on view yet (a live window before its first recording): no records, as getFullRecordRange
			return new SourceDetails[] { new SourceDetails(-1, -1, -1, 0) };
		}
		return mainView.getDetails();
	}
	
	public void lockAxesScaleFromChartPos( double minYChartPos, double maxYChartPos) {
		yAxisList.lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
	}

	public void releaseAxesScale() {
		yAxisList.releaseAxesScale();		
	}

	/**
	 * Cancels the timer, detaches the annotation list listener, and removes all annotation nodes
	 * from the mouse layer.
	 */
	public void shutdown() {
		timer.cancel();
		
		if (annotationChangeEventListener != null) {
			fxChart2dOptions.getAnnotations().getObservableAnnotationList().removeListener(annotationChangeEventListener);
		}

		clearEncAnnotations();
	}

	
	/**
	 * Only the grid flag is set; axis labels and the plot layout are not recomputed, unlike
	 * fullRedrawNeeded.
	 */
	public synchronized void setNeedRedraw() {
		redrawNeededGrid.set(true);
	}

	private synchronized void clearNeedRedraw() {
	}


	private void createYAxes() {
		// Channels in the status group never get an axis or a series, because addToYaxis checks
		// isIgnore before adding a series.
		yAxisList.addIgnoreGroup("status");
	}

	/**
	 * Only added channels are handled; changes that are not additions pass through the loop
	 * without effect.
	 */
	private void initDeviceChannelsMonitor() {
		if (getDeviceChannelsRef() != null) {
			getDeviceChannelsRef().addListener((ListChangeListener<ChannelInfoRecord>)(change) -> {
				while (change.next()) { 
					if (change.wasAdded()) {
						List<? extends ChannelInfoRecord> addedList = change.getAddedSubList();

						for (ChannelInfoRecord cir: addedList){
							addToYaxis(cir);
						}
					}
				}
			});
		}
	}

	// channels in a group sit on the same y axis
	private void addToYaxis(ChannelInfoRecord cir) {
		// Gives the channel's group a y axis if it has none, then adds a series for the channel to
		// that axis if it is not already there.
		ChartChannelsDetailView chartChannelsDetailView = fxChart2dOptions.chartChannelsDetailViewProperty.get();
		DeviceChannels deviceChannels = getDeviceChannelsRef();
		boolean noLabels = !fxChart2dOptions.labels;

		// Group names are sorted so axes are created in alphabetical order no matter which channel
		// arrives first.
		ArrayList<String> groupNames = deviceChannels.getGroupNames();
		Collections.sort(groupNames);

		for (String groupName : groupNames) {
			boolean found = false;

			for (ChAxis yAxis : yAxisList.getyAxisList()) {
				if (groupName.equalsIgnoreCase(yAxis.getGroupName()) ||
					yAxisList.isIgnore(groupName)
				) {
					found = true;
					break;
				}
			}

			// An axis is created only for the group of the channel being added; other groups
			// without an axis wait for their own channels.
			if ((!found) && groupName.equalsIgnoreCase(cir.getGroup())) {
				// add yAxis - and link
				ChAxis yAxisNew = ChYAxisFactory.newChYAxis(ownerName, cir, pane, noLabels, chartColorMap);
				yAxisNew.setGroupName(groupName.toLowerCase());

				if (chartColorMap.containsKey("axis")) {
					yAxisNew.setLineDef(chartColorMap.get("axis"));
				}

				yAxisList.addAxis(yAxisNew, noLabels, fullRedrawNeededProperty);

			}
		}

		boolean statsAssigned = false;

		ChAxis groupAxis = yAxisList.getAxisForGroup(cir.getGroup().toLowerCase());
		if ((groupAxis != null) && (!groupAxis.contains(cir)) && (!yAxisList.isIgnore(cir.getGroup().toLowerCase()))){
			statsAssigned = true;

			// Colour key is channel name plus group, both lower-case; an unknown key gets a
			// generated colour indexed by the map's current size, so each new key gets the next
			// slot.
			String key = cir.name.toLowerCase() + cir.getGroup().toLowerCase();

			ChLine lineDef;

			if (chartColorMap.containsKey(key)) {
				lineDef = chartColorMap.get(key);
			}
			else {
				lineDef = chartColorMap.generateColorFor(key, chartColorMap.keySet().size());
			}
			// Series start with room for 1024 points and use the colour chosen above.
			Chart2dSeries_double ser = new Chart2dSeries_double(1024, lineDef);
			ser.setCalcStatistics(fxChart2dOptions.calcStatistics);
			ser.setChanelInfoRecord(cir);
			groupAxis.addSeries(ser);

			// Widget updates and relayout go to the JavaFX thread, since the device list change
			// may arrive on another thread.
			javafx.application.Platform.runLater(() -> {
				chartChannelsDetailView.setColors(cir, ser.getLineDef());
				hasResizedProperty.set(true);
				setYAxisScaleDimensions();
				boundsChange();
				setNeedRedraw();
			});
		}
		
		// After a new series is added, every series on every axis is assigned to the statistics
		// controller again from a cleared state.
		if (fxChart2dOptions.calcStatistics && fxChart2dOptions.statsController != null && statsAssigned) {
			fxChart2dOptions.statsController.clearAssignments();

			for (ChAxis yAxis : yAxisList.getyAxisList()) {
				for (Chart2dSeries cSer : yAxis.getSeriesList()) {
					fxChart2dOptions.statsController.assign(cSer);
				}
			}
		}
	}

	/**
	 * Stacks axes that have at least one enabled channel: left-hand axes go rightwards from leftX
	 * and right-hand axes leftwards from rightX; e.g. two 40-wide left axes from x=5 sit at 5 and
	 * 45, giving [0] = 80.
	 */
	private void setYAxisScaleDimensions(double leftX, double rightX, double startY, double width, double height) {
		double[] retVal = yAxisScaleDimensions;
		retVal[2] = 0;
		retVal[1] = 0;
		retVal[0] = 0;

		int maxSeriesCount = 1;
		boolean enabled;
		for (ChAxis yAxis : yAxisList.getyAxisList()) {
			enabled = false;

			maxSeriesCount = Math.max(maxSeriesCount, yAxis.getSeriesCount());	

			if (!yAxis.getSeriesList().isEmpty()) {
				for (Chart2dSeries cs : yAxis.getSeriesList()) {
					enabled = enabled || cs.getChanelInfoRecord().isEnabled();
				}
			}
			// An axis with no series, or with only disabled channels, keeps its old bounds and
			// adds no width.
			if (enabled) {
				if (yAxis.isRHS()) {
					yAxis.setBoundsRight(rightX, startY, width, height);
					double wd = yAxis.getBoundingBox().getWidth();
					rightX -= wd;
					retVal[1] += wd;	
				}
				else {
					yAxis.setBoundsLeft(leftX, startY, width, height);
					double wd = yAxis.getBoundingBox().getWidth();
					leftX += wd;
					retVal[0] += wd;	
				}
			}
		}

		// Starts from 1, so this is at least 11 even with no axes.
		retVal[2] = maxSeriesCount * 11;
	}

	private void setYAxisScaleDimensions() {
		// Recomputes axis positions from the current irect.
		setYAxisScaleDimensions(yAxesLHSLeft, irect.getOuterWidth() - yAxesLHSLeft, irect.getTop(),40, irect.getHeight());
	}

	private void drawYAxes(GraphicsContext gc) {
		// Y cursors are passed so the labels can be drawn with them.
		yAxisList.drawLabels(gc, xyCursors.getYCursors());
	}

	public long getMaxXRecNo() {
		return maxXRecNo.get();
	}

	private void setMaxXRecNo(long maxXRecNo) {
		this.maxXRecNo.set(maxXRecNo);
	}

	public long getMinXRecNo() {
		return minXRecNo.get();
	}

	private void  setMinXRecNo(long minXRecNo) {
		this.minXRecNo.set(minXRecNo);
	}

	/**
	 * Draws the min and max time labels, optionally a host-clock line, cursor readouts and the
	 * navigation toolbars around the plot.
	 */
	private void drawXAxis(GraphicsContext gc, Chart2dInnerRect irect) {
		int timePrecision = AppProperties.getInstance().getxAxisTimePrecision();	
		fxChart2dOptions.timeFormatRecord.setFractionDigits(timePrecision);

		// getFormattedStrings can return null, and then the labels are empty strings.
		String[] minMaxStrs = fxChart2dOptions.timeFormatRecord.getFormattedStrings();
		String minXStr = "";
		String maxXStr = "";
		
		if (minMaxStrs != null) {
			minXStr = minMaxStrs[0];
			maxXStr = minMaxStrs[1];
		}

		gc.setStroke(axisColor.getNormalColor());

		int appFontSize = (int)AppProperties.getInstance().getAppFonts().getFont("X Axis").getSize();
		Font annoFont = Font.font(fontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, appFontSize);

		gc.setFont(annoFont); 

		gc.setTextBaseline(VPos.CENTER);

		// clear area
		gc.setFill(backgroundColor.getNormalColor());
		// +1 for more on RHS side	
		gc.fillRect(irect.getLeft(), irect.getBottom() + 2, irect.getWidth() + 1, irect.getBottom() + 20);	

		// With the axis at the bottom the labels go just below the plot; otherwise the strip above
		// the plot is cleared and the labels go above it.
		if (fxChart2dOptions.xAxisBottom) {
			double yRec = 8;

			gc.setTextAlign(TextAlignment.LEFT);
			gc.strokeText(minXStr, irect.getLeft(), irect.getBottom() + yRec);
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.strokeText(maxXStr, irect.getRight(), irect.getBottom() + yRec);

			boolean displayHostTime = AppProperties.getInstance().getDisplayHostTime();
			
			// Second row with times of day: the recording start is split into its day's start and
			// the nanoseconds since then, e.g. 34,200 seconds after that day start gives an offset
			// of 34,200,000,000,000 ns added to the labels.
			if (displayHostTime && (fxChart2dOptions.recordingStartDateTime_nS != -1)) {
				// recordingStartDateTime_nS is a specific data on this host
				long initialTime_nS = fxChart2dOptions.recordingStartDateTime_nS;
				// start of the recording day
				Date startOfDay = TimeUnit.atStartOfDay(new Date(initialTime_nS/1000000));
				// now put back to nS
				long startOfDay_nS = startOfDay.getTime() * 1000000;
				
				// difference between these is the beginning of day to recording start
				long startOfDayRec_ns = initialTime_nS - startOfDay_nS;

				// all of these are relative to start of day
				String[] absMinMaxStrs = fxChart2dOptions.timeFormatRecord.getFormattedStrings(startOfDayRec_ns);
				String absMinXStr = absMinMaxStrs[0];
				String absMaxXStr = absMinMaxStrs[1];

				yRec = 20;
				gc.setTextAlign(TextAlignment.LEFT);
				gc.strokeText(absMinXStr, irect.getLeft(), irect.getBottom() + yRec);
				gc.setTextAlign(TextAlignment.RIGHT);
				gc.strokeText(absMaxXStr, irect.getRight(), irect.getBottom() + yRec);
			}
			
			xWidgetDetails(gc, irect);
		}
		else {
			gc.setFill(backgroundColor.getNormalColor());
			gc.fillRect(irect.getLeft(), 0, irect.getWidth(), irect.getTop());

			gc.setTextAlign(TextAlignment.LEFT);
			gc.strokeText(minXStr, irect.getLeft() + 5, irect.getTop() - 5);
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.strokeText(maxXStr, irect.getRight() - 5, irect.getTop() - 5);
		}

		// The midpoint label is drawn above the plot even when the axis labels are at the bottom.
		if (fxChart2dOptions.midXAxisLabel) {
			String midXStr = "";

			if (minMaxStrs != null) {
				midXStr = fxChart2dOptions.timeFormatRecord.getMidpointString();
			}

			gc.setTextAlign(TextAlignment.CENTER);
			gc.strokeText(midXStr, irect.getLeft() + (irect.getWidth()) / 2.0, irect.getTop() - 5);		
		}

		if (getNewTbNavigation() != null) {
			getNewTbNavigation().setVisible(true);

			// once placed don't move it when bounds change
			if (!getNewTbNavigation().translateXProperty().isBound()) {
				getNewTbNavigation().setTranslateX(irect.getLeft());
				getNewTbNavigation().setPrefWidth(irect.getWidth());				
			}

			// move the navigation out of data area
			getNewTbNavigation().setTranslateY(irect.getBottom() + 2);

			getNewTbNavigation().toFront();	
		}

		// The older toolbar is shown only when the plot is wider than 500 pixels, and is centred
		// on it.
		if (irect.getWidth() > 500 &&  getTbNavigation() != null) {
			getTbNavigation().setVisible(true);

			// once placed don't move it when bounds change
			if (!getTbNavigation().translateXProperty().isBound()) {
				getTbNavigation().setTranslateX(irect.getLeft()  + (irect.getWidth() / 2.0) - (getTbNavigation().getWidth()  / 2.0));
			}

			// move the navigation out of data area
			getTbNavigation().setTranslateY(irect.getBottom() + 3);

			getTbNavigation().toFront();
		}
	}
	
	private boolean isXWidgetDebug() {
		return DebugUtil.isEnableDevDebug();
	}

	/**
	 * Draws a rounded label under each unparked x cursor with its time or record, and the gap
	 * between the two cursors.
	 */
	private void xWidgetDetails(GraphicsContext gc, Chart2dInnerRect irect) {
		String x1Str = "";
		String x2Str = "";
		double widthAdjust = 6;
		
		// Cursors 0 and 1 are used, so fewer than two means nothing to draw.
		if (xyCursors.getXCursors().size() < 2) {			
			// no point in continuing
			return;
		}
		
		XWidget xCur1 = (XWidget)xyCursors.getXCursors().get(0);
		XWidget xCur2 = (XWidget)xyCursors.getXCursors().get(1);
		
		long timePerCount_nS = yAxisList.getTimePerCount_nS();

		long x1RecordTime_nS;
		long x2RecordTime_nS;

		boolean xWidgetDebug = isXWidgetDebug();
		
		// debug mode always shows the record counts
		if (xWidgetDebug) {
			xAxisMode = XAxisModes.COUNT;
		}

		// In COUNT mode the values are record numbers, otherwise records times nanoseconds per
		// count.
		if (xAxisMode == XAxisModes.COUNT) {
			x1RecordTime_nS = xCur1.getCalculatedRecNumber();
			x2RecordTime_nS = xCur2.getCalculatedRecNumber();
		}
		else {
			x1RecordTime_nS = xCur1.getCalculatedRecNumber() * timePerCount_nS;
			x2RecordTime_nS = xCur2.getCalculatedRecNumber() * timePerCount_nS;
		}
		

		boolean xWidgetActive = false;

		fxChart2dOptions.xAxisTimeFormat.setMinimumFractionDigits(0);


		if (xCur1.isParked() == false) {
			if (xWidgetDebug) {
				x1Str = "R: " + x1RecordTime_nS + " X: " + xCur1.getTranslateX();
			}
			else {
				x1Str = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(x1RecordTime_nS);
			}

			if (xWidgetDebug) {
				yAxisList.getValueList((int)xCur1.getTranslateX(), xCur1.valueStrings);
			}
			xWidgetActive = true;
		}

		if (xCur2.isParked() == false) {
			if (xWidgetDebug) {
				x2Str = "R: " + x2RecordTime_nS + " X: " + xCur2.getTranslateX();		
			}
			else {
				x2Str = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(x2RecordTime_nS);
			}
            if (xWidgetDebug) {
                yAxisList.getValueList((int) xCur2.getTranslateX(), xCur2.valueStrings);
            }
			xWidgetActive = true;
		}		

		double x1Offset = 10;
		double x2Offset = 10;

		if (xWidgetActive) {
			double txtHeight = gc.getFont().getSize();

			gc.setStroke(Color.WHITESMOKE);
			gc.setFill(Color.DARKGRAY.darker().darker());

			// difference between cursors
			if (x1RecordTime_nS > x2RecordTime_nS) {
				long diff_nS = x1RecordTime_nS - x2RecordTime_nS;

				String diff = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(diff_nS);

				// Gaps under one second are formatted here: e.g. 2,500,000 ns is over 1E6 and
				// shows as 2.5 mS, 500,000 ns shows as 500 uS; one second or more keeps the
				// time-format string.
				if (diff_nS < 1E9) {
					if (diff_nS > 1E6) {
						double diff_Dbl = diff_nS / 1E6;
						String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
						diff = num + " mS"; 
					}
					else {
						double diff_Dbl = diff_nS / 1E3;
						String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
						diff = num + " uS"; 
					}
				}
				x1Str = "(\u0394 " + diff + ") " + x1Str;	
				x2Offset = 20;
			}
			else {
				long diff_nS = x2RecordTime_nS - x1RecordTime_nS;

				String diff = fxChart2dOptions.timeFormatRecord.getCorrespondingTimeString(diff_nS);
				if (diff_nS < 1E9) {
					if (diff_nS > 1E6) {
						double diff_Dbl = diff_nS / 1E6;
						String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
						diff = num + " mS"; 

					}
					else { 
						double diff_Dbl = diff_nS / (double)1E3;
						String num = Utilities.toNDecimalPlaces(diff_Dbl, fxChart2dOptions.timeFormatRecord.getDecimalPrecision());
						diff = num + " uS"; 
					}
				}
				x2Str = "(\u0394 " + diff + ") " + x2Str;
				x1Offset = 20;
			}

			if (!x1Str.isEmpty()) {
				double txtWidth = QFontMetrics.computeStringWidth(gc.getFont(), x1Str) + widthAdjust;

				double wXPos = xCur1.getPosition();

				// The label box is centred on the cursor, one font-size high, with corners rounded
				// by the same size.
				gc.fillRoundRect(irect.getLeft() + wXPos - (txtWidth / 2), irect.getBottom() + x1Offset - (txtHeight / 2), txtWidth, txtHeight, txtHeight, txtHeight);
				gc.setTextAlign(TextAlignment.CENTER);
				gc.strokeText(x1Str, irect.getLeft() + wXPos, irect.getBottom() + x1Offset);
				
				// In debug mode a box at the top lists each value string read at the cursor's
				// pixel.
				if (xWidgetDebug) {
					gc.setTextAlign(TextAlignment.LEFT);
					gc.fillRoundRect(irect.getLeft() + wXPos + 2, irect.getTop() + 5, txtWidth, txtHeight * (xCur1.valueStrings.size() + 1), txtHeight, txtHeight);

					double yOffset = txtHeight;
					for (String str: xCur1.valueStrings) {
						gc.strokeText(str, irect.getLeft() + wXPos + 4, irect.getTop() + 5 + yOffset);
						yOffset += txtHeight;
					}
				}				
			}

			if (!x2Str.isEmpty()) {
				double txtWidth = QFontMetrics.computeStringWidth(gc.getFont(), x2Str)  + widthAdjust;
				double wXPos = xCur2.getPosition();

				gc.fillRoundRect(irect.getLeft() + wXPos - (txtWidth / 2), irect.getBottom() + x2Offset - (txtHeight / 2), txtWidth, txtHeight, txtHeight, txtHeight);
				gc.setTextAlign(TextAlignment.CENTER);
				gc.strokeText(x2Str, irect.getLeft() + wXPos, irect.getBottom() + x2Offset);

				if (xWidgetDebug) {
					gc.setTextAlign(TextAlignment.LEFT);
					gc.fillRoundRect(irect.getLeft() + wXPos + 2, irect.getTop() + 5, txtWidth, txtHeight * (xCur2.valueStrings.size() + 1), txtHeight, txtHeight);

					double yOffset = txtHeight;
					for (String str: xCur2.valueStrings) {
						gc.strokeText(str, irect.getLeft() + wXPos + 4, irect.getTop() + 5 + yOffset);
						yOffset += txtHeight;
					}
				}	
			}
		}
	}

	/**
	 * Because || short-circuits, axes after the first one that reports a hit are not asked.
	 */
	private boolean mouseOverYAxes(double x, double y) {
		boolean retVal = false;

		for (ChAxis yAxis : yAxisList.getyAxisList()) {
			retVal = retVal || yAxis.handleMouseOverYAxes(x, y);
		}
		return retVal;
	}

	/**
	 * Draws every axis that has a series to show; an exception on one axis is printed and the
	 * others are still drawn.
	 */
	private void drawData(GraphicsContext gc, double xOffset, double yOffset) {
		for (ChAxis yAxis : yAxisList.getyAxisList()) {	
			try {
				// With no view there is nothing to draw, so the whole loop ends.
				if (mainView != null) {				
					if (yAxis == null) {
						return;
					}
					
					if (mainView.getDataBufferList() != null && yAxis.hasAnySeriesToShow()) {
						yAxis.drawData(gc, xOffset, yOffset, mainView.getDataBufferList().fastestSampleRate_nS);
					}
				}
				else {
					return;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves the highlight to cover a record range given at another zoom, unless the user is
	 * dragging it.
	 */
	public void highlightArea_bracketZone(double srcZoom, long srcStartRecNo, long srcEndRecNo) {
		if (dragNavigationHighlight != null && 
				((dragNavigationHighlight.isDragging() == false)) &&
				irect != null
		) {
			// Both ends are first rounded down to a multiple of the source zoom.
			srcStartRecNo = normaliseRecNumber(srcStartRecNo, srcZoom);
			srcEndRecNo = normaliseRecNumber(srcEndRecNo, srcZoom);

			double startPos = xFromRecNumber(srcStartRecNo);
			double endPos = xFromRecNumber(srcEndRecNo);

			highlightArea_adjustXandWidth(startPos, endPos - startPos);
		}
	}

	/**
	 * Re-lays out the axes and moves every cursor to match the new inner rectangle.
	 */
	private void boundsChange() {		
		setYAxisScaleDimensions(yAxesLHSLeft, irect.getOuterWidth() - yAxesLHSLeft, irect.getTop(),40, irect.getHeight());

		for (XWidget xw : xyCursors.getXCursors()) {
			xw.boundsChange(irect);
		}

		for (YWidget yw : xyCursors.getYCursors()) {
			yw.boundsChange(irect);
		}
	}

	/**
	 * Axis labels are drawn on every call (unless chart data is disabled), while the grid itself
	 * is repainted only when requested.
	 */
	private void drawGrid(GraphicsContext gcBackground, Chart2dInnerRect irect) {
		if (!disableChartData) {
			drawYAxes(gcBackground);
			drawXAxis(gcBackground, irect);
		}

		// The flag is cleared even if the width test below stops the drawing.
		if (redrawNeededGrid.getAndSet(false) == false) {
			return;
		}

		if (irect.getWidth() <= 0) {
			return;
		}

		gcBackground.setFill(backgroundColor.getNormalColor());     
		gcBackground.fillRect(irect.getLeft(), irect.getTop(), irect.getWidth(), irect.getHeight());

		gcBackground.setStroke(gridColor.getNormalColor());
		gcBackground.setLineWidth(1);

		gcBackground.strokeRect(irect.getLeft(), irect.getTop(), irect.getWidth(), irect.getHeight());

		if (fxChart2dOptions.fullXAxisLabels) {

			// Ten divisions give nine inner lines each way; e.g. height 300 puts horizontal lines
			// every 30 pixels.
			final int percentileCount = 10;
			
			double devisionHeight = irect.getHeight() / percentileCount;

			gcBackground.setStroke(gridColor.getNormalColor());

			for (int i = 1; i < percentileCount; i++) {
				double y = irect.getTop() + (i * devisionHeight);
				gcBackground.strokeLine(irect.getLeft(), y, irect.getRight(), y);
			}

			double devisionWidth = irect.getWidth() / percentileCount;

			for (int i = 1; i < percentileCount; i++) {
				gcBackground.strokeLine(irect.getLeft() + (i * devisionWidth),  irect.getTop(), irect.getLeft() + (i * devisionWidth), irect.getBottom());
			}
		}

		if (fxChart2dOptions.midXAxisLabel) {
			double midPoint = irect.getLeft() + (irect.getWidth() / 2);

			gcBackground.strokeLine(midPoint, irect.getTop(), midPoint, irect.getBottom());	
		}
	}

	/**
	 * 0 before the inner rectangle exists.
	 */
	public double getDataAreaWidth() {
		if (irect == null) {
			return 0;
		}
		return irect.getInnerWidth();
	}

	public double getDataAreaHeight() {
		if (irect == null) {
			return 0;
		}

		return irect.getInnerHeight();
	}

	// create a new data area - the opposite one to what is displayed
	private Canvas drawDataCanvas(Chart2dInnerRect irect) {
		// The shown canvas is removed from the pane and the other one is drawn, sized and filled
		// while it is out of the pane.
		Canvas retireCanvas = dataArea.get(dataAreaIdx).canvas;
		pane.getChildren().remove(retireCanvas);

		// & 1 toggles the index between 0 and 1.
		dataAreaIdx = (dataAreaIdx + 1) & 1;

		Canvas drawCanvas = dataArea.get(dataAreaIdx).canvas;
		// Offset by 1 pixel so the data sits inside the grid's border stroke.
		drawCanvas.relocate(irect.getLeft() + 1, irect.getTop() + 1);	

		// change in size
		drawCanvas.setWidth(irect.getInnerWidth());
		drawCanvas.setHeight(irect.getInnerHeight());

		// get graphics context to draw into

		GraphicsContext gcDataArea = drawCanvas.getGraphicsContext2D();

		clearDataArea(drawCanvas, gcDataArea);

		drawData(gcDataArea, 0, 0);	

		pane.getChildren().add(drawCanvas);

		// The mouse layer is kept the same place and size as the data canvas and brought forward,
		// since adding the canvas put it on top.
		getMouseEventArea().relocate(irect.getLeft() + 1, irect.getTop() + 1);
		getMouseEventArea().setWidth(drawCanvas.getWidth());
		getMouseEventArea().setHeight(drawCanvas.getHeight());	

		getMouseEventArea().toFront();

		firstDataDrawn = true;

		return drawCanvas;
	}

	private void clearDataArea(Canvas dataArea, GraphicsContext gcDataArea) {
		// The identity transform is set first so the clear and fill cover the whole canvas
		// whatever transform the last drawing left.
		gcDataArea.setTransform(1,0,0,1,0,0);
		gcDataArea.clearRect(0, 0, dataArea.getWidth(), dataArea.getHeight());

		// The data background is painted at the alpha of its colour definition, then alpha goes
		// back to 1 for the data.
		gcDataArea.setGlobalAlpha(dataAreaColor.getAlpha());
		gcDataArea.setFill(dataAreaColor.getNormalColor());
		gcDataArea.fillRect(0, 0, dataArea.getWidth(), dataArea.getHeight());

		// reset
		gcDataArea.setGlobalAlpha(1.0);
	}

	private void setChartZoomLevel(double zoomLevel) {
		chartZoomLevelProperty.set(zoomLevel);
	}

	/**
	 * Needs mainView to be set; marks firstDataRead once the mapping has run.
	 */
	public void createMappedData() {
		long start = System.nanoTime();
		serialCreateMappedData();
		firstDataRead = true;

		DebugUtil.devDebugMsgln("Removed!! createMappedData (ns) " + (System.nanoTime() - start));
	}

	/**
	 * Every axis is first marked as having no data for the range, so an axis with no matching
	 * buffer keeps that code.
	 */
	private void serialCreateMappedData() {
		for (ChAxis yAxis : yAxisList.getyAxisList()) {
			if (yAxis.getDataToChart() != null) {
				yAxis.getDataToChart().setErrorCode(SourceDataBufferListErrorCode.NoDataForRange);
			}
		}

		for (int i = 0; i < mainView.getDataBufferList().size(); i++) { 		
			SourceDataBufferList sourceDataBufferList = mainView.getDataBufferList().get(i);

			if (sourceDataBufferList == null) {
				continue;
			}

			_serialCreateMappedData(sourceDataBufferList.bufferList, sourceDataBufferList.errorCode);

		}

	}

	/**
	 * A buffer matches a series when channel name and units are equal; its DataToChart is made
	 * from the axis's one or reinitialised from it, then builds the mapped data.
	 */
	private void _serialCreateMappedData(List<SourceDataBuffer_double> bufferList, SourceDataBufferListErrorCode listErrorCode) {
		for (SourceDataBuffer_double sdb : bufferList) {
			if (sdb == null) {
				continue;
			}

			for (ChAxis yAxis : yAxisList.getyAxisList()) {

				for (Chart2dSeries ser : yAxis.getSeriesList()) {
					Chart2dSeries_double series = (Chart2dSeries_double)ser;

					if (sdb.getChanelDefinition() != null) {
						String sName = series.getChanelInfoRecord().name;
						String dName = sdb.getChanelDefinition().name;

						String sUnits = series.getChanelInfoRecord().getUnits();
						String dUnits = sdb.getChanelDefinition().getUnits();

						if ((sName.equals(dName))
								&& (sUnits.equals(dUnits))
								&& (yAxis.getDataToChart() != null)
						) {
							if (sdb.getDataToChart() == null) {
								DataToChart dtc = new DataToChart(yAxis.getDataToChart());
								sdb.setDataToChart(dtc);
							}
							else {
								sdb.getDataToChart().initialise(yAxis.getDataToChart());
							}

							// The axis takes the error code of the buffer list that supplied its
							// data.
							yAxis.getDataToChart().setErrorCode(listErrorCode);

							sdb.getDataToChart().createMappedData(sdb.getData(), sdb.getValidDataElementLen(), 
									sdb.getChanelDefinition().getScalableUnits().isTypeDigital,
									listErrorCode,
									series.getChartUnitsMultiplier());
						}
					}
				}
			}
		}
	}


	// parallel stream variant of serialCreateMappedData
	private void parallelCreateMappedData() {
		for (int i = 0; i < mainView.getDataBufferList().size(); i++) {
			_parallelCreateMappedData(mainView.getDataBufferList().get(i).bufferList, 
					mainView.getDataBufferList().get(i).errorCode);

		}
	}

	private void _parallelCreateMappedData(List<SourceDataBuffer_double> bufferList, SourceDataBufferListErrorCode listErrorCode) {
		for (SourceDataBuffer sdb : bufferList) {
			if (sdb == null)
				continue;

			for (ChAxis yAxis : yAxisList.getyAxisList()) {			
				yAxis.getSeriesList().parallelStream().forEach(ser -> {
					Chart2dSeries_double series = (Chart2dSeries_double)ser;

					if (sdb.getChanelDefinition() != null) {
						String sName = series.getChanelInfoRecord().name;
						String dName = sdb.getChanelDefinition().name;

						String sUnits = series.getChanelInfoRecord().getUnits();
						String dUnits = sdb.getChanelDefinition().getUnits();

						if (
								(sName.equals(dName)) &&
								(sUnits.equals(dUnits)) &&
								(yAxis.getDataToChart() != null)
						) {
							if (sdb.getDataToChart() == null) {
								sdb.setDataToChart(new DataToChart(yAxis.getDataToChart()));
							}
							else {
								sdb.getDataToChart().initialise(yAxis.getDataToChart());
							}

							sdb.getDataToChart().createMappedData(
									((SourceDataBuffer_double) sdb).getData(),
									((SourceDataBuffer_double) sdb).getValidDataElementLen(),
									sdb.getChanelDefinition().getScalableUnits().isTypeDigital,
									listErrorCode,
									series.getChartUnitsMultiplier()
									);	
						}
					}
				});
			}
		}
	}

	// set the correct YData for the series channels
	// return true if is all ready for viewing
	public boolean processBufferList(boolean boundsChanged) {
		boolean allDataReady = false;

		try {
			GroupedSourceDataBufferLists bufferList;

			if (mainView.status.isReady()) {
				mainView.status.setEmptying();

				bufferList = mainView.getDataBufferList();
			}
			else {
				// When no new data is ready the previous buffers are processed again, so a redraw
				// still has data.
				bufferList = prevBufferList;
			}

			if (bufferList != null) {
				for (int i = 0; i < bufferList.size(); i++) {
					// The first buffer list sets the record range, zoom and time labels.
					if (i == 0) {
						configureChart(bufferList.get(i).bufferList);
					}
					_processBufferList(boundsChanged, bufferList.get(i).bufferList);
				}	
			}

			// only got here if all done with no exceptions
			allDataReady = true;
			prevBufferList = bufferList;
		}
		finally {
			// If mainView was cleared meanwhile, false is returned from the finally block, which
			// also discards any exception thrown above.
			if (mainView != null && mainView.status != null) {
				if (mainView.status.isEmptying()) {
					mainView.status.setEmpty();
				}
			}
			else {
				// could have been nulled on shut down
				return false;
			}		
		}
		return allDataReady;
	}

	/**
	 * Gives each matching series the buffer's data and recalculates its y range; on a bounds
	 * change the series' data map is invalidated first.
	 */
	public void _processBufferList(boolean boundsChanged, List<SourceDataBuffer_double> bufferList) {
		for (SourceDataBuffer_double sdb : bufferList) {
			if (sdb == null) {
				continue;
			}

			for (ChAxis yAxis : yAxisList.getyAxisList()) {

				for (Chart2dSeries ser : yAxis.getSeriesList()) {

					Chart2dSeries_double series = (Chart2dSeries_double)ser;

					if ((sdb.getChanelDefinition() != null) &&
							(series.getChanelInfoRecord().name.equals(sdb.getChanelDefinition().name)) &&
							(series.getChanelInfoRecord().getUnits().equals(sdb.getChanelDefinition().getUnits()))
					) {
						if (boundsChanged) {	
							series.invalidateDataMap();
						}						
						series.setyData(sdb);
						series.calcYMinMax();
					}
				}			
			}
		}
	}

	/**
	 * Takes the first non-null buffer as the reference for zoom, record range and time base, then
	 * stops.
	 */
	private void configureChart(List<SourceDataBuffer_double> bufferList) {
		for (SourceDataBuffer sdb : bufferList) {
			if (sdb == null) {
				continue;
			}

			boolean allowStretchTofill = sdb.isAllowStretchTofill();

			if (allowStretchTofill) {	
				// With stretch-to-fill the zoom is scaled by pixels per data point; e.g. zoom 8,
				// 2000 valid elements and stripe 4 give 500 points, and with 1000 inner pixels the
				// zoom is 8 / 2.0 = 4.
				int dataPointsAvailable = sdb.getValidDataElementLen() / sdb.pixelStripeLength;
				setChartZoomLevel(sdb.getZoomLevel() / (irect.getInnerWidth() / dataPointsAvailable));				

			}
			else {
				setChartZoomLevel(sdb.getZoomLevel());
			}

			setMinXRecNo(sdb.getStartRecNumber());
			setMaxXRecNo(sdb.getEndRecNumber());

			long timePerCount_nS = yAxisList.getTimePerCount_nS();

			if (fxChart2dOptions.timeFormatRecord != null) {
				fxChart2dOptions.timeFormatRecord.setTimeBase_nS(timePerCount_nS);
				fxChart2dOptions.timeFormatRecord.setValues(
						AppProperties.getInstance().getxAxisTimeUnits(), 
						getMinXRecNo(),
						getMaxXRecNo());
			}

			// check source folder, may allocate a datetime to stream
			if (fxChart2dOptions.recordingStartDateTime_nS == -1) {
			String qtlDir = mainView.getRoFileSource().getFullArchivePath();
			if (qtlDir != null) {
				File qpsFile = QPSFile.qpsFile(qtlDir);
				if (qpsFile != null) {	
					String started_nS = QPSFile.qpsFileStartedLine_nS(qpsFile);
					if (started_nS != null) {
						fxChart2dOptions.recordingStartDateTime_nS = QPSFile.startedTime_nS(started_nS);	
					}
				}
			}
			}
			//  take the first details of the first series as reference for range calcs
			break;
		}
	}

	/**
	 * Requests grid, layout and label repaint; the work happens on the next draw.
	 */
	public void fullRedrawNeeded() {
		redrawNeededGrid.set(true);
		redrawFullRedrawNeeded = true;

		for (ChAxis yAxis : yAxisList.getyAxisList()) {
			yAxis.redrawLabelsNeeded.set(true);
		}
	}

	private boolean axisRedrawRequested() {
		boolean retVal = false;
		for (ChAxis yAxis : yAxisList.getyAxisList()) {
			retVal = retVal || yAxis.redrawLabelsNeeded.get() ;
		}

		return retVal;
	}

	/**
	 * One frame: pull data, on a full redraw recompute the layout and clear the margins, draw the
	 * grid, then draw data, overlays and indicator into a fresh data canvas.
	 */
	@Override
	protected void draw() {
		boolean noDataAvailable = false;	

		if (irect == null) {
			return;
		}

		// do we have new data for drawing ?
		boolean allDataReady;
		if (hasResizedProperty.get()) {
			fullRedrawNeeded();
		}

		// With a view but no buffer list yet, the frame still counts as ready so the data area is
		// redrawn; with no view only the grid is drawn.
		if (mainView == null || mainView.getDataBufferList() == null) {		
			allDataReady = (mainView != null);
			noDataAvailable = (mainView == null);
		}	
		else {
			allDataReady =  (processBufferList(redrawFullRedrawNeeded) && (mainView.status != null));
		}

		// An empty status means the buffers were consumed, so the view is freed to produce more.
		if (mainView != null && mainView.status.isEmpty()) {
			mainView.status.setFree();
			allDataReady = true;
		}

		GraphicsContext gcBackground = getGraphicsContext2D();

		gcBackground.setFill(backgroundColor.getNormalColor());

		if (redrawFullRedrawNeeded) {
			redrawFullRedrawNeeded = false;
			// clear the background in the event of resize
			gcBackground.fillRect((double)0, (double)0, getWidth(), getHeight());

			// Same label-row reservation as the constructor: 10 pixels per series with a minimum
			// of 2 rows.
			if (fxChart2dOptions.labels) {
				int textHeight = 10;
				int seriesCount = yAxisList.getMaxSeriesCount();

				if (seriesCount < 2) {
					seriesCount = 2;
				}
				updateIRect(getWidth(), getHeight() - (seriesCount * textHeight) + 15, 
						10, !fxChart2dOptions.labels);
			}		
			else {
				updateIRect(getWidth(), getHeight(), 10, !fxChart2dOptions.labels);
			}	
			setYAxisScaleDimensions();
			
			// restore y axes
			 if (axisRedrawRequested() || (!fxChart2dOptions.labels)) {		
				 gcBackground.fillRect((double)0, (double)0, yAxesLHSLeft, getHeight());				 
			 }
			
			// Padding is always added on the left but on the right only when right-hand axes
			// exist; e.g. [80, 0] becomes [90, 0].
			System.arraycopy(yAxisScaleDimensions, 0, localYAxisScaleDimensions, 0, yAxisScaleDimensions.length);
			localYAxisScaleDimensions[0] += axesPadding;

			if (localYAxisScaleDimensions[1] > 0.0) {
				localYAxisScaleDimensions[1] += axesPadding;
			}
			irect.setyAxisScaleWidth(localYAxisScaleDimensions);		

			// strip to left of axes, around cursors
			double yWidgetAreaWidth = axesPadding;
			// Clears the strip between the axes and the plot where y cursors sit, then the gap
			// right of the plot, then everything right of the right-hand axes.
			double yWidgetAreaLeft = irect.getLeft() - yWidgetAreaWidth + 1;
			gcBackground.fillRect(yWidgetAreaLeft, (double)0, yWidgetAreaWidth, getHeight());
			
			// strip to right of axes, could be before cursors
			double spaceRHSAreaLeft = irect.getRight() + 2;
			gcBackground.fillRect(spaceRHSAreaLeft, (double)0, 9, getHeight());
			
			// then first right axes to right edge
			double farRightGapLeft = irect.getRight() + localYAxisScaleDimensions[1] + 1;
			gcBackground.fillRect(farRightGapLeft, (double)0, getWidth() - farRightGapLeft, getHeight());

		}

		if (hasResizedProperty.get() || allDataReady || noDataAvailable) {
			drawGrid(gcBackground, irect);
		}

		// In custom-draw mode the axes get no space and the whole canvas is cleared; only the
		// mouse layer is drawn, covering the plot area.
		if (this.disableChartData) {
			// set no room for Y axes
			irect.setyAxisScaleWidth(new double[]{0, 0});
			gcBackground.fillRect((double)0, (double)0, getWidth(), getHeight());

			toFront();
			drawEventArea(irect.getLeft(), irect.getTop() + 2,
					irect.getWidth(), irect.getHeight());
			return;
		}

		hasResizedProperty.set(false);

		// Data, overlays and indicator are redrawn only when new or reused data is ready.
		if (allDataReady) { 

			Canvas drawnCanvas = drawDataCanvas(irect);
			promoteAxisOverlays(drawnCanvas.getGraphicsContext2D(), irect);
			promoteIndicators(irect);

			// The mouse layer is drawn once per frame: here when there is no custom draw, or below
			// when there is one, even without ready data.
			if (getChartCustomDraw() == null) {
				drawEventArea(irect.getLeft()  + 1, irect.getTop() + 1,
						irect.getInnerWidth(), irect.getInnerHeight());
			}
		}

		if (getChartCustomDraw() != null) {
			drawEventArea(irect.getLeft()  + 1, irect.getTop() + 1,
					irect.getInnerWidth(), irect.getInnerHeight());
		}
		
		getMouseEventArea().toFront();

		hasResizedProperty.set(false);
	}


	/**
	 * Places and sizes the mouse layer before it draws its nodes, so nodes use the current plot
	 * size.
	 */
	private void drawEventArea(double x, double y, double w, double h) {
		getMouseEventArea().relocate(x, y);
		getMouseEventArea().setWidth(w);
		getMouseEventArea().setHeight(h);	
		getMouseEventArea().drawNodes();
	}

	public ChartCustomDraw getChartCustomDraw() {
		return getMouseEventArea().getChartCustomDraw();
	}

	/**
	 * Turning chart data back on forces a full redraw to restore the axes.
	 */
	public void setChartCustomDraw(ChartCustomDraw chartCustomDraw, boolean disableChartData) {
		this.disableChartData = disableChartData; 
		
		if (disableChartData == false) {
			fullRedrawNeeded();
		}
		getMouseEventArea().setChartCustomDraw(chartCustomDraw);
		
	}

	/**
	 * Set the inner rectangle width and height
	 *
	 * @param width      width of the outer rectangle
	 * @param height     height of the outer rectangle.
	 * @param textHeight distance from top and bottom.
	 * @param noTicks    no label area
	 */
	private void updateIRect(double width, double height, int textHeight, boolean noTicks) {
		if (irect != null) {
			irect.recalculate(width, height, textHeight, noTicks);
		}
	}

	/**
	 * Compound assignment divides in double and truncates back to long, rounding down to a
	 * multiple of zoom; e.g. 1037 with zoom 16 gives 64 then 1024.
	 */
	private long normaliseRecNumber(long recNo, double zoom) {
		recNo /= zoom;
		recNo *= zoom;

		return recNo;
	}

	private void clearEncAnnotations() {

		try {
			annotationSemaphore.acquire();

			try {
				// remove annotation nodes from the mouse event area
				List<LanmeLiaNode> nodeList = new ArrayList<>();
				for (LanmeLiaNode ecn: getMouseEventArea().getNodeList()) {
					if (ecn instanceof EcnAnnotation) {
						nodeList.add(ecn);
					}
				}

				for (LanmeLiaNode ecn: nodeList) {
					getMouseEventArea().removeNode(ecn);
				}
				
				if (getEncAnnotations() != null) {
					getEncAnnotations().clear();
					setEncAnnotations(null);				
				}
			}
			finally {
				annotationSemaphore.release();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an empty annotation at the record, clamped to the view; its node is created by the list
	 * listener when that listener is registered.
	 */
	public void createAnnotationAtRecord(long recNo) {

		try {
			annotationSemaphore.acquire();

			try {
				List<String> text = new ArrayList<>();

				// init to put in annotations
				if (getEncAnnotations() == null) {
					initAnnotationHandling();
				}

				recNo = sanitiseRecNo(recNo);

				Annotation ano = new Annotation(AnnotationTypes.ANNOTATION, recNo, -1, text);

				fxChart2dOptions.getAnnotations().add(ano);
			}

			finally {
				annotationSemaphore.release();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same as createAnnotationAtRecord but with the COMMENT type.
	 */
	public void createCommentAtRecord(long recNo) {
		try {
			annotationSemaphore.acquire();

			try {
				List<String> text = new ArrayList<>();
				
				// init to put in annotations
				if (getEncAnnotations() == null) {
					initAnnotationHandling();
				}

				recNo = sanitiseRecNo(recNo);

				Annotation ano = new Annotation(AnnotationTypes.COMMENT, recNo, -1, text);
				fxChart2dOptions.getAnnotations().add(ano);
			}

			finally {
				annotationSemaphore.release();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void initAnnotationHandling() {
		getMouseEventArea().clear();
		setEncAnnotations(new CopyOnWriteArrayList<>());
		EcnAnnotation.annotations = fxChart2dOptions.getAnnotations();
	}

	/**
	 * Clamps into the view's range; e.g. with 1000..5000, 200 becomes 1000 and 6000 becomes 5000.
	 */
	private long sanitiseRecNo(long recNo) {
		if (recNo < getMinXRecNo()) {
			recNo = getMinXRecNo();
		}

		if (recNo > getMaxXRecNo()) {
			recNo = getMaxXRecNo();
		}
		return recNo;
	}

	/**
	 * Does nothing when no annotation nodes are linked.
	 */
	public void clearAnnotations() {

		if (getEncAnnotations() != null) {
			EcnAnnotation.annotations.getAnnotationList().removeListener(annotationChangeEventListener);

			clearEncAnnotations();
		}
	}

	/**
	 * Links a node for each added annotation; other list changes are not acted on here.
	 */
	class AnnotationChangeEventListener implements ListChangeListener<Annotation> {
		@Override
		public void onChanged(Change<? extends Annotation> c) {
			while (c.next()) {
				if (c.wasAdded()) {
					for (Annotation ano: c.getAddedSubList()) {
						linkAnnotation(ano);
					}
				}
			}
		}
	}

	// link existing annotations and watch for new ones
	private void setAnnotationChangeEvent() {
		if (fxChart2dOptions.getAnnotations() == null) {
			return;
		}
		setEncAnnotations(new CopyOnWriteArrayList<>());
		EcnAnnotation.annotations = fxChart2dOptions.getAnnotations();

		for (Annotation ano: fxChart2dOptions.getAnnotations().getAnnotationList()) {
			EcnAnnotation enca = createEncAnnotation(ano);
			encAnnotations.add(enca);

			getMouseEventArea().addNode(enca);
		}

		fxChart2dOptions.getAnnotations().getObservableAnnotationList().addListener(annotationChangeEventListener = new AnnotationChangeEventListener());
	}

	private void linkAnnotation(Annotation ano) {
		EcnAnnotation enca = createEncAnnotation(ano);
		getEncAnnotations().add(enca);

		getMouseEventArea().addNode(enca);
	}

	// create and init EncAnnotation
	private EcnAnnotation createEncAnnotation(Annotation ano) {
		// new auto annotation
		EcnAnnotation enca = new EcnAnnotation(getMouseEventArea());
		enca.associateAnnotation(ano);

		enca.setColor(0, chartColorMap.get("annotations").getNormalColorProperty());
		enca.setColor(1, chartColorMap.get("comments").getNormalColorProperty());
		enca.setAlpha(1);
		
		enca.setShowText(fxChart2dOptions.labels);
		enca.setShowLine(fxChart2dOptions.labels);

		enca.setShowIcon(true);
		enca.setIcon(fxChart2dOptions.annotationIcon);

		// add text offset to postion annotation to the right if it's labelled
		enca.setUseTextOffset(fxChart2dOptions.labels);

		enca.sourceZoomProperty.bind(chartZoomLevelProperty);
		return enca;
	}

	// adds all axis overlays
	private void promoteAxisOverlays(GraphicsContext gcBackground, Chart2dInnerRect irect) {
		// update visibility and position of annotations

		// assume leave gc composite mode at DEFAULT
		BlendMode saveBlendMode = gcBackground.getGlobalBlendMode();

		if ((fxChart2dOptions.getAnnotations() != null) &&
				(fxChart2dOptions.getAnnotations().getAnnotationList()!= null) &&
				(fxChart2dOptions.getAnnotations().getAnnotationList().size() > 0)) {

			try {       
				annotationSemaphore.acquire();
				
				try {
					if (getEncAnnotations() != null) {
						for (EcnAnnotation enca: getEncAnnotations()) {
							// Deleted annotations are skipped, so their visibility and position
							// stay as they were.
							if (!enca.getAnnotation().isDeleted()) {
								enca.setVisible(annotationsEnabled);

								if (annotationsEnabled) {
									enca.setRange(getMinXRecNo(), getMaxXRecNo());
									// Only annotations starting inside the view get a new x.
									if (enca.isStartInRange()) {
										enca.setX(xFromRecNumberFloor(enca.getAnnotation().getStartRecordNumber()));
									}
								}
							}
						}
					}
				}
				finally {
					annotationSemaphore.release();
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// don't draw when no trackable data
		if (irect.getWidth() <= 0) {
			xyCursors.hideXCursors();
			xyCursors.hideYCursors();
			return;
		}

		// new bounds may enclose a cursor, may also be a change of requiring cursor - so first test for cursor changes
		// and shift data
		// draw descending lines for visible X cursors
		if ((getMinXRecNo() != 0) || (getMaxXRecNo() != 0)) {	
			for (XWidget xw : xyCursors.getXCursors()) {
				if (xw != null) {
					xw.boundsChange(irect);
					boolean needsDescendingLine = xw.testInBounds(getMinXRecNo(), getMaxXRecNo());

					xw.toFront();
					if (needsDescendingLine) {				

						// A cursor being dragged keeps its mouse position; otherwise it is placed
						// at its record's pixel if that is past 2.
						if (!xw.isDragging()) {
							double lineX = xFromRecNumberFloor(xw.getCalculatedRecNumber());
							if (lineX  > 2) {	
								xw.setPosition(lineX);
							}
						}

						double lineX = xw.getTranslateX() - 1;
						Paint saveStroke = gcBackground.getStroke();

						Paint c = xw.getLineColor();

						// DIFFERENCE blending keeps the cursor line visible over any data colour;
						// the mode stays on for the remaining lines and is reset at the end.
						gcBackground.setGlobalBlendMode(BlendMode.DIFFERENCE);
						gcBackground.setStroke(c);		

						gcBackground.strokeLine(lineX, (double)0, lineX, irect.getBottom());

						gcBackground.setStroke(saveStroke);
					}
				}	
			}
		}

		for (YWidget yw : xyCursors.getYCursors()) {
			if (yw != null) {
				yw.boundsChange(irect);
				yw.toFront();

				double lineY = yw.getTranslateY() - 1;

				Paint c = yw.getLineColor();
				gcBackground.setGlobalBlendMode(BlendMode.DIFFERENCE);
				gcBackground.setStroke(c);		

				gcBackground.strokeLine((double)0, lineY, irect.getRight(), lineY);
			}
		}

		// restore mode
		gcBackground.setGlobalBlendMode(saveBlendMode);
	}

	/**
	 * Indicator is a third of the smaller plot dimension, centred; e.g. 300x200 gives 66 pixels,
	 * and under 15 it is hidden instead.
	 */
	private void promoteIndicators(Chart2dInnerRect irect) {
		if (progressIndicator.isShowProgressIndicator()) {
			double size = Math.min(irect.getWidth(), irect.getHeight());

			size *= 0.33;

			// very small canvas relative to size of indicator doesn't display
			if (size < 15) {
				progressIndicator.setVisible(false);
				return;
			}

			progressIndicator.promote(size, 
					(irect.getWidth() / 2) + irect.getLeft() - (size / 2),
					(irect.getHeight()-size)/2 + irect.getTop());
		}
	}

	public BoundingBox getChartBounds() {
		if (irect == null) {
			return null;
		}

		return irect.getBoundingBox();
	}

	public ToolBar getTbNavigation() {
		return tbNavigation;
	}


	/**
	 * Replaces the older toolbar in the pane; drawXAxis positions and shows it.
	 */
	public void setTbNavigation(ToolBar tbNavigation) {
		if (this.tbNavigation != null) {
			pane.getChildren().remove(this.tbNavigation);
		}

		this.tbNavigation = tbNavigation;

		if ((this.tbNavigation != null) && (!pane.getChildren().contains(this.tbNavigation))) {
			pane.getChildren().add(this.tbNavigation);
		}	
	}
	
	public HBox getNewTbNavigation() {
		return newTbNavigation;
	}

	
	/**
	 * Same replacement as setTbNavigation for the newer toolbar box.
	 */
	public void setNewTbNavigation(HBox newToolBarHBox) {
		if (newTbNavigation != null) {
			pane.getChildren().remove(newTbNavigation);
		}
		
		newTbNavigation = newToolBarHBox;
		
		if ((newTbNavigation != null) && (!pane.getChildren().contains(newTbNavigation))) {
			pane.getChildren().add(newTbNavigation);
		}	
	}	

	public Pane getContent() {
		return pane;
	}

	public Chart2dInnerRect getChart2dInnerRect() {
		return irect;
	}
	
	public ChartColorMap getChartColorMap() {
		return chartColorMap;
	}

	public LanmeLia getMouseEventArea() {
		return mouseEventArea;
	}

	public XYCursors getXYCursors() {
		return xyCursors;
	}

	public void setUserInteractionEnabled(boolean enabled) {
		getMouseEventArea().setUserInteractionEnabled(enabled);
	}

	public void enableAnnotations(boolean enabled) {
		annotationsEnabled = enabled;
	}

	private void clearYAxes() {
		yAxisList.clearList();
	}

	/**
	 * Dropping mainView makes drawing and buffer processing treat the chart as having no data;
	 * annotation nodes, mouse nodes and axes are removed.
	 */
	public void clear() {
		mainView = null;		
		
		clearEncAnnotations();
		mouseEventArea.clear();
		clearYAxes();
		
	}

	public CopyOnWriteArrayList<EcnAnnotation> getEncAnnotations() {
		return encAnnotations;
	}

	private void setEncAnnotations(CopyOnWriteArrayList<EcnAnnotation> encAnnotations) {
		this.encAnnotations = encAnnotations;
	}

	public double getPopupX() {
		return popupX;
	}

	public void setPopupX(double popupX) {
		this.popupX = popupX;
	}

	public void setPopupY(double popupY) {
	}

	public long getPopupRecNo() {
		return popupRecNo;
	}

	public void setPopupRecNo(long popupRecNo) {
		this.popupRecNo = popupRecNo;
	}

	public boolean highlightArea_isHeightMaximised() {
		return dragNavigationHighlight.isHeightMaximised();
	}

	public void addCursorsListener(QChangeListener<Boolean> cl) {
		registeredCursorsListeners.addListener(cl);
	}

	public void notifyCursorsListeners(boolean changed) {
		registeredCursorsListeners.fire(changed);
	}
		
	
	
	static class DataCanvas {
		public Canvas canvas;

		public DataCanvas(Canvas canvas) {
			this.canvas = canvas;
		}
	}

	/**
	 * Running mean over the last n values kept in a ring buffer.
	 */
	static class Average {
		long[] data;
		int idx = 0;
		long total = 0;
		boolean wrapped = false;

		public Average(int n) {
			this.data = new long[n];
		}

		public long addAndCalc(long x) {
			// The total is updated incrementally by adding the new value and subtracting the one
			// it overwrites, which is 0 until the buffer has wrapped.
			total += x;
			total -= data[idx];

			data[idx] = x;

			idx++;

			if (idx >= data.length) {
				wrapped = true;
				idx = 0;
			}

			// Before wrapping, the mean is over the values added so far; e.g. with n=4, adding 10
			// then 20 gives 30 / 2 = 15; integer division truncates.
			if (wrapped) {
				return total / data.length;
			}
			else {
				return (total / (idx));
			}
		}
	}
}
