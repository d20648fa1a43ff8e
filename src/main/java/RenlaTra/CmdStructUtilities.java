/*
 * Static helpers that classify a device's reply lines and pick apart command and error strings.
 * Each two-line test looks only at the first line and returns false for any other line count. The
 * error helpers take the token starting at the first "0x" after a colon, and the command helpers
 * split off the last whitespace-separated word.
 */
package RenlaTra;

import java.util.List;

public class CmdStructUtilities {
    public static boolean isTwoLineResponseFAIL(CmdStruct cmd) {
        return CmdStructUtilities.isTwoLineResponseFAIL(cmd.response);
    }

    public static boolean isTwoLineResponseOK(CmdStruct cmd) {
        return CmdStructUtilities.isTwoLineResponseOK(cmd.response);
    }

    public static boolean isTwoLineResponseSuccess(CmdStruct cmd) {
        return CmdStructUtilities.isTwoLineResponseSuccess(cmd.response);
    }

    /**
     * The first line must equal OK ignoring case, so extra text or trailing spaces make it false.
     */
    public static boolean isTwoLineResponseOK(List<String> response) {
        if (response.size() == 2) {
            {
                if (response.get(0).equalsIgnoreCase("OK"))
                    return true;
            }
        }

        return false;
    }

    public static boolean isTwoLineResponseFAIL(List<String> response) {
        if (response.size() == 2) {
            {
                if (response.get(0).toUpperCase().startsWith("FAIL"))
                    return true;
            }
        }

        return false;
    }

    /**
     * Matches the phrase anywhere in the first line, ignoring case.
     */
    public static boolean isTwoLineResponseTIMEOUT(List<String> response) {

        if (response.size() == 2) {
            {
                if (response.get(0).toUpperCase().contains("CONNECTION TIMEOUT"))
                    return true;
            }
        }

        return false;
    }

    /**
     * Success is any two-line reply whose first line does not start with FAIL, so a timeout reply
     * that does not start with FAIL counts too.
     */
    public static boolean isTwoLineResponseSuccess(List<String> response) {
        if (response.size() == 2) {
            {
                if (!response.get(0).toUpperCase().startsWith("FAIL"))
                    return true;
            }
        }

        return false;
    }

    /**
     * A single-line or empty reply is neither two-line nor multi-line.
     */
    public static boolean isMultiLineResponse(CmdStruct cmd) {
        if (cmd.response.size() > 2)
            return true;
        return false;
    }

    public static String errorValue(String errorMessage) {

        // For "FAIL: 0x12 -Bad value" this returns "0x12"; the token runs to the first whitespace
        // or the end of the string, and null means no colon or no 0x after it.
        int colonIndex = errorMessage.indexOf(":");  //first we find the colon
        if (colonIndex == -1)   //if no colon, don't look for anything 0x
            return null;

        int hexIndex = errorMessage.indexOf("0x", colonIndex); //then we find the "0x"
        if (hexIndex == -1)
            return null;

        StringBuilder sb = new StringBuilder();

        for (int i = hexIndex; i < errorMessage.length(); i++) {
            char ch = errorMessage.charAt(i);

            if (Character.isWhitespace(ch))
                break;
            sb.append(ch);
        }
        String value = sb.toString();

        return value;
    }

    public static String[] errorValueDescription(String errorMessage, boolean removeHyphen) {
        int colonIndex = errorMessage.indexOf(":");  //first we find the colon
        if (colonIndex == -1)   //if no colon, don't look for anything 0x
            return null;
        int hexIndex = errorMessage.indexOf("0x", colonIndex); //then we find the "0x"
        if (hexIndex == -1)
            return null;
        StringBuilder sb = new StringBuilder();
        String[] retVal = new String[2];
        // Defaults to the end of the message, so a token with no whitespace after it gives an
        // empty description.
        int startOfWhitespace = errorMessage.length();
        for (int i = hexIndex; i < errorMessage.length(); i++) {
            char ch = errorMessage.charAt(i);
            if (Character.isWhitespace(ch)) {
                startOfWhitespace = i;
                break;
            }
            sb.append(ch);
        }
        String value = sb.toString();

        // For "FAIL: 0x12 -Bad value" with removeHyphen true, the text after the token trims to
        // "-Bad value" and becomes "Bad value"; every hyphen is removed, not only a leading one.
        String description = errorMessage.substring(startOfWhitespace);
        description = description.trim();
        if (removeHyphen)
            description = description.replace("-", "");

        retVal[0] = value;
        retVal[1] = description;
        return retVal;
    }

    /**
     * Scans backwards to the last whitespace, so "set:volt 3300" gives "3300", a string without
     * whitespace comes back whole and one ending in whitespace gives an empty string.
     */
    public static String commandValue(String cmd) {
        StringBuilder sb = new StringBuilder();
        int length = cmd.length();
        for (int i = length - 1; i >= 0; i--) {
            char ch = cmd.charAt(i);
            if (Character.isWhitespace(ch))
                break;
            sb.insert(0, ch);
        }
        String value = sb.toString();

        return value;
    }

    public static String[] commandAndValue(String cmd) {
        String[] retVal = new String[2];
        StringBuilder sb = new StringBuilder();
        int endOfWhitespace = -1;
        int length = cmd.length();
        for (int i = length - 1; i >= 0; i--) {
            char ch = cmd.charAt(i);
            if (Character.isWhitespace(ch)) {
                endOfWhitespace = i;
                break;
            }
            sb.insert(0, ch);
        }

        // Without whitespace the whole string is the command and the value is empty; otherwise
        // "set:volt 3300" splits into "set:volt" and "3300".
        if (endOfWhitespace == -1) {
            String cmdOnly = sb.toString();
            String value = "";
            retVal[0] = cmdOnly;
            retVal[1] = value;
        } else {
            String value = sb.toString();
            String cmdOnly = cmd.substring(0, endOfWhitespace);
            cmdOnly = cmdOnly.trim();
            retVal[0] = cmdOnly;
            retVal[1] = value;
        }
        return retVal;
    }

}
