package application.chartWindow.tabPanes.controls.synchls.parser;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

import properties.AppProperties;

import src.com.quarch.channelFunctions.ChannelFunctionIF;

/**
 * Turns one "stream create channel(...) fn(...)" command back into a table row, or null if either
 * half fails to parse.
 */
public class SyntheticChannelParser {

    /**
     * Parses a device command - using a regular expression - that defines a new synthetic channel
     * @param deviceCommand command to parse and extract corresponding fields from
     * @return Parsed command, null if failure to parse
     */
    public ChannelFunctionsTableRowEntry parse(String deviceCommand) {
        // Both halves are parsed before checking, but a channel failure is reported ahead of a
        // function failure.
        SyntheticChannelIdentifier channelPart = parseChannel(deviceCommand);
        SyntheticChannelFunction functionPart = parseFunction(deviceCommand);

        if (channelPart == null) {
            AppProperties.getInstance().getQPSLogger().logToDefault(
                    Level.WARNING,
                    "Synthetic channel function parser error. Unable to parse the display channel for command: " + deviceCommand);
            return null;
        }

        if (functionPart == null) {
            AppProperties.getInstance().getQPSLogger().logToDefault(
                    Level.WARNING,
                    "Synthetic channel function parser error. Unable to parse the channel function for command: " + deviceCommand);
            return null;
        }

        int idx = -1;
        ChannelFunctionsTableRowEntry row = new ChannelFunctionsTableRowEntry(idx);
        row.setChannelName(channelPart.channelName);
        row.setGroupName(channelPart.channelGroup);
        row.setFunctionName(functionPart.functionName);
        row.setFunctionArguments(functionPart.functionArguments);
        // The stored expression is built from the parsed fields, not copied from deviceCommand.
        row.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(
                row.getChannelName(), row.getGroupName(), row.getFunctionName(), row.getFunctionArguments()));

        return row;
    }

    /**
     * Parses the synthetic channel function command - the left half - i.e. the channel name and channel group
     * @param deviceCommand command to extract the channel name and channel group from
     * @return parsed display channel name and group, null if fails to parse
     */
    public SyntheticChannelIdentifier parseChannel(String deviceCommand) {
        SyntheticChannelIdentifier channel = new SyntheticChannelIdentifier();

        Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(deviceCommand);
        if (matcher.find()) {

            int startIndex = matcher.start();
            // With no "(" at all, indexOf gives -1, so any match is rejected and the command
            // fails.
            if (startIndex > deviceCommand.indexOf("(")) { //function names can't be channels, so if the matcher is anywhere in function - it's not part of the display channel
                return null;
            }

            // The named groups must exist in CHANNEL_PARAMETER_PATTERN, or Matcher.group throws
            // IllegalArgumentException.
            channel.channelName = matcher.group("channelName").trim();
            channel.channelGroup = matcher.group("channelGroup").trim();
            return channel;
        } else {
            return null;
        }
    }

    /**
     * Parses the synthetic channel function definition - e.g. 'plus'
     * @param deviceCommand command containing the function definition
     * @return parsed function definition, or null if fails to parse
     */
    public SyntheticChannelFunction parseFunction(String deviceCommand) {
        //will parse a command with the following form: stream create channel(Math, TestTube) 2plusfunction(5V, 4)
        int closingBracketIndex = deviceCommand.indexOf(")");
        // The first ")" ends the display channel part, so that part cannot itself contain ")".
        if (closingBracketIndex == -1) { return null; } //invalid command

        // The function name sits between that ")" and the next "(". In the example this gives "
        // 2plusfunction".
        int openingBracketIndex = deviceCommand.indexOf("(", closingBracketIndex + 1);
        if (openingBracketIndex == -1) { return null; } //invalid command

        //get the function name e.g. "2plusfunction" and trim off the whitespace
        String functionName = deviceCommand.substring(closingBracketIndex + 1, openingBracketIndex);
        functionName = functionName.trim();

        if (functionName.isEmpty()) { return null; }//invalid command

        //get the first index of the function name - solves a case where the display channel could have the same name as the function
        int functionNameIndex = deviceCommand.indexOf(functionName);
        if (functionNameIndex == -1) { return null; } //invalid command

        int functionOpeningBracketIndex = deviceCommand.indexOf("(", functionNameIndex + functionName.length()); //find the opening bracket of the first function parameter
        if (functionOpeningBracketIndex == -1) { return null; } //invalid command

        // lastIndexOf keeps nested brackets inside the arguments. For example, "plus(channel(A,
        // B), 4)" yields "channel(A, B), 4".
        int functionClosingBracketIndex = deviceCommand.lastIndexOf(")"); //find the closing bracket of the last function parameter
        if (functionClosingBracketIndex < functionOpeningBracketIndex) { return null; } //invalid command

        //get the function parameters e.g. "5V, 4"
        String functionParametersString = deviceCommand.substring(functionOpeningBracketIndex + 1, functionClosingBracketIndex); //remove opening and closing brackets from function parameters e.g. "(5V, 4)" becoming "5V, 4"
        functionParametersString = functionParametersString.trim(); //remove whitespace e.g. " 5V, 4 " becoming "5V, 4"

        SyntheticChannelFunction function = new SyntheticChannelFunction();
        function.functionName = functionName;
        function.functionArguments = functionArguments(functionParametersString);
        return function;
    }

    /**
     * Parses each of the function arguments
     * @param functionParametersString parameters to parse
     * @return List of parsed function parameters, or empty list if fails to parse
     */
    private List<String> functionArguments(String functionParametersString) {
        // An empty parameter string leaves the loop at once and returns an empty list.
        List<String> functionArguments = new ArrayList<>();

        String testString = functionParametersString; //mutable variable to repeatedly test the string and return only the rest for further functionParametersString
        // Each pass either consumes one channel parameter plus any constants before it, or
        // consumes everything that is left.
        while (!testString.isEmpty()) {
            Matcher matcher = ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(testString);

            if (matcher.find()) {
                //The string contains at least one display channel parameter - capture all parameters within the opening and closing bracket
                int channelStart = matcher.start();
                String paramString = testString.substring(0, channelStart).trim();

                if(!paramString.isEmpty()){
                    //There is a comma separated list of constants/params before this channel

                    //split using , as the delimiter
                    Arrays.stream(paramString.split(",")).map(String::trim).forEach(functionArguments::add);
                }

                //now save the display channel param parsed from the matcher
                functionArguments.add(matcher.group("wholeParameter").trim());

                //now remove the first param from the testString so it can be used again in the next loop
                testString = testString.substring(matcher.end()).trim();

                //remove leading comma delineator if present
                if (testString.startsWith(",")) {
                    testString = testString.substring(1).trim();
                }

            } else {
                //No display channel params - just split with comma list.
                Arrays.stream(testString.split(",")).map(String::trim).forEach(functionArguments::add);
                testString = "";
            }

        }
        return functionArguments;
    }

}
