/*
 * A JavaFX canvas that keeps an ordered list of LanmeLiaNode objects, paints the visible ones and
 * passes mouse events to them. The constructor creates a second canvas whose size is bound to this
 * one. Its graphics context goes to the optional ChartCustomDraw callback, and toFront and
 * relocate move both canvases together. Size listeners rescale every node by the ratio of new to
 * old size when the matching autoscale flag is set. Mouse events reach nodes through eight event
 * filters, which are built once and then added or removed as a set by setUserInteractionEnabled.
 * drawNodes repaints this canvas from scratch on each call.
 */
package lanmeLia;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

public class LanmeLia extends Canvas
{
  /**
   * Copy-on-write iteration runs over a snapshot, so a node may add or remove nodes (as
   * VertEcnLine.hide does) while events or drawing are being handled. List order is both draw
   * order and event order: earlier nodes are painted underneath and are offered events first.
   */
  private List<LanmeLiaNode> nodeList = new CopyOnWriteArrayList<LanmeLiaNode>();
  public boolean autoscaleNodesInY = true;// if true, then rescale contents when canvas height changes
  public boolean autoscaleNodesInX = false;// if true, then rescale contents when canvas width changes
  /**
   * Scene coordinates, not coordinates local to this canvas.
   */
  public double lastMouse2ndX;// use these to hold mouse position when secondary button is pressed
  public double lastMouse2ndY;
  
  public LanmeLia()
  {
    customDrawCanvas = new Canvas();
    customDrawCanvas.setWidth( getWidth());// ie the width property of this...
    customDrawCanvas.setHeight( getHeight());// ie the height property of this...
    // The bindings keep the custom-draw canvas the same size as this one after every later resize.
    customDrawCanvas.widthProperty().bind( widthProperty());
    customDrawCanvas.heightProperty().bind( heightProperty());
    
    // set listeners to deal with width or height changes
    this.widthProperty().addListener( new ChangeListener<Number>() {

      @Override
      public void changed( ObservableValue<? extends Number> observable,
        Number oldValue, Number newValue)
      {
        // if flag means to rescale contained widgets in x direction...
        if (autoscaleNodesInX)
        {
          double factor = newValue.doubleValue() / oldValue.doubleValue();
          rescaleNodesInX( factor);
        }
      }
      
    });
    this.heightProperty().addListener( new ChangeListener<Number>() {

      @Override
      public void changed( ObservableValue<? extends Number> observable,
        Number oldValue, Number newValue)
      {
        // if flag means to rescale contained widgets in y direction...
        if (autoscaleNodesInY)
        {
          // Example: height goes from 400 to 600, giving a factor of 1.5. A node at y 100 with
          // height 50 moves to y 150 with height 75, and the node setters cut both to whole
          // pixels.
          double factor = newValue.doubleValue() / oldValue.doubleValue();
          rescaleNodesInY( factor);
        }
      }
      
    });
    
    // Must run before any call that adds filters, because addMouseFilters registers the handler
    // fields built here.
    initialiseMouseFilters();
    
    // mouseFiltersActive starts false, so only setDisabled(true) has an effect here. Until
    // interaction is enabled, drawNodes paints nothing but the custom draw.
    setUserInteractionEnabled( false);
  }
  
  private EventHandler<MouseEvent> filter_DRAG_DETECTED;
  private EventHandler<MouseEvent> filter_MOUSE_CLICKED;
  private EventHandler<MouseEvent> filter_MOUSE_DRAGGED;
  private EventHandler<MouseEvent> filter_MOUSE_ENTERED;
  private EventHandler<MouseEvent> filter_MOUSE_EXITED;
  private EventHandler<MouseEvent> filter_MOUSE_MOVED;
  private EventHandler<MouseEvent> filter_MOUSE_PRESSED;
  private EventHandler<MouseEvent> filter_MOUSE_RELEASED;
  
  private void initialiseMouseFilters()
  {
    // NB: each of these handlers passes the event on to the nodes until one consumes it
    
    filter_DRAG_DETECTED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_DRAG_DETECTED( event);
          // Once a node consumes the event, the nodes after it in the list never see it.
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_CLICKED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_CLICKED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_DRAGGED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_DRAGGED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_ENTERED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_ENTERED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_EXITED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_EXITED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_MOVED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_MOVED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_PRESSED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        // The position is stored before any node sees the event, so it is kept even if a node
        // consumes the press. The test is true whenever the secondary button is held, even if
        // another button caused this press.
        if (event.isSecondaryButtonDown())
        {
          lastMouse2ndX = event.getSceneX();
          lastMouse2ndY = event.getSceneY();
        }
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_PRESSED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };

