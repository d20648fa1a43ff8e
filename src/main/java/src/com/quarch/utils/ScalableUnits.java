/*
 * Describes a unit string such as "mV" as a one-character scale prefix from the z…Z table plus a
 * base unit, and derives scaled unit names from it. setBaseUnits splits the string and finds the
 * prefix's table index, which getUnitsStringFor and getUnitsList step upward from in thousands.
 * getUnitsList builds the divisor and number-format records, and the unitsList index then cycles
 * through a list supplied by setUnitsList. Copies carry the split state over field by field.
 */
package src.com.quarch.utils;

import java.util.ArrayList;

public class ScalableUnits {

	/**
	 * Ordered by powers of 1000; the empty string at index 7 is the unscaled entry, so each index
	 * step is a factor of 1000.
	 */
	private static final String unitModifiers[] = {"z", "a", "f", "p", "n", "u", "m", "", "k", "M", "G", "T", "P", "E", "Z"};
	/**
	 * Units whose first letter would otherwise be taken as a prefix: "Hz" would split into "H" +
	 * "z".
	 */
	private static final String peskyUnits[] = {"Hz", "VA"};
	private String units = "";
	private String shortUnits = "";
	/**
	 * Equals unitModifiers.length (15) when the first character is not a known prefix; any nonzero
	 * step then gives "?" and getUnitsList returns an empty list.
	 */
	private int initialUnitsModifierIdx;
	private String unitsBase;
	private String initialUnitsModifier;
	private boolean isCalculatedValue = false;
	private double maxDivisor = 1;
	private ArrayList<UnitsFormatRecord> unitsList;
	private int unitsListIdx = 0;
	private boolean usePrefixStr = true;
	
	

	public static final String typeDigitalSpecifierString = "(Digital)";
	public static final String typeDigitalString = "D";
	
	public ScalableUnits() {
		init("?");
	}

	public ScalableUnits(String baseUnits) {
		init(baseUnits);
	}

	public ScalableUnits(final String baseUnits, double maxDivisor) {
		setMaxDivisor(maxDivisor);
		
		// A divisor of 1 or less allows no scaling, so no prefix string is used.
		if (maxDivisor <= 1)
			this.setUsePrefixStr(false);

		init(baseUnits);
	}

	public ScalableUnits(ScalableUnits scalableUnits) {
		initFrom(scalableUnits);
	}
	
	public ScalableUnits(ScalableUnits scalableUnits, boolean isCalculatedValue) {
		initFrom(scalableUnits);
		setCalculatedValue(isCalculatedValue);
	}
	
	public ScalableUnits copy() {
		return null;
	};

	private void initFrom(ScalableUnits scalableUnits) {
		setUnits(scalableUnits.getUnits());
		setShortUnits(scalableUnits.getShortUnits());
		setMaxDivisor(scalableUnits.getMaxDivisor());

		unitsBase = scalableUnits.unitsBase;
		initialUnitsModifierIdx = scalableUnits.initialUnitsModifierIdx;
		initialUnitsModifier = scalableUnits.initialUnitsModifier;
		this.setCalculatedValue(scalableUnits.isCalculatedValue());
		this.setUsePrefixStr(scalableUnits.isUsePrefixStr());
	}

	private void init(final String baseUnits) {
		this.setUnits(baseUnits);
		this.setBaseUnits(this.getUnits());
	}

	public boolean isPeskyUnits(String units) {
		String lowerCaseUnits = units.toLowerCase();

		for (String pUnits : peskyUnits) {
			if (pUnits.toLowerCase().equals(lowerCaseUnits))
				return true;
		}
		
		return false;
	}
	public void setBaseUnits(final String units) {
		this.initialUnitsModifier = "";

		// Single-character units, and the pesky ones, keep the whole string as the base with no
		// prefix; for example "mV" gives prefix "m", base "V", index 6, while "V" gives index 7.
		if (units.length() > 1 && !isPeskyUnits(units)) {
			this.initialUnitsModifier = units.substring(0, 1);
			this.unitsBase = units.substring(1);
		} else {
			this.unitsBase = units;
		}
		
		for (this.initialUnitsModifierIdx = 0; this.initialUnitsModifierIdx < unitModifiers.length; this.initialUnitsModifierIdx++) {
			if (unitModifiers[this.initialUnitsModifierIdx].equals(this.initialUnitsModifier)) {
				break;
			}
		}
	}

