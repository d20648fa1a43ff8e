package lanmeLia;

import javafx.scene.paint.Color;

/**
 * The colour and transparency a chart overlay node is drawn with; listeners update it in place.
 */
public class EcnColor
{
  public Color color = Color.BLACK;
  public double alpha = 1.0;

  public Color getColor()
  {
    return color;
  }

  public double getAlpha()
  {
    return alpha;
  }
}
