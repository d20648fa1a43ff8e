/*
 * Turns mouse presses, drags, releases, clicks and scrolls over the chart window pane into zoom,
 * pan and context-menu actions on the main chart and its timeline. A primary-button drag keeps two
 * coordinate pairs at once: event-area coordinates in
 * dragStartMainChartPoint/dragEndMainChartPoint, which drive the zoom, and pane coordinates in
 * mousePressedPoint/mouseDraggedPoint, which draw the translucent selection rectangle on an
 * overlay canvas. On release the rectangle is normalised, recorded in the zoom undo list, applied
 * as a record range and Y-axis lock, and mirrored onto the timeline highlight. If Control is held
 * at release the selection stays open so a corner can be grabbed again, and a later Control
 * release completes it. No mouse handler is attached until setDisabled(false) or
 * setMainChart2dCanvasUsetInteractionEnable(true) is called.
 */
package gartaLin;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static javafx.scene.Cursor.E_RESIZE;
import static javafx.scene.Cursor.N_RESIZE;
import static javafx.scene.Cursor.S_RESIZE;
import static javafx.scene.Cursor.W_RESIZE;
import static ElraVio.PanDirection.DOWN;
import static ElraVio.PanDirection.LEFT;
import static ElraVio.PanDirection.RIGHT;
import static ElraVio.PanDirection.UP;
import static src.com.quarch.utils.Utilities.lerp;

import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import ElraVio.PanDirection;

import BrireBex.XWidget;
import BrireBex.YWidget;

import application.ChartWindowController;
import application.ChartWindowSampleTime;
import application.Globals;

import telvaLio.ChAxis;

import lanmeLia.EcnDragNavigation3;
import lanmeLia.LanmeLia;
import lanmeLia.LanmeLiaNode;

import belbeVel.QFontMetrics;
import belbeVel.SpecificKeyDetectionHandler;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.logging.Level;

import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

import src.com.quarch.utils.TimeFormatRecord;
import src.com.quarch.utils.TimeFormatRecordOptions;
import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.UnitConverter;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.KeyEventHandler;
import src.com.quarch.utils.pairs.DoubleDoublePair;

/**
 * The instance is handed to the KeyEventHandler built in initialise; its own handle method acts
 * only on a Control key release.
 */
public class ChartWindowHighlightRegion implements EventHandler<KeyEvent> {
	private final ChartWindowController chartWindowController;
	
	/**
	 * Receives every mouse handler and hosts the overlay canvas; MouseProperties calls its
	 * coordinates the "splitpane" ones.
	 */
	private Pane innerChartWinChartPane;
	private FXChart2d mainChart2dCanvas;

	private FXChart2d timeline2dCanvas;
	/**
	 * The main chart's mouse event area; its scene bounds define the clamped coordinates that the
	 * drag points and popup position use.
	 */
	private LanmeLia mainChart2dLanmeLia;
	/**
	 * Overlay canvas added on top of the pane and bound to its size; the selection rectangle node
	 * is drawn on it.
	 */
	private LanmeLia innerChartWinChartPaneCanvas;
	/**
	 * Pane coordinates of the press that began the current selection; null means there is no
	 * rectangle to draw and no corner to grab.
	 */
	private Point2D mousePressedPoint = null;
	/**
	 * Pane coordinates of the moving corner; the drag handler updates it in place and a Control
	 * release replaces it with a new object.
	 */
	private Point2D mouseDraggedPoint = new Point2D.Double(0,0);
	/**
	 * Last hover position in clamped event-area coordinates, updated in place so holders of the
	 * reference from getMouseMovedPoint see each move.
	 */
	private Point2D mouseMovedPoint = new Point2D.Double(0,0);
	
	private EventHandler<ScrollEvent> scrollEventHandler;
	private EventHandler<MouseEvent> mouseClickedEventHandler;
	private EventHandler<MouseEvent> mouseDraggedEventHandler;
	private EventHandler<MouseEvent> mouseReleasedEventHandler;
	private EventHandler<MouseEvent> mousePressedEventHandler;
	private EventHandler<MouseEvent> mouseMovedEventHandler;
	
	/**
	 * Event-area selection corners; a zoom on release needs both to be non-null, and resetDrag
	 * sets both back to null.
	 */
	private Point2D dragStartMainChartPoint = null;
	private Point2D dragEndMainChartPoint = null;
	private GartaLinControls mainNavigation;
	private GartaLinControls timelineNavigation;
	private MainChartContextMenu mainChart2dContextMenu;
	private ZoomUndoList zoomUndoList;
	
	/**
	 * Starts false, matching the state in which no mouse handler is installed, so the first enable
	 * call does attach them.
	 */
	private boolean mainChart2dCanvasUsetInteractionEnabled = false;
	/**
	 * Zoom-in trims 5% of the record range from each end, zoom-out widens by 20% on each side, and
	 * the same value is the width-ratio threshold in panning.
	 */
	private static final double HORIZONTAL_ZOOM_FACTOR = 10.0/100.0;
	/**
	 * Each vertical zoom step moves each edge of the timeline highlight by 2.5% of its height, and
	 * never by less than one pixel.
	 */
	private static final double VERTICAL_ZOOM_FACTOR = 5.0/100.0;
	
	private ChartHighligtRegionNode chartHighligtRegionNode;
	/**
	 * Set by a primary drag; drawHighlightRegion reads it to decide whether the overlay goes in
	 * front and is painted.
	 */
	private boolean isDraggingHighlightRegion = false;
	
	private KeyEventHandler keyEventHandler;
	/**
	 * Catches Escape anywhere in the scene; if it has fired by release time the selection is
	 * dropped without zooming, and each new press resets it.
	 */
	private final SpecificKeyDetectionHandler escKeyDetectionHandler = new SpecificKeyDetectionHandler(KeyCode.ESCAPE);
	
	
	public ChartWindowHighlightRegion(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
		// initialise needs the controller to already expose the pane, both charts, both
		// navigations, the context menu and the undo list, and Globals.primaryStage to have a
		// scene.
		initialise();
	}
	
	private void initialise() {
    	innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
		mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
		timeline2dCanvas = chartWindowController.getTimelineCanvas();
		mainChart2dLanmeLia = mainChart2dCanvas.getMouseEventArea();
		innerChartWinChartPaneCanvas = new LanmeLia();
		innerChartWinChartPane.getChildren().add(innerChartWinChartPaneCanvas);
		// Binding both dimensions keeps the overlay covering the whole pane as the window resizes,
		// so rectangle coordinates stay in pane space.
		innerChartWinChartPaneCanvas.widthProperty().bind(innerChartWinChartPane.widthProperty());
		innerChartWinChartPaneCanvas.heightProperty().bind(innerChartWinChartPane.heightProperty());
		
		// Each handler is created once here, so setDisabled can remove and reinstall the same
		// instances any number of times.
		scrollEventHandler = new ScrollEventHandler(); 
		mouseClickedEventHandler = new MouseClickedEventHandler(); 
		mouseDraggedEventHandler = new MouseDraggedEventHandler(); 
		mouseReleasedEventHandler = new MouseReleasedEventHandler(); 
		mousePressedEventHandler = new MousePressedEventHandler(); 
		mouseMovedEventHandler = new MouseMovedEventHandler(); 
		
		mainNavigation = chartWindowController.getMainNavigation();
		timelineNavigation = chartWindowController.getTimelineNavigation();
		mainChart2dContextMenu = chartWindowController.getMainChartContextMenu();
		zoomUndoList = chartWindowController.getZoomUndoList();
		
		chartHighligtRegionNode = new ChartHighligtRegionNode(innerChartWinChartPaneCanvas);
		innerChartWinChartPaneCanvas.addNode(chartHighligtRegionNode);
		// Hidden until the first primary drag makes it visible.
		chartHighligtRegionNode.setVisible(false);
		
		Scene scene = Globals.primaryStage.getScene();
		keyEventHandler = new KeyEventHandler(this);
		// Both key presses and key releases go to the scene-level KeyEventHandler, so the Control
		// checks below see key state wherever focus is.
		scene.addEventHandler(KeyEvent.KEY_PRESSED, keyEventHandler);
		scene.addEventHandler(KeyEvent.KEY_RELEASED, keyEventHandler);
		
		// Escape detection is registered separately on the same scene for both event types.
		scene.addEventHandler(KeyEvent.KEY_PRESSED, escKeyDetectionHandler);
		scene.addEventHandler(KeyEvent.KEY_RELEASED, escKeyDetectionHandler);
	}
	
