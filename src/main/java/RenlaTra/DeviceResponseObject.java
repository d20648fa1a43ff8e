/*
 * Parses one command and its reply lines into public flags and values at construction. The command
 * is split into a name and an integer argument, the reply is classified with CmdStructUtilities,
 * XML is detected from the first line, and a numeric value and unit or an error code and
 * description are extracted. Later steps may override earlier ones, and nothing is recomputed if
 * the reply list changes afterwards.
 */
package RenlaTra;

import java.util.List;

import src.com.quarch.utils.UnitConverter;

public class DeviceResponseObject {
    public String command;
    public final List<String> rawDeviceResponse;

    public String commandNoValue;
    public int commandValueInt;
    public boolean isOK;
    public boolean isFAIL;
    public boolean isSUCCESS;
    public boolean isTIMEOUT;
    public boolean isTwoLineResponse;
    public boolean isMultilineResponse;
    public boolean isXML;
    public int numberOfLines;

    public String errorCode;
    public String errorDescription;
    public int responseValueInt;
    public String valueUnit;
    public String responseXML;
    public String responseString;

    /**
     * Shares the CmdStruct's response list rather than copying it.
     */
    public DeviceResponseObject(CmdStruct cmdStruct) {
        command = cmdStruct.command;
        this.rawDeviceResponse = cmdStruct.response;
        processDeviceResponse();
    }

    public DeviceResponseObject(String command, List<String> rawDeviceResponse) {
        this.command = command;
        this.rawDeviceResponse = rawDeviceResponse;
        processDeviceResponse();
    }

    private void processDeviceResponse() {

        commandNoValue = "";
        commandValueInt = -1;

        String[] commandAndValueStr = CmdStructUtilities.commandAndValue(this.command);
        commandNoValue = commandAndValueStr[0];
        // If the last word is not an integer both fields fall back, so "set:volt 3300" gives
        // "set:volt" and 3300 but "run:power up" gives an empty name and -1.
        try {
            commandValueInt = Integer.parseInt(commandAndValueStr[1]);
        } catch (NumberFormatException nfx) {
            commandNoValue = "";
            commandValueInt = -1;
        }

        isOK = CmdStructUtilities.isTwoLineResponseOK(this.rawDeviceResponse);
        isFAIL = CmdStructUtilities.isTwoLineResponseFAIL(this.rawDeviceResponse);
        isSUCCESS = CmdStructUtilities.isTwoLineResponseSuccess(this.rawDeviceResponse);
        isTIMEOUT = CmdStructUtilities.isTwoLineResponseTIMEOUT(this.rawDeviceResponse);

        numberOfLines = this.rawDeviceResponse.size();
        isTwoLineResponse = false;
        if (numberOfLines == 2)
            isTwoLineResponse = true;

        isMultilineResponse = false;
        if (numberOfLines > 2)
            isMultilineResponse = true;

        isXML = false;
        if (!this.rawDeviceResponse.isEmpty()) {
            String response0 = this.rawDeviceResponse.get(0);
            // Only the first line is checked for an XML marker.
            if (response0.contains("<?xml version") || response0.contains("<XmlResponse")) {
                isXML = true;
                responseXML = responseListToXML();
            }
        }

        responseValueInt = -1;
        valueUnit = "";

        // Applies only to two-line replies not starting with FAIL; responseString is kept even
        // when the number cannot be parsed.
        if (isSUCCESS) {
            try {
                responseString = this.rawDeviceResponse.get(0);
                String valueStr = UnitConverter.removeUnitsAndToInteger(this.rawDeviceResponse.get(0));
                responseValueInt = Integer.parseInt(valueStr);

                valueUnit = UnitConverter.removeNumber(this.rawDeviceResponse.get(0));
            } catch (NumberFormatException nfx) {
                responseValueInt = -1;
                valueUnit = "";
            }
        }

        if (isFAIL) {
            String[] err_des = CmdStructUtilities.errorValueDescription(this.rawDeviceResponse.get(0), true);
            if (err_des != null) {
                errorCode = err_des[0];
                errorDescription = err_des[1];
            } else {
                // Fallback text when the first line lacks a colon followed by 0x.
                errorCode = "Unknown error code";
                errorDescription = "Unknown error";
            }
        }

        // finally override anything if there's a fail in the XML string
        if (isXML) {
            // Only isFAIL changes here; isSUCCESS, isOK and the error fields keep the values set
            // above.
            if (responseXML.contains("FAIL"))
                isFAIL = true;
        }

        // Runs last, so a timeout reply's first line and a fixed description replace anything set
        // before.
        if (isTIMEOUT) {
            responseString = this.rawDeviceResponse.get(0);
            errorDescription = "Connection Timeout";
        }
    }

    /**
     * Joins the lines into one string with no separators, adding an XML declaration when the first
     * line has none; a single-line reply therefore yields only the declaration or an empty string.
     */
    private String responseListToXML() {
        String retVal = null;
        if ((this.rawDeviceResponse != null) && (!this.rawDeviceResponse.isEmpty())) {
            StringBuilder sb = new StringBuilder();
            if (!this.rawDeviceResponse.get(0).contains("<?"))
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            // the last line is skipped
            for (int i = 0; i < this.rawDeviceResponse.size() - 1; i++) {
                sb.append(this.rawDeviceResponse.get(i));
            }
            retVal = sb.toString();
        }
        return retVal;
    }

}
