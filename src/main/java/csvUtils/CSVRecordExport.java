package csvUtils;

import Channels.ChannelInfoRecord;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import properties.AppProperties;

/**
 * Writes the records of a recording to CSV: one row per record of the fastest group, holding the record's
 * time in nS and one column per enabled channel (empty where a slower group has no sample at that time).
 * The records are read through a StreamSourceView of the recording, a block at a time.
 * The delimiter, line terminator and file splitting come from CSVOptions: at most linesPerFile data lines a file
 * (all lines in one file when forceOneFile), a header line on each file, and when several files are needed
 * their names carry the file index before the extension (see CSVOptions.createFileName).
 */
public class CSVRecordExport implements CSVIOif {
	private static final int readBlockSize = 10000;		// records read per request
	private static final long readTimeout_S = 60;

	private final StreamSource streamSource;
	private final DeviceChannels deviceChannels;

	// state of the current write
	private StreamSourceView view = null;
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
	private final ArrayList<ChannelInfoRecord> columns = new ArrayList<ChannelInfoRecord>();
	private final Map<ChannelInfoRecord, SourceDataBuffer_double> blockBuffers = new IdentityHashMap<ChannelInfoRecord, SourceDataBuffer_double>();
	private GroupedSourceDataBufferLists block = null;
	private long blockLastRecNo = -1;
	private long rowSampleTime_nS = 0;
	private long nextRecNo;
	private long lastRecNo;
	private long linesInThisFile;
	private long fileLineCount;
	private String csvDelim = "";
	private String error = null;

	public CSVRecordExport(StreamSource streamSource, DeviceChannels deviceChannels) {
		this.streamSource = streamSource;
		this.deviceChannels = deviceChannels;
	}

	/**
	 * Timeline range: ask for the options with the CSV dialog, then write the range's records
	 * (the range of the group with the shortest sample period).
	 */
	public void exportRange(Window owner, SourceDetails[] sourceDetails) {
		SourceDetails fastest = sourceDetails[0];
		for (SourceDetails sd : sourceDetails) {
			if (sd.samplePeriod_nS < fastest.samplePeriod_nS)
				fastest = sd;
		}
		exportWithDialog(owner, fastest.firstRecordNumber, fastest.lastRecordNumber);
	}

