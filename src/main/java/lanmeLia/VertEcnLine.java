/*
 * A visible node that strokes a vertical line on a LanmeLia canvas, and joins or leaves that
 * canvas's node list through show and hide.
 */
package lanmeLia;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class VertEcnLine extends EcnLine
{
  private LanmeLia lanmeLia;
  
  public VertEcnLine( Canvas parentCanvas, LanmeLia lanmeLia)
  {
    super( parentCanvas);
    this.lanmeLia = lanmeLia;
    setVisible( true);
    setAlpha( 1.0);
    setColor( Color.WHITE);
    setWidth( 1);
    setHeight( lanmeLia.getHeight());
  }
  
  public void show()
  {
    lanmeLia.addNode( this);
  }
  
  public void hide()
  {
    lanmeLia.removeNode( this);
  }
  
  @Override
  public void draw( GraphicsContext gc)
  {
    // Fill, alpha and line width are put back at the end for later nodes sharing the context; the
    // stroke colour set below is not restored.
    Paint savePaint = gc.getFill();
    double saveAlpha = gc.getGlobalAlpha();
    double saveLineWidth = gc.getLineWidth();
    gc.setFill( color.getColor());
    gc.setGlobalAlpha( color.getAlpha());
    gc.setLineWidth( this.getWidth());
    
    gc.setFill( Color.WHITE);
    gc.setStroke( Color.WHITE);
    
    // vertical line at x, from the node's height up to the top
    gc.strokeLine(this.getX(), this.getHeight(), this.getX(), 0);
    
    gc.setFill( savePaint);
    gc.setGlobalAlpha( saveAlpha);
    gc.setLineWidth( saveLineWidth);// return this to normal
  }
  
}
