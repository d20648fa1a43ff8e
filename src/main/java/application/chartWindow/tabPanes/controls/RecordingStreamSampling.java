package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;
import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import measure.Measure;
import measure.SampleEngine;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.UnitConverter;
import src.com.quarch.utils.Utilities;

/**
 * RecordingStreamSampling - Holds all of the information for sampling averaging.
 * The actual times sent down to the HW are based on the "Base Rate", for an 8kHz HW it is 125uS.
 * The available averaging times are multiples, 2, 4, 8, etc. of this, e.g. 125, 250, 500, 1000 etc.
 * Every 1,2,4,8,16 etc. samples are averaged down to provide this sample averaging time.
 */
public abstract class RecordingStreamSampling {

    protected VirtualDevice virtualDevice;
    protected ExecuteCommand executeCommand;
    protected SampleAveraging sampleAveraging;

    public RecordingStreamSampling(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        executeCommand = new ExecuteCommand(virtualDevice);
        Measure measure = virtualDevice.getMeasure();
        SampleEngine sampleEngine = measure.getSampleEngine();
        // This fallback is used when there is no sample engine: 250000 samples/s, a 4uS base
        // period. The int cast drops any fraction of the engine's rate.
        int baseRate = 250000;//default to 4uS
        if(sampleEngine != null){
            baseRate = (int) sampleEngine.getBaseRate();//samples per sec
        }
        sampleAveraging = new SampleAveraging(baseRate);
        // Base period in uS, e.g. 8000 gives 125uS and 250000 gives 4uS.
        double sampleRateUS = (1.0 / (double) baseRate);
        sampleRateUS *= 1E6;
        sampleAveraging.setSampleTimeUS(sampleRateUS);
    }

    public SampleAveraging getSampleAveraging() { return sampleAveraging; }

    /**
     * Converts a time string (e.g. 100 and units uS) into a "sampleAveraging" time that is sent down to the HW.
     * This equates to a number of 'averaging samples' that is converted to a power of 2.
     * - If the clamped value is a stock hardware averaging time, any stream resampling is switched off.
     * - Otherwise the stream resample is set to the requested time and the nearest hardware time is used.
     *
     * @param time  - the desired time
     * @param units - the desired units
     * @return the number of samples to average, or null if the arguments are missing
     */
    public String sampleAveragingTime(String time, String units) {

        // Missing arguments return null before any command is sent to the device.
        if (time == null || time.isEmpty() || units == null || units.isEmpty()) {
            return null;
        }

        //ensure the value is clamped (rounds up if necessary)
        String timeClamped = clampTime(time, units, false);//clamps to fastest value, (rounds UP not nearest)
        boolean isStockSampleAveragingTime = isStockSampleAveragingTime(timeClamped, units);

        String tu;
        if (isStockSampleAveragingTime) {//e.g. 1mS of a 16kHz device is 16 samples averaged exactly (power of 2).
            // "off" is only sent when resampling is active, which avoids a redundant action. A
            // failed or empty query also reads as "off", so no action follows in that case.
            String currentStreamResampling = getStreamResample();//includes check for Off.
            if(!currentStreamResampling.equalsIgnoreCase("off")) {
                setStreamResample("off");//this is the stock time so no resample modulation needed
            }
            tu = timeUnitsToNumberSamples(timeClamped, units);//set to above number of samples to true power of 2
        } else {
            //not a stock hw value: resample to the requested time on top of the nearest hw averaging time
            UnitConverter uc_us = new UnitConverter("uS");
            Pair<Double, UnitConverter.Unit> time_us = uc_us.convertToBaseUnits(time + units);//(whatever) to uS
            // The resample uses the requested time rather than the clamped one, truncated to whole
            // uS, so 1.5mS becomes "1500uS".
            String resampling = time_us.getKey().intValue() + "uS";
            // The resample is set first, and the hardware sample count is then worked out
            // separately from the nearest stock time. Two distinct settings reach the device.
            setStreamResample(resampling);
            String[] fastestHWTU = fastestHWTime(timeClamped, units);//fastest HW time, power of 2.
            tu = timeUnitsToNumberSamples(fastestHWTU[0], fastestHWTU[1]);
        }
        return tu;
    }

