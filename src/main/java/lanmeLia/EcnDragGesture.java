/*
 * Paints a translucent rectangle at the node's position and size, which come from two points, in
 * the node's own color and alpha.
 */
package lanmeLia;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;

public class EcnDragGesture extends LanmeLiaNode
{

   public EcnDragGesture(Canvas parentCanvas, Point2D p1, Point2D p2)
   {
      super(parentCanvas,p1,p2);
   }

   @Override public void draw(GraphicsContext gc)
   {
      Paint savePaint = gc.getFill();
      double saveAlpha = gc.getGlobalAlpha();

      gc.setFill(color.color);
      gc.setGlobalAlpha(color.alpha);
      gc.fillRect(getX(), getY(), getWidth(), getHeight());
      
      // Restores the previous fill and alpha so later drawing is unaffected.
      gc.setFill(savePaint);
      gc.setGlobalAlpha(saveAlpha);
   }
}
