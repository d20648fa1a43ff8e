package ElraVio;

import BrireBex.XWidget;
import BrireBex.YWidget;

import belbeVel.Chart2dInnerRect;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public class XYCursors
{
	private final FXChart2d chart2d;
	
	private final List<XWidget>	xCursors		= new ArrayList<>();
	private final List<YWidget>	yCursors		= new ArrayList<>();

	
	
	
	/**
	 * Cursors are built and added to the chart content at construction, so the chart's inner rect,
	 * colour map and content pane must already exist.
	 */
	public XYCursors(FXChart2d	chart2d)
	{
		this.chart2d = chart2d;
		
		createXCursors();
		createYCursors();

	}

	
	/***************************************************************
	 * createXCursors
	 *  
	 * Create the two chart cursors, initially off the view window to the left
	 ***************************************************************/
	private void createXCursors() 
	{
		Chart2dInnerRect	irect = chart2d.getChart2dInnerRect();
		
		ChartColorMap 		chartColorMap = chart2d.getChartColorMap();

		
		Pane			pane  = chart2d.getContent();
		
		//Add the X Cursor 1...
		XWidget xCursorWidget_1 = new XWidget(irect, -5, 4);// Left of chart, then 4 pixels, Location resolved when we have calculated the Inner Rect)...
		
		xCursorWidget_1.setLineColor(chartColorMap.get("axis").getNormalColorProperty());

		// Red marks the first cursor of each pair and green the second; the same order holds in
		// the lists returned below.
		xCursorWidget_1.setColor(new SimpleObjectProperty(Color.RED));	
		
		xCursors.add(xCursorWidget_1);

		//Add the X Cursor 2...
		XWidget xCursorWidget_2 = new XWidget(irect, -5, -1);// Left of chart, Location resolved when we have calculated the Inner Rect)...
		
		xCursorWidget_2.setLineColor(chartColorMap.get("axis").getNormalColorProperty());

		xCursorWidget_2.setColor(new SimpleObjectProperty(Color.GREEN));	
		
		xCursors.add(xCursorWidget_2);
		
		for(XWidget xw:xCursors)
		{
			setXCursorEvents(xw);
			pane.getChildren().add(xw);
		}
	}
	
	
	
	/***************************************************************
	 * setXCursorEvents
	 *  
	 * Set the drag and drop events for the cursor
	 ***************************************************************/
	private void setXCursorEvents(XWidget xCursor) 
	{		
		xCursor.setOnMousePressed(t -> 
		{
			// A secondary-button press starts no drag, so the right button can be used for other
			// actions.
			if(t.isSecondaryButtonDown())
				return;

			xCursor.beginDrag(t);
		});	 
	
	
		xCursor.setOnMouseDragged(t -> 
		{
			double xPos = t.getSceneX();
			xCursor.setDragging(true);
			xCursor.doDrag(xPos, chart2d.getChart2dInnerRect());
			
			double position = xCursor.getPosition();
			
			// The record number is recomputed from the clamped position after doDrag, so the
			// stored number matches where the cursor ends up, not the raw mouse X.
			long calculatedRecNumber = chart2d.xToRecNumber(position);
			
			xCursor.setCalculatedRecNumber(calculatedRecNumber);

			chart2d.setNeedRedraw();
		});	


		xCursor.setOnMouseReleased(t -> 
		{
			xCursor.setDragging(false);
		});	
	
		// This fires on any change to translateX, programmatic moves included, so the redraw and
		// listener notification do not depend on a drag.
		xCursor.translateXProperty().addListener((observable, oldValue, newValue) -> 
		{
			chart2d.fullRedrawNeeded();
			chart2d.notifyCursorsListeners(true);
		}); 

	}


	/***************************************************************
	 * createYCursors
	 *  
	 * Create the two Y cursors,
	 ***************************************************************/
	private void createYCursors() 
	{
		Chart2dInnerRect	irect = chart2d.getChart2dInnerRect();
		ChartColorMap 		chartColorMap = chart2d.getChartColorMap();
		Pane				pane  = chart2d.getContent();
		
		//Add the Y Cursor 1...
		YWidget yCursorWidget_1 = new YWidget(irect, -10, irect.getTop() - YWidget.getHalfHeight());// Near the top of the view window
		
		yCursorWidget_1.setLineColor(chartColorMap.get("axis").getNormalColorProperty());

		yCursorWidget_1.setColor(new SimpleObjectProperty(Color.RED));

		yCursors.add(yCursorWidget_1);
		
		//Add the Y Cursor 2...
		YWidget yCursorWidget_2 = new YWidget(irect, -10, irect.getTop() - YWidget.getHalfHeight());// Near the top of the view window
		
		yCursorWidget_2.setLineColor(chartColorMap.get("axis").getNormalColorProperty());

		yCursorWidget_2.setColor(new SimpleObjectProperty(Color.GREEN));
		
		yCursors.add(yCursorWidget_2);

		for(YWidget yw:yCursors)
		{
			setYCursorEvents(yw);
			pane.getChildren().add(yw);
		}
			
	}
	
	/***************************************************************
	 * setYCursorEvents
	 *  
	 * Set the Drag and Drop events for the Y Cursor
	 ***************************************************************/
	private void setYCursorEvents(YWidget yCursor) 
	{

		yCursor.setOnMousePressed(t -> 
		{
			if(t.isSecondaryButtonDown())
				return;
			
			yCursor.beginDrag(t);
		});	
		
		// Y cursors keep no dragging flag, unlike X cursors, so there is no release handler.
		yCursor.setOnMouseDragged(t -> 
		{
			yCursor.doDrag(t, chart2d.getChart2dInnerRect());
			chart2d.setNeedRedraw();
		});					
		
		
		yCursor.translateYProperty().addListener((observable, oldValue, newValue) -> 
		{
			chart2d.fullRedrawNeeded();
			
			// The parked flag is re-derived on every move, so it always matches the current
			// position.
			if(yCursor.isAtParkedLocation())
				yCursor.setParked(true);
			else
				yCursor.setParked(false);
				
			chart2d.notifyCursorsListeners(true);
		});			
		
	}
	
	
	/**
	 * The live lists are returned, so callers see and can change the cursors held here.
	 */
	public List<XWidget>	getXCursors()
	{
		return xCursors;
	}
	

	public List<YWidget>	getYCursors()
	{
		return yCursors;
	}


	public void hideXCursors()
	{
		for(XWidget xCursor:xCursors)
			xCursor.hide();
	}

	
	public void hideYCursors()
	{
		for(YWidget yCursor:yCursors)
			yCursor.hide();
	}
	


}
