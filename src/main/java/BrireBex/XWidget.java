/*
 * Moves a cursor marker along the chart's inner rectangle. Its resting place is the rect's left
 * edge plus xOffset, either at yOffset or just above the rect, and movement is applied only
 * through translateX. A mouse drag runs beginDrag, then doDrag, which clamps the position to the
 * rect's width and publishes accepted positions through draggedPositionProperty. testInBounds
 * compares the cursor's record number with the visible range and switches between an in-range
 * outline and a double-width outline pinned to the left or right edge. Parking resets the
 * translation and the record number to zero.
 */
package BrireBex;

import belbeVel.Chart2dInnerRect;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

import src.com.quarch.utils.Utilities;

public class XWidget extends XYWidget {
	public final static double SHAPE_WIDTH = 10;
	public final static double SHAPE_HEIGHT = 10;

    /**
     * Horizontal offset from the inner rect's left edge; reused whenever the layout is recomputed.
     */
    private final double xOffset;
          
    private double orgSceneX;
    private double orgTranslateX;
    
    /**
     * A negative value means the marker sits just above the inner rect rather than at a fixed y.
     */
    private final double yOffset;
    private boolean isDragging = false;
    private final boolean allowDragging = true;
    
    public DoubleProperty draggedPositionProperty = new SimpleDoubleProperty();
    private final LongProperty calculatedRecNumberProperty = new SimpleLongProperty(0);
    
    private final Double[] inRangeShape;
    private final Double[] LHSShape;
    private final Double[] RHSShape;
	
    public ArrayList<String> valueStrings = new ArrayList<>();
	
	private boolean inBounds;
	