	/**
	 * Returns the live point, not a copy.
	 */
	public Point2D getMouseMovedPoint() {
		return mouseMovedPoint;
	}
	
	/**
	 * Passing null to each setOnX method removes the handler; false installs the six instances
	 * again, so the pane either reacts to all six event types or to none.
	 */
	public void setDisabled(boolean disabled) {
		if (disabled) {
			innerChartWinChartPane.setOnScroll(null);
			innerChartWinChartPane.setOnMouseClicked(null);
	        innerChartWinChartPane.setOnMouseDragged(null);
	        innerChartWinChartPane.setOnMouseReleased(null);
	        innerChartWinChartPane.setOnMousePressed(null);
	        innerChartWinChartPane.setOnMouseMoved(null);
		}
		else {
			innerChartWinChartPane.setOnScroll(scrollEventHandler);
			innerChartWinChartPane.setOnMouseClicked(mouseClickedEventHandler);
	        innerChartWinChartPane.setOnMouseDragged(mouseDraggedEventHandler);
	        innerChartWinChartPane.setOnMouseReleased(mouseReleasedEventHandler);
			innerChartWinChartPane.setOnMousePressed(mousePressedEventHandler);
			innerChartWinChartPane.setOnMouseMoved(mouseMovedEventHandler);
		}
	}
	
	/**
	 * Maps two event-area x positions to record numbers and formatted time strings and returns
	 * them as {start record, start time, end record, end time}, with the records boxed as Long.
	 * The selected sample time is converted by a UnitConverter built with "uS" and cast to long
	 * for the time base, so any fraction is dropped.
	 */
	public Object[] chartXsToRecNosAndTimes(int chartWindowStartX, int chartWindowEndX) {
		long startRecNum = mainChart2dCanvas.xToRecNumber(chartWindowStartX);
		long endRecNum = mainChart2dCanvas.xToRecNumber(chartWindowEndX);
		
		ChartWindowSampleTime chartWindowSampleTime = chartWindowController.getChartWindowSampleTime();
		String sampleTU = chartWindowSampleTime.getSelectedTime();
		UnitConverter uc = new UnitConverter("uS");
		double sampleT_uS = uc.convertToBaseUnits_ValueOnly(sampleTU);
		TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();
		timeFormatRecordOptions.setTimeBaseUS((long) sampleT_uS);
		timeFormatRecordOptions.setFractionDigits(AppProperties.getInstance().getxAxisTimePrecision());
		TimeFormatRecord tfr = new TimeFormatRecord(timeFormatRecordOptions);
		tfr.setUseHHMMSS(AppProperties.getInstance().getxAxisDisplayAsHHMMSS());
		tfr.setxAxisMode(AppProperties.getInstance().getxAxisMode());
		TimeUnit.TimeUnits timeUnits = TimeUnit.TimeUnits.MICROSECONDS;
		// Both records go in together so getFormattedStrings returns the start text at index 0 and
		// the end text at index 1.
		tfr.setValues(timeUnits, startRecNum, endRecNum);
		String[] fStrings = tfr.getFormattedStrings();
		String startTime = fStrings[0];
		String endTime = fStrings[1];
		
        // The log message in mainChart2dCanvasDataAreaOnMouseReleased reads this array by index,
        // so the order must stay as it is.
        return new Object[] {startRecNum, startTime, endRecNum, endTime};
	}
	
	
    class ScrollEventHandler implements EventHandler<ScrollEvent> {
		@Override
		public void handle(ScrollEvent scrollEvent) {
			// Passes the event on unchanged; all modifier handling happens in
			// mainChart2dCanvasDataAreaOnScroll.
			mainChart2dCanvasDataAreaOnScroll(scrollEvent);
		}
	}
    
