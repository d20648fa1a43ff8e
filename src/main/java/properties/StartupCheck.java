package properties;

/**
 * An event noticed during start-up (e.g. a WARNING that the log viewer could not be found), kept to be shown to the user.
 */
public class StartupCheck {
	private final String eventType;
	private final String message;
	private final String timeStamp;

	public StartupCheck(String eventType, String message, String timeStamp) {
		this.eventType = eventType;
		this.message = message;
		this.timeStamp = timeStamp;
	}

}
