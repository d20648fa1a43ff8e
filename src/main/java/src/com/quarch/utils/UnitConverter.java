package src.com.quarch.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Pair;

/**
 * Converts values between units of the same kind (time, voltage, current, power), e.g. 100uS to 0.1mS.
 * Strings such as "100uS" are split into their number ("100") and their unit ("uS").
 */
public final class UnitConverter {

	/**
	 * the kind of quantity a unit measures
	 */
	public static enum UnitType {
		TIME, VOLTAGE, CURRENT, POWER, DIGITAL, UNKNOWN;

		/**
		 * the kind of the unit named by a string, e.g. "mS" is TIME
		 */
		public static UnitType unitType(String unit) {
			return Unit.makeUnit(unit).unitType;
		}
	}

	/**
	 * a unit, with its kind and its multiplier per base unit of that kind (1 mS = 1/1000 S: multiplier 1000)
	 */
	public static enum Unit {
		nS(UnitType.TIME, 1000 * 1000 * 1000, "nS", "nS"),
		uS(UnitType.TIME, 1000 * 1000, "uS", "uS"),
		mS(UnitType.TIME, 1000, "mS", "mS"),
		S(UnitType.TIME, 1, "S", "s"),
		nV(UnitType.VOLTAGE, 1000 * 1000 * 1000, "nV", "nV"),
		uV(UnitType.VOLTAGE, 1000 * 1000, "uV", "uV"),
		mV(UnitType.VOLTAGE, 1000, "mV", "mV"),
		V(UnitType.VOLTAGE, 1, "V", "V"),
		nA(UnitType.CURRENT, 1000 * 1000 * 1000, "nA", "nA"),
		uA(UnitType.CURRENT, 1000 * 1000, "uA", "uA"),
		mA(UnitType.CURRENT, 1000, "mA", "mA"),
		A(UnitType.CURRENT, 1, "A", "A"),
		nW(UnitType.POWER, 1000 * 1000 * 1000, "nW", "nW"),
		uW(UnitType.POWER, 1000 * 1000, "uW", "uW"),
		mW(UnitType.POWER, 1000, "mW", "mW"),
		W(UnitType.POWER, 1, "W", "W"),
		D(UnitType.DIGITAL, 1, ScalableUnits.typeDigitalString, ScalableUnits.typeDigitalString),
		UNKNOWN(UnitType.UNKNOWN, 1, "", "");

		private final UnitType unitType;
		private final int multiplier;
		private final String unit;
		private final String formatted;

		private Unit(UnitType unitType, int multiplier, String unit, String formatted) {
			this.unitType = unitType;
			this.multiplier = multiplier;
			this.unit = unit;
			this.formatted = formatted;
		}

		/**
		 * the unit as a string, e.g. "uS"
		 */
		public String getUnit() {
			return unit;
		}

		/**
		 * the unit as shown to the user: seconds as "s", the others as their unit string
		 */
		public String formatted() {
			return formatted;
		}

		public boolean is_nS() {
			return this == nS;
		}

		public boolean is_uS() {
			return this == uS;
		}

		public boolean is_mS() {
			return this == mS;
		}

		public boolean is_S() {
			return this == S;
		}

		/**
		 * the unit named by a string, in any case ("us", "uS", "\u00B5s" are all uS); UNKNOWN when none is
		 */
		public static Unit makeUnit(String unit) {
			String trimmed = unit.trim().replace('\u00B5', 'u');
			for (Unit u : values()) {
				if (u != UNKNOWN && u.unit.equalsIgnoreCase(trimmed))
					return u;
			}
			return UNKNOWN;
		}

		/**
		 * the unit of a kind with the given multiplier per base unit, e.g. (TIME, 1000) is mS; UNKNOWN when none is
		 */
		public static Unit makeUnit(UnitType unitType, int multiplier) {
			for (Unit u : values()) {
				if (u != UNKNOWN && u.unitType == unitType && u.multiplier == multiplier)
					return u;
			}
			return UNKNOWN;
		}
	}

