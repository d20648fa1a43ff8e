/*
 * Builds a plain-text report describing one thread's uncaught throwable, together with the
 * application state around it, and saves it to a file. A caller constructs it with the thread and
 * throwable, calls generate with a timestamp, sets a report file, then calls write. generate runs
 * ten section helpers in a fixed order, each framed by sectionHeader, and joins their text. The
 * helpers pull live state from the shared chart window controller, the QIS connection, the stream
 * header XML, the recording folder and the logger's files. Any exception from a helper abandons
 * the whole report: generate returns false and write then refuses to run.
 */
package application.notification;

import Channels.ChannelInfoRecord;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.StreamFileIndex;

import IO.QISIOServer;

import RenlaTra.CmdStruct;
import RenlaTra.DeviceResponseObject;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.qpsMainData;

import dataSource.FileSource;
import dataSource.StreamSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import properties.AppProperties;
import properties.LogFileReader;
import properties.LogRecord;
import properties.QPSLogger;

import zenteRix.virtualDevice.VirtualDevice;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.Utilities;

/** Uncaught Exception Notification Report Class.
 *
 * This class contains contents need to produce an uncaught exception log report.
 *
 */
public class UncaughtExceptionLog
{
	/**
	 * Thread the throwable came from; generate_thread_details reads its name, id, state and group
	 * when the report is built, not when the exception was thrown.
	 */
	private Thread thread;
	/**
	 * Throwable whose printed stack trace fills the Exception Stack Trace section.
	 */
	private Throwable exception;
	
	/**
	 * Assembled report text; null until generate succeeds, and reset to null at the start of each
	 * generate call, so write can only save a report built in full.
	 */
	private String reportText;
	
	/**
	 * Destination used by write; stays null until a setReportFile overload is called, and write
	 * returns false while it is null.
	 */
	private File reportFile;
	
	/**
	 * Width passed to Utilities.fixedLengthString for every label in every section. The longest
	 * label used, "VM Specification Version:", is 25 characters, which fits within this width.
	 */
	private final int valueIndent = 27;
	/**
	 * Number of dashes in each rule line that sectionHeader draws above and below a title.
	 */
	private final int dashLength = 35;
	
	/* Class Constructor:
	 * 
	 */
	public UncaughtExceptionLog(Thread thread, Throwable exception)
	{
		// Only stores the inputs; nothing is gathered until generate is called, and write has
		// nothing to save before that.
		this.thread = thread;
		this.exception = exception;
	}
	
	/** Set the report file using file string name.
	 * 
	 * @param reportFileString - The report file string.
	 */
	public void setReportFile(String reportFileString)
	{
		// Only wraps the path; the file is neither created nor checked until write opens it.
		this.reportFile = new File(reportFileString);
	}
	
	/** Set the report file.
	 * 
	 * @param reportFile - The report file.
	 */
	public void setReportFile(File reportFile)
	{
		// A null argument is accepted and makes a later write return false.
		this.reportFile = reportFile;
	}
	
	/** Generate exception log report text.
	 * 
	 * @param timestamp - The timestamp.
	 */
	public boolean generate(String timestamp)
	{
		// Cleared first so a failed run cannot leave an earlier report for write to save.
		this.reportText = null;
		
		String header;
		
		String qpsDetails;
		String qisDetails;
		String javaDetails;
		String deviceDetails;
		String streamDetails;
		String recordingDetails;
		String threadDetails;
		String exceptionString;
		String logFileEntries;
		
		try
		{
			// Sections are built in the order the header's contents list names them. All are built
			// before any is appended, so one failing helper discards every section.
			header = this.generate_header(timestamp);
			qpsDetails = this.generate_qps_details();
			qisDetails = this.generate_qis_details();
			javaDetails = this.generate_java_details();
			deviceDetails = this.generate_device_details();
			streamDetails = this.generate_stream_details();
			recordingDetails = this.generate_recording_details();
			threadDetails = this.generate_thread_details();
			exceptionString = this.generate_exception_string();
			logFileEntries = this.generate_log_file_entries();
			
		}
		catch(Exception exception)
		{
			// Any exception lands here, including a NullPointerException or ClassCastException
			// from deep inside a helper; reportText stays null, so write will return false.
			return false;
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Of the helpers, only generate_recording_details and generate_log_file_entries can return
		// null, which drops their whole section, title included. Each kept section is preceded by
		// a newline, so the report opens with a blank line.
		if(header != null)
		{
			sb.append("\n");
			sb.append(header);
		}
		
		if(qpsDetails != null)
		{
			sb.append("\n");
			sb.append(qpsDetails);
		}
		
		if(qisDetails != null)
		{
			sb.append("\n");
			sb.append(qisDetails);
		}
		
		if(javaDetails != null)
		{
			sb.append("\n");
			sb.append(javaDetails);
		}
		
		if(deviceDetails != null)
		{
			sb.append("\n");
			sb.append(deviceDetails);
		}
		
		if(streamDetails != null)
		{
			sb.append("\n");
			sb.append(streamDetails);
		}
		
		if(recordingDetails != null)
		{
			sb.append("\n");
			sb.append(recordingDetails);
		}
		
		if(threadDetails != null)
		{
			sb.append("\n");
			sb.append(threadDetails);
		}
		
		if(exceptionString != null)
		{
			sb.append("\n");
			sb.append(exceptionString);
		}
		
		if(logFileEntries != null)
		{
			sb.append("\n");
			sb.append(logFileEntries);
		}
		
		this.reportText = sb.toString();
		
		return true;
	}
	
	private String generate_header(String timestamp)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("QPS Unexpected Exception Report");
		sb.append("\n");
		sb.append("\n");
		// Underscores in the timestamp become spaces, so "a_b" prints as "a b"; a null timestamp
		// throws here and makes generate return false.
		String timestampString = timestamp.replace("_", " ");
		sb.append("Date / Time: " + timestampString);
		sb.append("\n");
		sb.append("\n");
		// The contents list is fixed text; it must be kept in step with the titles passed to
		// sectionHeader and with the order of calls in generate.
		sb.append("Contents");
		sb.append("\n");
		sb.append("QPS Properties\n");
		sb.append("QIS Properties\n");
		sb.append("Java Properties\n");
		sb.append("Device Properties\n");
		sb.append("Stream Properties\n");
		sb.append("Recording Properties\n");
		sb.append("Thread Details\n");
		sb.append("Exception Stack Trace\n");
		sb.append("Recent Log File Entries\n");
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_qps_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("QPS Properties"));
		
