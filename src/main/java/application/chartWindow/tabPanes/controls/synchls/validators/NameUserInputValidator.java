package application.chartWindow.tabPanes.controls.synchls.validators;

//! Validator that will refuse to accept anything except a string that does not contain whitespace
public class NameUserInputValidator implements UserInputValidator {

    /**
     * Protected so ValueUserInputValidator can set its own failure reason.
     */
    protected String reason = "";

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

        // Leading and trailing whitespace is tolerated, so "  abc " passes.
        String userInputTrimmed = userInput.trim();

        if (userInputTrimmed.isEmpty()) {
            reason = "Value may not be empty";
            return false;
        }

        // Only the space character is rejected; tabs and other whitespace inside the value pass.
        if (userInputTrimmed.contains(" ")) {
            reason = "Value may not contain whitespace";
            return false;
        }

        return true;
    }

    @Override
    public String getReason() {
        return reason;
    }
}
