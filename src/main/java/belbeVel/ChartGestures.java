/*
 * Classifies a drag from p1 to p2 by the quadrant that Quadrents.getSwipeQuadrent reports. qI or
 * qIV means a zoom, sLeft or sRight means a horizontal drag, and any other quadrant is a zoom
 * reset. A null point gives false from all three methods.
 */
package belbeVel;

import javafx.geometry.Point2D;

public class ChartGestures {

	public static boolean isChartDragZoom(Point2D p1, Point2D p2) {
		boolean retVal = false;
		if (p1 != null && p2 != null) {
			Quadrents swipeQ = Quadrents.getSwipeQuadrent(p1, p2);
			retVal = (swipeQ == Quadrents.qIV || swipeQ == Quadrents.qI);
		} else {
			return false;
		}
		return retVal;
	}

	public static boolean isChartDragZoomReset(Point2D p1, Point2D p2) {
		boolean retVal = false;
		if (p1 != null && p2 != null) {
			retVal = !(isChartDragZoom(p1, p2));
		} else {
			return false;
		}
		return retVal;
	}

	public static boolean isChartDragHorizontal(Point2D p1, Point2D p2) {
		boolean retVal = false;
		if (p1 != null && p2 != null) {
			Quadrents quad = Quadrents.getSwipeQuadrent(p1, p2);
			retVal = (quad == Quadrents.sLeft || quad == Quadrents.sRight);
		} else {
			return false;
		}
		return retVal;
	}
}
