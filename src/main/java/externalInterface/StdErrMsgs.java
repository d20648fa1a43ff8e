package externalInterface;

/**
 * Reply texts for clients. Every constant here starts with "Fail: ", so a failure can be
 * recognised by that prefix.
 */
public final class StdErrMsgs {

    //*****************************************************************************************************************************
    ///SHARED ERROR MESSAGES
    //*****************************************************************************************************************************
    public static final String ERROR_TYPE_NONE = "Fail: Error Type None"; 
    //critical errors
    public static final String ERROR_TYPE_GENERAL = "Fail: Command did not process correctly";    //arbitrary general error message
    /**
     * Points the user to '$help' for the list of valid commands.
     */
    public static final String ERROR_TYPE_BAD_COMMAND = "Fail: Bad command, type '$help' for command list";   //command could not be found
    public static final String ERROR_CMD_NOT_IMPLEMENTED = "Fail: Command not implemented";    //command is not implemented in the Controller
    public static final String ERROR_CMD_NOT_IMPLEMENTED_FOR_THIS_DEVICE = "Fail: Command not implemented for this device";    //command is not implemented in the Controller for this device series
    public static final String ERROR_CMD_FAILED_TO_EXECUTE = "Fail: Command failed to execute correctly";  //command was recognised, but an error occured during run
    public static final String ERROR_TYPE_EXTRA_ARG = "Fail: Too many arguments specified";   //!trace 2 1 1
    public static final String ERROR_TYPE_MISSING_ARG = "Fail: Too few arguments specified"; //!trace
    public static final String ERROR_TYPE_BAD_ARG = "Fail: Invalid argument, type '$help' for command list";          //!config $
    public static final String ERROR_TYPE_BAD_ARG_VALUE = "Fail: Argument value is invalid";          //!config $
    //device communication errors
    public static final String ERROR_TYPE_BAD_ADDRESS = "Fail: Bad address provided";

    //extended in concat funcs in controller
    public static final String ERROR_CREATE_DIR_FAILURE = "Fail: Could not create directory";  //Description of error when a create target dir fails (exists etc)
    public static final String ERROR_INSUF_RIGHTS_DELETE = "Fail: Insufficient access rights (delete)";
    public static final String ERROR_DIR_ALREADY_EXISTS = "Fail: Directory already exists";

    //selector errors
    public static final String ERROR_FILE_PATH_DOES_NOT_EXIST = "Fail: File path does not exist";
    public static final String ERROR_FILE_PATH_INVALID = "Fail: Invalid file path";
    public static final String ERROR_INVALID_DEVICE_ID = "Fail: Invalid device ID";
    public static final String ERROR_NO_DEVICE_CONNECTED = "Fail: No connected device";

    //client telnetServer errors
    public static final String ERROR_NO_QIS_CONNECTION = "Fail: No QIS connection found";
    public static final String ERROR_CMD_NOT_PERMITTED_WHILE_STREAMING = "Fail: Command not permitted while streaming"; 
    public static final String ERROR_SHUTDOWN_IN_PROGRESS = "Fail: QPS is shutting down";

    //non-critical errors
    public static final String ERROR_TYPE_NAMED_OBJECT = "Fail: Item selected in command does not exist"; //$alias fff ff
    public static final String ERROR_TYPE_CMD_LENGTH = "Fail: Command length was incorrect";
    public static final String ERROR_TYPE_GROUP_NOT_SUPPORTED = "Fail: Command does not support an item group";  //a single channel cannot have a plot limit set etc

    //*************************************************************************************************
    /**
     * standard method for multiple error messages.
     * creates one complete error message each on a new line
     * @param stdErrMsg the standard error message placed on the first line
     * @param additionalMsgs further messages, each placed on its own line
     * @return the combined error message
     */
    public static String errorMessagesEachOnNewLine(String stdErrMsg, String...additionalMsgs) {
        StringBuilder sb = new StringBuilder();
        sb.append(stdErrMsg);
        // The standard message is always followed by CRLF, even when there are no additional
        // messages.
        sb.append("\r\n");

        // Additional messages are joined with CRLF and get no trailing terminator, e.g. ("Fail:
        // X", "a", "b") gives "Fail: X\r\na\r\nb", and ("Fail: X") alone gives "Fail: X\r\n".
        for (int i = 0; i < additionalMsgs.length; i++) {
            sb.append(additionalMsgs[i]);

            if (i != additionalMsgs.length - 1) {
                sb.append("\r\n");
            }
        }
        String s = sb.toString();
        return s;
    }

}
