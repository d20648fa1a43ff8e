package application.chartWindow.tabPanes.controls.synchls.validators;

import src.com.quarch.utils.UnitConverter;

//! Validator that will refuse to accept anything except a string that does not contain whitespace and is a time unit
public class TimeUserInputValidator implements UserInputValidator {

    private String reason = "";

    @Override
    public boolean isValid(String userInput) {

        reason = ""; //clear any previous failure reason(s)

        if (userInput == null) {
            reason = "Value may not be empty";
            return false;
        }

        if (userInput.isEmpty()) {
            reason = "Value may not be empty";
            return false;
        }

        // Unlike NameUserInputValidator, there is no whitespace-only check here. Such input fails
        // at a later step instead.
        String userInputTrimmed = userInput.trim();

        if (userInputTrimmed.contains(" ")) {
            reason = "Value may not contain whitespace";
            return false;
        }

        String time = UnitConverter.removeUnits(userInputTrimmed);
        String units = UnitConverter.removeNumber(userInputTrimmed);

        time = time.trim();
        units = units.trim();

        // Check that string contains a number, no trailing info allowed
        try {
            // Double.parseDouble also accepts forms such as "1e-3", "NaN" and "Infinity".
            Double.parseDouble(time);
        } catch (NumberFormatException exception) {
            reason = "Value must contain a number";
            return false;
        }

        // Check that string contains a valid unit for time
        UnitConverter.Unit timeUnit = UnitConverter.Unit.makeUnit(units);
        // The converter is constructed only so that isTime can be called on the parsed unit.
        UnitConverter uc = new UnitConverter(timeUnit); //Start values are not important
        if(!uc.isTime(timeUnit)){
            reason = "Value must contain a valid time unit";
            return false;
        }

        return true;
    }

    @Override
    public String getReason() {
        return reason;
    }
}