	/**
	 * Returns how many thousand-steps to move up from the initial prefix, capped at 5; anything
	 * under 1000, including negative values, gives 0. Non-finite values give 1.
	 */
	public static int getUnitModifier(double scaleFactor) {
		int unitModifier = 0;
		
		if (Double.isFinite(scaleFactor)) {
			if (scaleFactor >= 1e15) {
				unitModifier = 5;
			} else if (scaleFactor >= 1e12) {
				unitModifier = 4;
			} else if (scaleFactor >= 1e9) {
				unitModifier = 3;
			} else if (scaleFactor >= 1e6) {
				unitModifier = 2;
			} else if (scaleFactor >= 1e3) {
				unitModifier = 1;
			}
		} else {
			unitModifier = 1;
		}
		
		return unitModifier;
	}

	public int getInitialUnitsModifierIdx() {
		return initialUnitsModifierIdx;
	}

	public String getInitialUnitsModifier() {
		return initialUnitsModifier;
	}

	public String getUnitsBase() {
		return unitsBase;
	}

	private String getUnitsModifierString(int unitModifier) {
		String retVal = "?";
		// Steps past "Z" give "?" rather than going out of the table's bounds.
		if ((initialUnitsModifierIdx + unitModifier) < unitModifiers.length) {
			retVal = unitModifiers[initialUnitsModifierIdx + unitModifier];
		}
		return retVal;
	}
	
	public String getUnitsStringFor(int unitModifier) {
		if (unitModifier != 0) {
			String modifier = getUnitsModifierString(unitModifier);
			return modifier + unitsBase;
		}

		return initialUnitsModifier + unitsBase; 
	}
	
	/**
	 * For base "V" with no prefix, 2500.0 gives step 1, index 8 and "kV", while 999 keeps "V".
	 */
	public String getUnitsStringFor(double value) { 
		int unitModifier = 0;

		unitModifier = getUnitModifier(value);
		if (unitModifier != 0) {
			String modifier = getUnitsModifierString(unitModifier);
			return modifier + unitsBase;
		}

		return initialUnitsModifier + unitsBase; 
	}

	public String getUnits() {
		return units;
	}

	public boolean isTypeDigital = false;
	
	public void setUnits(final String units) {
		// Either spelling of the digital marker sets the flag, so every path that changes units
		// goes through here.
		this.isTypeDigital = (units.equals(typeDigitalSpecifierString)) || (units.equals(typeDigitalString));
		this.units = units;
	}

	public String getShortUnits() {
		return shortUnits;
	}

	public void setShortUnits(final String shortUnits) {
		this.shortUnits = shortUnits;
	}

	/**
	 * Unlike setBaseUnits, the whole string becomes the base with no prefix split, so "Hz" or "mV"
	 * stay intact with index 7.
	 */
	public void forceBaseUnits(final String baseUnitsStr) {
		setUnits(baseUnitsStr);
		resetInitialUnitsModifier();
		
		unitsBase = baseUnitsStr;
	}
	
	private void resetInitialUnitsModifier() {
		int i = 0;
		
		// Stops at the index of the empty (unscaled) modifier
		for (initialUnitsModifierIdx = 0; initialUnitsModifierIdx < unitModifiers.length; initialUnitsModifierIdx++) {
			if (!unitModifiers[i].isEmpty()) {
				i++;
			} else {
				break;
			}
		}
		
		initialUnitsModifier = "";
		unitsBase = "";
	}

	public boolean isCalculatedValue() {
		return isCalculatedValue;
	}

	public void setCalculatedValue(boolean isCalculatedValue) {
		this.isCalculatedValue = isCalculatedValue;
	}

