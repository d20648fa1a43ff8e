package application.chartWindow.tabPanes.controls.synchls.validators;

//! Validator that will refuse to accept anything except a double value
public class ValueUserInputValidator extends NameUserInputValidator {

    @Override
    public boolean isValid(String userInput) {
        // Emptiness and embedded-space failures keep the reason set by the parent.
        if(!super.isValid(userInput)){
            return false;
        }

        try {
            // The untrimmed input is parsed, but parseDouble ignores surrounding whitespace, so "
            // 3.5 " passes.
            Double.parseDouble(userInput);
            return true;
        } catch (NumberFormatException exception) {
            reason = "Value must be a number";
            return false;
        }
    }
}