    public String sampleAveraging() {//single call to fetch the averaging or resampling.
        String initialValue = null;

        boolean isMultiRate = isMultiRate();
        int groupNumber = groupNumber();

        // The resample is checked first. When it is active it takes precedence and the hardware
        // averaging is not queried.
        CmdStruct cmdStruct = executeCommand.executePollWithCmdStruct("stream mode resample?");
        List<String> response = cmdStruct.response;

        StreamModeResampleParser streamModeResampleParser = new StreamModeResampleParser();
        initialValue = streamModeResampleParser.parse(response, groupNumber, isMultiRate);
        if (!initialValue.equalsIgnoreCase("off")) {
            return initialValue;
        }

        //resampling was off, now do the rec:ave? command
        String cmd = "";
        // Group 0 uses the ungrouped command form.
        if (groupNumber == 0) {
            cmd = "record:averaging?";
        } else {
            cmd = "record:averaging:group " + groupNumber + "?";
        }
        DeviceResponseObject devResobj = ExecuteCommand.executeCommand(virtualDevice, cmd);
        // If the averaging query fails, the "off" from the resample parse is returned.
        if (devResobj.isSUCCESS) {
            sampleAveraging.fromRecAve(devResobj.responseString);

            initialValue = sampleAveraging.sampleTimeUnitString();//includes units
            String time = UnitConverter.removeUnits(initialValue);
            String units = UnitConverter.removeNumber(initialValue);
            initialValue = clampTime(time, units, true);//ensure values are okay, no change units

        }
        return initialValue;
    }

    public String sampleAveraging_hw_only() {//hw value only
        String initialValue = null;
        String cmd = "";
        int groupNumber = groupNumber();
        if (groupNumber == 0) {
            cmd = "record:averaging?";
        } else {
            cmd = "record:averaging:group " + groupNumber + "?";
        }

        DeviceResponseObject devResobj = ExecuteCommand.executeCommand(virtualDevice, cmd);
        // Returns null when the averaging query fails.
        if (devResobj.isSUCCESS) {
            sampleAveraging.fromRecAve(devResobj.responseString);

            initialValue = sampleAveraging.sampleTimeUnitString();//includes units
            String time = UnitConverter.removeUnits(initialValue);
            String units = UnitConverter.removeNumber(initialValue);
            initialValue = clampTime(time, units, true);//ensure values are okay, no change units

        }
        return initialValue;
    }

    public String getStreamResample() {
        String command = "stream mode resample?";

        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, command);
        // The parser treats a null or empty response, or a first line starting with FAIL, as
        // "off".
        List<String> response = devResObj.rawDeviceResponse;

        boolean isMultiRate = isMultiRate();
        int groupNumber = groupNumber();

        StreamModeResampleParser streamModeResampleParser = new StreamModeResampleParser();
        String resampling = streamModeResampleParser.parse(response, groupNumber, isMultiRate);

