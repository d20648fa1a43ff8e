package src.com.quarch.utils;

import java.util.Optional;

// Order of magnitude of a value, as chosen for the "multiplier" synthetic channel function.
public enum Magnitude {
	MEGA("Mega"), KILO("Kilo"), UNIT("Unit"), MILLI("Milli"), MICRO("Micro"), NANO("Nano");

	private final String displayName;

	private Magnitude(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	// the magnitude named by a function parameter (its display name, in any case), if any
	public static Optional<Magnitude> fromParameter(String parameter) {
		String trimmed = parameter.trim();
		for (Magnitude magnitude : values()) {
			if (magnitude.displayName.equalsIgnoreCase(trimmed))
				return Optional.of(magnitude);
		}
		return Optional.empty();
	}
}
