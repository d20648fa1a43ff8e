package application.chartWindow.tabPanes.controls.synchls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import src.com.quarch.channelFunctions.ChannelFunctionIF;
import src.com.quarch.utils.Magnitude;

public class ChannelFunction {

    public static final String AUTO_MAGNITUDE_VALUE = "Auto";

    /**
     * Maps a channel type to the group it is shown in. Several types share a group, and
     * LinkedHashMap keeps insertion order.
     */
    public static final Map<String, String> CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP = new LinkedHashMap<>();

    static {
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanVoltage", "Voltage");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanCurrent", "Current");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanFrequency", "Freq");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanRMSVoltage", "Voltage");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanRMSCurrent", "Current");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanPower", "VA");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanApparentPower", "VA");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanActivePower", "Power");
        CHANNEL_TYPE_TO_CHANNEL_GROUP_MAP.put("chanInstantaneousPower", "Power");
    }

    /**
     * Return a list of display names for the channel groups that a synthetic channel function is
     * allowed to be added to
     *
     * @param functionReturnType the return type of the synthetic channel function
     * @param allGroups          the groups associated with the fixture
     * @return list of display names
     */
    public static List<String> getDisplayGroups(String functionReturnType, List<String> allGroups) {
        List<String> displayGroups = new ArrayList<>();
        // Matching ignores case, and a null type throws NullPointerException. Return types not
        // listed, such as voltage, may go in any fixture group, so the default returns a copy of
        // every group.
        switch (functionReturnType.toLowerCase()) {
            //other
            case "frequency":
                displayGroups.add("Freq");
                break;
            case "phase":
                displayGroups.add("Phase");
                break;

            //amplitude
            case "instantaneouspower":
            // Falls through, so both instantaneous and apparent power go to VA.
            case "apparentpower":
                displayGroups.add("VA");
                break;

            case "activepower":
                displayGroups.add("Power");
                break;

            case "reactivepower":
                displayGroups.add("VAR");
                break;

            //percent
            case "int%":
                displayGroups.add("PF%");
                break;

            default:
                displayGroups.addAll(allGroups);
                break;
        }

        return displayGroups;
    }

    /**
     * Get the channel function's sub-type. This only applies to channels
     * where multiple input-value types are permitted (such as multiplier). null is returned if
     * there are no
     * sub-types.
     *
     * @param functionName channel function name (ie multiplier, power...)
     * @param arguments channel function arguments, including bin number
     * @return string sub-type
     */
    public static String getSubType(String functionName, List<String> arguments) {
        //TODO not extensible enough for more than one sub-type
        String subtype = null;
        // Arguments start with the bin number, and index 1 holds either the optional magnitude or
        // the first operand. At least three arguments are required, otherwise null is returned.
        if (functionName.equalsIgnoreCase("multiplier") && arguments.size() > 2) {
            int testArgumentIndex = 1;

            Optional<String> magnitudeOptional = getMagnitudeEditorValue(
                    arguments.get(testArgumentIndex));
            if (magnitudeOptional.isPresent()) {
                testArgumentIndex++;
            }
            // For ["0","k","3.5"] the magnitude moves the test to index 2, giving "scalar". For
            // ["0","ch1","2"] index 1 is tested.
            String testString = arguments.get(testArgumentIndex);

            //channel
            if (ChannelFunctionIF.CHANNEL_PARAMETER_PATTERN.matcher(testString).matches()) {
                subtype = "channel";
            }
            //scalar
            else {
                // A test string that is neither a channel nor a number leaves the subtype null.
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Double.parseDouble(testString);
                    subtype = "scalar";
                } catch (NumberFormatException e) {
                    //test string wasn't a scalar, unknown test string type
                }
            }
        }

        return subtype;
    }

    /**
     * Return a reified arguments list in the case that a channel function has optional arguments
     * and they have not been specified, in which case the missing optional arguments are given
     * default values
     *
     * @param functionName channel function name (ie multiplier, power...)
     * @param rawArguments raw channel function arguments, including bin number
     * @return reified arguments
     */
    public static List<String> reifyOptionalArguments(String functionName, List<String> rawArguments) {
        List<String> arguments = rawArguments;
        // Inserts "Auto" when index 1 is not a magnitude. For example, ["0","ch1","2"] becomes
        // ["0","Auto","ch1","2"]. In every other case the same list object is returned, not a
        // copy.
        if (functionName.equalsIgnoreCase("multiplier") && rawArguments.size() > 2) {
            Optional<String> magnitudeOptional = getMagnitudeEditorValue(rawArguments.get(1));
            if (!magnitudeOptional.isPresent()) {
                arguments = new ArrayList<>();
                arguments.add(rawArguments.get(0));
                arguments.add(ChannelFunction.AUTO_MAGNITUDE_VALUE);
                arguments.addAll(rawArguments.subList(1, rawArguments.size()));
                return arguments;
            }
        }
        return arguments;
    }

    /**
     * Returns empty for null, blank or unrecognised input.
     */
    public static Optional<String> getMagnitudeEditorValue(String inputValue) {
        if (inputValue == null || inputValue.trim().isEmpty()) {
            return Optional.empty();
        } else {
            // "Auto" matches in any casing but is returned in its canonical form. This check does
            // not trim, although the blank check above does.
            if (AUTO_MAGNITUDE_VALUE.equalsIgnoreCase(inputValue)) {
                return Optional.of(AUTO_MAGNITUDE_VALUE);
            } else {
                return Magnitude.fromParameter(inputValue).map(Magnitude::getDisplayName);
            }
        }
    }

    /**
     * "Auto" comes first, then magnitudes from largest to smallest.
     */
    public static List<String> getPermittedMagnitudeEditorValues() {
        List<String> displayValues = new ArrayList<>();
        displayValues.add(AUTO_MAGNITUDE_VALUE);
        displayValues.addAll(
                Stream.of(Magnitude.MEGA, Magnitude.KILO, Magnitude.UNIT, Magnitude.MILLI, Magnitude.MICRO, Magnitude.NANO)
                        .map(Magnitude::getDisplayName).collect(Collectors.toList()));
        return displayValues;
    }

}
