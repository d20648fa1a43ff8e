/*
 * Builds comma-separated statistics text for the $stats commands. The output is a header row of
 * column names, a units row, and data rows giving a start and end time in microseconds plus min,
 * max, mean and RMS for each channel. getStatsGrid builds one data row per annotation span, or the
 * two header rows and one blank-valued row when there are no annotations. getCustomStatsRange
 * reads one explicit record range. Data comes from a StatsDataView built over the shared
 * StreamSource, which groups buffers by device group; each group adds its own Start/End pair
 * followed by four columns per channel, and every row ends in CRLF.
 */
package externalInterface.cmdparser;

import Channels.ChannelInfoRecord;

import quataLio.StatsDataView;

import annotations.Annotation;
import annotations.Annotations;

import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.transformation.SortedList;

import src.com.quarch.utils.ScalableUnits;

// $grid
// (qps) $stats
// (qps) $stats <start> <len>
//
public class QPSCommandHandlerStats {
  private final StreamSource streamSource;
  /**
   * Built once in the constructor over the same stream source; getCustomStatsRange reads its error
   * code right after each groupedSourceDataBufferLists call, so that call must come first.
   */
  private final StatsDataView statsDataView;
  private final String delim = ",";
  private final String lineTerminator = "\r\n";

  public QPSCommandHandlerStats(StreamSource streamSource) {
    this.streamSource = streamSource;
    this.statsDataView = new StatsDataView(streamSource);
  }

  //(qps) $stats
  // returns rows of text,start,end,channel0 min,max,mean,rms,channel1 min,max,mean,rms ...
  public String getStatsGrid(Annotations annotations, long startRecNo, long endRecNo) {
    // Sorted order matters because each annotation's span is derived from the start record of the
    // annotation that follows it.
    SortedList<Annotation> myAnnotations = annotations.getSortedAnnotationList(false);
    int numAnnotations = myAnnotations.size();
    String retVal;
    if (numAnnotations == 0) {
      retVal = getStatsGrid_no_annotations(startRecNo, endRecNo);
    }
    else {
      retVal = getStatsGrid_annotations(startRecNo, endRecNo, myAnnotations);
    }
    return retVal;
  }

  /**
   * No statistics are read here: the result is the two header rows plus one row holding only the
   * dataset start and end times, with every other cell left empty.
   */
  private String getStatsGrid_no_annotations(long datasetStartRecNo, long datasetEndRecNo) {
    StringBuilder sb = new StringBuilder();
    DeviceChannels deviceChannels = streamSource.getDeviceChannels();

    ArrayList<String> currentAnnotaionStats = new ArrayList<>();
    ArrayList<String> headerRows = headerRows();
    currentAnnotaionStats.addAll(headerRows);
    // The header rows carry no text column, so "Text" and "NA" are prefixed to keep the columns
    // aligned with data rows that begin with annotation text.
    currentAnnotaionStats.set(0, "Text" + "," + currentAnnotaionStats.get(0));
    currentAnnotaionStats.set(1, "NA" + "," + currentAnnotaionStats.get(1));

    for (String s : currentAnnotaionStats) {
      sb.append(s);
    }

    // convert the start/end record numbers to times using the first channel's sample time
    ChannelInfoRecord cir = deviceChannels.get(0);
    // Integer division from nanoseconds to microseconds; for example, a 4000 nS sample time gives
    // 4 uS, so start record 250 becomes 1000 uS, and any sample time under 1000 nS gives 0.
    long dt_uS = cir.getSampleTime_nS() / 1000;
    long startTime = datasetStartRecNo * dt_uS;
    long endTime = datasetEndRecNo * dt_uS;
    String startTimeStr = String.valueOf(startTime);
    String endTimeStr = String.valueOf(endTime);

    StringBuilder statEndRow = new StringBuilder();

    // The leading empty cell fills the text column, followed by the start and end times.
    statEndRow.append("");
    statEndRow.append(delim);
    statEndRow.append(startTimeStr);
    statEndRow.append(delim);
    statEndRow.append(endTimeStr);
    statEndRow.append(delim);

    String headerRow = headerRows.get(0);
    // Adds one empty cell per token of the first header row, joined by commas with no trailing
    // comma; the line terminator stuck to the last token does not change the count.
    String[] tokens = headerRow.split(",");
    for (int i = 0; i < tokens.length; i++) {
      statEndRow.append("");
      if (i != tokens.length - 1)
        statEndRow.append(delim);
    }
    statEndRow.append(lineTerminator);

    sb.append(statEndRow);

    String retVal = sb.toString();
    return retVal;
  }

