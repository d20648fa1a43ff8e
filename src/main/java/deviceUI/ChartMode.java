/*
 * Names four chart modes: Unknown, Archive, LiveIdle and LiveStream.
 */
package deviceUI;

public enum ChartMode { Unknown, Archive, LiveIdle, LiveStream }
