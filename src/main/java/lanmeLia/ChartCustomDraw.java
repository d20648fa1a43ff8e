/*
 * A hook for drawing extra content onto a chart's canvas graphics context.
 */
package lanmeLia;

import javafx.scene.canvas.GraphicsContext;

public interface ChartCustomDraw {
    void customDraw(GraphicsContext g);
}
