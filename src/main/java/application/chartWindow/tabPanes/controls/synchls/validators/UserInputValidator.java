package application.chartWindow.tabPanes.controls.synchls.validators;

public interface UserInputValidator {
    /**
     * Checks if the input string is valid - used for table editing validation, etc.
     * @param userInput string to test
     * @return true if valid
     */
    boolean isValid(String userInput);

    /**
     * Explains the last failed isValid call. The shown validators reset it to empty at the start
     * of every call.
     */
    String getReason();
}
