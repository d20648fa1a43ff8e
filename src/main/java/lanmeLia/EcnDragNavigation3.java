/*
 * Models a draggable, resizable rectangular selection on a JavaFX canvas: it draws the selection
 * as a translucent fill with four corner handles and classifies points against it. Every size
 * change goes through updateMode, which picks one of four layouts by comparing width and height
 * with startModeChangeW and startModeChangeH. draw, isPointInActiveQuadrant and isPointOnEdge all
 * dispatch on that shared mode, so what is drawn and what is hit stay in step. For a narrow or
 * short rectangle, handles and edge zones move outside it so it can still be grabbed. Position and
 * size setters mirror each requested value and the value read back from the base class into
 * observable properties.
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

/**
 * This class keeps track of x,y, width and height of the nav node.
 * mode 1: normal site corensr
 * mode 2: constant hieght corensr change to width
 * mode 3: constant colwidth,corensr change to height
 * mode 4: change to both withd and height
 */
public final class EcnDragNavigation3 extends LanmeLiaNode
{

    // lanmeLia properties//
    public DoubleProperty vXPosProperty = new SimpleDoubleProperty();
    /**
     * Together with vXPosProperty above, these hold the raw values passed to setX, setY, setWidth
     * and setHeight, before the base class applies them.
     */
    public DoubleProperty vYPosProperty = new SimpleDoubleProperty();
    public DoubleProperty vWidthProperty = new SimpleDoubleProperty();
    public DoubleProperty vHeightProperty = new SimpleDoubleProperty();

    // destination canvas properties////
    public DoubleProperty xPosProperty = new SimpleDoubleProperty();
    /**
     * Together with xPosProperty above, these hold what getX, getY, getWidth and getHeight return
     * after the base class has applied a value, so they can differ from the v properties.
     */
    public DoubleProperty yPosProperty = new SimpleDoubleProperty();
    public DoubleProperty widthProperty = new SimpleDoubleProperty();
    public DoubleProperty heightProperty = new SimpleDoubleProperty();

    /**
     * Only setDragging changes this flag; nothing else in this class sets or reads it.
     */
    private boolean dragging = false;

    // methods of changing corners
    private double cornerWidth = 16;
    /**
     * With the default corner width of 16, each handle is an 8 by 8 square; setCornerWidth is the
     * only place these values are recomputed.
     */
    private double cornerHalfWidth = cornerWidth / 2;
    private double handleW = cornerHalfWidth;
    private double handleH = cornerHalfWidth;

    // modes of draw: normal
    private int mode = 1;
    /**
     * A width or height below this threshold switches the layout away from mode 1; the default is
     * 2 * 16 = 32.
     */
    private int startModeChangeW = 2 * (int) cornerWidth;
    private int startModeChangeH = 2 * (int) cornerWidth;
    /**
     * The size at which the interpolated handles in modes 2 to 4 sit wholly outside the rectangle;
     * setCornerWidth does not change it.
     */
    private int endModeChangeW = 2;
    private int endModeChangeH = 2;

    /**
     * Holds the last cursor chosen by setCursorForRegion and starts as DEFAULT.
     */
    private Cursor cursor = Cursor.DEFAULT;

    public EcnDragNavigation3(final Canvas parentCanvas, final Point2D topLeft, Point2D bottomRight)
    {
        super(parentCanvas);

        // A null bottomRight makes the selection cover the whole parent canvas; topLeft gets no
        // such default.
        if (bottomRight == null) {
            bottomRight = new Point2D(parentCanvas.getWidth(), parentCanvas.getHeight());
        }
        setDimensions(topLeft, bottomRight);
        // These minimums are assigned after setDimensions has run, and their value of 2 matches
        // endModeChangeW and endModeChangeH.
        minWidth = 2d;
        minHeight = 2d;
    }

    @Override
    public void setX(double x)
    {
        // The base setter returns nothing, so both properties are always updated: vXPosProperty
        // gets the requested x and xPosProperty gets whatever getX() reports afterwards.
        super.setX(x);
        vXPosProperty.set(x);
        xPosProperty.set(getX());
    }

    @Override
    public boolean setY(double y)
    {
        // If the base class refuses the new y, neither property changes and false is passed back
        // to the caller.
        if (super.setY(y)) {
            vYPosProperty.set(y);
            yPosProperty.set(getY());

            return true;

        }
        else {
            return false;
        }
    }

