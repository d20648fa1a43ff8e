package src.com.quarch.utils;

// Debug message output, switched on from the command line (-featuredebug ON, -devdebug ON).
// Feature debug turns on the general debug messages; dev debug turns on those and the developer messages.
public final class DebugUtil {
	private static volatile boolean enableFeatureDebug = false;
	private static volatile boolean enableDevDebug = false;

	public static boolean isEnableDebug() {
		return enableFeatureDebug || enableDevDebug;
	}

	public static boolean isEnableDevDebug() {
		return enableDevDebug;
	}

	public static void setEnableFeatureDebug(boolean enable) {
		enableFeatureDebug = enable;
	}

	public static void setEnableDevDebug(boolean enable) {
		enableDevDebug = enable;
	}

	public static void debugMsg(String msg) {
		if (isEnableDebug())
			System.out.print(msg);
	}

	public static void debugMsgln(String msg) {
		if (isEnableDebug())
			System.out.println(msg);
	}

	public static void devDebugMsgln(String msg) {
		if (isEnableDevDebug())
			System.out.println(msg);
	}
}