        return resampling;
    }

    private String setStreamResample(String resample) {
        int numFixtureGroups = getNumberFixtureGroups();

        String command;
        // Exactly one fixture group uses the ungrouped form. Any other count, including zero, uses
        // the group form with groupNumber().
        if (numFixtureGroups == 1) {
            command = "stream mode resample " + resample;
        } else {//todo, handle numFixtureGroups == 0
            int groupNumber = groupNumber();
            command = "stream mode resample group " + groupNumber + " " + resample;
        }

        String response = executeCommand.executeAction(command);

        return response;
    }

    /**
     * The time is compared against the device's fastest value. (not what is in the combobox).
     * Clamped to its minimum, the hardware base rate time.
     *
     * @param time        - the desired time
     * @param units       - the desired units.
     * @param appendUnits - whether the units are appended to the result
     * @return - The time/units correctly rounded.
     */
    public String clampTime(String time, String units, boolean appendUnits) {
        double timeClamped = 0;

        // The base period is converted into the caller's units so both sides compare in the same
        // unit. At 8kHz, 125uS becomes 0.125 for "mS", so "0.1" mS is raised to 0.125. Larger
        // values pass unchanged, and there is no upper limit.
        double baseRateUS = 1.0 / sampleAveraging.getBaseRateHz();
        baseRateUS *= 1E6;//in uS

        UnitConverter tu = new UnitConverter(units);
        Pair<Double, UnitConverter.Unit> hw4uS = tu.convertToBaseUnits(baseRateUS, UnitConverter.Unit.uS);
        double timehw4uS = hw4uS.getKey();

        // A non-numeric time throws NumberFormatException here.
        double timeDouble = Double.parseDouble(time);
        if (timeDouble < timehw4uS) {
            timeClamped = timehw4uS;
        } else {
            timeClamped = timeDouble;
        }

        String timeClampedStr = sampleAveraging.format(timeClamped);
        if (appendUnits) {
            timeClampedStr = timeClampedStr + units;
        }

        return timeClampedStr;
    }

    public String timeUnitsToNumberSamples(String time, String units) {
        if (time == null || units == null) {
            return null;
        }

        double timeDouble;
        try {
            timeDouble = Double.parseDouble(time);
        } catch (NumberFormatException e) {
            return null;
        }

        // Any units other than mS or uS (in any case) are taken as seconds.
        if (units.toLowerCase().equals("ms")) {
            timeDouble /= 1000;
        } else if (units.toLowerCase().equals("us")) {
            timeDouble /= 1E6;
        }

        double baseRate = sampleAveraging.getBaseRateHz();
        double basesampleTimeUS = (1.0 / baseRate);//base sample time in sec (0.000125)
        double numSamplesDouble = (timeDouble / basesampleTimeUS);

        // The cast truncates toward zero, so a quotient such as 7.9999 from the division becomes 7
        // before the power-of-2 step. Example: 1mS at 8kHz is 0.001 / 0.000125 = 8 samples.
        int numSamples = (int) numSamplesDouble;
        //ensure this value is a power of 2, not just and int
        String nearestPowerOf2 = Utilities.averagingNumberSamplesNearestPowerOf2(numSamples);
        return nearestPowerOf2;
    }

    /**
     * Converts the number of samples averaged to a time/and string
     *
     * @param numberSamples - number of samples averaged
     * @return time - [0] time value, [1] human readable time units
     */
    public String[] numberSamplesToTimeUnits(String numberSamples) {
        return sampleAveraging.numberSamplesToTimeUnits(numberSamples);
    }


    /**
     * Stock times are whole uS labelled "us" and compared as uS. The caller's value is compared
     * across units through UnitConverter.isSame. A non-numeric time throws.
     */
    public boolean isStockSampleAveragingTime(String time, String units) {//"is stock value?"
        double argTime = Double.parseDouble(time);
        UnitConverter.Unit argUnit = UnitConverter.Unit.makeUnit(units);

        UnitConverter.Unit thisUnit = UnitConverter.Unit.makeUnit("uS");
        Map<String, String[]> hwSampleAveraging_Complete = sampleAveraging_Complete();
        boolean isSame;
        Iterator<Map.Entry<String, String[]>> it = hwSampleAveraging_Complete.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String[]> entry = it.next();
            String[] stockTimeUnits = entry.getValue();
            double timeTime = Double.parseDouble(stockTimeUnits[0]);
            isSame = UnitConverter.isSame(argTime, argUnit, timeTime, thisUnit);
            if (isSame) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hardware sample averaging times!
     *
     * @return description mapped to [0] time, [1] units, for 1 to 32768 samples averaged
     */
    public Map<String, String[]> sampleAveraging_Complete() {
        // Entries go in ascending order, from 1 to 32768 samples. The LinkedHashMap keeps that
        // order, and fastestHWTime relies on index 0 being fastest and the last entry slowest.
        // Times are truncated to whole uS: at 8kHz they run 125, 250 ... 4096000, and at 12kHz
        // 83.33 becomes 83.
        int baseRateHz = sampleAveraging.getBaseRateHz();//(e.g. 12k)

        Map<String, String[]> map = new LinkedHashMap<>();
        double sampleRateUS = (1.0 / baseRateHz) * 1E6;
        String s = String.valueOf((int) (sampleRateUS));
        map.put("No averaging", new String[]{s, "us"});

        sampleRateUS = (2.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 1) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (4.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 2) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (8.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 3) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (16.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 4) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (32.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 5) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (64.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 6) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (128.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 7) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (256.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 8) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (512.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 9) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (1024.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 10) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (2048.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 11) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (4096.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));;
        map.put((1 << 12) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (8192.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));;
        map.put((1 << 13) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (16384.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));;
        map.put((1 << 14) + " samples averaged", new String[]{s, "us"});

        sampleRateUS = (32768.0 / baseRateHz) * 1E6;
        s = String.valueOf((int) (sampleRateUS));
        map.put((1 << 15) + " samples averaged", new String[]{s, "us"});

        return map;
    }

    public ArrayList<String> sampleAveragingList_Reduced() {

        ArrayList<Pair<Integer, String>> items = new ArrayList<>();
        items.add(new Pair(4, "4uS"));
        items.add(new Pair(16, "16uS"));
        items.add(new Pair(100, "100uS"));
        items.add(new Pair(1000, "1mS"));
        items.add(new Pair(10000, "10mS"));
        items.add(new Pair(100000, "100mS"));
        items.add(new Pair(1000000, "1S"));

        //The fastest speed it can do - works for 'power of 2' values
        double sampleBaseRateUS = 1.0 / sampleAveraging.getBaseRateHz();
        sampleBaseRateUS *= 1E6;//in uS
        // Truncated to whole uS, so a non-integer base period is compared against the fixed list
        // by its integer part.
        int sampleAverBaseRateUS = (int) sampleBaseRateUS;
        String fastest = sampleAverBaseRateUS + "uS";

        //filtered list, starting with the fastest
        ArrayList<String> userItems = new ArrayList<>();
        userItems.add(fastest);

        // Items faster than the base period are dropped, and duplicates of the fastest entry are
        // skipped. At 250kHz "4uS" appears once. At 8kHz, 4, 16 and 100uS are dropped, giving
        // 125uS, 1mS, 10mS, 100mS, 1S.
        for (Pair<Integer, String> item : items) {
            if (item.getKey() >= sampleAverBaseRateUS) {
                if (!userItems.contains(item.getValue()) ) {
                    userItems.add(item.getValue());
                }
            }
        }
        return userItems;
    }

    /**
     * Finds the stock hardware averaging time at or just below the given time.
     * @param time  - the desired time
     * @param units - the desired units
     * @return [0] time, [1] units of the stock hardware averaging time
     */
    public String[] fastestHWTime(String time, String units) {

        UnitConverter uc_us = new UnitConverter("uS");
        Pair<Double, UnitConverter.Unit> time_us = uc_us.convertToBaseUnits(time + units);//(whatever) to uS
        double timeUS = time_us.getKey();

        Map<String, String[]> hwStocksValues = sampleAveraging_Complete();//true hw averages, time units String
        int numValues = hwStocksValues.size();

        //convert hwStocksValues to uS and a normalised array.
        List<String[]> hwStockListTimeUnits = new ArrayList<>();
        int hwStockList[] = new int[numValues];//times in uS for 1,2,4,8,16..32k samples
        int index = 0;
        Iterator<Map.Entry<String, String[]>> it = hwStocksValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String[]> entry = it.next();

            String timeStr = entry.getValue()[0];
            String unitStr = entry.getValue()[1];

            Pair<Double, UnitConverter.Unit> stock_us = uc_us.convertToBaseUnits(timeStr + unitStr);//(whatever) to uS
            hwStockList[index++] = stock_us.getKey().intValue();

            hwStockListTimeUnits.add(entry.getValue());
        }

        String fastest[] = null;
        //check the fastest cases first
        boolean foundFastest = false;
        // Anything below the base period maps to the no-averaging entry.
        if (timeUS < hwStockList[0]) {//the requested time is shorter than the fastest hw time
            fastest = hwStockListTimeUnits.get(0);
            foundFastest = true;
        }
        // Anything above the 32768-sample time maps to the slowest entry.
        if (timeUS > hwStockList[numValues-1]) {
            fastest = hwStockListTimeUnits.get(numValues-1);
            foundFastest = true;
        }
        if (!foundFastest) {//it is not smaller than any, nor bigger than any, hence it must be in-between a couple.
            int fastestIndex = 0;
            for (int i = 0; i < numValues-1; i++) {
                int iVal = hwStockList[i];
                int i1Val = hwStockList[i+1];
                // The lower entry of the bracketing pair is taken, so a time between two stock
                // values rounds down. For example, at 8kHz 300uS lies between 250 and 500 and
                // gives 250uS. sampleAveragingTime only calls this for times that are not stock
                // values.
                if (timeUS >= iVal && timeUS <= i1Val) {
                    fastestIndex = i;
                    break;
                }
            }
            fastest = hwStockListTimeUnits.get(fastestIndex);
            return fastest;
        }
        return fastest;
    }

    public abstract int groupNumber();
    public abstract int getNumberFixtureGroups();

    public abstract void setNumberFixtureGroups(int numberFixtureGroups);

    /**
     * Only the local sampleAveraging time is updated; no command is sent to the device here.
     */
    public void setToDefault(int group) {//default at 1k samples
        String numberSamples = "record:averaging 1k";
        String[] tu = sampleAveraging.numberSamplesToTimeUnits(numberSamples);
        String timeUnit = tu[0] + tu[1];
        UnitConverter unitConvet = new UnitConverter("uS");
        double dt_uS = unitConvet.convertToBaseUnits_ValueOnly(timeUnit);
        sampleAveraging.setSampleTimeUS(dt_uS);
    }

    public abstract boolean isMultiRate();

    private class StreamModeResampleParser {
        public StreamModeResampleParser() {
        }

        public String parse(List<String> cmdResponse, int groupNumber, boolean isMultiRate) {
            String resampling;
            // Multi-rate responses list one line per group; single-rate responses hold one value.
            if (isMultiRate) {
                resampling = parse_multi_rate(cmdResponse, groupNumber);
            } else {
                resampling = parse_single_rate(cmdResponse);
            }
            return resampling;
        }

        private String parse_single_rate(List<String> cmdResponse) {
            String resampling = "off";
            if(cmdResponse == null || cmdResponse.isEmpty()){
                return resampling;
            }

            String response0 = cmdResponse.get(0);
            // A null or FAIL first line means the query failed and is reported as "off".
            if (response0 == null || response0.startsWith("FAIL")) {
                return resampling;
            }
            if (response0.toLowerCase().equals("off")) {
                return resampling;
            }
            String timeUnits = response0;//0002uS - which becomes 2uS
            String time = UnitConverter.removeUnits(timeUnits);
            String units = UnitConverter.removeNumber(timeUnits);
            resampling = clampTime(time, units, true);//ensure values are okay, no change units

            // Long.parseLong accepts only whole digits ("0002" gives 2). A decimal time throws
            // NumberFormatException.
            long timeL = Long.parseLong(time);
            resampling = Utilities.timeHumanReadable(timeL, units, sampleAveraging.getNumberDecimalPlaces());
            return resampling;
        }

        private String parse_multi_rate(List<String> cmdResponse, int groupNumber) {
            String resampling = "off";
            if(cmdResponse == null || cmdResponse.isEmpty()){
                return resampling;
            }

            String response0 = cmdResponse.get(0);
            if (response0 == null || response0.startsWith("FAIL")) {
                return resampling;
            }
            // Only the first line is checked for FAIL or "off". Later lines are searched for the
            // group.
            if (response0.toLowerCase().equals("off")) {
                return resampling;
            }

            for (int i = 0; i < cmdResponse.size(); i++) {
                String responseStr = cmdResponse.get(i);
                // The text after the first colon is split on spaces. The first token is the group
                // number and the second is the time. A non-numeric group token throws
                // NumberFormatException.
                if (responseStr.contains("Group:")) {
                    int colonIndex = responseStr.indexOf(":");
                    String groupValue = responseStr.substring(colonIndex + 1).trim();
                    String groupValueTokens[] = groupValue.split(" ");
                    int groupValueInt = Integer.parseInt(groupValueTokens[0]);

                    //This must be the "Group: 3 00001000uS"
                    if (groupValueInt == groupNumber) {
                        String timeUnits = groupValueTokens[1];//0008uS - which becomes 8uS
                        String time = UnitConverter.removeUnits(timeUnits);
                        String units = UnitConverter.removeNumber(timeUnits);
                        resampling = clampTime(time, units, true);//ensure values are okay, no change units

                        long timeL = Long.parseLong(time);
                        resampling = Utilities.timeHumanReadable(timeL, units, sampleAveraging.getNumberDecimalPlaces());
                        return resampling;
                    }
                }
            }

            //if not found, the group number doesn't exist, just return the 0002us with units
            String timeUnits = response0;//0002uS - which becomes 2uS
            String time = UnitConverter.removeUnits(timeUnits);
            String units = UnitConverter.removeNumber(timeUnits);
            resampling = clampTime(time, units, true);//ensure values are okay, no change units

            long timeL = Long.parseLong(time);
            resampling = Utilities.timeHumanReadable(timeL, units, sampleAveraging.getNumberDecimalPlaces());
            return resampling;
        }
    }
}
