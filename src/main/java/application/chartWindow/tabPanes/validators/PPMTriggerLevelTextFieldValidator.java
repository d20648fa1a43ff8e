/*
 * Checks a trigger level typed into a table row for a power module. The row-aware overload parses
 * the level as an integer, maps zero to "OFF", and picks the supply channel by searching column 0
 * for "3v3", "5v" or "12v". It reads the units from column 2. Voltage and current levels are
 * checked by XMLDevDefValidator, while power levels are clamped to a range derived from the
 * channel's supply voltage and current limits. The single-argument overload returns its text
 * unchanged.
 */
package application.chartWindow.tabPanes.validators;

import java.util.List;

import javafx.util.Pair;

import zenteRix.deviceXML.XMLDevDefValidator;
import zenteRix.deviceXML.XMLDeviceDefinition;

import src.com.quarch.utils.UnitConverter;

public class PPMTriggerLevelTextFieldValidator extends TextFieldValidator {

	private XMLDeviceDefinition xmlDevDef;
	private XMLDevDefValidator validator;

	public PPMTriggerLevelTextFieldValidator(XMLDeviceDefinition xmlDevDef) {
		this.xmlDevDef = xmlDevDef;
		validator = new XMLDevDefValidator(xmlDevDef);
	}

	@Override
	public String validateUserInput(String string) {

		String validated = string;

		return validated;
	}

	@Override
	public String validateUserInput(String stringValue, List<String> rowValues) {
		int value;

		String validated = null;

		if (stringValue == null)
			return null;

		try {
			// Integer parsing means a level such as "1.5" is rejected here.
			value = Integer.parseInt(stringValue.trim());
		} catch (NumberFormatException exception) {
			return null;
		}

		if (value == 0)
			return "OFF";

		String channelStr = rowValues.get(0);

		String units = rowValues.get(2);

		String channel = null;

		// Matching is case-insensitive and by substring, so a row label such as "+12V Supply"
		// selects "12v".
		if (channelStr.toLowerCase().contains("3v3")) {
			channel = "3v3";
		} else if (channelStr.toLowerCase().contains("5v")) {
			channel = "5v";
		} else if (channelStr.toLowerCase().contains("12v")) {
			channel = "12v";
		} else {
			return null;
		}

		boolean isVoltage = false;
		boolean isCurrent = false;
		boolean isPower = false;
		// Work out from the units whether the level is a voltage, current or power
		UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(units);
		UnitConverter unitConverter = new UnitConverter(units);

		if (unitConverter.isVoltage(unit) == true) {
			isVoltage = true;
		} else if (unitConverter.isCurrent(unit) == true) {
			isCurrent = true;
		} else if (unitConverter.isPower(unit) == true) {
			isPower = true;
		} else {
			return null;
		}

		if (isVoltage || isCurrent) {
			// The boolean result is not used; the returned value is taken from the validator's
			// last result instead.
			validator.isValidIntegerVoltage(channel, stringValue.trim(), units);
			validated = validator.getValidtyResult().getValidValue();
		} else {
			if (isPower) {

				Pair<Double, UnitConverter.Unit> minSupplyVoltage = validator.minSupplyVoltage(channel);
				if (minSupplyVoltage == null) {
					return null;
				}

				Pair<Double, UnitConverter.Unit> maxSupplyVoltage = validator.maxSupplyVoltage(channel);
				if (maxSupplyVoltage == null) {
					return null;
				}

				Pair<Double, UnitConverter.Unit> minSupplyCurrent = validator.minSupplyCurrent(channel);
				if (minSupplyCurrent == null) {
					return null;
				}

				Pair<Double, UnitConverter.Unit> maxSupplyCurrent = validator.maxSupplyCurrent(channel);
				if (maxSupplyCurrent == null) {
					return null;
				}

				// intValue truncates each limit toward zero, and the unit held in each Pair is not
				// consulted, so the limits are combined as raw numbers.
				int minVoltage = minSupplyVoltage.getKey().intValue();
				int maxVoltage = maxSupplyVoltage.getKey().intValue();
				int minCurrent = minSupplyCurrent.getKey().intValue();
				int maxCurrent = maxSupplyCurrent.getKey().intValue();

				// For example, limits of 0 to 12 volts and 0 to 5 amps give a power range of 0 to
				// 60. A level of 75 is then clamped to "60" and -5 to "0".
				int minPower = minVoltage * minCurrent;
				int maxPower = maxVoltage * maxCurrent;

				// Clamp the requested power to the supply's range
				if (value >= minPower && value <= maxPower) {
					validated = Integer.toString(value);
				} else if (value < minPower) {
					validated = Integer.toString(minPower);
				} else if (value > maxPower) {
					validated = Integer.toString(maxPower);
				} else {
					validated = null;
				}
			} else {
				return null;
			}
		}

		return validated;
	}

}
