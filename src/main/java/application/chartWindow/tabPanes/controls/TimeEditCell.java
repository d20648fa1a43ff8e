package application.chartWindow.tabPanes.controls;

import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Edit cell for times written as digits followed by a unit, e.g. "100ms", "5us" or "2s".
 */
public class TimeEditCell<S, T> extends EditCell<S, T> {

	private static final List<String> validTimeSpecifiers = Arrays.asList("us", "ms", "s");
	private static final List<Character> validTimeAlphaChars = Arrays.asList('u', 'm', 's');

	private final int defaultTimeSpecifierIndex = 1; // default is ms

	public TimeEditCell(final StringConverter<T> converter) {
		super(converter);
		validateOnCommit = true;
	}
	
	@Override
	public void testVetoTextChange(String oldValue, String newValue) {

		// Allows only digits and the letters u, m, s in any case. Letter order is not checked
		// here, so "s5m" passes until full validation.
		for (int i = 0; i < newValue.length(); i++) {
			if (!Character.isDigit(newValue.charAt(i))) {
				// if valid time character letter then allow else reject edit
				boolean charOkay = false;
				for (Character ch : validTimeAlphaChars) {
					if (Character.toLowerCase(ch) == Character.toLowerCase(newValue.charAt(i))) {
						charOkay = true;
						break;
					}
				}
				if(!charOkay) {
					// reject input character
					setTextFieldText(oldValue);
					notifyBadCharacter(false);
					return;
				}
			}
		}

		// remove leading zeros
		String s = newValue;
		// Strips leading zeros but keeps at least one character: "007ms" becomes "7ms", "0" stays
		// "0".
		while (s.length() > 1 && s.charAt(0) == '0') {
			s = s.substring(1);
		}
		setTextFieldText(s);
	}
	
	// override the validator method
	@Override
	public boolean isFullyValid() {
		return fullValidateTimeSpecifier();
	}
	
	/**
	 * True only if one unit ends the text and starts at the first non-digit. All-digit text like
	 * "500" has no unit and fails.
	 */
	private boolean fullValidateTimeSpecifier() {
		String value = getTextField().getText().toLowerCase();
		int valueLen = value.length();

		// need to find the first index from left side that isn't a digit
		int firstNoneDigit = 0;
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				firstNoneDigit = i;
				break;
			}
		}
		// now find the index of the specifier and return true if followed to end of string
		for (String timeS : validTimeSpecifiers) {
			final int pos = value.indexOf(timeS.toLowerCase());
			if (pos != -1 && pos + timeS.length() == valueLen) {
				// Returns at the first unit found at the end without trying the others: "5ums"
				// matches "ms" at 2, but the first non-digit is at 1, so false.
				if (pos == firstNoneDigit) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	public static <S> TimeEditCell<S, String> createStringEditCell() {
		return new TimeEditCell<S, String>(new DefaultStringConverter());
	}
	
	/**
	 * Digits must come before letters. One unit letter must end in "s"; two must end in "us" or
	 * "ms". Empty text gives false.
	 */
	public static boolean validate(String time) {

		// first check valid characters
		int count = 0;
		boolean haveAlpha = false;
		for (int i = 0; i < time.length(); i++) {
			if (Character.isDigit(time.charAt(i))) {
				// if we have a digit after a alpha then return false
				if (haveAlpha) {
					return false;
				}
			} else {
				haveAlpha = true;
				// check time alpha chars
				for (int j = 0; j < validTimeAlphaChars.size(); j++) {
					Character ch = validTimeAlphaChars.get(j);
					if (Character.toLowerCase(ch) == Character.toLowerCase(time.charAt(i))) {
						count += 1;
					}
				}
			}
		}

		if (count == 1 && time.toLowerCase().endsWith(validTimeSpecifiers.get(2).toLowerCase())) {
			return true;
		}
		else if (count == 2 && time.toLowerCase().endsWith(validTimeSpecifiers.get(0).toLowerCase())) {
			return true;
		}
		else if (count == 2 && time.toLowerCase().endsWith(validTimeSpecifiers.get(1).toLowerCase())) {
			return true;
		}

		return false;
	}
	
}