    filter_MOUSE_RELEASED = new EventHandler<MouseEvent>() {

      public void handle( MouseEvent event)
      {
        for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
        {
          it.next().filter_MOUSE_RELEASED( event);
          if (event.isConsumed())
            break;
        }
      }
      
    };
    
  }
  
  private boolean mouseFiltersActive = false;
  
  private void addMouseFilters()
  {
    // The guard stops the filters from being registered twice, which would make every node receive
    // each event twice.
    if (mouseFiltersActive)
      return;
    mouseFiltersActive = true;
    
    this.addEventFilter( MouseEvent.DRAG_DETECTED, filter_DRAG_DETECTED);
    this.addEventFilter( MouseEvent.MOUSE_CLICKED, filter_MOUSE_CLICKED);
    this.addEventFilter( MouseEvent.MOUSE_DRAGGED, filter_MOUSE_DRAGGED);
    this.addEventFilter( MouseEvent.MOUSE_ENTERED, filter_MOUSE_ENTERED);
    this.addEventFilter( MouseEvent.MOUSE_EXITED, filter_MOUSE_EXITED);
    this.addEventFilter( MouseEvent.MOUSE_MOVED, filter_MOUSE_MOVED);
    this.addEventFilter( MouseEvent.MOUSE_PRESSED, filter_MOUSE_PRESSED);
    this.addEventFilter( MouseEvent.MOUSE_RELEASED, filter_MOUSE_RELEASED);
  }
  
  private void removeMouseFilters()
  {
    if (!mouseFiltersActive)
      return;
    mouseFiltersActive = false;
    this.removeEventFilter( MouseEvent.DRAG_DETECTED, filter_DRAG_DETECTED);
    this.removeEventFilter( MouseEvent.MOUSE_CLICKED, filter_MOUSE_CLICKED);
    this.removeEventFilter( MouseEvent.MOUSE_DRAGGED, filter_MOUSE_DRAGGED);
    this.removeEventFilter( MouseEvent.MOUSE_ENTERED, filter_MOUSE_ENTERED);
    this.removeEventFilter( MouseEvent.MOUSE_EXITED, filter_MOUSE_EXITED);
    this.removeEventFilter( MouseEvent.MOUSE_MOVED, filter_MOUSE_MOVED);
    this.removeEventFilter( MouseEvent.MOUSE_PRESSED, filter_MOUSE_PRESSED);
    this.removeEventFilter( MouseEvent.MOUSE_RELEASED, filter_MOUSE_RELEASED);
  }
  
  /**
   * Switches user interaction on or off by adding or removing the mouse filters
   * and enabling or disabling this canvas.
   */
  public void setUserInteractionEnabled( boolean enabled)
  {
    // Enabling adds the filters before enabling the canvas. Disabling works in the reverse order.
    if (enabled)
    {
      addMouseFilters();
      setDisabled( false);
    }
    else
    {
      setDisabled( true);
      removeMouseFilters();
    }
  }
  
  public boolean isUserInteractionEnabled()
  {
    // Reports the filter state, not isDisabled; the two agree only while both are changed through
    // setUserInteractionEnabled.
    return mouseFiltersActive;
  }

  public void addNode( LanmeLiaNode node)
  {
    // The node's setY and setHeight check bounds against this canvas's height. Adding the same
    // node twice lists it twice, so it is drawn twice and offered each event twice.
    node.setParentCanvas( this);// need it to know what it's parent is
    nodeList.add( node);
  }

  public void removeNode( LanmeLiaNode node)
  {
    // List.remove drops only the first occurrence, and does nothing if the node is absent. The
    // node's parent canvas is left set.
    nodeList.remove( node);
  }

  public List<LanmeLiaNode> getNodeList()
  {
    // The live list is returned; nodes added through it skip setParentCanvas.
    return nodeList;
  }

  private void rescaleNodesInX( double factor)
  {
    for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
      it.next().rescaleInX( factor);
  }
  
  private void rescaleNodesInY( double factor)
  {
    for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
      it.next().rescaleInY( factor);
  }
  
  private ChartCustomDraw chartCustomDraw = null;
  
  /**
   * Draws all visible nodes onto the canvas.
   */
  public void drawNodes()
  {
    // first call custom draw of chart (if set)
    if (getChartCustomDraw() != null)
      getChartCustomDraw().customDraw( customDrawCanvas.getGraphicsContext2D());
    
    // not interested in drawing anything if this disabled
    if (isDisabled())
      return;
    
    // The custom draw above runs even when this canvas is disabled, and it paints on the other
    // canvas, which is never cleared here.
    GraphicsContext gc = this.getGraphicsContext2D();

    // clear background
    gc.clearRect( 0, 0, getWidth(), getHeight());

    // (batch draw) save ECN annotation data
    EcnAnnotation.batchDrawSaveData( gc);
    
    // draw all nodes in the list
    for (Iterator<LanmeLiaNode> it = nodeList.iterator(); it.hasNext();)
    {
      LanmeLiaNode node = it.next();
      // Invisible nodes are not painted but still receive mouse events through the filters.
      if (node.isVisible())
        node.draw( gc);
    }
    
    // (batch draw) restore ECN annotation data
    EcnAnnotation.batchDrawRestoreData( gc);
  }
  
  /**
   * Nothing here adds this canvas to a scene graph; getCustomDrawCanvas exposes it for that.
   */
  private Canvas customDrawCanvas;
  
  public void toFront()
  {
    // The custom canvas goes first so that this canvas ends up above it.
    customDrawCanvas.toFront();
    super.toFront();
  }
  
  public void relocate( double x, double y)
  {
    super.relocate( x, y);
    customDrawCanvas.relocate( x, y);
  }
  
  public void clear()
  {
    // Clears only this canvas; the node list and the custom-draw canvas stay as they are.
    getGraphicsContext2D().clearRect( 0, 0, getWidth(), getHeight());
  }

  public ChartCustomDraw getChartCustomDraw()
  {
    return chartCustomDraw;
  }

  public void setChartCustomDraw( ChartCustomDraw chartCustomDraw)
  {
    // Null is allowed; drawNodes then skips the custom draw.
    this.chartCustomDraw = chartCustomDraw;
  }

  public Canvas getCustomDrawCanvas()
  {
    return customDrawCanvas;
  }
  
}
