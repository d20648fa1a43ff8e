package properties;

/**
 * An event noticed during start-up (e.g. a WARNING that the log viewer could not be found); nothing reads its details, so it keeps none.
 */
public class StartupCheck {

	public StartupCheck(String eventType, String message, String timeStamp) {
	}

}