    class MouseClickedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			// Clicks use the clamped event-area coordinates, so a click outside the data area maps
			// to its nearest edge.
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.lanmeLiaX;
			double y = mouseProperties.lanmeLiaY;
			mainChart2dCanvasDataCanvasMouseHandler(x,y,mouseEvent);
		}
	}
    
    class MouseDraggedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			// Only primary-button drags that are not popup triggers go on; a secondary drag
			// returns before any state changes.
			if (mouseEvent.isPrimaryButtonDown()) {
				if (mouseEvent.isPopupTrigger()) {
					return;
				}
			}
			else return;
			// Set before the rectangle is made visible so the next drawHighlightRegion brings the
			// overlay to the front.
			isDraggingHighlightRegion = true;
			
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.lanmeLiaX;
			double y = mouseProperties.lanmeLiaY;
			// The end point is stored in event-area coordinates for zooming, while the next line
			// stores pane coordinates for the overlay; the two differ by the offset between the
			// event area and the pane.
			mainChart2dCanvasDataAreaOnMouseDragged(x,y,mouseEvent);
			mouseDraggedPoint.setLocation(mouseProperties.splitpaneX,mouseProperties.splitpaneY);
			// Only makes the node visible; painting happens when drawHighlightRegion runs.
			highlightArea_RegionDraw();
		}
		
		private void highlightArea_RegionDraw() {
			chartHighligtRegionNode.setVisible(true);
		}
	}
    
    class MouseReleasedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			// Escape pressed during the drag: the flag is cleared and no zoom runs, so the overlay
			// goes behind the chart at the next drawHighlightRegion, and the detector is reset so
			// the next drag is not cancelled.
			if (escKeyDetectionHandler.isDetected()) {
				isDraggingHighlightRegion = false;
				escKeyDetectionHandler.reset();
				return;
			}
			
			// A plain click never sets the end point, so it ends here without zooming.
			if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) {
				isDraggingHighlightRegion = false;
				return;
			}
			
			// With Control held the release only moves the rectangle's dragged corner and leaves
			// the selection open with the dragging flag still true; handle(KeyEvent) completes it
			// when Control is released.
			if (keyEventHandler.containsKey(KeyCode.CONTROL)) {
				MouseProperties mouseProperties = new MouseProperties(mouseEvent);
				mouseDraggedPoint = new Point2D.Double(mouseProperties.splitpaneX,mouseProperties.splitpaneY);
				return;
			}
			
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.lanmeLiaX;
			double y = mouseProperties.lanmeLiaY;
			// Overwrites the end with the exact release position, which can differ from the last
			// drag event.
			dragEndMainChartPoint.setLocation(x, y);
			// Zooms first, then clears the whole overlay canvas and hides the node; nulling
			// mousePressedPoint stops any further drawing of the rectangle.
			mainChart2dCanvasDataAreaOnMouseReleased();
			chartHighligtRegionNode.clear();
			chartHighligtRegionNode.setVisible(false);
			
			isDraggingHighlightRegion = false;
			mousePressedPoint = null;
		}
	}
    
    class MousePressedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.lanmeLiaX;
			double y = mouseProperties.lanmeLiaY;
			
			// A press on an X or Y cursor widget drops any pending selection and starts none.
			if (isPressedPointInsideXCursor(mouseProperties)) {
				resetDrag();
				isDraggingHighlightRegion = false;
				return;
			}
			else if (isPressedPointInsideYCursor(mouseProperties)) {
				resetDrag();
				isDraggingHighlightRegion = false;
				return;
			}
			// Control plus a press within 10 px of either visible corner grabs that corner instead
			// of starting a new selection.
			boolean isStartEndCtrlClicked = isStartEndCtrlClicked(mouseProperties.splitpaneX,mouseProperties.splitpaneY);
			if (isStartEndCtrlClicked) {
				boolean clickedStartPoint = clickedStartPoint(mouseProperties.splitpaneX,mouseProperties.splitpaneY);
				// Grabbing the end corner needs no change because the drag handler already moves
				// mouseDraggedPoint; grabbing the start corner swaps the pairs so the start
				// becomes the moving one.
				if (clickedStartPoint) {
					// swap start and end so the start corner becomes the one being dragged
					double mousePressedPointXTmp = mousePressedPoint.getX();
					double mousePressedPointYTmp = mousePressedPoint.getY();
					mousePressedPoint.setLocation(mouseDraggedPoint.getX(),mouseDraggedPoint.getY());
					mouseDraggedPoint.setLocation(mousePressedPointXTmp,mousePressedPointYTmp);
					// The event-area pair is swapped only when an end exists, keeping it in step
					// with the pane-coordinate swap above.
					if (dragEndMainChartPoint != null) {
						Point2D dragStartMainChartPointTmp = dragStartMainChartPoint;
						dragStartMainChartPoint = dragEndMainChartPoint;
						dragEndMainChartPoint = dragStartMainChartPointTmp;
					}
				}
				// Returning before mainChart2dCanvasDataAreaOnMousePressed keeps the existing
				// start, so the next drag only moves the grabbed corner.
				return;
			}
			
			// Starts a new selection: event-area start, pane press point, and a cleared Escape
			// flag.
			mainChart2dCanvasDataAreaOnMousePressed(x, y);
			mousePressedPoint = new Point2D.Double(mouseProperties.splitpaneX, mouseProperties.splitpaneY);
			escKeyDetectionHandler.reset();
		}
		
		/**
		 * Hit box around each X cursor in pane coordinates: the centre is its translate plus
		 * layout plus the normal half size, and the box extends the normal half size plus half the
		 * real size each way. For a 10 px wide cursor with normal half width 5 at x 0 the box runs
		 * from -5 to 15, a 5 px margin on each side.
		 */
		private boolean isPressedPointInsideXCursor(MouseProperties mouseProperties) {
			double splitpaneX = mouseProperties.splitpaneX;
			double splitpaneY = mouseProperties.splitpaneY;
			Point2D point = new Point2D.Double(splitpaneX,splitpaneY);
			List<XWidget> xCursors = mainChart2dCanvas.getXYCursors().getXCursors();
			for (XWidget xCursor : xCursors) {
				double xCursor_x = xCursor.getTranslateX()+xCursor.getLayoutX() + XWidget.getNormalHalfWidth();
				double xCursor_y = xCursor.getTranslateY()+xCursor.getLayoutY() + XWidget.getNormalHalfHeight();
				
				double xTolerance = xCursor.getWidth()/2;
				double yTolerance = xCursor.getHeight()/2;
				
				Point2D topLeftCursor = new Point2D.Double(
						xCursor_x - XWidget.getNormalHalfWidth() - xTolerance,
						xCursor_y - XWidget.getNormalHalfHeight() - yTolerance);
				Point2D bottomRightCursor = new Point2D.Double(
						xCursor_x + XWidget.getNormalHalfWidth() + xTolerance,
						xCursor_y + XWidget.getNormalHalfHeight() + yTolerance);
				if (isPointInArea(topLeftCursor, bottomRightCursor, point)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Same test for Y cursors, with a fixed 5 px margin beyond the half size on every side.
		 */
		private boolean isPressedPointInsideYCursor(MouseProperties mouseProperties) {
			double splitpaneX = mouseProperties.splitpaneX;
			double splitpaneY = mouseProperties.splitpaneY;
			Point2D point = new Point2D.Double(splitpaneX,splitpaneY);
			List<YWidget> yCursors = mainChart2dCanvas.getXYCursors().getYCursors();
			for (YWidget yCursor : yCursors) {
				double yCursor_x = yCursor.getTranslateX()+yCursor.getLayoutX() + YWidget.getHalfWidth();
				double yCursor_y = yCursor.getTranslateY()+yCursor.getLayoutY() + YWidget.getHalfHeight();
				
				double tolerance = 5;
				
				Point2D topLeftCursor = new Point2D.Double(
						yCursor_x - YWidget.getHalfWidth() - tolerance,
						yCursor_y - YWidget.getHalfHeight() - tolerance);
				Point2D bottomRightCursor = new Point2D.Double(
						yCursor_x + YWidget.getHalfWidth() + tolerance,
						yCursor_y + YWidget.getHalfHeight() + tolerance);
				if (isPointInArea(topLeftCursor, bottomRightCursor, point)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Inclusive on all four edges; r1 must be the top-left corner and r2 the bottom-right.
		 */
		private boolean isPointInArea(Point2D r1, Point2D r2, Point2D p) {
			return p.getX() >= r1.getX() && p.getX() <= r2.getX() &&
				   p.getY() >= r1.getY() && p.getY() <= r2.getY();
		}
		
		/**
		 * Uses strict less-than on each axis separately, so a point exactly 10 px away in x or y
		 * does not match.
		 */
		private boolean isSamePoint(double x1, double y1, double x2, double y2, double tolerance) {
			return (Math.abs(x1-x2) < tolerance) && (Math.abs(y1-y2) < tolerance);
		}
		
		/**
		 * Needs a press point, Control present in keyEventHandler, and the mouse within the
		 * tolerance of either corner.
		 */
		private boolean isStartEndCtrlClicked(double mouseX, double mouseY) {
			if (mousePressedPoint == null || mouseDraggedPoint == null) {
				return false;
			}
			boolean isStartPoint = isSamePoint(mouseX, mouseY, mousePressedPoint.getX(), mousePressedPoint.getY(),10);
			boolean isEndPoint = isSamePoint(mouseX, mouseY, mouseDraggedPoint.getX(), mouseDraggedPoint.getY(),10);
			return keyEventHandler.containsKey(KeyCode.CONTROL) && (isStartPoint || isEndPoint);
		}
		
		private boolean clickedStartPoint(double mouseX, double mouseY) {
			if (mousePressedPoint == null) return false;
			return isSamePoint(mouseX, mouseY, mousePressedPoint.getX(), mousePressedPoint.getY(),10);
		}
	}
    
    class MouseMovedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.lanmeLiaX;
			double y = mouseProperties.lanmeLiaY;
			// Stored in place in clamped event-area coordinates.
			mouseMovedPoint.setLocation(x, y);
		}
	}
	
    /**
     * Completes a Control-held selection using the given position; if Control is still present in
     * keyEventHandler the selection stays open and only the corner and dragging flag change.
     */
    private void handleMouseReleasedEvent(int x, int y) {
		if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) {
			isDraggingHighlightRegion = false;
			return;
		}
		
		if (keyEventHandler.containsKey(KeyCode.CONTROL)) {
			mouseDraggedPoint = new Point2D.Double(x, y);
			isDraggingHighlightRegion = false;
			return;
		}
		
		dragEndMainChartPoint.setLocation(x, y);
		mainChart2dCanvasDataAreaOnMouseReleased();
		chartHighligtRegionNode.clear();
		chartHighligtRegionNode.setVisible(false);
		
		isDraggingHighlightRegion = false;
		mousePressedPoint = null;
	}

    @Override
	public void handle(KeyEvent event) {
    	// Only a Control release with an end point pending completes the selection, passing the
    	// end point's own coordinates truncated to int.
    	if (event.getCode().equals(KeyCode.CONTROL) && KeyEvent.KEY_RELEASED.equals(event.getEventType())) {
    		if (dragEndMainChartPoint != null) {
    			handleMouseReleasedEvent((int)dragEndMainChartPoint.getX(),(int)dragEndMainChartPoint.getY());
    		}
    	}
	}
    
    /**
     * One event seen in several coordinate systems, each truncated to int.
     */
    class MouseProperties {
    	public int sceneX;
    	public int sceneY;
    	
    	public int splitpaneX, splitpaneY;
    	
    	public int splitpaneMinX, splitpaneMinY;
    	public int splitpaneW, splitpaneH;
    	
    	public int canvasMinX, canvasMinY;
    	public int canvasW, canvasH;
    	
    	public int lanmeLiaMinX, lanmeLiaMinY;
    	public int lanmeLiaW, lanmeLiaH;
    	
    	public int lanmeLiaX, lanmeLiaY;
    	
    	
    	public MouseProperties(MouseEvent mouseEvent) {
    		buildPorperties(mouseEvent);
    	}
    	
    	private void buildPorperties(MouseEvent mouseEvent) {
    		sceneX = (int)mouseEvent.getSceneX();
    		sceneY = (int)mouseEvent.getSceneY();
    		
    		// getX and getY are relative to the event source, which is the pane, since the
    		// handlers are installed on it.
    		splitpaneX = (int)mouseEvent.getX();
    		splitpaneY = (int)mouseEvent.getY();
    		
    		
    		Bounds splitpaneBoundsLocal = innerChartWinChartPane.getBoundsInLocal();
    		Bounds splitpaneBoundsScene = innerChartWinChartPane.localToScene(splitpaneBoundsLocal);
    		splitpaneMinX = (int)splitpaneBoundsScene.getMinX(); 
			splitpaneMinY = (int)splitpaneBoundsScene.getMinY();
			splitpaneW = (int)splitpaneBoundsScene.getWidth();
			splitpaneH = (int)splitpaneBoundsScene.getHeight();
    		
    		
			Bounds canvasBoundsLocal = mainChart2dCanvas.getBoundsInLocal();
    		Bounds canvasBoundsScene = mainChart2dCanvas.localToScene(canvasBoundsLocal);
    		canvasMinX = (int)canvasBoundsScene.getMinX(); 
			canvasMinY = (int)canvasBoundsScene.getMinY();
			canvasW = (int)canvasBoundsScene.getWidth();
			canvasH = (int)canvasBoundsScene.getHeight();
			
    		
			Bounds lanmeLiaBoundsLocal = mainChart2dLanmeLia.getBoundsInLocal();
    		Bounds lanmeLiaBoundsScene = mainChart2dLanmeLia.localToScene(lanmeLiaBoundsLocal);
    		
    		lanmeLiaMinX = (int)lanmeLiaBoundsScene.getMinX(); 
			lanmeLiaMinY = (int)lanmeLiaBoundsScene.getMinY();
			lanmeLiaW = (int)lanmeLiaBoundsScene.getWidth();
			lanmeLiaH = (int)lanmeLiaBoundsScene.getHeight();
			
			// translate the pane-local point into event canvas coordinates, clamped to its bounds
			int dx = lanmeLiaMinX - splitpaneMinX;
			int dy = lanmeLiaMinY - splitpaneMinY;
			lanmeLiaX = splitpaneX - dx;
			lanmeLiaY = splitpaneY - dy;
			
			
			if (lanmeLiaX < 0) {
				lanmeLiaX = 0;
			}
			if (lanmeLiaX > lanmeLiaW) {
				lanmeLiaX = lanmeLiaW;
			}
			if (lanmeLiaY < 0) {
				lanmeLiaY = 0;
			}
			if (lanmeLiaY > lanmeLiaH) {
				lanmeLiaY = lanmeLiaH;
			}
    	}
    }
    
    /**
     * Any click first hides an open context menu; a secondary or popup-trigger click reopens it at
     * the click, storing the popup position and its record number on the chart.
     */
    public void mainChart2dCanvasDataCanvasMouseHandler(double x, double y, MouseEvent t) {
        if (mainChart2dContextMenu.isShowing()) {
        	mainChart2dContextMenu.hide();
        }
        
        if (t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY)) {
        	LanmeLia ec = mainChart2dCanvas.getMouseEventArea();
        	mainChart2dCanvas.setPopupX(x);
        	mainChart2dCanvas.setPopupY(y);
        	mainChart2dCanvas.setPopupRecNo(mainChart2dCanvas.xToRecNumber(mainChart2dCanvas.getPopupX()));
        	// ContextMenu.show takes screen coordinates, so the event-area point is converted with
        	// localToScreen.
        	javafx.geometry.Point2D pnt = ec.localToScreen(x,y);
        	mainChart2dContextMenu.show(ec, pnt.getX(), pnt.getY());
        }
        
        // A primary double click pauses the timeline navigation and centres the chart on the
        // clicked record.
        if (t.getButton().equals(MouseButton.PRIMARY) && t.getClickCount() == 2) {
        	double clickRecNo = mainChart2dCanvas.xToRecNumber(x);
        	timelineNavigation.setPaused(true);
        	timelineNavigation.setChartCentreRecNo((long)clickRecNo);
        }
    }
    
    public void mainChart2dCanvasDataAreaOnMouseDragged(double x, double y, MouseEvent t) {
    	if (t.getButton().equals(MouseButton.SECONDARY)) return;
        // The end is set only once a press has set the start, and a new Point2D is made for each
        // event.
        if (dragStartMainChartPoint != null) {
        	dragEndMainChartPoint = new Point2D.Double(x, y);
        }
        if (!mainNavigation.isPaused()) return;
    }


    /**
     * Normalises the selection, zooms to it, logs it and resets the drag. A selection with zero
     * extent in x or y returns before resetDrag, leaving both points set.
     */
    public void mainChart2dCanvasDataAreaOnMouseReleased() {
        if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) { resetDrag(); return; }
        
        int xDiff = (int)abs(dragStartMainChartPoint.getX() - dragEndMainChartPoint.getX());
        int yDiff = (int)abs(dragStartMainChartPoint.getY() - dragEndMainChartPoint.getY());
        
        if (xDiff == 0 || yDiff == 0) return;
        
        DoubleDoublePair niceMinMax = mainChart2dCanvas.yAxisList.getNiceMinMax();
        double yChartAxisNiceMin = niceMinMax.getP();
        double yChartAxisNiceMax = niceMinMax.getQ();
        double minx; double maxx;
        // Min/max ordering makes the start top-left and the end bottom-right whichever way the
        // drag went: start (300,40) and end (100,200) become (100,40) and (300,200).
        if (dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX()) {
        	minx = dragEndMainChartPoint.getX();
        	maxx = dragStartMainChartPoint.getX();
        }
        else { 
        	maxx = dragEndMainChartPoint.getX();
        	minx = dragStartMainChartPoint.getX();
        }
        
        double miny; double maxy;
        if (dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY()) {
        	miny = dragEndMainChartPoint.getY();
        	maxy = dragStartMainChartPoint.getY();
        }
        else {
        	maxy = dragEndMainChartPoint.getY();
        	miny = dragStartMainChartPoint.getY();
        }
        
        dragStartMainChartPoint = new Point2D.Double(minx,miny);
    	dragEndMainChartPoint = new Point2D.Double(maxx,maxy);
    	// Before the first zoom of an empty undo list, the current full record range and zoom
    	// level are stored so they can be restored.
    	if (zoomUndoList.size() == 0) {
    		zoomUndoList.addFullReset(mainNavigation.getChartLastUpdateStartRecNo(), mainNavigation.getChartLastUpdateEndRecNo(), mainNavigation.getZoomLevel());
    	}
    	
    	zoomArea(dragStartMainChartPoint, dragEndMainChartPoint, yChartAxisNiceMin, yChartAxisNiceMax);
    	
    	// The log pairs each pixel x with its record number and formatted time, read by index from
    	// the returned array.
    	Object[] recNosTimes = chartXsToRecNosAndTimes((int)dragStartMainChartPoint.getX(), (int)dragEndMainChartPoint.getX());
    	
    	String logMsg =  "Chart window selection: "
    			+ "start [x,RecNo,Time]: [" + minx + ", " + recNosTimes[0] + ", " + recNosTimes[1] + "], "
    			+ "end [x,RecNo,Time]: [" + maxx + ", " + recNosTimes[2] + ", " + recNosTimes[3] + "]";
    	AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO,logMsg);
    	
    	resetDrag();
    }
    
    /**
     * Also clears the main chart's own highlight.
     */
    private void resetDrag() {
    	dragStartMainChartPoint = null;
    	dragEndMainChartPoint = null;
    	mainChart2dCanvas.highlightArea__RegionClear();
    }

    public void mainChart2dCanvasDataAreaOnMousePressed(double x, double y) {
    	
        // Only records the start; the selection begins with the next drag.
        dragStartMainChartPoint = new Point2D.Double(x, y);
        
        if (!mainNavigation.isPaused()) return;
    }

    public void mainChart2dCanvasDataAreaOnScroll(ScrollEvent event) {
    	// Scrolling has no effect unless the main navigation is paused.
    	if (!mainNavigation.isPaused()) return;
    	
    	// Control zooms X about the pointer (positive deltaY zooms in), Shift zooms Y using
    	// deltaX, Alt pans vertically and a plain scroll pans horizontally, with negative deltaY
    	// moving right.
    	if (event.isControlDown()) {
    		double x = event.getX();
    		// The chart's translate is subtracted so the point is measured from the chart's origin
    		// rather than the pane's.
    		x -= mainChart2dCanvas.getTranslateX();
    		zoomX(x, (event.getDeltaY() > 0));
    	} else if (event.isShiftDown()) {
    		double y = event.getY();
    		y -= mainChart2dCanvas.getTranslateY();
    		zoomY(y, (event.getDeltaX() > 0));
    	} 
    	else if (event.isAltDown()) {
    		PanDirection direction = event.getDeltaY() < 0 ? DOWN : UP;
    		highlightAreaLinearInterpolationPan(direction);
    	} 
    	else {
    		PanDirection direction = event.getDeltaY() < 0 ? RIGHT : LEFT;
    		highlightAreaLinearInterpolationPan(direction);
    	}
    }
    
    /**
     * Zooms by resizing the timeline highlight's y span so the value under the pointer keeps its
     * relative place. Example: highlight 100..300, main height 400, pointer at 100 gives
     * relativePos 0.25 and common point 150. Zoom-in with delta 5 gives range 190, then
     * ceil(102.5) = 103 and floor(292.5) = 292; zoom-out gives range 210, then 97..308.
     */
    public void zoomY(double commonYPoint, boolean zoomIn) {
    	javafx.geometry.Point2D[] pts = timeline2dCanvas.highlightArea_getStartEndPoints();
    	double maxTimelineHighlightY = pts[1].getY();
    	double minTimelineHighlightY = pts[0].getY();
    	double areaHeight = maxTimelineHighlightY - minTimelineHighlightY;
    	
    	double mainChartHeight = mainChart2dCanvas.getDataAreaHeight();
    	double relativePos = commonYPoint/mainChartHeight;
    	
    	double timelineHeight = timeline2dCanvas.getDataAreaHeight();
    	double commonYPointTimeline = minTimelineHighlightY + (relativePos * areaHeight);
    	
    	if (zoomIn) {
    		double delta = Math.max(1, (areaHeight * VERTICAL_ZOOM_FACTOR/2));
    		double revisedMinY = minTimelineHighlightY + delta;
    		double revisedMaxY = maxTimelineHighlightY - delta;
    		double revisedRange = revisedMaxY - revisedMinY;
    		// A highlight too thin to shrink by two deltas is left unchanged.
    		if (revisedRange <= 0) {
    			return;
    		}
    		double diffBelowCommon = relativePos * revisedRange;
    		double diffAboveCommon = (1-relativePos) * revisedRange;
    		
    		revisedMinY = ceil(commonYPointTimeline - diffBelowCommon);
    		revisedMaxY = floor(commonYPointTimeline + diffAboveCommon);
    		
    		revisedRange = revisedMaxY - revisedMinY;
    		if (revisedRange <= 0) {
    			return;
    		}
    		
    		// Clamped into the timeline by shifting the span while keeping its range.
    		if (revisedMinY <= 0) {revisedMinY = 0;}
    		if (revisedMinY + revisedRange >= timelineHeight) {revisedMinY = timelineHeight-revisedRange;}
    		
        	timeline2dCanvas.highlightArea_setDragging(true);
    		timeline2dCanvas.highlightArea_adjustYHeight(revisedMinY, revisedRange);
    	}
    	else {
    		double delta = Math.max(1, (areaHeight * VERTICAL_ZOOM_FACTOR/2));
    		double revisedMinY = floor(minTimelineHighlightY - delta);
    		double revisedMaxY = ceil(maxTimelineHighlightY + delta);
    		double revisedRange = revisedMaxY - revisedMinY;
    		
    		double diffBelowCommon = Math.max(1, (relativePos * revisedRange));
    		double diffAboveCommon = Math.max(1, (1-relativePos) * revisedRange);
    		
    		revisedMinY = floor(commonYPointTimeline - diffBelowCommon);
    		revisedMaxY = ceil(commonYPointTimeline + diffAboveCommon);
    		
    		revisedRange = revisedMaxY - revisedMinY;
    		
        	// Once the widened span covers the whole timeline height, the highlight is maximised
        	// instead.
        	if (revisedRange >= timelineHeight) {
        		timeline2dCanvas.highlightArea_setDragging(true);
        		timeline2dCanvas.highlightArea_maximiseYHeight();
        		return;
        	}
    		
    		if (revisedMinY <= 0) {revisedMinY = 0;}
    		if (revisedMinY + revisedRange >= timelineHeight) {revisedMinY = timelineHeight-revisedRange;}
    		
    		timeline2dCanvas.highlightArea_setDragging(true);
    		timeline2dCanvas.highlightArea_adjustYHeight(revisedMinY, revisedRange);
    	}
    }
    
    /**
     * Zooms the main record range about the pointer's record and then moves the timeline highlight
     * to match. Example: records 1000..2000, width 500, pointer 125 gives relativePos 0.25 and
     * common record 1250. Zoom-in trims 50 from each end to a range of 900, split 225/675, giving
     * 1025..1925; zoom-out widens by 200 on each side to 1400, giving 900..2300 before clamping.
     */
    public void zoomX(double xCoordinateCommon, boolean zoomIn) {
    	double mainChartWidth = mainChart2dCanvas.getDataAreaWidth();
    	long recordZoomLimit = getRecordXZoomLimit();
    	
    	double relativePos = xCoordinateCommon/mainChartWidth;
    	
    	long startRecNo = mainChart2dCanvas.getMinXRecNo();
    	long endRecNo = mainChart2dCanvas.getMaxXRecNo();
    	
    	long range = endRecNo - startRecNo;
    	long commonRecord = (long)(startRecNo + (relativePos * range));
    	
    	long revisedStartRecNo, revisedEndRecNo;
    	if (zoomIn) {
    		// Zoom-in stops once the range is at or below one record per 20 px of data width.
    		if (range <= recordZoomLimit) return;
    		
    		double delta = (range * HORIZONTAL_ZOOM_FACTOR/2);
    		revisedStartRecNo = (long)(startRecNo + delta);
    		revisedEndRecNo = (long)(endRecNo - delta);
    		long revisedRange = revisedEndRecNo - revisedStartRecNo;
    		
    		long leftDelta = (long)floor(revisedRange * relativePos);
    		long rightDelta = revisedRange - leftDelta;
    		revisedStartRecNo = commonRecord - leftDelta;
    		revisedEndRecNo = commonRecord + rightDelta;
    		// Keeps at least recordZoomLimit records by extending the end.
    		if ((revisedEndRecNo - revisedStartRecNo) < recordZoomLimit)
    			revisedEndRecNo = revisedStartRecNo + recordZoomLimit;
    		mainNavigation.setChartRecRange(revisedStartRecNo, revisedEndRecNo);
    	}
    	else {
    		double delta = (range * HORIZONTAL_ZOOM_FACTOR*2);
    		revisedStartRecNo = (long)(startRecNo - delta);
    		revisedEndRecNo = (long)(endRecNo + delta);
    		long revisedRange = revisedEndRecNo - revisedStartRecNo;
    		
    		long leftDelta = (long)floor(revisedRange * relativePos);
    		long rightDelta = revisedRange - leftDelta;
    		revisedStartRecNo = commonRecord - leftDelta;
    		revisedEndRecNo = commonRecord + rightDelta;
    		
    		// Each end is clamped on its own, so near the data limits the zoomed-out range can end
    		// up narrower than computed.
    		if (revisedStartRecNo < 0) {revisedStartRecNo = 0;}
    		if (revisedEndRecNo > timeline2dCanvas.getMaxXRecNo()) {revisedEndRecNo = timeline2dCanvas.getMaxXRecNo();}
    		
    		mainNavigation.setChartRecRange(revisedStartRecNo, revisedEndRecNo);
    	}
    	// Both branches resize the timeline highlight to the new record range in timeline pixels.
    	double timelineX = timeline2dCanvas.xFromRecNumber(revisedStartRecNo);
    	double timelineWidth = timeline2dCanvas.xFromRecNumber(revisedEndRecNo) - timelineX;
    	timeline2dCanvas.highlightArea_adjustXandWidth(timelineX, timelineWidth);
    }
	
    /**
     * Pans by moving the timeline highlight in pixels, or, when the highlight is at most 2 px
     * wide, by shifting the main record range directly.
     */
    public void highlightAreaLinearInterpolationPan(PanDirection direction) {
    	timeline2dCanvas.highlightArea_setDragging(true);
    	
    	LanmeLia lanmeLia = timeline2dCanvas.getMouseEventArea();
    	EcnDragNavigation3 dragNavigationHighlight = timeline2dCanvas.highlightArea_Region();
    	
    	switch (direction) {
		case LEFT:
		case RIGHT: {
			double lanmeLiaWidth = lanmeLia.getWidth();
	    	double highlightWidth = timeline2dCanvas.highlightArea_getWidth();
	    	// At this width a pixel step is too coarse, so when the main range spans fewer records
	    	// than the highlight it moves by max(5, range/20) records: 20 for a range of 400, and
	    	// 5 for a range of 60.
	    	if (highlightWidth <= 2) {
	    		double minTimelineHighlightX = dragNavigationHighlight.getX();
	        	long minTimelineHighlightRec = timeline2dCanvas.xToRecNumber(minTimelineHighlightX);
	        	double maxTimelineHighlightX = dragNavigationHighlight.getX() + dragNavigationHighlight.getWidth();
	        	long maxTimelineHighlightRec = timeline2dCanvas.xToRecNumber(maxTimelineHighlightX);
	    		long timelineRange = maxTimelineHighlightRec - minTimelineHighlightRec;
	    		
	    		long startRecNo = mainChart2dCanvas.getMinXRecNo();
	    		long endRecNo = mainChart2dCanvas.getMaxXRecNo();
	    		long range = endRecNo - startRecNo;
	    		if (range < timelineRange) {
	    			long recordDelta = Math.max(5, range/20);
	    			recordDelta = direction == LEFT ? -recordDelta : recordDelta;
	    			long revisedStartRecNo = startRecNo + recordDelta;
	    			long revisedEndRecNo = endRecNo + recordDelta;
	    			// Hitting a timeline limit pins that end and keeps the range unchanged.
	    			if (direction == LEFT && revisedStartRecNo < timeline2dCanvas.getMinXRecNo()) {
	    				revisedStartRecNo = timeline2dCanvas.getMinXRecNo();
	    				revisedEndRecNo = revisedStartRecNo + range;
	    			}
	    			else if (direction == RIGHT && revisedEndRecNo > timeline2dCanvas.getMaxXRecNo()) {
	    				revisedEndRecNo = timeline2dCanvas.getMaxXRecNo();
	    				revisedStartRecNo = revisedEndRecNo - range;
	    			}
	    			mainNavigation.setChartRecRange(revisedStartRecNo, revisedEndRecNo);
	    			return;
	    		}
	    	}
	    	// The step runs from 1 to 12 px: above a 0.1 width ratio it is the full 12, otherwise
	    	// it is interpolated by the ratio, so small highlights move finely.
	    	final double horizontalDelta;
	    	double ratio = highlightWidth/lanmeLiaWidth;
	    	final double deltaMin = 1.0;
	    	final double deltaMax = 12.0;
	    	if (ratio > HORIZONTAL_ZOOM_FACTOR) {
	    		horizontalDelta = deltaMax;
	    	}
	    	else {
	    		horizontalDelta = lerp(deltaMin, deltaMax, ratio);
	    	}
	    	double tmpDelta = direction == LEFT ? -horizontalDelta : horizontalDelta;
	    	// The step is cut so the highlight stops at the event area's translate on the left or
	    	// at its width on the right.
	    	if (direction == LEFT && dragNavigationHighlight.getX() + tmpDelta < lanmeLia.getTranslateX()) {
	    		tmpDelta = -(dragNavigationHighlight.getX() - lanmeLia.getTranslateX());
	    	}
	    	if (direction == RIGHT && dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth() + tmpDelta > lanmeLiaWidth) {
	    		tmpDelta = lanmeLiaWidth - (dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth());
	    	}
	    	// West and east resize actions get the same delta, moving both edges together; no call
	    	// is made when the highlight is already at the edge.
	    	if (abs(tmpDelta) > 0) {
	    		timeline2dCanvas.highlightArea_actionCur(tmpDelta, 0, W_RESIZE);
	        	timeline2dCanvas.highlightArea_actionCur(tmpDelta, 0, E_RESIZE);
	    	}
			break;
		}
		case UP:
		case DOWN: {
			final double verticalDelta;
	    	double lanmeLiaHeight = lanmeLia.getHeight();
	    	double highlightHeight = timeline2dCanvas.highlightArea_getHeight();
	    	double ratio = highlightHeight/lanmeLiaHeight;
	    	final double deltaMin = 1.0;
	    	final double deltaMax = 12.0;
	    	// Same 0.1 threshold and 1 to 12 px step as the horizontal case, applied to height
	    	// with clamping at the top and bottom.
	    	if (ratio > 0.1) {
	    		verticalDelta = deltaMax;
	    	}
	    	else {
	    		verticalDelta = lerp(deltaMin, deltaMax, ratio);
	    	}
	    	double tmpDelta = direction == UP ? -verticalDelta : verticalDelta;
	    	if (direction == UP && dragNavigationHighlight.getY() + tmpDelta < lanmeLia.getTranslateY()) {
	    		tmpDelta = -(dragNavigationHighlight.getY() - lanmeLia.getTranslateY());
	    	}
	    	else if (direction == DOWN && dragNavigationHighlight.getY()+dragNavigationHighlight.getHeight() + tmpDelta > lanmeLiaHeight) {
	    		tmpDelta = lanmeLiaHeight - (dragNavigationHighlight.getY()+dragNavigationHighlight.getHeight());
	    	}
	    	if (abs(tmpDelta) > 0) {
	            timeline2dCanvas.highlightArea_actionCur(0, tmpDelta, N_RESIZE);
	        	timeline2dCanvas.highlightArea_actionCur(0, tmpDelta, S_RESIZE);
	    	}
			break;
		}
		default:
			break;
		}
    }
    
    /**
     * The axes are locked from the bottom pixel (the normalised end y) to the top pixel. A
     * selection narrower than recordZoomLimit records keeps the current record range, so only the
     * Y zoom takes effect. The chosen range is pushed onto the undo list.
     */
    private void zoomArea(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint, double yAxisNiceMin, double yAxisNiceMax) {
    	mainChart2dCanvas.lockAxesScaleFromChartPos(dragEndMainChartPoint.getY(), dragStartMainChartPoint.getY());
    	long startRec = mainChart2dCanvas.xToRecNumber(dragStartMainChartPoint.getX());
    	long endRec = mainChart2dCanvas.xToRecNumber(dragEndMainChartPoint.getX());
    	long recordZoomLimit = getRecordXZoomLimit();
    	// selection too narrow: keep the current record range
    	if ((endRec - startRec) < recordZoomLimit) {
    		startRec = mainChart2dCanvas.getMinXRecNo();
    		endRec = mainChart2dCanvas.getMaxXRecNo();
    	}
    	zoomUndoList.addRecNumbers(startRec, endRec);
    	zoomArea(startRec, endRec, dragStartMainChartPoint, dragEndMainChartPoint, yAxisNiceMin, yAxisNiceMax);
    }
    
    private long getRecordXZoomLimit() {
    	// One record per 20 px of data width, floored: a width of 610 gives 30.
    	return (long)floor(mainChart2dCanvas.getDataAreaWidth()/20.0);
    }
    
    private void zoomArea(long startRec, long endRec, Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint, double yAxisNiceMin, double yAxisNiceMax) {
    	// The paused state is saved only on the first drag zoom, so later zooms do not overwrite
    	// it with the pause forced below.
    	if (!mainNavigation.isDragZoomActive()) {
    		chartWindowController.setPausedSaveState(mainNavigation.isPaused());
    	}
    	mainNavigation.setDragZoomActive(true);
    	mainNavigation.setPaused(true);
    	timelineNavigation.setPaused(true);
    	mainNavigation.setStartEndRec(startRec, endRec);
    	// Timeline sync is skipped when the main chart has no nice Y range.
    	if (!Double.isNaN(yAxisNiceMin) && !Double.isNaN(yAxisNiceMax)) {
    		updateTimelineHighlightRegion(dragStartMainChartPoint, dragEndMainChartPoint, yAxisNiceMin, yAxisNiceMax);
    	}
    }
    
    /**
     * Returns the widest nice range over timeline axes that have series to show; with none it
     * returns {Double.MAX_VALUE, -Double.MAX_VALUE}.
     */
    private double[] timelineYMinMax() {
    	double[] minmax = new double[2];
    	double timelineTotalMin = Double.MAX_VALUE;
    	double timelineTotalMax = -Double.MAX_VALUE;
    	for (int i = 0; i < timeline2dCanvas.yAxisList.getyAxisList().size(); i++) {
    		ChAxis timelineChYAxis = (ChAxis)timeline2dCanvas.yAxisList.getyAxisList().get(i);
    		if (timelineChYAxis.hasAnySeriesToShow()) {
    			double timelineAxisNiceMin = timelineChYAxis.getLocalNiceScale().getNiceMin();
    			double timelineAxisNiceMax = timelineChYAxis.getLocalNiceScale().getNiceMax();
    			if (timelineAxisNiceMin < timelineTotalMin) {
    				timelineTotalMin = timelineAxisNiceMin;
    			}
    			if (timelineAxisNiceMax > timelineTotalMax) {
    				timelineTotalMax = timelineAxisNiceMax;
    			}
    		}
    	}
    	minmax[0] = timelineTotalMin;
    	minmax[1] = timelineTotalMax;
    	return minmax;
    }
    
    // maps the selected main chart area onto the timeline and moves the timeline highlight there
    private void updateTimelineHighlightRegion(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint, double yAxisNiceMin, double yAxisNiceMax) {
    	double startX = dragStartMainChartPoint.getX();
    	double startY = dragStartMainChartPoint.getY();
    	double endX = dragEndMainChartPoint.getX();
    	double endY = dragEndMainChartPoint.getY();
    	
    	double chartCanvasH = mainChart2dCanvas.getMouseEventArea().getHeight();
    	double timelneCanvasH = timeline2dCanvas.getMouseEventArea().getHeight();
    	
    	// Pixel y grows downward, so each ratio is inverted into an axis parameter: y 100 of a 400
    	// px height gives t = 0.75.
    	double chartCanvasStartYRatio = startY/chartCanvasH;
    	double chartCanvasEndYRatio = endY/chartCanvasH;
    	double axisStart_t = 1 - chartCanvasStartYRatio;
    	double axisEnd_t = 1 - chartCanvasEndYRatio;
    	double startYOnAxis = lerp(yAxisNiceMin, yAxisNiceMax, axisStart_t);
    	double endYOnAxis = lerp(yAxisNiceMin, yAxisNiceMax, axisEnd_t);
    	
    	double[] timeline_minmax = timelineYMinMax();
    	double timelineTotalMin = timeline_minmax[0];
    	double timelineTotalMax = timeline_minmax[1];
    	// Each axis value is re-expressed as a parameter of the timeline's combined range and
    	// inverted back to a timeline pixel y.
    	double startTimeline_t = Utilities.parametric_t(timelineTotalMin, timelineTotalMax, startYOnAxis, true);
    	double endTimeline_t = Utilities.parametric_t(timelineTotalMin, timelineTotalMax, endYOnAxis, true);
    	double timelineStartY = timelneCanvasH * (1 - startTimeline_t);
    	double timelineEndY = timelneCanvasH * (1 - endTimeline_t);
    	double timelineH = timelineEndY - timelineStartY;
    	timeline2dCanvas.highlightArea_adjustYHeight(timelineStartY, timelineH);
    	
    	// The x span goes through record numbers, since the two canvases share records but not
    	// pixel scales.
    	long chartStartRecNo = mainChart2dCanvas.xToRecNumber(startX);
    	long chartEndRecNo = mainChart2dCanvas.xToRecNumber(endX);
    	double timelineStartX = timeline2dCanvas.xFromRecNumber(chartStartRecNo);
    	double timelineEndX = timeline2dCanvas.xFromRecNumber(chartEndRecNo);
    	double timelineW = timelineEndX - timelineStartX;
    	timeline2dCanvas.highlightArea_adjustXandWidth(timelineStartX, timelineW);
    	
    	// Moves both edges left one pixel and then right one pixel, so the net displacement of the
    	// highlight is zero.
    	timeline2dCanvas.highlightArea_actionCur(-1, 0, W_RESIZE);
    	timeline2dCanvas.highlightArea_actionCur(-1, 0, E_RESIZE);
    	timeline2dCanvas.highlightArea_actionCur(1, 0, W_RESIZE);
    	timeline2dCanvas.highlightArea_actionCur(1, 0, E_RESIZE);
    }
    
    
	public void setMainChart2dCanvasUsetInteractionEnable(boolean enabled) {
		// Repeated calls with the same value do nothing, so handlers are only attached or removed
		// on a real change.
		if (mainChart2dCanvasUsetInteractionEnabled == enabled) return;
		mainChart2dCanvasUsetInteractionEnabled = enabled;
		setDisabled(!enabled);
	}
	
	
	public void drawHighlightRegion() {
		// While dragging, the overlay is raised and its nodes painted; otherwise it is sent behind
		// the chart.
		if (isDraggingHighlightRegion) {
			innerChartWinChartPaneCanvas.toFront();
    		innerChartWinChartPaneCanvas.drawNodes();
		}
		else {
			innerChartWinChartPaneCanvas.toBack();
		}
	}
	
	/**
	 * Draws the selection rectangle, its two corner markers and the start and end times on the
	 * overlay canvas.
	 */
	class ChartHighligtRegionNode extends LanmeLiaNode {
		public ChartHighligtRegionNode(Canvas parentCanvas) {
			super(parentCanvas);
		}

		@Override
		public void draw(GraphicsContext gc) {
			// No press point means no selection is in progress.
			if (mousePressedPoint == null) return;
			
			int xPressed = (int)mousePressedPoint.getX();
			int yPressed = (int)mousePressedPoint.getY();
			int xDragged = (int)mouseDraggedPoint.getX();
			int yDragged = (int)mouseDraggedPoint.getY();
			// The abs and min calls allow dragging in any direction: press (200,50) and drag
			// (120,90) give top-left (120,50) and a size of 80 by 40.
			int rectW = abs(xDragged - xPressed);
			int rectH = abs(yDragged - yPressed);
			int xTopLeft = min(xPressed,xDragged);
			int yTopLeft = min(yPressed,yDragged);
			
			// Fill and alpha are saved here and restored at the end of draw.
			Paint savePaint = gc.getFill();
			double saveAlpha = gc.getGlobalAlpha();
			gc.setFill(mainChart2dCanvas.getChartColorMap().get("axis").getNormalColorProperty().get());
			gc.setGlobalAlpha(0.5);
			gc.fillRect(xTopLeft,yTopLeft, rectW, rectH);
			gc.setGlobalAlpha(1);
			
			// Corner markers turn red while Control is present in keyEventHandler, the state in
			// which a press near a corner grabs it.
			if (keyEventHandler.containsKey(KeyCode.CONTROL)) {
				gc.setFill(Color.RED);
			}
			
			// 8 px squares centred on each corner, inside the 10 px grab tolerance.
			int sqW = 8;
			gc.fillRect(xPressed - sqW/2, yPressed - sqW/2, sqW, sqW);
			gc.fillRect(xDragged - sqW/2, yDragged - sqW/2, sqW, sqW);
			
			drawStartEndTimes(gc);
			
			gc.setFill(savePaint);
			gc.setGlobalAlpha(saveAlpha);
		}
		
		/**
		 * Record numbers come from the event-area points, while text positions come from the pane
		 * points used for the rectangle.
		 */
		private void drawStartEndTimes(GraphicsContext gc) {
			if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) {
				return;
			}
			int xPressed = (int)dragStartMainChartPoint.getX();
			int xDragged = (int)dragEndMainChartPoint.getX();
			int xMin = min(xPressed,xDragged);
			int xMax = max(xPressed,xDragged);
			
			long startRecNum = mainChart2dCanvas.xToRecNumber(xMin);
			long endRecNum = mainChart2dCanvas.xToRecNumber(xMax);
			
			int xMousePressed = (int)mousePressedPoint.getX();
			int xMouseDragged = (int)mouseDraggedPoint.getX();
			int xMinText = min(xMousePressed,xMouseDragged);
			int xMaxText = max(xMousePressed,xMouseDragged);
			
			FXChart2dOptions mainChartFXChart2dOptions = mainChart2dCanvas.getFXChart2dOptions();
			TimeFormatRecord tfr = mainChartFXChart2dOptions.timeFormatRecord;
			
			// Writes into the main chart's shared TimeFormatRecord using the application's x-axis
			// time units.
			tfr.setValues(AppProperties.getInstance().getxAxisTimeUnits(), startRecNum, endRecNum);
			String []fStrings = tfr.getFormattedStrings();
			String startTime = fStrings[0];
			String endTime = fStrings[1];
			drawStartEndTimes_AboveTimeline(gc,startTime,endTime,xMinText,xMaxText);
		}
		
	    /**
	     * Writes the start time left-aligned one text line below the chart bounds, and the end
	     * time a line lower, right-aligned to xMax. When the rectangle is narrower than the end
	     * text it starts at xMin instead: xMin 100, xMax 400 and a width of 80 put it at 320,
	     * while xMax 150 puts it at 100.
	     */
	    private void drawStartEndTimes_AboveTimeline(GraphicsContext gc, String startTime, String endTime, double xMin, double xMax) {
	        BoundingBox bbox = mainChart2dCanvas.getChartBounds();
	        double endTimeTxtWidth = QFontMetrics.computeStringWidth(gc.getFont(), endTime);
	        double txtHeight = gc.getFont().getSize();
	        double yOffset = txtHeight;
	        double xMinTextPos = xMin;
	        double xMaxTextPos;
	        if ((xMax - xMin) < endTimeTxtWidth) {
	        	xMaxTextPos = xMin;
	        }
	        else {
	        	xMaxTextPos = xMax - endTimeTxtWidth;
	        }
	        gc.setStroke(Color.WHITESMOKE);
	        gc.setFill(Color.DARKGRAY.darker().darker());
	        gc.setTextAlign(TextAlignment.LEFT);
	        gc.strokeText(startTime, xMinTextPos, bbox.getMaxY() + yOffset);
	        yOffset += txtHeight;
	        gc.strokeText(endTime, xMaxTextPos, bbox.getMaxY() + yOffset);
	    }
	    
	    public void clear(double x, double y, double width, double height) {
			// Clears only the given area of the parent canvas, which removes anything drawn there
			// by any node.
			getParentCanvas().getGraphicsContext2D().clearRect(x, y, width, height);
		}
		
		public void clear() {
			// Clears the whole parent canvas.
			clear(0, 0, getParentCanvas().getWidth(), getParentCanvas().getHeight());
		}
	}
}