	// a leading number: sign, digits, decimal point and exponent
	private static final Pattern NUMBER = Pattern.compile("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	private Unit baseUnit;

	public UnitConverter(String baseUnit) {
		this(Unit.makeUnit(baseUnit));
	}

	public UnitConverter(Unit baseUnit) {
		this.baseUnit = baseUnit;
	}

	public Unit getBaseUnit() {
		return baseUnit;
	}

	public void setBaseUnit(Unit baseUnit) {
		this.baseUnit = baseUnit;
	}

	public boolean isTime(Unit unit) {
		return unit.unitType == UnitType.TIME;
	}

	public boolean isVoltage(Unit unit) {
		return unit.unitType == UnitType.VOLTAGE;
	}

	public boolean isCurrent(Unit unit) {
		return unit.unitType == UnitType.CURRENT;
	}

	public boolean isPower(Unit unit) {
		return unit.unitType == UnitType.POWER;
	}

	public boolean isDigital(Unit unit) {
		return unit.unitType == UnitType.DIGITAL;
	}

	/**
	 * converts a value in the given unit to this converter's base unit, by the two units' multipliers
	 * @return the converted value and the base unit
	 */
	public Pair<Double, Unit> convertToBaseUnits(double value, Unit unit) {
		double converted = value * baseUnit.multiplier / unit.multiplier;
		return new Pair<Double, Unit>(converted, baseUnit);
	}

	/**
	 * converts a value and unit string, e.g. "100uS", to this converter's base unit
	 * @return the converted value and the base unit, or null when the string holds no number, no known
	 * unit, or a unit of another kind than the base unit
	 */
	public Pair<Double, Unit> convertToBaseUnits(String valueUnit) {
		Pair<Double, Unit> split = valueUnit(valueUnit);
		if (split == null || split.getValue() == Unit.UNKNOWN || split.getValue().unitType != baseUnit.unitType)
			return null;
		return convertToBaseUnits(split.getKey(), split.getValue());
	}

	/**
	 * converts a value and unit string, e.g. "100uS", to this converter's base unit and returns only the value
	 */
	public double convertToBaseUnits_ValueOnly(String valueUnit) {
		return convertToBaseUnits(valueUnit).getKey();
	}

	/**
	 * splits a value and unit string, e.g. "3.3V", into its value and unit
	 * @return the value and the unit (UNKNOWN when not known), or null when the string holds no number
	 */
	public static Pair<Double, Unit> valueUnit(String valueUnit) {
		String number = removeUnits(valueUnit);
		if (number.isEmpty())
			return null;
		return new Pair<Double, Unit>(Double.parseDouble(number), Unit.makeUnit(removeNumber(valueUnit)));
	}

	/**
	 * true when the two values are the same quantity, e.g. 1mS and 1000uS
	 */
	public static boolean isSame(double value1, Unit unit1, double value2, Unit unit2) {
		double value2InUnit1 = value2 * unit1.multiplier / unit2.multiplier;
		return Math.abs(value1 - value2InUnit1) <= 1e-9 * Math.max(Math.abs(value1), Math.abs(value2InUnit1));
	}

	/**
	 * the number at the start of a string, e.g. "100" from "100uS"; empty when there is none
	 */
	public static String removeUnits(String valueUnit) {
		Matcher matcher = NUMBER.matcher(valueUnit);
		if (!matcher.find())
			return "";
		return matcher.group().trim();
	}

	/**
	 * the string without its leading number, e.g. "uS" from "100uS"
	 */
	public static String removeNumber(String valueUnit) {
		Matcher matcher = NUMBER.matcher(valueUnit);
		if (!matcher.find())
			return valueUnit.trim();
		return valueUnit.substring(matcher.end()).trim();
	}

	/**
	 * the number at the start of a string as a whole number, e.g. "1500" from "1500.7mV"
	 * @throws NumberFormatException when the string does not start with a number
	 */
	public static String removeUnitsAndToInteger(String valueUnit) throws NumberFormatException {
		return Integer.toString((int) Double.parseDouble(removeUnits(valueUnit)));
	}
}
