package lanmeLia;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * 
 * An object that works with the LanmeLia framework.
 * 
 */
public class LanmeLiaNode
{
  /**
   * Setters store x, y and height truncated to whole numbers; width is not truncated.
   */
  private double x;// position and size of the node
  private double y;
  private double width;
  private double height;
  protected double minHeight = 0;
  protected double minWidth = 0;
  protected EcnColor color = new EcnColor();
  /**
   * New nodes are not drawn until setVisible(true).
   */
  private boolean visible = false;// default visibility is off
  
  public LanmeLiaNode( Canvas parentCanvas)
  {
    // Parent must be non-null before setY or setHeight is called, since both read its height.
    setParentCanvas( parentCanvas);
  }
  
  public LanmeLiaNode( Canvas parentCanvas, Point2D p1, Point2D p2)
  {
    setParentCanvas( parentCanvas);
    // y is set before height because height is capped against y. E.g. (10,50) and (30,20) give
    // x=10, width=20, y=20, height=30.
    setDimensions( p1, p2);
  }
  
  public void setDimensions( Point2D p1, Point2D p2)
  {
    if (p1.getX() <= p2.getX())
    {
      setX( p1.getX());
      setWidth( p2.getX() - p1.getX());
    }
    else
    {
      setX( p2.getX());
      setWidth( p1.getX() - p2.getX());
    }
    
    if (p1.getY() <= p2.getY())
    {
      setY( p1.getY());
      setHeight( p2.getY() - p1.getY());
    }
    else
    {
      setY( p2.getY());
      setHeight( p1.getY() - p2.getY());
    }
  }
  
  public double getX()
  {
    return x;
  }

  public void setX( double x)
  {
    // The int cast truncates toward zero: 3.7 gives 3, -3.7 gives -3.
    this.x = (int) x;
  }

  public double getY()
  {
    return y;
  }
  
  /**
   * Sets y only if it lies within the height of the parent canvas.
   * @param y
   * @return false if y was out of bounds and left unchanged
   */
  public boolean setY_OLD( double y)
  {
    if (y >= 0 && y <= this.parentCanvas.heightProperty().get())
    {
      this.y = (int) y;
      return true;
    }
    return false;
  }

  /**
   * Try to set y to given value. Sets to given value regardless. Returns false if
   * this was out of bounds.
   * @param y
   */
  public boolean setY( double y)
  {
    // Stored even when out of range; the result tells whether the untruncated y lay within 0 to
    // the parent height.
    this.y = (int) y;
    if (y >= 0 && y <= this.parentCanvas.heightProperty().get())
      return true;
    else
      return false;
  }

  public double getWidth()
  {
    return width;
  }

  public void setWidth( double w)
  {
    // Anything below minWidth, including negative widths, becomes minWidth (0 by default).
    if (w >= minWidth)
      width = w;
    else
      width = minWidth;
  }

  public double getHeight()
  {
    return height;
  }

  public void setHeight( double h)
  {
    // cap height to avoid running out of bounds
    if (h < 0)
      h = 0;
    // Keeps the bottom inside the parent: height 300, y 250, h 100 gives 50. If y is already past
    // the bottom, h goes negative and minHeight is used.
    if (h + getY() > this.parentCanvas.heightProperty().get())
      h = this.parentCanvas.heightProperty().get() - getY();
    if (h >= minHeight)
      height = (int) h;
    else
      height = minHeight;
  }

  public double getLeft()
  {
    return getX();
  }

  public double getRight()
  {
    return getLeft() + getWidth();
  }

  public double getTop()
  {
    return getY();
  }

  public double getBottom()
  {
    return getY() + getHeight();
  }
  
  @Deprecated
  public void draw( GraphicsContext gc, Color color, double alpha)
  {
    // does nothing unless overridden
  }
  
  public void draw( GraphicsContext gc)
  {
    // does nothing unless overridden
  }
  
  public boolean isPointInArea( double x, double y)
  {
    // Edges count as inside.
    if (x <= getX() + getWidth() && x >= getX()
      && y <= getY() + getHeight() && y >= getY())
      return true;
    else
      return false;

  }
  
  public boolean isPointInArea( Point2D p)
  {
    return isPointInArea( p.getX(), p.getY());
  }

  public Color getColor()
  {
    return color.color;
  }

  public void setColor( Color color)
  {
    this.color.color = color;
  }

  /**
   * Sets the color property to an objectProperty, eg from a control.
   * @param opColor
   */
  public void setColor( ObjectProperty<Color> opColor)
  {
    // Takes the current value now; the listener keeps it in step afterwards. Each call adds
    // another listener and none is ever removed.
    this.color.color = opColor.get();
    addColorChangeEvent( opColor, this.color);// sets listener for ongoing updates
  }

  protected void addColorChangeEvent( ObjectProperty<Color> opColor, final EcnColor color)
  {
    opColor.addListener( new ChangeListener<Color>() {

      @Override
      public void changed( ObservableValue<? extends Color> observable, Color oldValue, Color newValue)
      {
        color.color = newValue;
      }
      
    });
  }

  public double getAlpha()
  {
    return color.alpha;
  }

  public void setAlpha( double alpha)
  {
    color.alpha = alpha;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible( boolean visible)
  {
    this.visible = visible;
  }
  
  public void rescaleInX( double factor)
  {
    // Truncation in setX makes repeated rescales drift, e.g. x 15 at factor 1.5 gives 22.
    setX( getX() * factor);
    setWidth( getWidth() * factor);
  }
  
  public void rescaleInY( double factor)
  {
    // y is updated first so the height cap uses the new y.
    setY( getY() * factor);
    setHeight( getHeight() * factor);
  }

  protected Canvas parentCanvas = null;

  /**
   * Doesn't in itself set the canvas to paint on - those questions are best handled
   * by the painting class itself. Just stores it in memory for possible access 
   * later.
   */
  public Canvas getParentCanvas()
  {
    return parentCanvas;
  }

  public void setParentCanvas( Canvas parentCanvas)
  {
    this.parentCanvas = parentCanvas;
  }
  
  public void filter_DRAG_DETECTED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_CLICKED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_DRAGGED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_ENTERED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_EXITED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_MOVED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_PRESSED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  public void filter_MOUSE_RELEASED( MouseEvent event)
  {
    // do nothing unless overridden
  }
  
}
