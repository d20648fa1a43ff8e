package externalInterface;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.Annotations;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.collections.transformation.SortedList;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.ScalableUnits;

/**
 * Builds CSV text of per-channel Min, Max, Mean and RMS by sending stats-only read requests to a
 * StreamSource and waiting for each reply.
 */
@SuppressWarnings("restriction")
public class EIStats {

    /**
     * This creates a Stats grid with start and end times
     * @param streamSource the StreamSource for data input
     * @param annotations the annotations to use for the stats grid (relative to main display)
     * @param startTime the start record number of the dataset being used
     * @param endTime the end record number of the dataset being used
     * @return returns the csv file text
     */
    public String getStatsGrid(StreamSource streamSource, Annotations annotations, long startTime, long endTime)
    {
        // The result is built by string concatenation, one row string at a time.
        String retVal = new String();

        // delimeters
        String delim = ",";
        String lineTerminator = "\r\n";
        // readData posts its reply onto this queue, and take() blocks until that reply arrives;
        // requests are sent and collected one at a time.
        LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();
        StreamSourceView dataView = streamSource.createView(0);
        DeviceChannels deviceChannels = streamSource.getDeviceChannels();

        // get list of annotations
        SortedList<Annotation> myAnnotations = annotations.getSortedAnnotationList(false);

        // number of annotations
        int numberOfAnnotations = myAnnotations.size();
        // With no annotations, the whole startTime..endTime range becomes a single row. If that
        // read is not Ok, the annotation loop below runs zero times and an empty string is
        // returned.
        if(numberOfAnnotations == 0){
            long recLength = endTime - startTime;
            int buffSize = 1024;
            // The zoom spreads the range over the 1024 buffer points, e.g. 10240 records gives
            // zoom 10.
            double zoom = (double)recLength /buffSize;
            BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
            ReadRequestBlock rrb = new ReadRequestBlock( readReplyQ, buffSize, zoom,  deviceChannels, startTime, -1, bufferDataStats,null);
            rrb.statsFlag = true;  // we want stats not data
            dataView.readData(rrb);

            GroupedSourceDataBufferLists dataBufferGroupList = null;
            try {
                dataBufferGroupList = readReplyQ.take();//blocks until array of dataBufferLists have been retrieved
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if(dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.Ok){
                ArrayList<String> currentAnnotaionStats = new ArrayList<>();

                ArrayList<String> headerRows = headerRows(dataBufferGroupList);
                //for no annotations, add a "NA" header.
                currentAnnotaionStats.addAll(headerRows);
                // Row 0 is the channel header row and row 1 is the units row; each gains a leading
                // text column.
                currentAnnotaionStats.set(0, "Text"+delim+currentAnnotaionStats.get(0));
                currentAnnotaionStats.set(1, "NA"+delim+currentAnnotaionStats.get(1));

                for(String s: currentAnnotaionStats){
                    retVal += s;
                }

                SourceDataBufferList dataBufferList = dataBufferGroupList.getGroupedList()[0];  //get first (non-group) channel list
                // Converts record numbers to microseconds using the first buffer's time per count,
                // e.g. record 500 at 20 uS per count is 10000 uS. The first list must hold at
                // least one buffer.
                long dt_uS =  dataBufferList.bufferList.get(0).getTimePerCountuS();
                // convert start and record numbers to time in uS
                long startTime1 = startTime * dt_uS;
                long endTime1 = endTime * dt_uS;
                String startTimeStr = String.valueOf(startTime1);
                String endTimeStr = String.valueOf(endTime1);

                // create an empty stats row, with the correct headers
                StringBuilder statEndRow = new StringBuilder();
                // Only the text and time cells are filled in; a blank cell is appended for every
                // header token.
                statEndRow.append("" + delim); //Text
                statEndRow.append(startTimeStr +delim );  //StartTime
                statEndRow.append(endTimeStr +delim );  //EndTime

                String headerRow = headerRows.get(0);
                String[] tokens =headerRow.split(delim);
                for(int i=0; i< tokens.length; i++){
                    statEndRow.append("");

                    if(i!=tokens.length-1){
                        statEndRow.append(delim);
                    }
                }
                statEndRow.append(lineTerminator);

                retVal += statEndRow;

                return retVal;
            }
        }

        // Header and units rows go out only with the first annotation that reads successfully, so
        // they appear once at the top.
        boolean includeHeaders = true;

        // Collects the texts of annotations skipped for having no length, so that they appear in
        // front of the next annotation that is written.
        String  multiAnnotationSameTimeTitle = "";
        // for (annotations)
        for (int i = 0; i < numberOfAnnotations; i++) {
            ArrayList<String> currentAnnotaionStats = new ArrayList<>();

            // start record number of the annotation
            long reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
            // Each annotation runs to the record before the next one starts, e.g. starts 100 and
            // 300 give 100..299 with recLength 199. The last one runs to endTime.
            long reqEndRecordNumber;
            /////get end of view
            long recLength;
            //if not at last annotation
            if(i< numberOfAnnotations-1) {
                // make req start record number the next annotation
                reqEndRecordNumber = myAnnotations.get(i + 1).getStartRecordNumber()-1;
                recLength = reqEndRecordNumber -reqStartRecNumber;
            }else{
                reqEndRecordNumber = endTime; // set the length to the same length as the view
                // must have at least one record to proceed
                recLength = reqEndRecordNumber -reqStartRecNumber;
            }
            // Two annotations at the same start give recLength -1. A next start exactly one record
            // later gives 0. Both cases merge this text into the next row instead of reading.
            if(recLength <=0) {
                // set the multi annotation header + intervening annotation
                String annotationText;
                annotationText = myAnnotations.get(i).getText().toString();
                // Drops the first and last character of the text's string form. A string shorter
                // than two characters makes substring throw.
                annotationText = annotationText.substring(1, annotationText.length() - 1);
                // Commas become spaces so that the text stays in one CSV cell.
                annotationText = annotationText.replace(",", " ");
                // update the title and skip this annotation
                multiAnnotationSameTimeTitle = multiAnnotationSameTimeTitle + annotationText +"    ";

            }else {
                int buffSize = 1024;
                // The zoom is chosen so that the 1024 points span this annotation's records,
                // starting at its start record.
                double zoom = (double) recLength / buffSize;
                BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
                ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, reqStartRecNumber, -1, bufferDataStats, null);
                rrb.statsFlag = true;  // we want stats not data
                dataView.readData(rrb);

                GroupedSourceDataBufferLists dataBufferList = null;
                try {
                    dataBufferList = readReplyQ.take();//blocks until array of dataBufferLists have been retrieved
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // On a failed read the annotation is left out. includeHeaders and the pending
                // merged title stay as they were for the next annotation.
                if (dataBufferList.errorCode == SourceDataBufferListErrorCode.Ok) {
                    currentAnnotaionStats.addAll(getStatsForGivenTime(reqStartRecNumber, reqEndRecordNumber, dataBufferList, includeHeaders));

                    // set the text to the annotation text
                    String annotationText;
                    annotationText = myAnnotations.get(i).getText().toString();
                    annotationText = annotationText.substring(1, annotationText.length() - 1);
                    annotationText = annotationText.replace(",", " ");
                    // add header for multiAnnotations at the same time
                    annotationText = multiAnnotationSameTimeTitle + annotationText;
                    // reset the stored title
                    multiAnnotationSameTimeTitle = "";

                    if (includeHeaders) {
                        // With headers the list is header, units, data, so index 2 is this
                        // annotation's data row. Without headers, index 0 is the data row.
                        currentAnnotaionStats.set(0, "Text" + delim + currentAnnotaionStats.get(0));
                        currentAnnotaionStats.set(1, "NA" + delim + currentAnnotaionStats.get(1));
                        currentAnnotaionStats.set(2, annotationText + delim + currentAnnotaionStats.get(2)); //sets text of first reading to annotation text
                    } else {
                        currentAnnotaionStats.set(0, annotationText + delim + currentAnnotaionStats.get(0));  //sets text of first reading to annotation text
                    }

                    includeHeaders = false;

                    for (String s : currentAnnotaionStats) {
                        retVal += s;
                    }
                }
            }
        }
        return retVal;

    }

    /**
     * This creates a customizable stats range
     * @param streamSource Sources of data for the stats
     * @param cmdString The command string given
     * @param startTime The start time of the stats
     * @param startRecNo The Record number to take the stats
     * @param reqRecLen the record length of the data to retrieve
     * @return The string containing the stats
     */
    public String getCustomStatsRange(StreamSource streamSource, String cmdString, long startTime, long startRecNo, long reqRecLen) {
        String retVal = new String();
        LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();
        StreamSourceView dataView = streamSource.createView(0);
        // startTime is used only in this debug message; the read itself starts at startRecNo.
        DebugUtil.devDebugMsgln("Start :" + startTime + "  End len : " + reqRecLen);
        DeviceChannels deviceChannels = streamSource.getDeviceChannels();
        BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
        int buffSize = 1024;
        double zoomLevel = (double) reqRecLen / buffSize;
        DebugUtil.devDebugMsgln("len = " + reqRecLen + "buffSize = " + buffSize + "zoomLevel = " + zoomLevel + "   buff*Zoom = " + buffSize * zoomLevel);
        ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoomLevel, deviceChannels, startRecNo, -1, bufferDataStats, null);
        rrb.statsFlag = true;  // we want stats not data
        dataView.readData(rrb);

        GroupedSourceDataBufferLists dataBufferGroupList = null;
        try {
            dataBufferGroupList = readReplyQ.take();//blocks until array of dataBufferLists have been retrieved
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        int groupIndex = 0;
        long startTime_nS = System.nanoTime();
        DebugUtil.devDebugMsgln("readReplyQ.take() took : " + (startTime_nS - System.nanoTime()) / 1000000000.0);

        // An empty first list means no data came back. The error code picks the detail line after
        // the general failure text, the same layout StdErrMsgs.errorMessagesEachOnNewLine builds.
        if (dataBufferGroupList.get(0).bufferList.size() == 0) {        //if no data was recieved end function here
            if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
                return "Fail: Command did not process correctly\r\nZero data recieved";
            } else if (dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.DummyData) {
                return "Fail: Command did not process correctly\r\nBad read";
            } else {
                return "Fail: Command did not process correctly\r\nTermination code received";
            }
        }

        // The row's Start and End come from the buffer actually returned, not from startRecNo and
        // reqRecLen.
        SourceDataBuffer_double bufferList = dataBufferGroupList.get(0).bufferList.get(0);
        ArrayList<String> returnedStats = getStatsForGivenTime(bufferList.getStartRecNumber(), bufferList.getEndRecNumber(), dataBufferGroupList, true);
        for (String s : returnedStats) {
            retVal += s;
        }
        return retVal;
    }