	public XWidget(Chart2dInnerRect irect, double xOffset, double yOffset) {
		super(irect);
		
		  this.xOffset = xOffset;
		  this.yOffset = yOffset;
		  setLayoutX(irect.getLeft() + xOffset);
          if (yOffset >= 0) {
        	  setLayoutY(yOffset);
          } else {
        	  // With a rect top of 30 this gives 30 - 10 - 1 = 19, leaving one pixel between
        	  // marker and rect.
        	  setLayoutY(irect.getTop() - SHAPE_HEIGHT - 1);
          }
          
          // The points are x,y pairs: (0,0), (10,0), (5,10) form a triangle 10 wide and 10 high.
          this.inRangeShape = new Double[] { 0d, 0d, SHAPE_WIDTH, 0d, getNormalHalfWidth(), SHAPE_HEIGHT };
          // This outline spans x from 0 to 20, twice the normal width, which matches getWidth when
          // out of bounds.
          this.LHSShape = new Double[] {0d,  getNormalHalfHeight() , SHAPE_WIDTH, SHAPE_HEIGHT, SHAPE_WIDTH, getNormalHalfHeight() , 2*SHAPE_WIDTH, SHAPE_HEIGHT, 2*SHAPE_WIDTH, 0d, SHAPE_WIDTH, getNormalHalfHeight() , SHAPE_WIDTH, 0d , 0d, getNormalHalfHeight()};
          // The mirror outline spans x from -10 to 10 around the right edge.
          this.RHSShape = new Double[] {-SHAPE_WIDTH, 0d, 0d, getNormalHalfHeight() , 0d, 0d, SHAPE_WIDTH, getNormalHalfHeight() , 0d, SHAPE_HEIGHT, 0d, getNormalHalfHeight() , -SHAPE_WIDTH, SHAPE_HEIGHT, -SHAPE_WIDTH, 0d};
          this.inBounds = true;
          
          this.setInRangeShape();
          // Whenever the parked flag becomes true, the marker returns to its resting x and its
          // record number becomes 0.
          getIsParkedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        	  if (newValue) {
        		  // Park at normal position.
        		  setTranslateX(0);
                  this.setCalculatedRecNumber(0);
              }
           });
	}
	
	private void setInRangeShape() {
		this.getPoints().clear();
		this.getPoints().addAll(inRangeShape);
	}
	
	private void setLHSShape() {
		this.getPoints().clear();
		this.getPoints().addAll(LHSShape);
	}

	private void setRHSShape() {
		this.getPoints().clear();
		this.getPoints().addAll(RHSShape);
	}
	
	private void _setPosition(double pos) {
		double currentPos = getTranslateX();
		if (pos != currentPos) {
			// While dragging, a position of 2 or less marks the cursor parked and anything larger
			// unparks it: 1.5 parks, 3 does not.
			if (isDragging()) {
				// Dragged to the left edge counts as parked.
				setParked(pos <= 2);					
			}
			setTranslateX(pos);					
		}
	}

	public boolean setPosition(double pos) {
		boolean retVal;
		// Outside a drag any position is accepted; during a drag it must pass validateNewPosition.
		if (!this.isDragging() || validateNewPosition(pos)) {
			_setPosition(pos);
			retVal = true;
		} else {
			retVal = false;
		}
		return retVal;
	}

	private boolean validateNewPosition(double pos) {
		boolean retVal = false;
		synchronized (lastIrect) {
			// Half-open range: with a width of 400, positions from 0 up to just below 400 pass and
			// 400 fails.
			if (pos >= 0 && pos < lastIrect.getWidth()) {
				retVal = true;	
			}
		}
		return retVal;
	}

	public double getPosition() {
		return getTranslateX();
	}
	
	public double getWidth() {
		// Doubles when out of bounds, matching the LHS and RHS outlines.
		return inBounds ? SHAPE_WIDTH : 2 * SHAPE_WIDTH;
	}
	
	public double getHeight() {
		return SHAPE_HEIGHT;
	}
	
	public static double getNormalHalfWidth() {
		return (SHAPE_WIDTH / 2);
	}
	
	public static double getNormalHalfHeight() {
		return (SHAPE_HEIGHT / 2);
	}
	
	public void beginDrag(MouseEvent t) {
		orgSceneX = t.getSceneX();
		// The starting translation comes from the event's source, so the event must come from this
		// marker.
		orgTranslateX = ((Shape) (t.getSource())).getTranslateX();
	}
	
	/**
	 * beginDrag must run first. Example: a start at sceneX 100 with translate 50 and a mouse at
	 * 180 gives 130; a mouse at 0 gives -50, clamped to 0.
	 */
	public void doDrag(double x, Chart2dInnerRect irect) {
		if (!irect.isIntialised()) {
			return;
		}
        double offsetX = x - orgSceneX;
        double newTranslateX = orgTranslateX + offsetX;
        if (newTranslateX < 0) {
        	newTranslateX = 0;
        } else if (newTranslateX > irect.getWidth() ) {
        	newTranslateX = irect.getWidth();
        }
        setDragPosition(newTranslateX);
	}

	private void setDragPosition(double pos) {
		if (this.setPosition(pos)) {
			this.draggedPositionProperty.set( getPosition() );
		}
	}

	public void boundsChange(Chart2dInnerRect newIrect) {
		  // Follows the rect's left edge by reapplying the stored rect's left plus xOffset.
		  setLayoutX(lastIrect.getLeft() + this.xOffset);
	}
	
	public boolean isDragging() {
		return isDragging;
	}

	public void setDragging(boolean isDragging) {
		this.isDragging = isDragging;
	}
	
	public void setToLHS() {
		this.setPosition(1);
		this.setLHSShape();
	}

	public void setToRHS() {
		this.setPosition(this.lastIrect.getWidth());
		this.setRHSShape();
	}
	
	public boolean testInBounds(long minXRecNo, long maxXRecNo) {
	
		// See if cursor is within bounds.
		long calculatedRecNumber = this.getCalculatedRecNumber();
		
		// A parked cursor always counts as in range. With a range of 100 to 200, record 250 pins
		// the cursor right and record 50 pins it left.
		if (isParked() || (calculatedRecNumber >= minXRecNo && calculatedRecNumber <= maxXRecNo)) {
			this.setInRangeShape();
			inBounds = true;
		} else {
			inBounds = false;
			if (calculatedRecNumber < minXRecNo) {
				this.setToLHS();
			} else {
				this.setToRHS();
			}
		}
		return inBounds;
	}

	public long getCalculatedRecNumber() {
		return calculatedRecNumberProperty.get();
	}

	public void setCalculatedRecNumber(long calculatedRecNumber) {
		this.calculatedRecNumberProperty.set(calculatedRecNumber);
	}

	public LongProperty getCalculatedRecNumberProperty() {
		return calculatedRecNumberProperty;
	}

	public void setColor(ObjectProperty<Color> opColor) {
    	if(this.fillProperty().isBound()) {
    		this.fillProperty().unbind();
    	}
    	// As in SeriesKey, the fill is unbound before a new colour is set and bound.
    	this.setFill(opColor.get());
    	this.fillProperty().bind(opColor);
	}
	
	public Color getColor() {
		return (Color) this.fillProperty().get();
	}
	
	public void hide() {
		// Only sends the node to the back of its parent's drawing order; visibility itself is not
		// changed.
		this.toBack();
	}

	public boolean isAtParkedLocation() {
		double xPos = this.getPosition();

		if(Utilities.lteq(xPos, 0, 2)) {
			return true;
		}else {
			return false;
		}
	}	
	
	/**
	 * Clears both translations and relocates to the same resting place the constructor uses, then
	 * sets the parked flag, which also triggers the parking listener.
	 */
	@Override
	public void parkCursor() {
		setTranslateX(0);
		setTranslateY(0);
		if (yOffset >= 0) {
			relocate(lastIrect.getLeft() + this.xOffset, this.yOffset);
		} else {
			relocate(lastIrect.getLeft() + this.xOffset, lastIrect.getTop() - SHAPE_HEIGHT - 1);				
		}
		this.setParked(true);	
	}
	
}
