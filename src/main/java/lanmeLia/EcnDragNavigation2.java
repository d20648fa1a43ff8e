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

/**
 * Create a scalable and draggable bracket control.
 *
 */
public class EcnDragNavigation2 extends LanmeLiaNode {

    /**
     * The actual X position of the view area within the canvas.
     */
    public DoubleProperty vXPosProperty = new SimpleDoubleProperty();
    /**
     * The actual Y position of the view area within the canvas.
     */
    public DoubleProperty vYPosProperty = new SimpleDoubleProperty();
    /**
     * The actual width of the view area.
     */
    public DoubleProperty vWidthProperty = new SimpleDoubleProperty();
    /**
     * The actual height of the view area.
     */
    public DoubleProperty vHeightProperty = new SimpleDoubleProperty();

    /**
     * Constructor for bracket control.
     *
     * @param parentCanvas The canvas on which this will be displayed.
     * @param p1           The Point2d for the display brackets.
     * @param p2           Then Point2 for the display brackets. If null this will be set to the canvas size.
     */
    public EcnDragNavigation2(Canvas parentCanvas, Point2D p1, Point2D p2) {
        // Field initializers of this class run only after this call returns, so the properties,
        // handle sizes and mode thresholds are unassigned while the superclass constructor runs.
        super(parentCanvas);
        // A null second point makes the bracket span from p1 to the canvas's current width and
        // height.
        if (p2 == null) {
            p2 = new Point2D(parentCanvas.getWidth(), parentCanvas.getHeight());
        }
        this.setDimensions(p1, p2);
        // These minimums are assigned after setDimensions, so the first sizing runs with whatever
        // values they held before.
        minWidth = 2;
        minHeight = 2;
    }

    public DoubleProperty xPosProperty = new SimpleDoubleProperty();

    @Override
    public void setX(double x) {
        // vXPosProperty keeps the requested value, while xPosProperty keeps what getX reports once
        // the superclass has applied it. The two differ only if the superclass adjusts the value.
        super.setX(x);
        vXPosProperty.set(x);
        xPosProperty.set(this.getX());
    }

    public DoubleProperty yPosProperty = new SimpleDoubleProperty();

    @Override
    public boolean setY(double y) {
        // Both properties change only when the superclass accepts the new Y; on a refusal they
        // keep their old values and false is returned.
        if (super.setY(y)) {
            vYPosProperty.set(y);
            yPosProperty.set(this.getY());
            return true;
        }
        return false;
    }

    public DoubleProperty widthProperty = new SimpleDoubleProperty();

    @Override
    public void setWidth(double w) {
        // The superclass is skipped when the width is unchanged, but the properties and the handle
        // layout are still refreshed on every call.
        if (getWidth() != w) {
            super.setWidth(w);
        }
        vWidthProperty.set(w);
        widthProperty.set(this.getWidth());
        // A size change can move the handles inside or outside the rectangle, so the mode is
        // recomputed after every width or height change.
        upateMode();
    }

    public DoubleProperty heightProperty = new SimpleDoubleProperty();

    @Override
    public void setHeight(double h) {
        super.setHeight(h);
        vHeightProperty.set(h);
        heightProperty.set(this.getHeight());
        upateMode();
    }

    /**
     * Return the actual virtual X position.
     *
     * @return The bracket x position, this value may be used for binding.
     */
    public double getVX() {
        return vXPosProperty.get();
    }

    /**
     * Return the actual virtual Y position.
     *
     * @return The bracket y position, this value may be used for binding.
     */
    public double getVY() {
        return vYPosProperty.get();
    }

    /**
     * Return the current height of the displayed region.
     *
     * @return The displayed area height.
     */
    public double getVHeight() {
        return vHeightProperty.get();
    }

    /**
     * Return the current width of the displayed region.
     *
     * @return The displayed area width.
     */
    public double getVWidth() {
        return vWidthProperty.get();
    }

    /**
     * Declaration order matters: the initializers below read this value, so it must stay above
     * them. With 16, handles are 8 by 8 and the mode thresholds are 32.
     */
    private double cornerWidth = 16;