    /**
     * This creates a customizable stats range from a dataBufferGroupList
     * @param dataBufferGroupList A grouped SourceDataBufferList
     * @return The string containing the stats
     */
    public String getCustomStatsRange(GroupedSourceDataBufferLists dataBufferGroupList){
        // The first list must hold a buffer; its record range sets the row's Start and End.
        SourceDataBuffer_double bufferList = dataBufferGroupList.get(0).bufferList.get(0);
        ArrayList<String> returnedStats = getStatsForGivenTime(bufferList.getStartRecNumber(), bufferList.getEndRecNumber(), dataBufferGroupList, true);
        String retVal = new String();
        for (String s : returnedStats) {
            retVal += s;
        }
        return retVal;

    }


    /**
     * This creates a stats line from a SourceDataBufferList array
     * @param reqStartRecNumber the starting record number of the stats
     * @param reqEndRecordNumber the ending record number that will be used to take the stats
     * @param dataBufferGroupList the data for the stats
     * @param includeHeaders whether or not to include the headers
     * @return returns an arraylist containing the new stats
     */
    private ArrayList<String> getStatsForGivenTime(long reqStartRecNumber, long reqEndRecordNumber, GroupedSourceDataBufferLists dataBufferGroupList, boolean includeHeaders) {

        String delim = ",";// delimeters
        String lineTerminator = "\r\n";
        StringBuffer sb = new StringBuffer();
        StringBuffer headers = new StringBuffer();
        StringBuffer unitHeaders = new StringBuffer();


        for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList()) {

            // Each list gets its own Start and End columns, timed with that list's own time per
            // count.
            headers.append("Start" + delim + "End" + delim);  //adds the start time to the headers
            unitHeaders.append("uS" + delim + "uS" + delim);

            // add starttime to front of line
            int i=0;
            // i is declared outside the loop so that the first buffer supplies the timing and then
            // also gets stats from i = 0.
            sb.append((reqStartRecNumber * dataBufferList.bufferList.get(i).getTimePerCountuS()) + delim +   // Add Start time
                    (reqEndRecordNumber * dataBufferList.bufferList.get(i).getTimePerCountuS()) + delim);    // Add End time


            for (; i < dataBufferList.size(); i++) {
                SourceDataBuffer_double sdb = dataBufferList.bufferList.get(i);
                ChannelInfoRecord cir = sdb.getChanelDefinition();
                String name = cir.name;
                String group = cir.getGroup();
                ScalableUnits units = cir.getScalableUnits();
                String modifier = units.getInitialUnitsModifier();
                String unitBase = units.getUnitsBase();
                // The cast requires stats objects made by makeArrayBufferDataStatsFull, which
                // every caller here uses.
                BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;

                // The status channel is left out of both the headers and the values here.
                if (name.equalsIgnoreCase("status") && group.equalsIgnoreCase("status"))
                {
                    continue;//we don't want to include the status channel in stats
                }

                double spMin = statsProp.min;
                double spMeasuredDataMax = statsProp.getMeasuredDataMax();

                //handle default double values
                if(Double.isInfinite(spMin)) spMin = Double.NaN;
                if(Double.isInfinite(spMeasuredDataMax)) spMeasuredDataMax = Double.NaN;

                //handle channels with no data
                if(spMin == Double.MAX_VALUE) spMin = 0;

                headers.append(group + " " + name + " Min" + delim + group + " " + name + " Max" + delim +
                        group + " " + name + " Mean" + delim + group + " " + name + " RMS" + delim);
                unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim +
                        modifier + unitBase + delim + modifier + unitBase + delim);

                // add min, max, mean, rms
                double spMean = statsProp.getMean();
                double spRMS = statsProp.getRMS();
                sb.append(spMin + delim +
                        spMeasuredDataMax + delim +
                        spMean + delim +
                        spRMS + delim);
            }
        }

        // Needs at least one list; each list adds at least Start and End, so there is always a
        // trailing delimiter to cut.
        sb.setLength(sb.length() - delim.length()); //remove trailing comma
        headers.setLength(headers.length() - delim.length()); //remove trailing comma
        unitHeaders.setLength(unitHeaders.length() - delim.length()); //remove trailing comma

        ArrayList<String> retVal = new ArrayList<String>();
        // Returns three rows (headers, units, data) when includeHeaders is set, otherwise only the
        // data row.
        if(includeHeaders) {
            retVal.add(headers.toString() + lineTerminator);
            retVal.add(unitHeaders.toString() + lineTerminator);
        }
        retVal.add(sb.toString() + lineTerminator);
        return retVal;
    }


    /**
     * Header names used that are used in the stats rows.
     * These are Start,End and a set of all channels being included, with min, max, mean and rms.
     * Channels are separated by group and name.
     * @param dataBufferGroupList a list that has been grouped. The list that will be checked for channel labels
     * @return The headers returned as an arraylist(row 1 then row 2)
     */
    private ArrayList<String> headerRows(GroupedSourceDataBufferLists dataBufferGroupList)
    {
        StringBuilder headers = new StringBuilder();
        StringBuilder unitHeaders = new StringBuilder();
        String delim = ",";// delimeters
        String lineTerminator = "\r\n";

        for (int i = 0; i < dataBufferGroupList.getGroupedList().length; i++) {//multiple sources
            SourceDataBufferList dataBufferList = dataBufferGroupList.get(i);

            headers.append("Start" + delim + "End" + delim);  //adds the start time to the headers
            unitHeaders.append("uS" + delim + "uS" + delim);

            //one source
            for (int j = 0; j < dataBufferList.size(); j++) {
                SourceDataBuffer_double sdb = dataBufferList.bufferList.get(j);
                ChannelInfoRecord cir = sdb.getChanelDefinition();
                String name = cir.name;
                String group = cir.getGroup();
                ScalableUnits units = cir.getScalableUnits();
                String modifier = units.getInitialUnitsModifier();
                String unitBase = units.getUnitsBase();


                // Every channel in every list gets four columns here, including one named status.
                headers.append(group + " " + name + " Min" + delim + group + " " + name + " Max" + delim +
                        group + " " + name + " Mean" + delim + group + " " + name + " RMS" + delim);
                unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim +
                        modifier + unitBase + delim + modifier + unitBase + delim);
            }

        }

        // With zero lists the length would go negative and setLength would throw.
        headers.setLength(headers.length() - delim.length()); //remove trailing comma
        unitHeaders.setLength(unitHeaders.length() - delim.length()); //remove trailing comma

        //set the headers of the stats

        ArrayList<String> headerRows = new ArrayList<String>();
        headerRows.add(headers.toString() + lineTerminator);
        headerRows.add(unitHeaders.toString() + lineTerminator);

        return headerRows;
    }

}
