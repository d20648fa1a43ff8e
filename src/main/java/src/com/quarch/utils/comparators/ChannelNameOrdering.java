package src.com.quarch.utils.comparators;

// How channel names are ordered: alphabetically (by voltage for voltage names) or in the device's own order.
public enum ChannelNameOrdering {
	ALPHABETICAL_ORDERING, DEVICE_ORDERING;

	/**
	 * True only for ALPHABETICAL_ORDERING; DEVICE_ORDERING keeps the device's own order.
	 */
	public boolean isAlphabeticalOrdering() {
		return this == ALPHABETICAL_ORDERING;
	}
}