	private void exportWithDialog(Window owner, long startRecNo, long endRecNo) {
		CSVOptions csvOptions = new CSVOptions();
		csvOptions.dataSetLines = endRecNo - startRecNo + 1;

		CSVSave csvs = new CSVSave(owner, csvOptions, true);
		csvs.show();

		if (csvOptions.canceled)
			return;

		Thread exportThread = new Thread(() -> {
			String result = toCSV(csvOptions, startRecNo, endRecNo);
			if (!result.equals("OK")) {
				AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.WARNING, "Export to CSV: " + result);
				Platform.runLater(() -> {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.initOwner(owner);
					alert.setTitle("Export to CSV");
					alert.setHeaderText(null);
					alert.setContentText(result);
					alert.showAndWait();
				});
			}
		}, "CSVExport");
		exportThread.setDaemon(true);
		exportThread.start();
	}

	/**
	 * Write records startRecNo to endRecNo (inclusive, of the fastest group) to csvOptions.csvFile.
	 * @return "OK" or the error
	 */
	public synchronized String toCSV(CSVOptions csvOptions, long startRecNo, long endRecNo) {
		if (csvOptions.csvFile == null)
			return "Fail: No CSV file given";
		if (deviceChannels == null || deviceChannels.isEmpty())
			return "Fail: No channels to export";

		csvOptions.dataSetLines = Math.max(0, endRecNo - startRecNo + 1);
		long linesPerFile = csvOptions.dataSetLines;
		if (!csvOptions.forceOneFile && csvOptions.linesPerFile > 0)
			linesPerFile = csvOptions.linesPerFile;
		csvOptions.setNumberOfFiles((int) Math.max(1, (csvOptions.dataSetLines + linesPerFile - 1) / Math.max(1, linesPerFile)));
		csvOptions.createFileIndexFormat();

		String path = csvOptions.csvFile.getPath();
		int pos = path.lastIndexOf(".");
		if (pos < path.length() - csvOptions.csvFile.getName().length()) {
			// no extension given
			pos = path.length();
		}
		String fNameBase = path.substring(0, pos);
		String fNameExt = path.substring(pos);

		nextRecNo = startRecNo;
		lastRecNo = endRecNo;
		error = null;
		view = new StreamSourceView(deviceChannels, streamSource.getRwFileSource(), 0, false);
		try {
			for (int fileIdx = 1; fileIdx <= csvOptions.getNumberOfFiles() && error == null && (fileIdx == 1 || nextRecNo <= lastRecNo); fileIdx++) {
				linesInThisFile = linesPerFile;
				fileLineCount = 0;
				BufferedWriter writer = new BufferedWriter(new FileWriter(csvOptions.createFileName(fNameBase, fileIdx) + fNameExt));
				try {
					csvSaveToFile(writer, csvOptions.getDelimiter(), csvOptions.getLineTerminator());
				} finally {
					writer.close();
				}
			}
		} catch (IOException e) {
			error = "Fail: " + e.getMessage();
		} finally {
			csvTidyUp();
		}

		return (error == null) ? "OK" : error;
	}

	// Implement CSV interface

	@Override
	public String csvGetHeaderLine(String delim) {
		csvDelim = delim;
		columns.clear();
		for (ChannelInfoRecord cir : deviceChannels) {
			if (cir.isEnabled())
				columns.add(cir);
		}

		StringBuilder sb = new StringBuilder("\"Time nS\"");
		for (ChannelInfoRecord cir : columns) {
			sb.append(csvDelim);
			sb.append("\"" + cir.name + " " + cir.getUnits() + "\"");
		}
		return sb.toString();
	}

	@Override
	public String csvGetNextLine() {
		if (error != null || nextRecNo > lastRecNo || fileLineCount >= linesInThisFile)
			return "";

		if (block == null || nextRecNo > blockLastRecNo) {
			if (!readBlock(nextRecNo)) {
				lastRecNo = nextRecNo - 1;		// nothing more to write
				return "";
			}
		}

		long recNo = nextRecNo++;
		fileLineCount++;
		long time_nS = recNo * rowSampleTime_nS;

		StringBuilder sb = new StringBuilder(Long.toString(time_nS));
		for (ChannelInfoRecord cir : columns) {
			sb.append(csvDelim);
			SourceDataBuffer_double sdb = blockBuffers.get(cir);
			long sampleTime_nS = cir.getSampleTime_nS();
			if (sdb != null && sampleTime_nS <= 0)
				sampleTime_nS = sdb.getTimePerCount_nS();	// a user channel's values are read at the records of its group
			if (sdb != null && sampleTime_nS > 0 && time_nS % sampleTime_nS == 0) {
				long idx = time_nS / sampleTime_nS - sdb.getStartRecNumber();
				if (idx >= 0 && idx < sdb.getValidDataElementLen())
					sb.append(toCSVString(sdb.getData()[(int) idx]));
			}
		}
		return sb.toString();
	}

	@Override
	public void csvTidyUp() {
		releaseBlock();
		if (view != null) {
			view.shutdownNoDelete();
			view = null;
		}
	}

	/**
	 * Read the block of records starting at startRecNo; false at the end of the data or on an error.
	 */
	private boolean readBlock(long startRecNo) {
		releaseBlock();

		long endRecNo = Math.min(lastRecNo, startRecNo + readBlockSize - 1);
		ReadRequestBlock rrb = new ReadRequestBlock(replyQ, (int) (endRecNo - startRecNo + 1), 1.0, deviceChannels, startRecNo, endRecNo,
				BufferDataStats.makeArrayBufferDataStatsMinMax(deviceChannels.size()), null);
		view.requestData(rrb);

		try {
			block = replyQ.poll(readTimeout_S, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			block = null;
		}
		if (block == null) {
			error = "Fail: Timeout reading records from " + startRecNo;
			return false;
		}
		if (block.errorCode != SourceDataBufferListErrorCode.Ok) {
			error = "Fail: Could not read records from " + startRecNo + " (" + block.errorCode + ")";
			block = null;
			return false;
		}

		rowSampleTime_nS = block.fastestSampleRate_nS;
		blockLastRecNo = -1;
		for (SourceDataBufferList sdbl : block.getGroupedList()) {
			for (SourceDataBuffer_double sdb : sdbl.bufferList) {
				blockBuffers.put(sdb.getChanelDefinition(), sdb);
				if (sdb.getChanelDefinition().getSampleTime_nS() == rowSampleTime_nS)
					blockLastRecNo = Math.max(blockLastRecNo, sdb.getStartRecNumber() + sdb.getValidDataElementLen() - 1);
			}
		}
		// no records from startRecNo on: the recording is shorter than the range
		return blockLastRecNo >= startRecNo;
	}

	private void releaseBlock() {
		blockBuffers.clear();
		block = null;
	}
}