  // Annotations variant
  private String getStatsGrid_annotations(long datasetStartRecNo, long datasetEndRecNo, SortedList<Annotation> myAnnotations) {

    StringBuilder sb = new StringBuilder();
    boolean includeHeaders = true;
    String multiAnnotationSameTimeTitle = "";
    int numAnnotations = myAnnotations.size();

    // Each annotation spans from its own start record to one before the next annotation's start,
    // and the last one runs to the dataset end. For example, annotations at 100 and 300 with a
    // dataset end of 500 give spans 100–299 and 300–500. The end record read from the annotation
    // is always overwritten.
    for (int i = 0; i < numAnnotations; i++) {
      ArrayList<String> currentAnnotaionStats = new ArrayList<>();
      long reqStartRecNumber = myAnnotations.get(i).getStartRecordNumber();
      long reqEndRecordNumber = myAnnotations.get(i).getEndRecordNumber();
      long recLength;
      if (i < numAnnotations - 1) {
        reqEndRecordNumber = myAnnotations.get(i + 1).getStartRecordNumber() - 1;
        recLength = reqEndRecordNumber - reqStartRecNumber;
      } else {
        reqEndRecordNumber = datasetEndRecNo;
        recLength = reqEndRecordNumber - reqStartRecNumber;
      }
      // A span of zero or negative length emits no row; its text is carried forward, followed by
      // four spaces, and prefixed to the text of the next row that is emitted.
      if (recLength <= 0) {
        // Append annotation text to see it later
        String annotationText = myAnnotations.get(i).getText().toString(); // <annotation >
        // Drops the first and last characters of the text's string form, then turns commas into
        // spaces so the text stays in a single CSV cell.
        annotationText = annotationText.substring(1, annotationText.length() - 1);
        annotationText = annotationText.replace(",", " ");
        multiAnnotationSameTimeTitle = multiAnnotationSameTimeTitle + annotationText + "    ";
      } else {
        GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(reqStartRecNumber, reqEndRecordNumber);

        // With includeHeaders true the helper returns [headers, units, data]; otherwise it returns
        // [data] alone, which is why the prefixes below use indices 0–2 in one case and only 0 in
        // the other.
        currentAnnotaionStats.addAll(getStatsForGivenTime(groupedSourceDataBufferLists, reqStartRecNumber, reqEndRecordNumber, includeHeaders));
        String annotationText = myAnnotations.get(i).getText().toString(); // <annotation >
        annotationText = annotationText.substring(1, annotationText.length() - 1);
        annotationText = annotationText.replace(",", " ");
        annotationText = multiAnnotationSameTimeTitle + annotationText;
        multiAnnotationSameTimeTitle = "";

        if (includeHeaders == true) {
          currentAnnotaionStats.set(0, "Text" + "," + currentAnnotaionStats.get(0));
          currentAnnotaionStats.set(1, "NA" + "," + currentAnnotaionStats.get(1));
          currentAnnotaionStats.set(2, annotationText + "," + currentAnnotaionStats.get(2));
        } else {
          currentAnnotaionStats.set(0, annotationText + "," + currentAnnotaionStats.get(0));
        }
        // Cleared only after a row is actually emitted, so leading zero-length annotations do not
        // use up the header rows.
        includeHeaders = false;
        for (String s : currentAnnotaionStats) {
          sb.append(s);
        }
      }
    }
    String retVal = sb.toString();
    return retVal;
  }


  public String getCustomStatsRange(String cmdString, long startRecNo, long len) {
    // For example, start 1000 with len 500 reads records 1000 to 1500.
    long endRecNo = startRecNo + len;
    GroupedSourceDataBufferLists groupedSourceDataBufferLists = statsDataView.groupedSourceDataBufferLists(startRecNo, endRecNo);
    SourceDataBufferListErrorCode readRequestErrorCode = statsDataView.getReadRequestErrorCode();

    // Each non-Ok read code maps to its own failure text, and only Ok reaches the statistics step.
    if (readRequestErrorCode == SourceDataBufferListErrorCode.NoDataForRange) {
      return "Fail: Command did not process correctly\r\nZero data recieved";
    }
    if (readRequestErrorCode == SourceDataBufferListErrorCode.DummyData) {
      return "Fail: Command did not process correctly\r\nBad read";
    }
    if (readRequestErrorCode != SourceDataBufferListErrorCode.Ok) {
      return "Fail: Command did not process correctly\r\nTermination code received";
    }
    ArrayList<String> returnedStats = getStatsForGivenTime(groupedSourceDataBufferLists, startRecNo, endRecNo, true);
    StringBuilder sb = new StringBuilder();
    for (String s : returnedStats) {
      sb.append(s);
    }
    String retVal = sb.toString();
    return retVal;
  }