	/**
	 * One record per thousand-step from the initial prefix while the divisor stays at or below
	 * maxDivisor. For base "A" and 1e6 this gives "A"/1/"#,##0", then "kA"/1000 and "MA"/1e6, both
	 * "#,##0.000".
	 */
	public ArrayList<UnitsFormatRecord> getUnitsList(double maxDivisor) {
		ArrayList<UnitsFormatRecord> retVal = new ArrayList<UnitsFormatRecord>();

		double divisor = 1;
		int modifierIdx = initialUnitsModifierIdx;
		String formatStr;
		if (isCalculatedValue()) {
			formatStr = getFormatString(true, 3);		// calculated values always have three decimal points
		} else {
			formatStr = getFormatString(true, 0);		// other values start with no decimal points
		}

		while (divisor <= maxDivisor) {
			UnitsFormatRecord ufr = null;
			if (modifierIdx >= unitModifiers.length) {
				break;
			}

			ufr = new UnitsFormatRecord(unitModifiers[modifierIdx] + unitsBase, divisor, formatStr);
			// Only the first, undivided record of a non-calculated value stays integer; every
			// later record gets three decimals.
			if (divisor == 1.0 && !isCalculatedValue()) {
				formatStr = getFormatString(true, 3);	// divisors above 1 use three decimal points
			}
			retVal.add(ufr);
			divisor *= 1000;
			modifierIdx++;
		}

		return retVal;
	}

	public static String getFormatString(boolean useThousandSeparator, int decimalPlaces) {
		String lhs = "0";
		String rhs = "";

		if (useThousandSeparator) {
			lhs = "#,##" + lhs;
		}

		// The char array starts as NULs, which are replaced with "0": 3 gives ".000", and 0 or
		// less gives no decimal part.
		if (decimalPlaces > 0)
			rhs = "." + new String(new char[decimalPlaces]).replace("\0", "0");

		return lhs + rhs;
	}
	
	public ArrayList<UnitsFormatRecord> getUnitsList() {
		// A max divisor of 0 or 1 falls back to 1e9, giving up to four records (1 to 1e9).
		if (maxDivisor != 0) {
			if (maxDivisor == 1) {
				return this.getUnitsList(1e9);
			} else {
				return this.getUnitsList(maxDivisor);
			}
		}
		else
			return this.getUnitsList(1e9);
	}

	public double getMaxDivisor() {
		return maxDivisor;
	}

	public void setMaxDivisor(double maxDivisor) {
		this.maxDivisor = maxDivisor;
	}
	

	public void setUnitsList(final ArrayList<UnitsFormatRecord> unitsList) {
		this.unitsList = unitsList;
	}

	public int getUnitsListIdx() {
		return unitsListIdx;
	}

	public void setUnitsListIdx(final int unitsListIdx) {
		this.unitsListIdx = unitsListIdx;
	}
	
	/**
	 * Wraps to 0 past the end; the list must already have been set through setUnitsList.
	 */
	public void incUnitsListIdx() {
		unitsListIdx++;
		if (unitsListIdx >= unitsList.size())
			unitsListIdx = 0;
	}
	
	public void decUnitsListIdx() {
		unitsListIdx--;
		// Wraps to the last entry below 0.
		if (unitsListIdx < 0)
			unitsListIdx = unitsList.size() - 1;
	} 

	public void setUsePrefixStr(boolean usePrefixStr) {
		this.usePrefixStr = usePrefixStr;
	}

	public void setInitialUnitsModifierIdx(int initialUnitsModifierIdx) {
		this.initialUnitsModifierIdx = initialUnitsModifierIdx;
	}

	public void setInitialUnitsModifier(String initialUnitsModifier) {
		this.initialUnitsModifier = initialUnitsModifier;
	}

	public boolean isUsePrefixStr() {
		return usePrefixStr;
	}

	/**
	 * Keeps only digits, '.' and '-': "12.5 mV" gives "12.5", so the prefix scale is lost and is
	 * not applied to the number.
	 */
	public static String removeUnits(String string) {
		String str = string.replaceAll("[^\\d.-]", "");
		
		return str;
	}

}
