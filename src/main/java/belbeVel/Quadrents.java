package belbeVel;

import javafx.geometry.Point2D;

/**
 * Utility enum for determining swipe quadrents.
 * All methods are public static.
 *
 *                 sUp
 *                  |
 *         qII      |      qI
 *        sLeft ------------sRight
 *         qIII     |     qIV
 *                 sDown
 */
public enum Quadrents {
    /**
     * Screen coordinates: y grows downward, so negative yDiff means up and qI is up-right.
     */
    qI,
    qII,
    qIII,
    qIV,
    qUnk,
    sLeft,
    sRight,
    sUp,
    sDown;

    public final static double defaultHysteresis = 10D;


    /**
     * Performs geometric comparison on two points to determine
     * which quadrent or what vector they sit on.
     * @param p1
     * @param p2
     * @param hysteresis minimum movement per axis to count
     * @return the quadrant or orientation.   qUnk means do nothing.
     */
    public static Quadrents getSwipeQuadrent(Point2D p1, Point2D p2, double hysteresis) {
        Quadrents retVal = qUnk;

        double xDiff =  p2.getX() - p1.getX();
        double yDiff =  p2.getY() - p1.getY();

        //First check for diagonal swipes, which move beyond the hysteresis on both axes.
        if (xDiff > hysteresis) {
            //QI or QIV
            if (yDiff < -hysteresis) {
                retVal = qI;
            }
            else if (yDiff > hysteresis) {
                retVal = qIV;
            }
        }
        else if (xDiff < -hysteresis) {
            //QII or QIII
            if (yDiff < -hysteresis) {
                retVal = qII;
            }
            else if (yDiff > hysteresis) {
                retVal = qIII;
            }
        }

        //Not diagonal, so check for straight swipes.
        if (retVal == qUnk) {
            //Little horizontal movement: swipe up or down.
            if (Math.abs(xDiff) < hysteresis) {
                if (yDiff < -hysteresis) {
                    retVal = sUp;
                }
                else if (yDiff > hysteresis) {
                    retVal = sDown;
                }
            }

            //Little vertical movement: swipe left or right.
            if (Math.abs(yDiff) < hysteresis) {
                if (xDiff < -hysteresis) {
                    retVal = sLeft;
                }
                else if (xDiff > hysteresis) {
                    retVal = sRight;
                }
            }
        }

        return retVal;
    }

    /**
     * Uses defaultHysteresis of 10 in the same units as the points.
     */
    public static Quadrents getSwipeQuadrent(Point2D p1, Point2D p2) {
        return getSwipeQuadrent(p1, p2, defaultHysteresis);
    }


}