  /**
   * Builds the same header and unit rows as getStatsForGivenTime, but from the channel definitions
   * rather than read buffers, and does not skip the status channel.
   */
  private ArrayList<String> headerRows() {
    StringBuilder headers = new StringBuilder();
    StringBuilder unitHeaders = new StringBuilder();
    DeviceChannels deviceChannels = streamSource.getDeviceChannels();

    int numDeviceGroups = deviceChannels.numDeviceGroups();

    for (int i = 0; i < numDeviceGroups; i++) {
      List<ChannelInfoRecord> deviceGrpCIRs = deviceChannels.getByDeviceGroup(i);
      headers.append("Start" + delim + "End" + delim);
      unitHeaders.append("uS" + delim + "uS" + delim);
      for (int j = 0; j < deviceGrpCIRs.size(); j++) {
        ChannelInfoRecord cir = deviceGrpCIRs.get(j);
        String name = cir.name;
        String group = cir.getGroup();
        ScalableUnits units = cir.getScalableUnits();
        String modifier = units.getInitialUnitsModifier();
        String unitBase = units.getUnitsBase();
        // Each channel contributes four columns, named "group name Min/Max/Mean/RMS", and the
        // units row repeats the scaled unit, modifier then base, four times.
        headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim +
                group + " " + name + " " + "RMS" + delim);
        unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);
      }
    }
    // Removes the comma left after the last column before the CRLF is added.
    headers.setLength(headers.length() - delim.length());
    unitHeaders.setLength(unitHeaders.length() - delim.length());
    headers.append(lineTerminator);
    unitHeaders.append(lineTerminator);

    ArrayList<String> headerRows = new ArrayList<>();
    headerRows.add(headers.toString());
    headerRows.add(unitHeaders.toString());
    return headerRows;
  }

  /**
   * Emits one data row covering every group in the buffer lists, plus matching header and unit
   * rows that are returned only on request.
   */
  private ArrayList<String> getStatsForGivenTime(GroupedSourceDataBufferLists dataBufferGroupList, long reqStartRecNumber, long reqEndRecordNumber, boolean includeHeaders) {
    StringBuilder sb = new StringBuilder();
    StringBuilder headers = new StringBuilder();
    StringBuilder unitHeaders = new StringBuilder();

    for (SourceDataBufferList dataBufferList : dataBufferGroupList.getGroupedList()) {
      headers.append("Start" + delim + "End" + delim);
      unitHeaders.append("uS" + delim + "uS" + delim);

      // Start and End for every group use the time per count of the first group's first buffer, so
      // all groups share the same timestamps; for example, records 100–200 at 4 uS per count give
      // 400,800.
      sb.append(reqStartRecNumber * dataBufferGroupList.get(0).bufferList.get(0).getTimePerCountuS() + delim + reqEndRecordNumber * dataBufferGroupList.get(0).bufferList.get(0).getTimePerCountuS() + delim);

      for (int i = 0; i < dataBufferList.size(); i++) {
        SourceDataBuffer_double sdb = dataBufferList.bufferList.get(i);
        ChannelInfoRecord cir = sdb.getChanelDefinition();
        String name = cir.name;
        String group = cir.getGroup();
        ScalableUnits units = cir.getScalableUnits();
        String modifier = units.getInitialUnitsModifier();
        String unitBase = units.getUnitsBase();

        // Each buffer's stats object must be a BufferDataStatsFull, otherwise the cast throws
        // ClassCastException.
        BufferDataStatsFull statsProp = (BufferDataStatsFull) sdb.bufferDataStats;
        // skip the status channel of the status group
        if (!(name.equalsIgnoreCase("status") && group.equalsIgnoreCase("status"))) {
          double spMin = statsProp.min;
          double spMeasuredDataMax = statsProp.getMeasuredDataMax();
          // Infinite min or max values print as NaN, and a min still equal to Double.MAX_VALUE
          // prints as 0.
          if (java.lang.Double.isInfinite(spMin))
            spMin = Double.NaN;
          if (java.lang.Double.isInfinite(spMeasuredDataMax))
            spMeasuredDataMax = Double.NaN;
          if (spMin == Double.MAX_VALUE)
            spMin = 0;
          headers.append(group + " " + name + " " + "Min" + delim + group + " " + name + " " + "Max" + delim + group + " " + name + " " + "Mean" + delim +
                  group + " " + name + " " + "RMS" + delim);
          unitHeaders.append(modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim + modifier + unitBase + delim);

          double spMean = statsProp.getMean();
          double spRMS = statsProp.getRMS();

          // Each of the four values is followed by a comma, and the last comma of the row is
          // trimmed after the loop.
          sb.append((spMin + (delim + spMeasuredDataMax + delim + spMean + delim + spRMS + delim)));
        }
      }
    }
    sb.setLength(sb.length() - delim.length());
    headers.setLength(headers.length() - delim.length());
    unitHeaders.setLength(unitHeaders.length() - delim.length());
    ArrayList<String> retVal = new ArrayList<>();

    // The headers are always built but are only returned when includeHeaders is true.
    if (includeHeaders == true) {
      headers.append(lineTerminator);
      unitHeaders.append(lineTerminator);
      retVal.add(headers.toString());
      retVal.add(unitHeaders.toString());
    }

    sb.append(lineTerminator);
    retVal.add(sb.toString());
    return retVal;
  }

}