    /**
     * Set the size of the corner rectangles, used to set the cursor and determine if a mouse down occurred on the shape.
     *
     * @param cornerWidth The width for the corner rectangles in pixels.
     */
    public void setCornerWidth(double cornerWidth) {
        this.cornerWidth = cornerWidth;
        // Handles are half the corner width. The thresholds truncate the width before doubling, so
        // 15.6 gives handles of 7.8 and thresholds of 30.
        cornerHalfWidth = this.getCornerWidth() / 2;
        handleW = cornerHalfWidth;
        handleH = cornerHalfWidth;
        modeChangeW = 2 * (int) cornerWidth;
        modeChangeH = 2 * (int) cornerWidth;
        // The thresholds just changed, so the layout is chosen again without waiting for a resize.
        upateMode();
    }

    /**
     * Get the current corner width in pixels.
     *
     * @return Get the current corner width.
     */
    public double getCornerWidth() {
        return cornerWidth;
    }

    /**
     * Half of the corner width.
     */
    private double cornerHalfWidth = cornerWidth / 2;
    /**
     * The width and height of the corner handle rectangles.
     */
    private double handleW = cornerHalfWidth;
    private double handleH = cornerHalfWidth;
    /**
     * The currently active resize cursor.
     */
    private Cursor theCursor = Cursor.DEFAULT;

    /**
     * Handle layout, always 1 to 4: 1 puts the handles inside the corners, 2 outside left and
     * right, 3 above and below, 4 diagonally outside. It starts at 1 until a size is applied.
     */
    private int mode = 1;
    private int modeChangeW = 2 * (int) cornerWidth;
    private int modeChangeH = 2 * (int) cornerWidth;

    /**
     * Draw the bracket control.
     *
     * @param gc The GraphicsContext to draw with.
     */
    @Override
    public void draw(GraphicsContext gc) {
        // Any other mode value draws nothing; upateMode only ever assigns 1 to 4.
        if (mode == 1) {
            draw_mode1(gc);
        } else if (mode == 2) {
            draw_mode2(gc);
        } else if (mode == 3) {
            draw_mode3(gc);
        } else if (mode == 4) {
            draw_mode4(gc);
        }
    }

