/*
 * Names the sides, corners and centre of a rectangle, plus an unknown value.
 */
package belbeVel;

public enum Edges {
	 eUnk,
	 eTop,
	 eBottom,
	 eLeft,
	 eRight,
	 eTopLeft,
	 eBottomLeft,
	 eTopRight,
	 eBottomRight,
	 eCentre
}
