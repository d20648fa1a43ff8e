/*
 * Models a rectangle on a canvas that the user can move and resize by dragging: it paints a tinted
 * box with four fainter corner squares, and it maps a pointer position to a corner, an edge strip,
 * the interior or outside. Each setter passes the value to the base node, then records both the
 * requested value and the value the base node reports back in observable properties. Other code
 * can bind to those properties. A mouse handler calls setCursorForRegion to pick a resize or move
 * cursor. The dragging flag is only stored here; callers set and read it.
 */
package lanmeLia;

import belbeVel.Edges;
import belbeVel.Quadrents;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;

public class EcnDragNavigation extends LanmeLiaNode {
	/**
	 * Virtual values - the values exactly as passed to the setters.
	 */
	public DoubleProperty vXPosProperty = new SimpleDoubleProperty();
	public DoubleProperty vYPosProperty = new SimpleDoubleProperty();
	public DoubleProperty vWidthProperty = new SimpleDoubleProperty();
	public DoubleProperty vHeightProperty = new SimpleDoubleProperty();

	/**
	 * Raw values - the values as actually applied by the base node.
	 */
	public DoubleProperty xPosProperty = new SimpleDoubleProperty();
	public DoubleProperty yPosProperty = new SimpleDoubleProperty();
	public DoubleProperty widthProperty = new SimpleDoubleProperty();
	public DoubleProperty heightProperty = new SimpleDoubleProperty();

	/**
	 * A null lowerRight makes the rectangle span to the canvas's bottom-right corner. The minimum
	 * size is two corner widths (30 with the default 15), so the corner squares cannot overlap.
	 */
	public EcnDragNavigation(Canvas parentCanvas, Point2D upperLeft, Point2D lowerRight) {
		super(parentCanvas);
		if(lowerRight == null) {
			lowerRight = new Point2D(parentCanvas.getWidth(), parentCanvas.getHeight()); 
		}
		setDimensions(upperLeft, lowerRight);
		this.minWidth = this.getCornerWidth() * 2;
		this.minHeight = this.minWidth;
	}

	@Override
	public void setX(double x) {
		// Position is always forwarded, unlike setY, so both properties update on every call.
		super.setX(x);
		vXPosProperty.set(x);
		xPosProperty.set(getX());
	}

	@Override
	public boolean setY(double y) {
		// The properties change only when the base node accepts the new Y; on rejection they keep
		// their last values.
		if(super.setY(y)) {
			vYPosProperty.set(y);
			yPosProperty.set(getY());
			return true;
		}
		return false;
	}

	@Override
	public void setWidth(double w) {
		// The base setter is skipped for an unchanged width, but both properties are still
		// refreshed.
		if(this.getWidth() != w) {
			super.setWidth(w);
		}
		vWidthProperty.set(w);
		widthProperty.set(getWidth());
	}


	@Override
	public void setHeight(double h) {
		super.setHeight(h);
		vHeightProperty.set(h);
		heightProperty.set(getHeight());
	}
	
	public double getVX() {
		return vXPosProperty.get();
	}
	public double getVY() {
		return vYPosProperty.get();
	}
	public double getVHeight() {
		return vHeightProperty.get();
	}
	public double getVWidth() {
		return vWidthProperty.get();
	}

	/**
	 * Half of this value is the side of each corner square, both when drawing and when
	 * hit-testing.
	 */
	private double  cornerWidth = 15;
	private double  cornerHalfWidth = cornerWidth/2;
	
	public double getCornerWidth() {
		return cornerWidth;
	}

	/**
	 * The half width is recomputed here so that drawing and hit areas stay in step; minWidth and
	 * minHeight still hold the values set in the constructor.
	 */
	public void setCornerWidth(double cornerWidth) {
		this.cornerWidth = cornerWidth;
		this.cornerHalfWidth = this.getCornerWidth()/2;
	}
	
	@Override
	public void draw(GraphicsContext gc) {
		// The caller's fill and alpha are saved and restored at the end, so shapes drawn later on
		// the same context are not tinted.
		Paint savePaint = gc.getFill();
		double saveAlpha = gc.getGlobalAlpha();
		gc.setFill(color.color);

		gc.setGlobalAlpha(color.alpha);
        double w = getWidth();
        double h = getHeight();
        gc.fillRect(getX(), getY(), w, h);
        
        // Draw the corners
		gc.setGlobalAlpha(0.2);
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + h);
        Point2D tr = new Point2D(getX() + w, getY());
        Point2D br = new Point2D(getX() + w, getY() + h);
        gc.fillRect(tl.getX(), tl.getY(), cornerHalfWidth, cornerHalfWidth);
        gc.fillRect(bl.getX(), bl.getY() - cornerHalfWidth, cornerHalfWidth, cornerHalfWidth);
        gc.fillRect(tr.getX() - cornerHalfWidth, tr.getY(), cornerHalfWidth, cornerHalfWidth);
        gc.fillRect(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth, cornerHalfWidth, cornerHalfWidth);