    private void draw_mode1(GraphicsContext gc) {
        // Fill and alpha are saved and restored so the caller's GraphicsContext state is unchanged
        // after drawing.
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();
        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);
        double w = this.getWidth();
        double h = this.getHeight();
        gc.fillRect(getX(), getY(), w, h);
        // In this layout the handles sit over the filled body and are drawn fainter than in the
        // outside layouts, which use 0.8.
        gc.setGlobalAlpha(0.2);
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + h);
        Point2D tr = new Point2D(this.getX() + w, this.getY());
        Point2D br = new Point2D(this.getX() + w, this.getY() + h);
        gc.fillRect(tl.getX(), tl.getY(), handleW, handleH);
        gc.fillRect(bl.getX(), bl.getY() - handleH, handleW, handleH);
        gc.fillRect(tr.getX() - handleW, tr.getY(), handleW, handleH);
        // cornerHalfWidth and handleW are assigned from the same value, so this handle is the same
        // size as the other three.
        gc.fillRect(br.getX() - handleW, br.getY()-handleW, cornerHalfWidth, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private void draw_mode2(GraphicsContext gc) {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();
        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);
        double w = this.getWidth();
        double h = this.getHeight();
        gc.fillRect(getX(), getY(), w, h);
        gc.setGlobalAlpha(0.8);
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + h);
        Point2D tr = new Point2D(this.getX() + w, this.getY());
        Point2D br = new Point2D(this.getX() + w, this.getY() + h);
        // The width is too small for inner handles, so the left pair extends left of the rectangle
        // and the right pair extends right of it.
        gc.fillRect(tl.getX() - handleW, tl.getY(), handleW, handleH);
        gc.fillRect(bl.getX() - handleW, bl.getY() - handleH, handleW, handleH);
        gc.fillRect(br.getX(), br.getY() - handleH, handleW, handleH);
        gc.fillRect(tr.getX(), tr.getY(), handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private void draw_mode3(GraphicsContext gc) {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();
        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);
        double w = this.getWidth();
        double h = this.getHeight();
        gc.fillRect(getX(), getY(), w, h);
        gc.setGlobalAlpha(0.8);
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + h);
        Point2D tr = new Point2D(this.getX() + w, this.getY());
        Point2D br = new Point2D(this.getX() + w, this.getY() + h);
        // The height is too small for inner handles, so the top pair sits above the rectangle and
        // the bottom pair below it.
        gc.fillRect(tl.getX(), tl.getY() - handleH, handleW, handleH);
        gc.fillRect(bl.getX(), bl.getY(), handleW, handleH);
        gc.fillRect(br.getX() - handleW, br.getY(), handleW, handleH);
        gc.fillRect(tr.getX() - handleW, tr.getY() - handleH, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private void draw_mode4(GraphicsContext gc) {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();
        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);
        double w = this.getWidth();
        double h = this.getHeight();
        gc.fillRect(getX(), getY(), w, h);
        gc.setGlobalAlpha(0.8);
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + h);
        Point2D tr = new Point2D(this.getX() + w, this.getY());
        Point2D br = new Point2D(this.getX() + w, this.getY() + h);
        // Both dimensions are small, so each handle sits diagonally outside its corner.
        gc.fillRect(tl.getX() - handleW, tl.getY() - handleH, handleW, handleH);
        gc.fillRect(bl.getX() - handleW, bl.getY(), handleW, handleH);
        gc.fillRect(br.getX(), br.getY(), handleW, handleH);
        gc.fillRect(tr.getX(), tr.getY() - handleH, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    /**
     * Determine if the given point is within a specified area.
     *
     * @param topLeft     The top most left location of the area.
     * @param bottomRight The bottom most right location of the area.
     * @param p           The Point to test against the specified area.
     * @return True if the point lies within the area, edges included.
     */
    private boolean isPointInArea(Point2D topLeft, Point2D bottomRight, Point2D p) {
        // Both bounds are inclusive. If topLeft lies to the right of or below bottomRight, no
        // point matches.
        if (p.getX() >= topLeft.getX() && p.getX() <= bottomRight.getX()) {
            if (p.getY() >= topLeft.getY() && p.getY() <= bottomRight.getY()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the drag navigation is being dragged to another location within the canvas we need to set its new position.
     * This should not be used when dragging an edge, just the body of the drag navigation component.
     *
     * @param deltaX The difference between the old x position and the new mouse position.
     * @param deltaY The difference between the old y position and the new mouse position.
     */
    public void moveBy(double deltaX, double deltaY) {
        // X is applied before Y. If setY refuses its value, the X move still stands.
        this.setX(this.getX() + deltaX);
        this.setY(this.getY() + deltaY);
    }

    /**
     * Determine which of the four quadrants of the control is the point in? This only works if one of the corners is the left most x
     * position and the top most y position. If the control is inverted this method will fail to produce correct result.
     *
     * @param p Test if this point is in a given quadrant.
     */
    public Quadrents isPointInActiveQuadrant(Point2D p) {
        // mode is private and only ever 1 to 4, so the null starting value is not returned.
        Quadrents quadrents = null;
        if (mode == 1) {
            quadrents = isPointInActiveQuadrant_mode1(p);
        } else if (mode == 2) {
            quadrents = isPointInActiveQuadrant_mode2(p);
        } else if (mode == 3) {
            quadrents = isPointInActiveQuadrant_mode3(p);
        } else if (mode == 4) {
            quadrents = isPointInActiveQuadrant_mode4(p);
        }
        return quadrents;
    }

    private Quadrents isPointInActiveQuadrant_mode1(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());

        // The order of tests must match isPointOnEdge_mode1: qII is top left, qIII bottom left, qI
        // top right and qIV bottom right. The handle squares match draw_mode1.
        if (isPointInArea(tl, new Point2D(tl.getX() + handleW, tl.getY() + handleH), p)) {
            return Quadrents.qII;
        } else if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Quadrents.qIII;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Quadrents.qI;
        } else if (isPointInArea(new Point2D(br.getX() - handleW, br.getY() - handleH), br, p)) {
            return Quadrents.qIV;
        }
        // Point is NOT in any of the quadrents.
        return Quadrents.qUnk;
    }

    private Quadrents isPointInActiveQuadrant_mode2(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());

        // The squares here match draw_mode2, lying outside the left and right edges.
        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), new Point2D(tl.getX(), tl.getY() + handleH), p)) {
            return Quadrents.qII;
        } else if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY() - handleH), bl, p)) {
            return Quadrents.qIII;
        } else if (isPointInArea(tr, new Point2D(tr.getX() + handleW, tr.getY() + handleH), p)) {
            return Quadrents.qI;
        } else if (isPointInArea(new Point2D(br.getX(), br.getY() - handleH), new Point2D(br.getX() + handleW, br.getY()), p)) {
            return Quadrents.qIV;
        }
        // Point is NOT in any of the quadrents.
        return Quadrents.qUnk;
    }

    private Quadrents isPointInActiveQuadrant_mode3(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());

        // The squares here match draw_mode3, lying above the top edge and below the bottom edge.
        if (isPointInArea(new Point2D(tl.getX(), tl.getY() - handleH), new Point2D(tl.getX() + handleW, tl.getY()), p)) {
            return Quadrents.qII;
        } else if (isPointInArea(bl, new Point2D(bl.getX() + handleW, bl.getY() + handleH), p)) {
            return Quadrents.qIII;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY() - handleH), tr, p)) {
            return Quadrents.qI;
        } else if (isPointInArea(new Point2D(br.getX() - handleW, br.getY()), new Point2D(br.getX(), br.getY() + handleH), p)) {
            return Quadrents.qIV;
        }
        // Point is NOT in any of the quadrents.
        return Quadrents.qUnk;
    }

    private Quadrents isPointInActiveQuadrant_mode4(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());

        // The squares here match draw_mode4, each lying diagonally outside its corner.
        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY() - handleH), tl, p)) {
            return Quadrents.qII;
        } else if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY()), new Point2D(bl.getX(), bl.getY() + handleH), p)) {
            return Quadrents.qIII;
        } else if (isPointInArea(new Point2D(tr.getX(), tr.getY() - handleH), new Point2D(tr.getX() + handleW, tr.getY()), p)) {
            return Quadrents.qI;
        } else if (isPointInArea(br, new Point2D(br.getX() + handleW, br.getY() + handleH), p)) {
            return Quadrents.qIV;
        }
        // Point is NOT in any of the quadrents.
        return Quadrents.qUnk;
    }

    /**
     * Determine which of the four quadrants of the control is the point in? This only works if one of the corners is the left most x
     * position and the top most y position. If the control is inverted this method will fail to produce correct result.
     *
     * @param x The x location of the testing point.
     * @param y The y location of the testing point.
     */
    public Quadrents isPointInActiveQuadrant(double x, double y) {
        return isPointInActiveQuadrant(new Point2D(x, y));
    }
    
 /**
     * Determine if a given point is on an edge of the control. Corners are tested first, then the sides and the centre.
     *
     * @param p Test if this point is on an edge of the control.
     */
    public Edges isPointOnEdge(Point2D p) {        
        // As with quadrants, mode is always 1 to 4, so a result is always assigned and the switch
        // in setCursorForRegion receives a non-null value.
        Edges edges = null;
        if(mode == 1) {
            edges = isPointOnEdge_mode1(p);
        }  else if(mode == 2) {
            edges = isPointOnEdge_mode2(p);
        } else if(mode == 3) {
            edges = isPointOnEdge_mode3(p);
        }  else if(mode == 4) {
            edges = isPointOnEdge_mode4(p);
        }
        return edges;
    }

    private Edges isPointOnEdge_mode1(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());
        // Test corners.
        if (isPointInArea(tl, new Point2D(tl.getX() + handleW, tl.getY() + handleH), p)) {
            return Edges.eTopLeft;
        } else if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eBottomLeft;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTopRight;
        } else if (isPointInArea(new Point2D(br.getX() - handleW, br.getY() - handleH), br, p)) {
            return Edges.eBottomRight;
            // Test sides.
        } else if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        } else if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        } else if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
            // Test centre.
        } else if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }
        // Not on any of the edges?
        return Edges.eUnk;
    }

    private Edges isPointOnEdge_mode2(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());
        // Test corners.
        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), new Point2D(tl.getX(), tl.getY() + handleH), p)) {
            return Edges.eTopLeft;
        } else if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY() - handleH), bl, p)) {
            return Edges.eBottomLeft;
        } else if (isPointInArea(tr, new Point2D(tr.getX() + handleW, tr.getY() + handleH), p)) {
            return Edges.eTopRight;
        } else if (isPointInArea(new Point2D(br.getX(), br.getY() - handleH), new Point2D(br.getX() + handleW, br.getY()), p)) {
            return Edges.eBottomRight;
            // Test sides.
        } else if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        } else if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        } else if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
            // Test centre.
        } else if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }
        // Not on any of the edges?
        return Edges.eUnk;
    }

    private Edges isPointOnEdge_mode3(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());
        // Test corners.
        if (isPointInArea(new Point2D(tl.getX(), tl.getY() - handleH), new Point2D(tl.getX() + handleW, tl.getY()), p)) {
            return Edges.eTopLeft;
        } else if (isPointInArea(bl, new Point2D(bl.getX() + handleW, bl.getY() + handleH), p)) {
            return Edges.eBottomLeft;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY() - handleH), tr, p)) {
            return Edges.eTopRight;
        } else if (isPointInArea(new Point2D(br.getX() - handleW, br.getY()), new Point2D(br.getX(), br.getY() + handleH), p)) {
            return Edges.eBottomRight;
            // Test sides.
        } else if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        } else if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        } else if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
            // Test centre.
        } else if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }
        // Not on any of the edges?
        return Edges.eUnk;
    }

    private Edges isPointOnEdge_mode4(Point2D p) {
        Point2D tl = new Point2D(this.getX(), this.getY());
        Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
        Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
        Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());
        // Test corners.
        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY() - handleH), tl, p)) {
            return Edges.eTopLeft;
        } else if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY()), new Point2D(bl.getX(), bl.getY() + handleH), p)) {
            return Edges.eBottomLeft;
        } else if (isPointInArea(new Point2D(tr.getX(), tr.getY() - handleH), new Point2D(tr.getX() + handleW, tr.getY()), p)) {
            return Edges.eTopRight;
        } else if (isPointInArea(br, new Point2D(br.getX() + handleW, br.getY() + handleH), p)) {
            return Edges.eBottomRight;
            // Test sides.
        } else if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        } else if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        } else if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        } else if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
            // Test centre.
        } else if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }
        // Not on any of the edges?
        return Edges.eUnk;
    }

    /**
     * Determine if a given point is on an edge of the control.
     *
     * @param x The x location of the testing point.
     * @param y The y location of the testing point.
     */
    public Edges isPointOnEdge(double x, double y) {
        return isPointOnEdge(new Point2D(x, y));
    }

    /**
     * Maps the region under the mouse to a resize cursor, MOVE for the centre and DEFAULT
     * elsewhere. The cursor is only recorded here and returned; applying it to a node is left to
     * the caller.
     */
    public Cursor setCursorForRegion(MouseEvent t) {
        Edges edge = this.isPointOnEdge(new Point2D(t.getX(), t.getY()));
        switch (edge) {
            case eBottom:
                this.setCursor(javafx.scene.Cursor.S_RESIZE);
                break;
            case eBottomLeft:
                this.setCursor(javafx.scene.Cursor.SW_RESIZE);
                break;
            case eBottomRight:
                this.setCursor(javafx.scene.Cursor.SE_RESIZE);
                break;
            case eLeft:
                this.setCursor(javafx.scene.Cursor.W_RESIZE);
                break;
            case eRight:
                this.setCursor(javafx.scene.Cursor.E_RESIZE);
                break;
            case eTop:
                this.setCursor(javafx.scene.Cursor.N_RESIZE);
                break;
            case eTopLeft:
                this.setCursor(javafx.scene.Cursor.NW_RESIZE);
                break;
            case eTopRight:
                this.setCursor(javafx.scene.Cursor.NE_RESIZE);
                break;
            case eCentre:
                this.setCursor(javafx.scene.Cursor.MOVE);
                break;
            default:
                this.setCursor(javafx.scene.Cursor.DEFAULT);
                break;
        }
        return this.getCursor();
    }

    public Cursor getCursor() {
        return theCursor;
    }

    /**
     * Only stores the value; nothing in this class reads it except getCursor.
     */
    public void setCursor(Cursor theCursor) {
        this.theCursor = theCursor;
    }

    /**
     * Set and read by callers only; nothing in this class changes it.
     */
    private boolean dragging = false;

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void setDimensions(Point2D p1, Point2D p2) {
        // The superclass places the rectangle first, so the mode is computed from the new width
        // and height.
        super.setDimensions(p1, p2);
        upateMode();
    }

    /**
     * Pick the handle layout from the current size: handles move outside the rectangle along an axis once that
     * dimension becomes smaller than twice the corner width.
     */
    public void upateMode() {
        double w = this.getWidth();
        double h = this.getHeight();
        // Each axis is compared with its threshold independently. With the default thresholds of
        // 32, a width of 20 and a height of 100 give mode 2. If either size is NaN, no branch
        // matches and the previous mode stays.
        if (w >= modeChangeW && h >= modeChangeH) {
            mode = 1;
        } else if (w < modeChangeW && h >= modeChangeH) {
            mode = 2;
        } else if (w >= modeChangeW && h < modeChangeH) {
            mode = 3;
        } else if (w < modeChangeW && h < modeChangeH) {
            mode = 4;
        }

    }
}