    public boolean isHeightMaximised()
    {
        // Uses exact double equality: a canvas 600 high matches a height of 600.0 but not 599.999.
        return (heightProperty.get() == getParentCanvas().getHeight());
    }

    @Override
    public void setWidth(double w)
    {
        // The base setter is skipped when the width is unchanged, but both properties and the mode
        // are still refreshed on every call.
        if (getWidth() != w) {
            super.setWidth(w);
        }
        vWidthProperty.set(w);
        widthProperty.set(getWidth());
        updateMode();

    }

    @Override
    public void setHeight(double h)
    {
        // Unlike setWidth, the base setter runs even when the height is unchanged; updateMode
        // follows so that the layout tracks the new height.
        super.setHeight(h);
        vHeightProperty.set(h);
        heightProperty.set(getHeight());
        updateMode();

    }

    public double getVX()
    {
        return vXPosProperty.get();
    }

    public double getVY()
    {
        return vYPosProperty.get();
    }

    public double getVHeight()
    {
        return vHeightProperty.get();
    }

    public double getVWidth()
    {
        return vWidthProperty.get();
    }

    public double getCornerWidth()
    {
        return cornerWidth;
    }

    public void setCornerWidth(double cornerWidth)
    {
        this.cornerWidth = cornerWidth;
        // Handle size and thresholds are rebuilt from the new width. The mode is then recomputed,
        // because a changed threshold can move the current size into a different layout.
        cornerHalfWidth = getCornerWidth() / 2;
        handleW = cornerHalfWidth;
        handleH = cornerHalfWidth;
        // The int cast truncates: a corner width of 15.7 gives a threshold of 30, not 31.4.
        startModeChangeW = 2 * (int) cornerWidth;
        startModeChangeH = 2 * (int) cornerWidth;
        updateMode();
    }

    public double getHandleWidth()
    {
        return handleW;
    }

    public double getHandleHeight()
    {
        return handleH;
    }

    public int getStartModeChangeW()
    {
        return startModeChangeW;
    }

    public int getStartModeChangeH()
    {
        return startModeChangeH;
    }