		gc.setFill(savePaint);
		gc.setGlobalAlpha(saveAlpha);
	}
	
	/**
	 * The bounds are inclusive, so a point on a border line counts as inside. r1 must be the
	 * top-left and r2 the bottom-right, or nothing matches.
	 */
	private boolean isPointInArea(Point2D r1, Point2D r2, Point2D p) {
		if(p.getX() >= r1.getX() && 
		   p.getX() <= r2.getX() && 
		   p.getY() >= r1.getY() && 
		   p.getY() <= r2.getY()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Works from the applied position rather than the requested one; X moves even when the base
	 * node rejects the new Y.
	 */
	public void moveBy(double deltaX, double deltaY){
		setX(getX() + deltaX);
		setY(getY() + deltaY);
	}
	
	public Quadrents isPointInActiveQuadrent(Point2D p) {
		return this._isPointInActiveQuadrent(p);
	}

	public Quadrents isPointInActiveQuadrent(double x, double y) {
		return isPointInActiveQuadrent(new Point2D(x,y));
	}

	
	/**
	 * The corner squares match the drawn ones and map to Cartesian quadrants: top-right is qI,
	 * top-left qII, bottom-left qIII, bottom-right qIV. Anything else, including the interior, is
	 * qUnk.
	 */
	private Quadrents _isPointInActiveQuadrent(Point2D p) {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        if(this.isPointInArea(tl, new Point2D(tl.getX() + cornerHalfWidth, tl.getY() + cornerHalfWidth), p)) {
        	return Quadrents.qII;
        }
        if(this.isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), p)) {
        	return Quadrents.qIII;
        }
        if(this.isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), p)) {
        	return Quadrents.qI;
        }
        if(this.isPointInArea(new Point2D(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth), br, p)) {
        	return Quadrents.qIV;
        }
		return Quadrents.qUnk;
	}
	
	
	public Edges isPointOnEdge(Point2D p) {
		return this._isPointOnEdge(p);
	}

	public Edges isPointOnEdge(double x, double y) {
		return isPointOnEdge(new Point2D(x,y));
	}

	/**
	 * Tests run in order, so corners win over edge strips, side strips win over top and bottom,
	 * and the interior is the fallback. With the rectangle at (10,10), size 100x50 and half width
	 * 7.5: (12,12) gives eTopLeft, (12,30) eLeft, (60,12) eTop, (60,30) eCentre and (200,200)
	 * eUnk.
	 */
	private Edges _isPointOnEdge(Point2D p) {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        if(this.isPointInArea(tl, new Point2D(tl.getX() + cornerHalfWidth, tl.getY() + cornerHalfWidth), p)) {
        	return Edges.eTopLeft;
        }
        if(this.isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), p)) {
        	return Edges.eBottomLeft;
        }
        if(this.isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), p)) {
        	return Edges.eTopRight;
        }
        if(this.isPointInArea(new Point2D(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth), br, p)) {
        	return Edges.eBottomRight;
        }

        // The left strip is half a corner width wide and runs the full height. The corner cases
        // above have already claimed its ends.
        if(this.isPointInArea(tl, new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), p)) {
        	return Edges.eLeft;
        }
        if(this.isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), br, p)) {
        	return Edges.eRight;
        }
        
        if(this.isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), p)) {
        	return Edges.eTop;
        }
        
        if(this.isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), br, p)) {
        	return Edges.eBottom;
        }
        
        
        // Points inside but outside every strip count as the body, for moving the whole rectangle.
        if(this.isPointInArea(tl, br, p)) {
        	return Edges.eCentre;
        }


        
		return Edges.eUnk;
	}


	public Cursor setCursorForRegion(MouseEvent event){
		return this._setCursorForRegion(event);
	}


	private Cursor cursor = Cursor.DEFAULT;
	public boolean trackModeLive;

	/**
	 * Stores the chosen cursor in this object and returns it. Applying it to a scene node is up to
	 * the caller.
	 */
	private Cursor _setCursorForRegion(MouseEvent event){
		Edges edge = this.isPointOnEdge(new Point2D(event.getX(), event.getY()));
		switch(edge) {
		case eBottom:
			this.setCursor(Cursor.S_RESIZE);
			break;
		case eBottomLeft:
			this.setCursor(Cursor.SW_RESIZE);
			break;
		case eBottomRight:
			this.setCursor(Cursor.SE_RESIZE);
			break;
		case eLeft:
			this.setCursor(Cursor.W_RESIZE);
			break;
		case eRight:
			this.setCursor(Cursor.E_RESIZE);
			break;
		case eTop:
			this.setCursor(Cursor.N_RESIZE);
			break;
		case eTopLeft:
			this.setCursor(Cursor.NW_RESIZE);
			break;
		case eTopRight:
			this.setCursor(Cursor.NE_RESIZE);
			break;
		case eCentre:
            this.setCursor(Cursor.MOVE);
			break;
		// Covers eUnk, a pointer outside the rectangle.
		default:
            this.setCursor(Cursor.DEFAULT);
			break;
			
		}
		return this.getCursor();
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * Nothing in this class reads or changes this flag; mouse handlers keep it in step with drag
	 * gestures.
	 */
	private boolean dragging = false;
	public boolean isDragging() {
		return dragging;
	}
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
	
	
	

}
