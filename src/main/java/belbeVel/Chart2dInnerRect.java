/*
 * Derives the plot rectangle inside an outer chart size by subtracting fixed paddings, a title
 * height, an X axis scale height and left and right Y axis scale widths. initialise stores the
 * sizes and calculate turns them into top, left, right, bottom, width and height, each offset by
 * half a pixel. Any change to the outer width or height, or to the axis widths, recalculates at
 * once, and getBoundingBox exposes the result.
 */
package belbeVel;

import javafx.geometry.BoundingBox;

public class Chart2dInnerRect {
	private double top;
	private double left;
	private double right;
	private double bottom;
	private double width;
	private double height;
	private double outerWidth;
	private double outerHeight;
	private int xAxisScaleHeight = 15;
	private int letfYAxisScaleWidth = 60;
	private int rightYAxisScaleWidth = 0;
	private int topTitleHeight = 15;
	private int topPadding = 12;
	private int leftPadding = 5;
	private int rightPadding = 5;
	private int bottomPadding = 15;

	private boolean intialised = false;
	private double prevHeight;

	public Chart2dInnerRect() {
	}

	public Chart2dInnerRect(double width, double height, double yAxesWidth, boolean noLabeleArea) {
		initialise(width, height, yAxesWidth, noLabeleArea);
		calculate();
	}

	/**
	 * Passing noLabeleArea as true sets the scale and title heights to 10 and the left axis width
	 * to 0. A later call with false does not restore the earlier values. Each setOuter call runs
	 * calculate, and so does the caller afterwards.
	 */
	public void initialise(double width, double height, double yAxesWidth, boolean noLabeleArea) {
		setOuterWidth(width);
		setOuterHeight(height);
		this.letfYAxisScaleWidth = (int) yAxesWidth;
		if (noLabeleArea) {
			xAxisScaleHeight = 10;
			letfYAxisScaleWidth = 0;
			topTitleHeight = 10;
		}
		setIntialised(true);
	}

	/**
	 * For an outer size of 400 by 300, a left width of 60 and a right width of 0: top is 12 + 15 +
	 * 0.5 = 27.5, left is 65.5, right is 395.5, bottom is (int)(300 - 30) + 0.5 = 270.5, width is
	 * 330.5 and height is 243.
	 */
	private void calculate() {
		setTop(getTopPadding() + topTitleHeight + 0.5);
		setLeft(getLeftPadding() + getLeftYAxisScaleWidth() + 0.5);
		setRight((int) (getOuterWidth() - getRightPadding() - getRightYAxisScaleWidth()) + 0.5);
		setBottom((int) (getOuterHeight() - (getBottomPadding() + getxAxisScaleHeight())) + 0.5);
		setWidth((int) (getOuterWidth() - getRightPadding() - (getLeftPadding() + getLeftYAxisScaleWidth() + getRightYAxisScaleWidth())) + 0.5);
		setHeight(getBottom() - getTop());
	}

	public void recalculate(double width, double height, double yAxesWidth, boolean noLabeleArea) {
		initialise(width, height, yAxesWidth, noLabeleArea);
		calculate();
	}

	/**
	 * Uses the 3D BoundingBox constructor, with minZ and depth both set to -1.
	 */
	public BoundingBox getBoundingBox() {
		return new BoundingBox(getLeft(), getTop(), -1, getWidth(), getHeight(), -1);
	}

	private int getxAxisScaleHeight() {
		return xAxisScaleHeight;
	}

	private int getLeftYAxisScaleWidth() {
		return letfYAxisScaleWidth;
	}

	/**
	 * Expects at least two entries: index 0 is the left axis width and index 1 is the right, each
	 * truncated to int.
	 */
	public void setyAxisScaleWidth(double[] yAxisScaleWidth) {
		this.letfYAxisScaleWidth = (int) yAxisScaleWidth[0];
		this.rightYAxisScaleWidth = (int) yAxisScaleWidth[1];
		calculate();
	}

	private int getRightYAxisScaleWidth() {
		return rightYAxisScaleWidth;
	}

	private int getTopPadding() {
		return topPadding;
	}

	public int getLeftPadding() {
		return leftPadding;
	}

	public int getRightPadding() {
		return rightPadding;
	}

	private int getBottomPadding() {
		return bottomPadding;
	}

	/**
	 * The inner size leaves a 2-pixel margin inside the computed width and height.
	 */
	public double getInnerWidth() {
		return getWidth() - 2;
	}

	public double getInnerHeight() {
		return getHeight() - 2;
	}

	public boolean isIntialised() {
		return intialised;
	}

	private void setIntialised(boolean intialised) {
		this.intialised = intialised;
	}

	public double getTop() {
		return top;
	}

	private void setTop(double top) {
		this.top = top;
	}

	public double getLeft() {
		return left;
	}

	private void setLeft(double left) {
		this.left = left;
	}

	public double getRight() {
		return right;
	}

	private void setRight(double right) {
		this.right = right;
	}

	public double getBottom() {
		return bottom;
	}

	private void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public double getWidth() {
		return width;
	}

	private void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * calculate runs several times per initialise, so prevHeight holds the height from the
	 * calculation just before, not necessarily the previous layout.
	 */
	private void setHeight(double height) {
		setPrevHeight(this.height);
		this.height = height;
	}

	public double getOuterWidth() {
		return outerWidth;
	}

	public void setOuterWidth(double value) {
		this.outerWidth = value;
		calculate();
	}

	public double getOuterHeight() {
		return outerHeight;
	}

	public void setOuterHeight(double value) {
		this.outerHeight = value;
		calculate();
	}

	public double getPrevHeight() {
		return prevHeight;
	}

	private void setPrevHeight(double prevHeight) {
		this.prevHeight = prevHeight;
	}

}