		sb.append("\n");
		sb.append("Version: " + AppVersion.getQualifiedAppVersion() + "\n");
		// getFile gives the URL path of the jar or class directory this class was loaded from,
		// still percent-encoded and with forward slashes.
		String appLoc = this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
		appLoc = appLoc.replaceAll("%20", " "); // fix up any spaces in path
		appLoc = appLoc.replace("/", System.getProperty("file.separator")); // fix for windows file separator
		sb.append(Utilities.fixedLengthString("App Dir:", this.valueIndent, false) + appLoc + "\n");
		sb.append(Utilities.fixedLengthString("User Dir:", this.valueIndent, false) + System.getProperty("user.dir") + "\n");
		sb.append(Utilities.fixedLengthString("User Home:", this.valueIndent, false) + System.getProperty("user.home") + "\n");
		sb.append(Utilities.fixedLengthString("Java Home:", this.valueIndent, false) + System.getProperty("java.home") + "\n");
		// System.getProperty returns null for an absent property, and string concatenation then
		// prints the word null.
		sb.append(Utilities.fixedLengthString("Java FX:", this.valueIndent, false) + System.getProperty("javafx.runtime.version") + "\n");
		sb.append(Utilities.fixedLengthString("File Separator:", this.valueIndent, false) + System.getProperty("file.separator") + "\n");
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_qis_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("QIS Properties"));
	
		// Without a QIS connection the section holds only its title.
		if(qpsMainData.getQisIO() != null)
		{
			CmdStruct cmdStruct = new CmdStruct("$version");
			qpsMainData.getQisIO().executeCommand(cmdStruct);
			List<String> cmdResponse = cmdStruct.response;
			// The reply is used only when it has exactly two lines, the first being taken as the
			// version; any other length leaves the section with just its title.
			if(cmdResponse.size() == 2)
			{
				String qisVersion = cmdResponse.get(0);
				sb.append("\n");
				sb.append(Utilities.fixedLengthString("Version:", valueIndent, false) + qisVersion + "\n");
			}
		}
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_java_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Java Properties"));
		
		sb.append("\n");
		sb.append(Utilities.fixedLengthString("Version:", valueIndent, false) + System.getProperty("java.version") + "\n");
		sb.append(Utilities.fixedLengthString("Vendor:", valueIndent, false) + System.getProperty("java.vendor") + "\n");
		sb.append(Utilities.fixedLengthString("Vendor URL:", valueIndent, false) + System.getProperty("java.vendor.url") + "\n");
		sb.append(Utilities.fixedLengthString("VM Name:", valueIndent, false) + System.getProperty("java.vm.vendor") + "\n");
		sb.append(Utilities.fixedLengthString("VM Specification Name:", valueIndent, false) + System.getProperty("java.vm.specification.name") + "\n");
		sb.append(Utilities.fixedLengthString("VM Specification Vendor:", valueIndent, false) + System.getProperty("java.vm.specification.vendor") + "\n");
		sb.append(Utilities.fixedLengthString("VM Specification Version:", valueIndent, false) + System.getProperty("java.vm.specification.version") + "\n");
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_device_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Device Properties"));
		
		// Each call sends an identify query to the connected device; either returns null when
		// there is no chart window or no virtual device.
		List<String[]> deviceInfo = this.deviceInfoLines();
		List<String[]> fixtureInfo = this.fixtureInfoLines();
		
		// Both lists are required; if either is missing the section carries a fixed notice instead
		// of data.
		if(deviceInfo == null | fixtureInfo == null)
		{
			sb.append("\n");
			sb.append("The device details are not currently available.\n");
			return sb.toString();
		}
		
		sb.append("\n");
		sb.append("*** Device ***\n");
		sb.append("\n");
		
		// Each pair is key then value, as infoLines builds them; the key is padded to valueIndent
		// before the value is appended.
		for(int i = 0; i < deviceInfo.size(); i++)
		{
			String[] keyvalue = deviceInfo.get(i);
			String key = keyvalue[0];
			String val = keyvalue[1];
			String keyPadded = Utilities.fixedLengthString(key, valueIndent, false);
			String line = keyPadded + val;
			sb.append(line);
			sb.append("\n");
		}
		
		sb.append("\n");
		sb.append("*** Fixture ***\n");
		sb.append("\n");
		
		for(int i = 0; i < fixtureInfo.size(); i++)
		{
			String[] keyvalue = fixtureInfo.get(i);
			String key = keyvalue[0];
			String val = keyvalue[1];
			String keyPadded = Utilities.fixedLengthString(key, valueIndent, false);
			String line = keyPadded + val;
			sb.append(line);
			sb.append("\n");
		}
		
		String s = sb.toString();
		return s;
	}
	
	/**
	 * One stream group read from the header XML. Every field keeps the raw element text; groups()
	 * also parses groupId to an int to use as its map key.
	 */
	class Group
	{
		public String groupId;
		public String sampleRateBase;
		public String sampleRateExponent;
		public String averagingRate;

		public Group(String groupId, String sampleRateBase, String sampleRateExponent, String averagingRate)
		{
			this.groupId = groupId;
			this.sampleRateBase = sampleRateBase;
			this.sampleRateExponent = sampleRateExponent;
			this.averagingRate = averagingRate;
		}
	}
	
	/**
	 * One channel element from the header XML, holding raw text. groupId is the latest groupId
	 * seen before it in document order, which channels() uses to bucket it.
	 */
	class Channel
	{
		public String groupId;
		public String name;
		public String group;
		public String units;
		public String flags;
		public String maxTValue;
		public String dataPosition;
		
		public Channel(String groupId, String name, String group, String units, String flags, String maxTValue, String dataPosition)
		{
			this.groupId = groupId;
			this.name = name;
			this.group = group;
			this.units = units;
			this.flags = flags;
			this.maxTValue = maxTValue;
			this.dataPosition = dataPosition;
		}
	}
	
	/**
	 * Channels that share one groupId, kept in document order.
	 */
	class ChannelGroup
	{
		public List<Channel> channels;
		
		public ChannelGroup()
		{
			this.channels = new ArrayList<Channel>();
		}
	}
	
	private String generate_stream_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Stream Properties"));
		
		// Sends a stream header request through QIS and parses the reply; null means no chart
		// window, no device, or a "Header Not Available" reply.
		Document xmlDoc = this.streamTextHeader();
		
		if(xmlDoc == null)
		{
			sb.append("\n");
			sb.append("The stream header is not currently available.\n");
			return sb.toString();
		}
		
		String version = this.version(xmlDoc);
		String mode = this.mode(xmlDoc);
		String mainPeriod = this.mainPeriod(xmlDoc);
		// Both maps are HashMaps, so groups and channel groups are printed in hash order, which is
		// not guaranteed to follow document order.
		Map<Integer, Group> groups = this.groups(xmlDoc);
		Map<String, ChannelGroup> channels = this.channels(xmlDoc);
		
		sb.append("\n");
		sb.append(Utilities.fixedLengthString("Version:", valueIndent, false) + version + "\n");
		sb.append(Utilities.fixedLengthString("Mode:", valueIndent, false) + mode + "\n");
		sb.append(Utilities.fixedLengthString("Main Period:", valueIndent, false) + mainPeriod + "\n");
		sb.append("\n");
		
		Iterator<Map.Entry<Integer, Group>> it = groups.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<Integer, Group> entry = (Map.Entry<Integer, Group>) it.next();
			int groupId = entry.getKey();
			Group group = entry.getValue();
			String line;
			
			line = Utilities.fixedLengthString("Group Id:", valueIndent, false) + groupId + "\n"; 
			sb.append(line);
			line = Utilities.fixedLengthString("Sample Rate Base:", valueIndent, false) + group.sampleRateBase + "\n";
			sb.append(line);
			line = Utilities.fixedLengthString("Sample Rate Exponent:", valueIndent, false) + group.sampleRateExponent + "\n";
			sb.append(line);
			line = Utilities.fixedLengthString("Averaging Rate:", valueIndent, false) + group.averagingRate + "\n";
			sb.append(line);
			sb.append("\n");
		}
		
		Iterator<Map.Entry<String, ChannelGroup>> jt = channels.entrySet().iterator();
		while(jt.hasNext())
		{
			Map.Entry<String, ChannelGroup> entry = (Map.Entry<String, ChannelGroup>) jt.next();
			String groupId = entry.getKey();
			ChannelGroup groupChannels = entry.getValue();
			String line;
			
			line = Utilities.fixedLengthString("Channel Group Id:", valueIndent, false) + groupId + "\n"; 
			sb.append(line);
			
			for(int i = 0; i < groupChannels.channels.size(); i++)
			{
				Channel channel = groupChannels.channels.get(i);
				line = Utilities.fixedLengthString("Name:", valueIndent, false) + channel.name + "\n";
				sb.append(line);
				line = Utilities.fixedLengthString("Group:", valueIndent, false) + channel.group + "\n";
				sb.append(line);
				line = Utilities.fixedLengthString("Units:", valueIndent, false) + channel.units + "\n";
				sb.append(line);
				line = Utilities.fixedLengthString("Flags:", valueIndent, false) + channel.flags + "\n";
				sb.append(line);
				
				String maxTValue_formatted;
				try
				{
					// Numeric values get locale grouping, e.g. 1234567 prints as 1,234,567 in an
					// English locale. NumberFormatException, a subclass of
					// IllegalArgumentException and also thrown for a null value, falls back to the
					// raw text.
					long maxTValue_long = Long.parseLong(channel.maxTValue);
					maxTValue_formatted = NumberFormat.getIntegerInstance().format(maxTValue_long);
				}
				catch(IllegalArgumentException exception)
				{
					maxTValue_formatted = channel.maxTValue;
				}
				line = Utilities.fixedLengthString("Max TValue:", valueIndent, false) + maxTValue_formatted + "\n";
				sb.append(line);
				
				line = Utilities.fixedLengthString("Data Position:", valueIndent, false) + channel.dataPosition + "\n";
				sb.append(line);
				
				// A blank line separates channels within a group; the append after the loop adds
				// the one after the last channel, so channel groups stay one blank line apart.
				if(i != groupChannels.channels.size() - 1)
				{
					sb.append("\n");
				}
			}
			
			sb.append("\n");
		}
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_recording_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Recording Properties"));
		
		// Globals.chartWindowClass is the shared main window object; when it is null no recording
		// details can be read, and the section carries a notice instead.
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		if(chartWindowController == null)
		{
			sb.append("\n");
			sb.append("The recording details are not currently available.\n");
			return sb.toString();
		}
		
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		if(virtualDevice != null)
		{
			return null;
		}
		
		// Each of these helpers derives the recording path from the controller again. device,
		// fixture, started and stopped read lines from the recording's qps file and may return
		// null, shown below as empty.
		String recordingPath = this.recordingPath();
		String sizeOnDisk = this.sizeOnDisk();
		String device = this.device();
		String fixture = this.fixture();
		String started = this.started();
		String stopped = this.stopped();
		
		if(device == null)
		{
			device = "";
		}
		if(fixture == null)
		{
			fixture = "";
		}
		if(started == null)
		{
			started = "";
		}
		if(stopped == null)
		{
			stopped = "";
		}
		
		String line;
		sb.append("\n");
		line = Utilities.fixedLengthString("Recording Path:", valueIndent, false) + recordingPath + "\n";
		sb.append(line);
		line = Utilities.fixedLengthString("Size On Disk:", valueIndent, false) + sizeOnDisk + "\n";
		sb.append(line);
		line = Utilities.fixedLengthString("Device:", valueIndent, false) + device + "\n";
		sb.append(line);
		line = Utilities.fixedLengthString("Fixture:", valueIndent, false) + fixture + "\n";
		sb.append(line);
		line = Utilities.fixedLengthString("Started:", valueIndent, false) + started + "\n";
		sb.append(line);
		line = Utilities.fixedLengthString("Stopped:", valueIndent, false) + stopped + "\n";
		sb.append(line);
		sb.append("\n");
		
		// deviceData already pads its labels, so each pair is joined directly; the empty pair
		// between file sets prints as a blank line.
		List<String[]> deviceData = this.deviceData();
		if(!deviceData.isEmpty())
		{
			line = Utilities.fixedLengthString("Device Channels:", valueIndent, false) + "\n";
			sb.append(line);
			for(int i = 0; i < deviceData.size(); i++)
			{
				String[] labels = deviceData.get(i);
				line = labels[0] + labels[1] + "\n";
				sb.append(line);
			}
		}
		
		// Custom channels come from the sparse data list of the file source's stream index; an
		// empty list omits the heading as well.
		List<String[]> sparseData = this.sparseData();
		if(!sparseData.isEmpty())
		{
			line = Utilities.fixedLengthString("Custom Channels:", valueIndent, false) + "\n";
			sb.append(line);
			for(int i = 0; i < sparseData.size(); i++)
			{
				String[] labels = sparseData.get(i);
				line = labels[0] + labels[1] + "\n";
				sb.append(line);
			}
		}		
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_thread_details()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Thread Details"));

		String name = thread.getName();
		long id = thread.getId();
		// getState reflects the thread at report time, e.g. TERMINATED for a thread that has since
		// ended.
		String state = thread.getState().toString();
		// a thread that has ended has no group
		String group = (thread.getThreadGroup() == null) ? "" : thread.getThreadGroup().getName();
		
		sb.append("\n");
		sb.append(Utilities.fixedLengthString("Name:", valueIndent, false) + name + "\n");
		sb.append(Utilities.fixedLengthString("ID:", valueIndent, false) + String.valueOf(id) + "\n");
		sb.append(Utilities.fixedLengthString("State:", valueIndent, false) + state + "\n");
		sb.append(Utilities.fixedLengthString("Group:", valueIndent, false) + group + "\n");

		String s = sb.toString();
		return s;
	}
	
	private String generate_exception_string()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Exception Stack Trace"));
		
		// printStackTrace writes the throwable together with its causes and suppressed exceptions
		// into the StringWriter, so nothing goes to System.err.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		String exceptionString = sw.toString();
		sb.append("\n");
		sb.append(exceptionString);
		
		String s = sb.toString();
		return s;
	}
	
	private String generate_log_file_entries()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.sectionHeader("Recent Log File Entries"));
		
		sb.append("\n");
		
		QPSLogger qpsLogger = AppProperties.getInstance().getQPSLogger();
		ArrayList<File> logFiles = qpsLogger.logFiles();
		
		// With no log files the method returns null, and generate then leaves this section out
		// entirely, title included.
		if(logFiles.isEmpty() == true)
		{
			return null;
		}
		
		// Only the last file in the logger's list is read, and only the records that
		// logRecordsToday returns from it.
		File latestLogFile = logFiles.get(logFiles.size()-1);
		LogFileReader logFileReader = new LogFileReader(latestLogFile);
		
		List<LogRecord> logRecords = logFileReader.logRecordsToday();
		for(int i = 0; i < logRecords.size(); i++)
		{
			LogRecord logRecord = logRecords.get(i);
			// Records are appended back to back as XML strings; no separator is added here.
			String logRecordString = logRecord.asXMLString();
			sb.append(logRecordString);
		}
		
		String s = sb.toString();
		return s;
	}
	
	/**
	 * Device identification lines.
	 */
	private List<String[]> deviceInfoLines()
	{
		// Returns null rather than an empty list when there is nothing to query, which
		// generate_device_details reports as unavailable.
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		if(chartWindowController == null)
		{
			return null;
		}
		
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		if(virtualDevice == null)
		{
			return null;
		}
		
		// Sends the identify query to the device and parses the raw reply lines into label/value
		// pairs.
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "*idn?");
		List<String> response = devResObj.rawDeviceResponse;
		List<String[]> lines = this.infoLines(response);

		return lines;
	}
	
	/**
	 * Fixture identification lines.
	 */
	private List<String[]> fixtureInfoLines()
	{
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		if(chartWindowController == null)
		{
			return null;
		}
		
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		if(virtualDevice == null)
		{
			return null;
		}
		
		// Same path as deviceInfoLines, but with the fixture identify query.
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "fix:idn?");
		List<String> response = devResObj.rawDeviceResponse;
		List<String[]> lines = this.infoLines(response);

		return lines;
	}
	
	/** Parse response lines to device or fixture and format into labels.
	 * 
	 * @param response - The device or fixture response.
	 * @return List<String[]> - List of parsed of key value pair string arrays.
	 */
	private List<String[]> infoLines(List<String> response)
	{
		// An empty reply gives an empty list, not null, so the device section still prints its
		// headings with no entries.
		List<String[]> lines = new ArrayList<String[]>();
		
		int numEntries = response.size();
		if(numEntries == 0)
		{
			return lines;
		}
		
		for(int i = 0; i < numEntries - 1; i++) // omit the last response line
		{
			String line = response.get(i);
			
			// An invalidity notice stops parsing at once and is kept as the final pair with an
			// empty value; any lines after it are ignored.
			if(line.contains("Invalid or No Longer Valid"))
			{
				String[] linePair = {line, ""};
				lines.add(linePair);
				return lines;
			}
			
			// Lines are split at the first colon, the key keeping the colon, e.g. "Name:
			// Example" yields {"Name:", "Example"}; a line with no colon is skipped.
			int colonIndex = line.indexOf(":");
			if(colonIndex == -1)
			{
				continue;
			}
			
			int firstNonWSChar = -1;
			for(int j = colonIndex+1; j < line.length(); j++)
			{
				char ch = line.charAt(j);
				if(!Character.isWhitespace(ch))
				{
					firstNonWSChar = j;
					break;
				}
			}
			
			// A line with only whitespace after the colon is dropped, because firstNonWSChar stays
			// -1.
			if(firstNonWSChar != -1)
			{
				String left = line.substring(0, colonIndex+1);
				String right = line.substring(firstNonWSChar);
				String[] linePair = {left, right};
				lines.add(linePair);
			}
		}
		
		return lines;
	}
	
	/** The stream header text.
	 * 
	 * @return Document - The stream XML document.
	 */
	private Document streamTextHeader()
	{
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		if(chartWindowController == null)
		{
			return null;
		}
		
		VirtualDevice virtualDevice = chartWindowController.getVirtualDevice();
		if(virtualDevice == null)
		{
			return null;
		}
		
		// The command text comes from the device connection's makeDeviceCmdString and is run
		// through the QIS server; its reply lines are read back from cmd.response.
		QISIOServer qisIO = qpsMainData.getQisIO();
		CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("stream text header"));
		qisIO.executeCommand(cmd);
		List<String> response = cmd.response;
		
		// Only the first reply line is checked for the unavailable marker.
		String response0 = response.get(0);
		if(response0.equals("Header Not Available"))
		{
			return null;
		}
		response.remove(response.size()-1); // omit the last response line
		
		String xmlString = String.join("", response); // rejoin the response lines into one XML string
		
		// A reply that is not well-formed XML makes convertStringToXml throw a RuntimeException,
		// which generate catches before returning false.
		Document xmlDoc = this.convertStringToXml(xmlString);
		
		return xmlDoc;
	}
	
	/** Convert an XML string to document.
	 * 
	 * @param xmlString - The XML string.
	 * @return Document - The XML document.
	 */
	private static Document convertStringToXml(String xmlString)
	{
	    // A new factory is made on every call; setExpandEntityReferences(false) keeps any entity
	    // references as nodes instead of replacing them with their text.
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    try
	    {
	        // refuse DOCTYPE declarations so no external entities are resolved
	        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder builder = dbf.newDocumentBuilder();
	        Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
	        return doc;
	    }
	    catch (ParserConfigurationException | IOException | SAXException exception)
	    {
	        // Checked parse failures are wrapped as unchecked so callers need no throws clause;
	        // generate's catch-all turns them into a false return.
	        throw new RuntimeException(exception);
	    }
	}
	
	/** The version from the stream XML document.
	 * 
	 * @param document - The stream document.
	 * @return String - The version..
	 */
	private String version(Document document)
	{
		// Text of the first element named version anywhere in the document, or null when there is
		// none.
		String version = this.elementContext(document, "version");
		
		return version;
	}
	
	/** The mode from the stream XML document.
	 * 
	 * @param document - The stream document.
	 * @return String - The mode.
	 */
	private String mode(Document document)
	{
		String mode = this.elementContext(document, "mode");
		
		return mode;
	}
		
	/** Main period from the stream XML document.
	 * 
	 * @param document - The stream document.
	 * @return String - The main period.
	 */
	private String mainPeriod(Document document)
	{
		String mainPeriod = this.elementContext(document, "mainPeriod");
		// The raw main period text is handed to TimeUnit and shown in its formatted form.
		TimeUnit tu = new TimeUnit(mainPeriod);
		return tu.formattedTimeUnit();
	}
	
	/**
	 * @param document - The XML document.
	 * @return String
	 */
	private String elementContext(Document document, String elementName)
	{
		XPath xPath =  XPathFactory.newInstance().newXPath();
		
		try
		{
			// "//" plus the name matches elements at any depth, and evaluating as NODE returns the
			// first in document order, ignoring the others. elementName is inserted unescaped, so
			// it must be a plain element name.
			String xPathExpression = "//" + elementName;
			XPathExpression expr = xPath.compile(xPathExpression);
			Node node = (Node) expr.evaluate(document, XPathConstants.NODE);
			
			if(node == null)
			{
				return null;
			}
			if(node instanceof Element == false)
			{
				return null;
			}
			Element element = (Element)node;
			String elementContext = element.getTextContent();
			return elementContext;
		}
		catch (XPathExpressionException exception)
		{
			return null;
		}
	}
	
	/**
	 * @param document - The XML document.
	 * @return Map<Integer, Group>
	 */
	private Map<Integer, Group> groups(Document document)
	{
		Map<Integer, Group> groups = new HashMap<Integer, Group>();
		XPath xPath =  XPathFactory.newInstance().newXPath();
		
		try
		{
			// Only the first /header/groups element is read; each element child of it is one
			// group.
			String xPathExpression = "/header/groups";
			XPathExpression expr = xPath.compile(xPathExpression);
			NodeList groupsNodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
			
			if(groupsNodes.getLength() == 0)
			{
				return groups;
			}
			
			Node groupsNode = groupsNodes.item(0);
			Element groupsElement = (Element)groupsNode;
			
			for(Node child = groupsElement.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if(child instanceof Element)
				{
					String groupId = null;
					String sampleRateBase = null;
					String sampleRateExponent = null;
					String averagingRate = null;
					
					Element groupElement = (Element)child;
					NodeList groupChildren = groupElement.getChildNodes();
					// Each child of a group is cast to Element, so group content is expected to be
					// elements only, as it is when the reply lines are joined with no separator;
					// for each field, the last matching child wins.
					for(int i = 0; i < groupChildren.getLength(); i++)
					{
						Element element = (Element)groupChildren.item(i);
						String name = element.getNodeName();
						String context = element.getTextContent();
						if(name.equals("groupId")) groupId = context;
						if(name.equals("sampleRateBase")) sampleRateBase = context;
						if(name.equals("sampleRateExponent")) sampleRateExponent = context;
						if(name.equals("averagingRate")) averagingRate = context;
					}
					
					// A missing or non-numeric groupId throws NumberFormatException here, which
					// generate turns into a false return; a repeated id replaces the earlier group
					// in the map.
					int groupIdInt = Integer.parseInt(groupId);
					Group group = new Group(groupId, sampleRateBase, sampleRateExponent, averagingRate);
					groups.put(groupIdInt, group);
				}
			}
			
			return groups;
		}
		catch (XPathExpressionException exception)
		{
			return null;
		}
	}
	
	/** The channels xml element group context.
	 * 
	 * @param document - The stream document.
	 * @return Map<String, ChannelGroup>
	 */
	private Map<String, ChannelGroup> channels(Document document)
	{
		Map<String, ChannelGroup> groupChannels = new HashMap<String, ChannelGroup>();
		
		XPath xPath =  XPathFactory.newInstance().newXPath();
		
		try
		{
			// Every /header/channels element is scanned in document order, and the current groupId
			// carries over from one to the next.
			String xPathExpression = "/header/channels";
			XPathExpression expr = xPath.compile(xPathExpression);
			NodeList channelNodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
			int numChannelsNodes = channelNodes.getLength();
			
			if(numChannelsNodes == 0)
			{
				return groupChannels;
			}
			
			// Each channel takes the value of the latest groupId child seen before it, or null if
			// none came first.
			String groupId = null;
			
			ChannelGroup channels = new ChannelGroup();
			
			for(int n = 0; n < numChannelsNodes; n++)
			{
				Node node = channelNodes.item(n);
				
				if(node instanceof Element)
				{
					NodeList nodeChildren = node.getChildNodes();
					
					for(int j = 0; j < nodeChildren.getLength(); j++)
					{
						Node child = nodeChildren.item(j);
						Element childElement = (Element)child;						
						String childElementName = childElement.getNodeName();
						String childElementContext = childElement.getTextContent();
						
						if(childElementName.equals("groupId")) groupId = childElementContext;
						
						if(childElementName.equals("channel"))
						{
							String chName = null;
							String group = null;
							String units = null;
							// flags defaults to empty while other absent fields stay null, which
							// the report prints as the word null.
							String flags = "";
							String maxTValue = null;
							String dataPosition = null;
							
							NodeList channelChildren = childElement.getChildNodes();
							for(int i = 0; i < channelChildren.getLength(); i++)
							{
								Element element = (Element)channelChildren.item(i);
								String name = element.getNodeName();
								String context = element.getTextContent();
								if(name.equals("name")) chName = context;
								if(name.equals("group")) group = context;
								if(name.equals("units")) units = context;
								if(name.equals("flags")) flags = context;
								if(name.equals("maxTValue")) maxTValue = context;
								if(name.equals("dataPosition")) dataPosition = context;
							}

							Channel channel = new Channel(groupId, chName, group, units, flags, maxTValue, dataPosition);
							channels.channels.add(channel);
						}
					}
				}
			}
			
			// A second pass buckets the flat list by groupId, keeping document order inside each
			// bucket: groupId 1, channel a, channel b, groupId 2, channel c gives {1:[a,b],
			// 2:[c]}. Channels with no groupId share the null key, which HashMap allows.
			for(int i = 0; i < channels.channels.size(); i++)
			{
				Channel channel = channels.channels.get(i);
				ChannelGroup grpChannels = groupChannels.get(channel.groupId);
				if(grpChannels == null)
				{
					ChannelGroup chs = new ChannelGroup();
					chs.channels.add(channel);
					groupChannels.put(channel.groupId, chs);
				}
				else
				{
					grpChannels.channels.add(channel);
				}
			}
			
			return groupChannels;
		}
		catch (XPathExpressionException exception)
		{
			return null;
		}
	}
	
	/** The stream recording path.
	 * 
	 * @return String - The recording path.
	 */
	private String recordingPath()
	{
		// Needs the controller, its stream source and the getRwFileSource result to be present; a
		// null at any step throws, and generate returns false.
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;
		
		String recPath = streamFileSet.fullBaseDir;
		return recPath;
	}
	
	/** The size of the recording on disk.
	 * 
	 * @return String - The recording size on disk.
	 */
	private String sizeOnDisk()
	{
		String recPath = this.recordingPath();
		// The whole recording directory is totalled by Utilities.dirSizeBytes and formatted by
		// readableFileSize with 3 as its second argument.
		File dir = new File(recPath);
		long recSizeBytes = Utilities.dirSizeBytes(dir);
		String readableFileSize = Utilities.readableFileSize(recSizeBytes, 3);
		
		return readableFileSize;
	}
	
	/** The recording device from qps file.
	 * 
	 * @return String - The device.
	 */
	private String device()
	{
		String recPath = this.recordingPath();
		// The qps file is found again from the recording path on every call; device, fixture,
		// started and stopped each repeat this lookup.
		File qpsFile = QPSFile.qpsFile(recPath);
		String device = QPSFile.device(QPSFile.qpsFileDeviceLine(qpsFile));

		return device;
	}
	
	/** The recording fixture from qps file.
	 * 
	 * @return String - The fixture.
	 */
	private String fixture()
	{
		String recPath = this.recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		String fixture = QPSFile.fixture(QPSFile.qpsFileFixtureLine(qpsFile));

		return fixture;
	}
	
	/** The recording started time and date from qps file.
	 * 
	 * @return String - The started time and date.
	 */
	private String started()
	{
		String recPath = this.recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		String started = QPSFile.started(QPSFile.qpsFileStartedLine(qpsFile));

		return started;
	}
	
	/** The recording saved time and date from qps file.
	 * 
	 * @return String - The stopped time and date.
	 */
	private String stopped()
	{
		String recPath = this.recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		String stopped = QPSFile.saved(QPSFile.qpsFileSavedLine(qpsFile));

		return stopped;
	}
	
	/**
	 * @return List<String[]>
	 */
	private List<String[]> deviceData()
	{
		List<String[]> infoLabels = new ArrayList<String[]>();

		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet fileSet = fileSource.fileSet;
		List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();
		for(int i = 0; i < indexedFileSets.size(); i++)
		{
			IndexedFileSet indexedFileSet = indexedFileSets.get(i);
			String indexFileName = indexedFileSet.getIndexFileName();
			StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
			
			// Each indexed file set's data directory is its index directory path plus the index
			// file name; the channel count is the number of entries listFiles returns there.
			String dirPath = streamFileIndex.directoryPath;
			File file = new File(dirPath + File.separator + indexFileName);
			int deviceGroupId = streamFileIndex.getGroupId();
			File[] dataFiles = file.listFiles();
			int numChannels = dataFiles.length;
			long dataDirSizeBytes = Utilities.dirSizeBytes(file);
			String readableFileSize = Utilities.readableFileSize(dataDirSizeBytes, 3);
			// Record counts and numbers get locale grouping, e.g. 25000 prints as 25,000 in an
			// English locale.
			Long numRecords = streamFileIndex.getNoRecords();
			long firstRecNo = streamFileIndex.getFirstRecordNumber();
			long lastRecNo = streamFileIndex.getLastRecordNumber();
				
			String[] devGroupLabels = {Utilities.fixedLengthString("Device Group Id:", valueIndent, false), String.valueOf(deviceGroupId)};
			infoLabels.add(devGroupLabels);
			String[] numChsLabels = {Utilities.fixedLengthString("Number Of Channels:", valueIndent, false), String.valueOf(numChannels)};
			infoLabels.add(numChsLabels);
			String[] sizeLabels = {Utilities.fixedLengthString("Size On Disk:", valueIndent, false), String.valueOf(readableFileSize)};
			infoLabels.add(sizeLabels);
			String[] noRecsLabels = {Utilities.fixedLengthString("Number Of Records:", valueIndent, false), NumberFormat.getIntegerInstance().format(numRecords)};
			infoLabels.add(noRecsLabels);
			String[] firstRecNoLabels = {Utilities.fixedLengthString("First Record Number:", valueIndent, false), NumberFormat.getIntegerInstance().format(firstRecNo)};
			infoLabels.add(firstRecNoLabels);
			String[] lastRecNoLabels = {Utilities.fixedLengthString("Last Record Number:", valueIndent, false), NumberFormat.getIntegerInstance().format(lastRecNo)};
			infoLabels.add(lastRecNoLabels);

			// An empty pair goes between file sets, but not after the last one, and prints as a
			// blank line in generate_recording_details.
			if(i != indexedFileSets.size() - 1)
			{
				infoLabels.add(new String[]{"", ""});
			}
		}
		return infoLabels;	 	
	}
	
	/**
	 * @return List<String[]>
	 */
	private List<String[]> sparseData()
	{
		List<String[]> infoLabels = new ArrayList<String[]>();
		
		ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		// Unlike deviceData, this reads the stream index straight from the file source rather than
		// through the file set.
		StreamFileIndex streamFileIndex = fileSource.getStreamFileIndex();
		List<SparseDataInFile> sparseDataList = streamFileIndex.getSparseDataList();
		for(int i = 0; i < sparseDataList.size(); i++)
		{
			SparseDataInFile sparseDataInFile = sparseDataList.get(i);
			ChannelInfoRecord cir = sparseDataInFile.getChannelInfoRecord();
			
			String baseDir = sparseDataInFile.getFileBaseDir();
			String fileName = sparseDataInFile.fileName();
			File file = new File(baseDir + File.separator + fileName);
			long fileSizeBytes = file.length();
			String readableFileSize = Utilities.readableFileSize(fileSizeBytes, 3);
			// The record count comes from file length alone: a 176-byte file gives (176 - 16) / 16
			// = 10, with integer division dropping any remainder. A missing file has length 0 and
			// gives -1.
			long numRecords = (fileSizeBytes - 16) / 16;

			// The channel label joins the record's group and name with " ~ ".
			String[] cirLabels = {Utilities.fixedLengthString("Channel:", valueIndent, false), cir.getGroup() + " ~ " + cir.name};
			infoLabels.add(cirLabels);
			String[] sizeLabels = {Utilities.fixedLengthString("Size On Disk:", valueIndent, false), readableFileSize};
			infoLabels.add(sizeLabels);
			String[] noRecsLabels = {Utilities.fixedLengthString("Number of Records:", valueIndent, false), NumberFormat.getIntegerInstance().format(numRecords)};
			infoLabels.add(noRecsLabels);

			if(i != sparseDataList.size() - 1)
			{
				infoLabels.add(new String[]{"", ""});
			}
		}
		return infoLabels;
	}
	
	/** Writes exception log report to report file.
	 * 
	 * @return boolean - true: If report writes success. (false otherwise).
	 */
	public boolean write()
	{
		// generate must have succeeded first; a failed or skipped generate leaves reportText null.
		if(this.reportText == null)
		{
			return false;
		}
		
		if(this.reportFile == null)
		{
			return false;
		}
		
		try
		{
			// FileWriter replaces any existing content of the file and writes using the platform
			// default charset.
			BufferedWriter writer = new BufferedWriter(new FileWriter(this.reportFile));
			writer.write(this.reportText);
			writer.close();
		}
		catch (IOException exception)
		{
			// Open or write failures are reported only as false; the cause is not kept.
			return false;
		}
		
		return true;
	}
	
	private String sectionHeader(String title)
	{
		StringBuilder sb = new StringBuilder();
		// The title sits between two dash lines of dashLength characters, and each of the three
		// lines ends with a newline.
		sb.append(Utilities.filledString('-', this.dashLength));
		sb.append("\n");
		sb.append(title);
		sb.append("\n");
		sb.append(Utilities.filledString('-', this.dashLength));
		sb.append("\n");
		String s = sb.toString();
		
		return s;
	}
};
