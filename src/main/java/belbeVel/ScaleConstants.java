/*
 * Shared scale constants: NiceScale widens each axis end by the range times the decimal headroom,
 * 0.025.
 */
package belbeVel;

public class ScaleConstants {
    // Prevent Instantiation
    private ScaleConstants() {}

    public static final double HEADROOM_FACTOR_PERCENT = 2.5;  //2.5%
    public static final double HEADROOM_FACTOR_DECIMAL = 0.025;  //0.025
    public static final int DEFAULT_MAX_TICKS = 10;
}
