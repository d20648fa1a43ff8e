package src.com.quarch.utils;

import java.text.DecimalFormat;

import javafx.util.Pair;

import src.com.quarch.utils.UnitConverter.Unit;
import src.com.quarch.utils.UnitConverter.UnitType;

/**
 * Holds a value with its Unit and renders it as text. Decimal output is rounded to
 * numberDecimalPlaces (default 3), unless asInt makes it whole.
 */
public final class ValueUnit {
	private double value;
	private Unit unit;
	private int numberDecimalPlaces = 3; // this will determine how accurate an converted value is.
	private boolean asInt = false; // if set, the value is shown as an integer

	public ValueUnit(String value, String unit) {
		this.value = Double.parseDouble(value);
		this.unit = Unit.makeUnit(unit);
	}

	public ValueUnit(double value, String unit) {
		this.value = value;
		this.unit = Unit.makeUnit(unit);
	}

	public ValueUnit(int value, String unit) {
		this.value = value;
		this.unit = Unit.makeUnit(unit);
	}

	public ValueUnit(String value, Unit unit) {
		this.value = Double.parseDouble(value);
		this.unit = unit;
	}

	public ValueUnit(double value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	public ValueUnit(int value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public int getNumberDecimalPlaces() {
		return numberDecimalPlaces;
	}

	/**
	 * Only 1 to 6 is accepted. Anything else throws, and the current setting stays unchanged.
	 */
	public void setNumberDecimalPlaces(int numberDecimalPlaces) throws IllegalArgumentException {
		if (numberDecimalPlaces <= 0)
			throw new IllegalArgumentException("numberDecimalPlaces should be > 0");
		
		if(numberDecimalPlaces > 6)
			throw new IllegalArgumentException("numberDecimalPlaces valid range [1:6]");
		
		this.numberDecimalPlaces = numberDecimalPlaces;
	}

	public boolean isAsInt() {
		return asInt;
	}

	public void setAsInt(boolean asInt) {
		this.asInt = asInt;
	}

	public String valueToString() {
		String str;
		// The cast truncates toward zero instead of rounding: 2.9 gives "2" and -2.9 gives "-2".
		if (asInt)
			str = Integer.toString((int) value);
		else
			str = Double.toString(valueToDouble());

		return str;
	}

	public int valueToInt() {
		return (int) value;
	}

	private double valueToDouble() {
		// Rounds half up. With 3 places the factor is 1000, so 1.23456 becomes round(1234.56) =
		// 1235, and 1235 / 1000 = 1.235.
		double factor = Math.pow(10.0, numberDecimalPlaces);

		double d = Math.round(value * factor) / factor;

		return d;
	}

	// Unit - convert to a string (e.g. "ms")
	public String unitToString() {
		return this.unit.toString();
	}

	// entire, value + unit returned as a string
	public String valueUnit() {
		String str;
		if (asInt) {
			str = valueToInt() + this.unit.getUnit();
		} else {
			str = valueToDouble() + this.unit.getUnit();
		}

		return str;
	}

	// returns a new ValueUnit holding the given value converted
	// to the base units of the given unit.
	public ValueUnit toThisUnit(double value, String unit) {
		Unit u = Unit.makeUnit(unit);
		UnitConverter uc = new UnitConverter(unit);
		Pair<Double, Unit> converted = uc.convertToBaseUnits(value, u);

		return new ValueUnit(converted.getKey().doubleValue(), converted.getValue().getUnit());
	}

	public ValueUnit toThisUnit(int value, String unit) {
		return toThisUnit((double) value, unit);
	}

	public ValueUnit toThisUnit(ValueUnit valueUnit) {
		return toThisUnit(valueUnit.getValue(), valueUnit.getUnit().getUnit());
	}

	//method 'reduces' the value in this ValueUnit so that it's easy to read for humans only.
	//for example, 0.00123 will print out as formatedValue() = 1.23 and the Unit would 
	//have it's multiplier incremented by 1000.
	public String formattedValue() {
		//reduce this thing and throw away the Unit.
		Pair<Double, String> pair = reduce(value, unit.getUnit());
		String str = formatDouble(pair.getKey());
		return str;
	}
	
	public String formattedValueUnit() {
		Pair<Double, String> pair = reduce(value, unit.getUnit());
		String valueFormatted = formatDouble(pair.getKey());
		String str = valueFormatted + pair.getValue();
		return str;
	}
	
	public String formattedUnit() {
			
		//reduce this thing and throw away the value.
		Pair<Double, String> pair = reduce(value, this.unit.getUnit());
		String unit = pair.getValue();
		UnitConverter uc = new UnitConverter(unit);
		return uc.getBaseUnit().formatted();
	}
	
	//formats the double with up to numberDecimalPlaces decimals.
	private String formatDouble(double number) {
		
		// Whole numbers are printed with no decimal point, whatever asInt is set to.
		if(Utilities.isInteger(number)) {
			String s = String.valueOf( (int) number);
			return s;
		}
					
		if (this.asInt) {
			String s = String.valueOf( (int) number);
			return s;
		}
			
		// With 3 places the pattern is "#.###", so 1.23456 gives "1.235" and 1.5 gives "1.5".
		// Trailing zeros are dropped.
		StringBuilder sb = new StringBuilder("#.");
		for (int i = 0; i < this.numberDecimalPlaces; i++)
			sb.append("#");
		
		String pattern = sb.toString();
		
		DecimalFormat df = new DecimalFormat(pattern);
		String formatted = df.format(number);
		
		return formatted;
	}
	
	/**
	 * Converts to nS, then steps up by 1000 while the value is at least 1000, giving 1, 1e3, 1e6
	 * or 1e9. For example, 2,500,000 nS gives 1,000,000. The result never goes above 1e9, and
	 * values below 1000, including negatives, give 1.
	 */
	public int muliplierRelativeToNS() {
		
		UnitConverter uc = new UnitConverter(Unit.nS);
		Pair<Double, Unit> timeNS = uc.convertToBaseUnits(value, unit);
		double newValue = timeNS.getKey();
		
		int multiplier = 1;

		if (newValue >= 1000) {
			newValue /= 1000;
			multiplier = 1000;
		}

		if (newValue >= 1000) {
			newValue /= 1000;
			multiplier = 1000 * 1000;
		}

		if (newValue >= 1000) {
			newValue /= 1000;
			multiplier = 1000 * 1000 * 1000;
		}
		
		return multiplier;
	}

	
	//returns the value and unit that is reduced to more human readable format.
	//example, 1000000ns => 1ms
	//double is the value, string is "unit", i.e. ms, s
	public static Pair<Double, String> reduce(double value, String units) {
	
		Unit unit = Unit.makeUnit(units);
		
		UnitConverter uc = new UnitConverter(Unit.nS);
		Pair<Double, Unit> timeNS = uc.convertToBaseUnits(value, unit);
		double newValue = timeNS.getKey();
		
		// The multiplier runs downward here: 1e9 for small nS values, and 1 once the value reaches
		// 1e9 nS. For example, 1,000,000 nS becomes 1.0 with multiplier 1000. Only the multiplier
		// changes, because the unit type always comes from the input string.
		int multiplier = 1000 * 1000 * 1000;

		if (newValue >= 1000) {
			newValue /= 1000;
			multiplier = 1000 * 1000;
		}

		if (newValue >= 1000) {
			newValue /= 1000.0;
			multiplier = 1000;
		}

		if (newValue >= 1000) {
			newValue /= 1000.0;
			multiplier = 1;
		}
		
		UnitType unitType = UnitType.unitType(units);
		Unit unitReduced = Unit.makeUnit(unitType, multiplier);
		
		//finally, return the reduced value and unit string. 
			
		Pair<Double, String> pair = new Pair<Double, String>(newValue, unitReduced.getUnit());
		return pair;
	}
	
	//returns the value and unit that is reduced to more human readable format.
	//example, unit expansion, i.e. 0.0001 => 100us, 1e-7 => 100nS
	//returns the new value and the new unit.
	public static Pair<Double,String> expand(double value, String units) {
		
		Unit unit = Unit.makeUnit(units);
		
		UnitConverter uc = new UnitConverter(Unit.S);
		Pair<Double, Unit> timeNS = uc.convertToBaseUnits(value, unit);
		double newValue = timeNS.getKey();
		
		
		int multiplier = 1;

		// The test is <= 1.0, so exactly 1 S is also expanded, to 1000 with multiplier 1000.
		// 0.0001 S becomes 100 with multiplier 1e6. Zero or a negative value steps all three times
		// and ends at multiplier 1e9.
		if (newValue <= 1.0) {
			newValue *= 1000.0;
			multiplier = 1000;
		}

		if (newValue <= 1.0) {
			newValue *= 1000.0;
			multiplier = 1000 * 1000;
		}

		if (newValue <= 1.0) {
			newValue *= 1000.0;
			multiplier = 1000 * 1000 * 1000;
		}
		
		UnitType unitType = UnitType.unitType(units);
		Unit unitExpanded = Unit.makeUnit(unitType, multiplier);

		Pair<Double, String> pair = new Pair<Double, String>(newValue, unitExpanded.getUnit());
		return pair;
	}

	

	//returns the value with its unit reduced to a human readable string.
	//example, 1000000ns => 1ms
	public static String humanReadable(long value, String units) {
		
		Unit unit = Unit.makeUnit(units);
		
		UnitConverter uc = new UnitConverter(Unit.nS);
		Pair<Double, Unit> timeNS = uc.convertToBaseUnits(value, unit);
		double newValue = timeNS.getKey();
		
		// Uses the same ladder as reduce, but the unit text comes from toString(). A whole result
		// drops ".0", so 1,000,000 nS prints as "1" followed by the unit.
		int multiplier = 1000 * 1000 * 1000;

		if (newValue >= 1000) {
			newValue /= 1000;
			multiplier = 1000 * 1000;
		}

		if (newValue >= 1000) {
			newValue /= 1000.0;
			multiplier = 1000;
		}

		if (newValue >= 1000) {
			newValue /= 1000.0;
			multiplier = 1;
		}
		
		UnitType unitType = UnitType.unitType(units);
		Unit unitReduced = Unit.makeUnit(unitType, multiplier);
		String newUnits = unitReduced.toString();
		
		String result;
		if(Utilities.isInteger(newValue)) {
			int newValueInt = (int) newValue;
			result =  newValueInt + newUnits;
		} else 
			result = newValue + newUnits;
		
		return result;	
	}
}
