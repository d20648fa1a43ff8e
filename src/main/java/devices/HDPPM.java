/*
 * Fixed limits for the 5 V and 12 V rails; each power limit equals its voltage limit times its
 * current limit.
 */
package devices;

public class HDPPM {

    public static final int max5VoltsmV = 6000;
    public static final int max5VCurrentmA = 13000;
    public static final int max12VoltsmV = 14400;
    public static final int max12VCurrentmA = 13000;

    public static final int max12VPowermW = 187200;
    public static final int max5VPowermW = 78000;
}