    @Override
    public void draw(GraphicsContext gc)
    {
        // mode always holds 1 to 4, because it starts at 1 and updateMode assigns only those
        // values; one branch therefore always draws.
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

    /**
     * Draw the selected region by drawing a rectangle then drawing small boxes
     * bottom right,bottom left,top left and top right.
     */
    private void draw_mode1(GraphicsContext gc)
    {
        // The caller's fill and alpha are saved here and restored at the end, so drawing leaves
        // the GraphicsContext as it was found.
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);

        double w = getWidth();
        double h = getHeight();
        gc.fillRect(getX(), getY(), w, h);

        // The handles reuse the selection's fill colour at a fixed alpha of 0.2.
        gc.setGlobalAlpha(0.2);

        double X = getX();
        double Y = getY();

        Point2D tl = new Point2D(X, Y);
        Point2D bl = new Point2D(X, Y + h);
        Point2D tr = new Point2D(X + w, Y);
        Point2D br = new Point2D(X + w, Y + h);

        // Each handle is a handleW by handleH square inset into its corner. With the defaults, the
        // top-right square spans from 8 left of the right edge up to that edge.
        gc.fillRect(tl.getX(), tl.getY(), handleW, handleH);
        gc.fillRect(bl.getX(), bl.getY() - handleH, handleW, handleH);
        gc.fillRect(tr.getX() - handleW, tr.getY(), handleW, handleH);
        // cornerHalfWidth and handleW are always set together and stay equal, so this square
        // matches the other three.
        gc.fillRect(br.getX() - handleW, br.getY() - handleW, cornerHalfWidth, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private void draw_mode2(GraphicsContext gc)
    {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);

        double w = getWidth();
        double h = getHeight();
        gc.fillRect(getX(), getY(), w, h);

        // In modes 2 to 4 the handles use a stronger alpha of 0.8, which keeps them visible once
        // they sit outside the filled area.
        gc.setGlobalAlpha(0.8);

        double X = getX();
        double Y = getY();
        double linScaler = 0;
        double xA = 0;
        double dx = 0;
        double STW = startModeChangeW;
        double ETW = endModeChangeW;
        // (X - handleW - X) reduces to -handleW, so linScaler is handleW / (STW - ETW). dx then
        // equals (STW - w) * linScaler, which grows from 0 at w = STW to handleW at w = ETW. With
        // the defaults (8, 32, 2) and w = 17: linScaler = 8/30 and dx = 15 * 8/30 = 4.
        linScaler = (X - handleW - X) / (ETW - STW);
        xA = (X + (w - STW) * linScaler);
        dx = X - xA;

        Point2D tl = new Point2D(X, Y);
        Point2D bl = new Point2D(X, Y + h);
        Point2D tr = new Point2D(X + w, Y);
        Point2D br = new Point2D(X + w, Y + h);

        // The left handles move left by dx and the right handles move right by dx. At w = 17 each
        // handle sticks out 4 pixels; at w = 2 they sit wholly outside the rectangle.
        gc.fillRect(tl.getX() - dx, tl.getY(), handleW, handleH);
        gc.fillRect(bl.getX() - dx, bl.getY() - handleH, handleW, handleH);
        gc.fillRect(br.getX() - handleW + dx, br.getY() - handleH, handleW, handleH);
        gc.fillRect(tr.getX() - handleW + dx, tr.getY(), handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private void draw_mode3(GraphicsContext gc)
    {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);

        double w = getWidth();
        double h = getHeight();
        gc.fillRect(getX(), getY(), w, h);

        gc.setGlobalAlpha(0.8);

        double X = getX();
        double Y = getY();
        double yA = 0;
        double dy = 0;
        double linScaler = 0;
        double STH = startModeChangeH;
        double ETH = endModeChangeH;

        // This is the vertical version of the mode 2 interpolation: dy = (STH - h) * handleH /
        // (STH - ETH). With the defaults and h = 26, dy = 6 * 8/30 = 1.6.
        linScaler = (Y - handleH - Y) / (ETH - STH);
        yA = (Y + (h - STH) * linScaler);
        dy = Y - yA;

        Point2D tl = new Point2D(X, Y);
        Point2D bl = new Point2D(X, Y + h);
        Point2D tr = new Point2D(X + w, Y);
        Point2D br = new Point2D(X + w, Y + h);

        // The top handles move up by dy and the bottom handles move down by dy; the horizontal
        // positions stay as in mode 1.
        gc.fillRect(tl.getX(), tl.getY() - dy, handleW, handleH);
        gc.fillRect(bl.getX(), bl.getY() - handleH + dy, handleW, handleH);
        gc.fillRect(br.getX() - handleW, br.getY() - handleH + dy, handleW, handleH);
        gc.fillRect(tr.getX() - handleW, tr.getY() - dy, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private void draw_mode4(GraphicsContext gc)
    {
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.color);
        gc.setGlobalAlpha(color.alpha);

        double w = getWidth();
        double h = getHeight();
        gc.fillRect(getX(), getY(), w, h);

        gc.setGlobalAlpha(0.8);

        double X = getX();
        double Y = getY();
        double linScaler = 0;
        double xA = 0;
        double dx = 0;
        double STW = startModeChangeW;
        double ETW = endModeChangeW;
        linScaler = (X - handleW - X) / (ETW - STW);
        xA = (X + (w - STW) * linScaler);
        dx = X - xA;

        double yA = 0;
        double dy = 0;
        double STH = startModeChangeH;
        double ETH = endModeChangeH;
        // linScaler is reused for the vertical factor only after dx has been computed from the
        // horizontal one.
        linScaler = (Y - handleH - Y) / (ETH - STH);
        yA = (Y + (h - STH) * linScaler);
        dy = Y - yA;

        Point2D tl = new Point2D(X, Y);
        Point2D bl = new Point2D(X, Y + h);
        Point2D tr = new Point2D(X + w, Y);
        Point2D br = new Point2D(X + w, Y + h);

        // Each handle moves outward along both axes, towards the outside of its own corner.
        gc.fillRect(tl.getX() - dx, tl.getY() - dy, handleW, handleH);
        gc.fillRect(bl.getX() - dx, bl.getY() - handleH + dy, handleW, handleH);
        gc.fillRect(br.getX() - handleW + dx, br.getY() - handleH + dy, handleW, handleH);
        gc.fillRect(tr.getX() - handleW + dx, tr.getY() - dy, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }

    private boolean isPointInArea(Point2D topLeft, Point2D bottomRight, Point2D p)
    {
        // Every bound is inclusive, so a point on the border shared by two zones matches whichever
        // zone the caller tests first. If topLeft lies right of or below bottomRight, no point
        // matches.
        if (p.getX() >= topLeft.getX()) {
            if (p.getX() <= bottomRight.getX()) {
                if (p.getY() >= topLeft.getY()) {
                    if (p.getY() <= bottomRight.getY()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void moveBy(double deltaX, double deltaY)
    {
        // The boolean from setY is ignored, so if the vertical move is refused, the horizontal
        // move stays applied.
        setX(getX() + deltaX);
        setY(getY() + deltaY);
    }

    public Quadrents isPointInActiveQuadrant(Point2D p)
    {
        // qI is the top-right handle, qII top-left, qIII bottom-left and qIV bottom-right; qUnk
        // means no handle. Because mode is always 1 to 4, the null start value is always replaced.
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

    private Quadrents isPointInActiveQuadrant_mode1(Point2D p)
    {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        // These are the same inset squares that draw_mode1 paints. With the defaults, mode 1 needs
        // both sides to be at least 32, four times the 8-pixel handle, so the four squares cannot
        // overlap.
        if (isPointInArea(tl, new Point2D(tl.getX() + handleW, tl.getY() + handleH), p)) {
            return Quadrents.qII;
        }
        if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Quadrents.qIII;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Quadrents.qI;
        }
        if (isPointInArea(new Point2D(br.getX() - handleW, br.getY() - handleH), br, p)) {
            return Quadrents.qIV;
        }
        return Quadrents.qUnk;
    }

    private Quadrents isPointInActiveQuadrant_mode2(Point2D p)
    {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        // These squares sit wholly outside the left and right edges. draw_mode2 draws its handles
        // in that position only when dx reaches handleW, at width endModeChangeW.
        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), new Point2D(tl.getX(), tl.getY() + handleH), p)) {
            return Quadrents.qII;
        }
        if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY() - handleH), bl, p)) {
            return Quadrents.qIII;
        }

        if (isPointInArea(tr, new Point2D(tr.getX() + handleW, tr.getY() + handleH), p)) {
            return Quadrents.qI;
        }
        if (isPointInArea(new Point2D(br.getX(), br.getY() - handleH), new Point2D(br.getX() + handleW, br.getY()), p)) {
            return Quadrents.qIV;
        }
        return Quadrents.qUnk;
    }

    private Quadrents isPointInActiveQuadrant_mode3(Point2D p)
    {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        // These squares sit wholly above the top edge and below the bottom edge, each aligned with
        // its side of the rectangle.
        if (isPointInArea(new Point2D(tl.getX(), tl.getY() - handleH), new Point2D(tl.getX() + handleW, tl.getY()), p)) {
            return Quadrents.qII;
        }
        if (isPointInArea(bl, new Point2D(bl.getX() + handleW, bl.getY() + handleH), p)) {
            return Quadrents.qIII;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY() - handleH), tr, p)) {
            return Quadrents.qI;
        }
        if (isPointInArea(new Point2D(br.getX() - handleW, br.getY()), new Point2D(br.getX(), br.getY() + handleH), p)) {
            return Quadrents.qIV;
        }
        return Quadrents.qUnk;
    }

    private Quadrents isPointInActiveQuadrant_mode4(Point2D p)
    {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        // Each square lies diagonally outside its corner and touches the rectangle only at the
        // corner point itself.
        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY() - handleH), tl, p)) {
            return Quadrents.qII;
        }
        if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY()), new Point2D(bl.getX(), bl.getY() + handleH), p)) {
            return Quadrents.qIII;
        }

        if (isPointInArea(new Point2D(tr.getX(), tr.getY() - handleH), new Point2D(tr.getX() + handleW, tr.getY()), p)) {
            return Quadrents.qI;
        }
        if (isPointInArea(br, new Point2D(br.getX() + handleW, br.getY() + handleH), p)) {
            return Quadrents.qIV;
        }
        return Quadrents.qUnk;
    }

    public Quadrents isPointInActiveQuadrant(double x, double y)
    {
        return isPointInActiveQuadrant(new Point2D(x, y));
    }

    public Edges isPointOnEdge(Point2D p)
    {
        // Results are the four corners, the four sides, eCentre for the interior, or eUnk for a
        // point outside every zone; the cursor chosen from this follows the same dispatch.
        Edges edges = null;
        if (mode == 1) {
            edges = isPointOnEdge_mode1(p);
        } else if (mode == 2) {
            edges = isPointOnEdge_mode2(p);
        } else if (mode == 3) {
            edges = isPointOnEdge_mode3(p);
        } else if (mode == 4) {
            edges = isPointOnEdge_mode4(p);
        }
        return edges;
    }

    private Edges isPointOnEdge_mode1(Point2D p)
    {
        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + getWidth(), getY());
        Point2D br = new Point2D(getX() + getWidth(), getY() + getHeight());

        // Corners are tested before the side strips because each corner square also lies inside
        // two strips; reversing the order would turn a corner grab into a plain side grab.
        if (isPointInArea(tl, new Point2D(tl.getX() + handleW, tl.getY() + handleH), p)) {
            return Edges.eTopLeft;
        }
        if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eBottomLeft;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTopRight;
        }
        if (isPointInArea(new Point2D(br.getX() - handleW, br.getY() - handleH), br, p)) {
            return Edges.eBottomRight;
        }
        // The left strip is handleW wide and runs the full height inside the left edge. The other
        // strips are built the same way along their own sides.
        if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        }
        if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        }

        if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
        }
        // Any interior point not in a strip counts as a move grab; points outside the rectangle
        // fall through to eUnk.
        if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }

        return Edges.eUnk;
    }

    private Edges isPointOnEdge_mode2(Point2D p)
    {
        double w = getWidth();
        double h = getHeight();

        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + w, getY());
        Point2D br = new Point2D(getX() + w, getY() + h);

        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), new Point2D(tl.getX(), tl.getY() + handleH), p)) {
            return Edges.eTopLeft;
        }
        if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY() - handleH), bl, p)) {
            return Edges.eBottomLeft;
        }

        if (isPointInArea(tr, new Point2D(tr.getX() + handleW, tr.getY() + handleH), p)) {
            return Edges.eTopRight;
        }
        if (isPointInArea(new Point2D(br.getX(), br.getY() - handleH), new Point2D(br.getX() + handleW, br.getY()), p)) {
            return Edges.eBottomRight;
        }

        // For a narrow rectangle, the side strips lie outside the left and right edges and every
        // interior point returns eCentre, so neither eTop nor eBottom comes out of this branch.
        // Example with X = 100 and w = 10: eLeft covers x from 92 to 100, eCentre 100 to 110, and
        // eRight 110 to 118.
        if (w < startModeChangeW) {

            // The outside corner squares were tested first, so the ends of this strip already
            // resolve to eTopLeft or eBottomLeft.
            if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), bl, p)) {
                return Edges.eLeft;
            }
            if (isPointInArea(tr, new Point2D(br.getX() + handleW, br.getY()), p)) {
                return Edges.eRight;
            }
            if (isPointInArea(tl, br, p)) {
                return Edges.eCentre;
            }
        }

        // These inner strips are reached only when the narrow-width branch above did not return.
        if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        }
        if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        }

        if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
        }
        if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }

        return Edges.eUnk;
    }

    private Edges isPointOnEdge_mode3(Point2D p)
    {
        double w = getWidth();
        double h = getHeight();

        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + getHeight());
        Point2D tr = new Point2D(getX() + w, getY());
        Point2D br = new Point2D(getX() + w, getY() + h);

        if (isPointInArea(new Point2D(tl.getX(), tl.getY() - handleH), new Point2D(tl.getX() + handleW, tl.getY()), p)) {
            return Edges.eTopLeft;
        }
        if (isPointInArea(bl, new Point2D(bl.getX() + handleW, bl.getY() + handleH), p)) {
            return Edges.eBottomLeft;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY() - handleH), tr, p)) {
            return Edges.eTopRight;
        }
        if (isPointInArea(new Point2D(br.getX() - handleW, br.getY()), new Point2D(br.getX(), br.getY() + handleH), p)) {
            return Edges.eBottomRight;
        }

        if (h < startModeChangeH) {

            // For a short rectangle, the top strip spans the full width in the handleH band above
            // the top edge, and the bottom strip spans the same band below; interior points then
            // become eCentre.
            if (isPointInArea(new Point2D(tl.getX(), tr.getY() - handleH), tr, p)) {
                return Edges.eTop;
            }
            if (isPointInArea(bl, new Point2D(br.getX(), br.getY() + handleH), p)) {
                return Edges.eBottom;
            }
            if (isPointInArea(tl, br, p)) {
                return Edges.eCentre;
            }
        }

        if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        }
        if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        }

        if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
        }
        if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }

        return Edges.eUnk;
    }

    private Edges isPointOnEdge_mode4(Point2D p)
    {
        double w = getWidth();
        double h = getHeight();

        Point2D tl = new Point2D(getX(), getY());
        Point2D bl = new Point2D(getX(), getY() + h);
        Point2D tr = new Point2D(getX() + w, getY());
        Point2D br = new Point2D(getX() + w, getY() + h);

        if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY() - handleH), tl, p)) {
            return Edges.eTopLeft;
        }
        if (isPointInArea(new Point2D(bl.getX() - handleW, bl.getY()), new Point2D(bl.getX(), bl.getY() + handleH), p)) {
            return Edges.eBottomLeft;
        }

        if (isPointInArea(new Point2D(tr.getX(), tr.getY() - handleH), new Point2D(tr.getX() + handleW, tr.getY()), p)) {
            return Edges.eTopRight;
        }
        if (isPointInArea(br, new Point2D(br.getX() + handleW, br.getY() + handleH), p)) {
            return Edges.eBottomRight;
        }

        // Only when both sides are under their thresholds do all four strips lie outside the
        // rectangle. This is the same condition under which updateMode picks mode 4.
        if (w < startModeChangeW && h < startModeChangeH) {
            if (isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), bl, p)) {
                return Edges.eLeft;
            }
            if (isPointInArea(tr, new Point2D(br.getX() + handleW, br.getY()), p)) {
                return Edges.eRight;
            }
            if (isPointInArea(new Point2D(tl.getX(), tr.getY() - handleH), tr, p)) {
                return Edges.eTop;
            }
            if (isPointInArea(bl, new Point2D(br.getX(), br.getY() + handleH), p)) {
                return Edges.eBottom;
            }
            if (isPointInArea(tl, br, p)) {
                return Edges.eCentre;
            }
        }

        if (isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
            return Edges.eLeft;
        }

        if (isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
            return Edges.eRight;
        }
        if (isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
            return Edges.eTop;
        }

        if (isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
            return Edges.eBottom;
        }
        if (isPointInArea(tl, br, p)) {
            return Edges.eCentre;
        }

        return Edges.eUnk;
    }

    public Edges isPointOnEdge(double x, double y)
    {
        return isPointOnEdge(new Point2D(x, y));
    }

    public Cursor setCursorForRegion(MouseEvent event)
    {
        // event.getX() and getY() are in the event source's local coordinates, so the event must
        // come from a node that shares the rectangle's coordinate space.
        Edges edge = isPointOnEdge(new Point2D(event.getX(), event.getY()));
        switch (edge) {
            case eBottom:
                setCursor(Cursor.S_RESIZE);
                break;
            case eBottomLeft:
                setCursor(Cursor.SW_RESIZE);
                break;
            case eBottomRight:
                setCursor(Cursor.SE_RESIZE);
                break;
            case eLeft:
                setCursor(Cursor.W_RESIZE);
                break;
            case eRight:
                setCursor(Cursor.E_RESIZE);
                break;
            case eTop:
                setCursor(Cursor.N_RESIZE);
                break;
            case eTopLeft:
                setCursor(Cursor.NW_RESIZE);
                break;
            case eTopRight:
                setCursor(Cursor.NE_RESIZE);
                break;
            case eCentre:
                setCursor(Cursor.MOVE);
                break;
            // Covers eUnk, meaning a point outside every zone.
            default:
                setCursor(Cursor.DEFAULT);
                break;
        }
        // The cursor is only recorded here; the caller must apply it to a node for it to show.
        return getCursor();
    }

    public Cursor getCursor()
    {
        return cursor;
    }

    public void setCursor(Cursor cursor)
    {
        this.cursor = cursor;
    }

    public boolean isDragging()
    {
        return dragging;
    }

    public void setDragging(boolean dragging)
    {
        this.dragging = dragging;
    }

    @Override
    public void setDimensions(Point2D p1, Point2D p2)
    {
        // The mode is recomputed after the base class has applied both corners, so the next draw
        // and hit test use the layout for the new size.
        super.setDimensions(p1, p2);
        updateMode();
    }

    /**
     * Whenever there is a chage in width or height this method is called.
     */
    public void updateMode()
    {
        // change draw persona
        double w = getWidth();
        double h = getHeight();
        // The four conditions cover every combination of the two comparisons, so for ordinary
        // numbers exactly one branch runs. For example, w = 20 and h = 50 give mode 2, and w = 20
        // and h = 10 give mode 4.
        if (w >= startModeChangeW && h >= startModeChangeH) {
            mode = 1;
        } else if (w < startModeChangeW && h >= startModeChangeH) {
            mode = 2;
        } else if (w >= startModeChangeW && h < startModeChangeH) {
            mode = 3;
        } else if (w < startModeChangeW && h < startModeChangeH) {
            mode = 4;
        }
    }
}
