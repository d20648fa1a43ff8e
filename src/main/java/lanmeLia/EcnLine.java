/*
 * Declares an abstract LanmeLiaNode subclass that only forwards its canvas to the parent
 * constructor.
 */
package lanmeLia;

import javafx.scene.canvas.Canvas;

public abstract class EcnLine extends LanmeLiaNode {

    public EcnLine(Canvas parentCanvas) {
        super(parentCanvas);
    }

}
