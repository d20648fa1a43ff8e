/*
 * Takes text commands that start with '$', runs each through a registry of lambdas that act on the
 * chart window, stream source and annotations held in Globals, and forwards any other non-empty
 * text to the QISIOServer in qisServer. execute(String) finds the longest registered command
 * prefix and passes the rest of the line, with its case kept, as parameters. Each command returns
 * a CmdStruct whose response lines end with a '>' line. The dataView field is shared: $log, $read
 * and $get custom stats range create it on demand, $start stream replaces it, a listener on the
 * stream source property clears it, and $annotate and $comment need it to exist already. Work that
 * touches the GUI is posted with Platform.runLater, and where a result is needed the calling
 * thread waits on a CountDownLatch; data reads block on readReplyQ until the reply arrives.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import annotations.AnnotationTypes;
import annotations.Annotations;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.Utilities;

/**
 * This class takes external commands, passes some of them on to QIS and processes where
 * necessary the data or meta data. It also creates the responses that are sent back.
 */
public class EICommandHandler
{
	/**
	 * Reply text for commands that succeed without returning data.
	 */
	private static final String cmdSuccessText = "OK";
	/**
	 * Every command key is lowercase because execute(String) lowercases the input before lookup,
	 * so a key containing an upper-case letter could never match. Multi-word keys such as '$start
	 * stream' are matched by trying the longest word prefix of the input first.
	 */
	private static final String cmd$SHUTDOWN = "$shutdown";
	private static final String cmd$SCAN = "$scan";
	private static final String cmd$QIS_STATUS = "$qis status";
	private static final String cmd$LIST_DETAILS = "$list -details";
	private static final String cmd$LIST = "$list";
	private static final String cmd$CONNECT = "$connect";
	private static final String cmd$CONNECTED = "$connected";
	private static final String cmd$START_STREAM = "$start stream";
	private static final String cmd$STOP_STREAM = "$stop stream";
	private static final String cmd$STREAM_STATE = "$stream state";
	
	private static final String cmd$CHANNELS = "$channels";
	private static final String cmd$CREATE_CHANNEL = "$create channel";
	private static final String cmd$LOG = "$log";
	private static final String cmd$READ = "$read";
	private static final String cmd$ANNOTATE = "$annotate";
	private static final String cmd$COMMENT = "$comment";
	
	private static final String cmd$SHOW_CHANNEL = "$show channel";
	private static final String cmd$HIDE_CHANNEL = "$hide channel";
	private static final String cmd$ECHO = "$echo";
	private static final String cmd$SAVE_CSV = "$save csv";
	private static final String cmd$STATS_TO_CSV = "$stats to csv";
	private static final String cmd$GET_STATS = "$get stats";
	private static final String cmd$GET_CUSTOM_STATS_RANGE = "$get custom stats range";
	private static final String cmd$TAKE_SNAPSHOT = "$take snapshot";
	private static final String cmd$VERSION = "$version";
	private static final String cmd$HELP = "$help";
	
	//debug Commands
	private static final String cmd$LIST_COMMANDS = "$debug list commands";
	
	
	/**
	 * The current in use StreamSourceView that is setup with the cmdRead etc. commands so the stream view
	 * can be shutdown when the commands no longer need it.
	 */
	private StreamSourceView 					dataView = null;				
		
	/**
	 * commands is the hash map listing all the commands with their general names
	 * eg $connect.
	 * This creates a set of commands that can then be extracted and executed with the
	 * default common arguments
	 */
	private final Map<String, IFQPSCommand> 	commands = new HashMap<>();
	
	/**
	 * Help record per command, filled alongside commands by addCommand under the same keys;
	 * cmdHelp takes descriptions from it and skips any command that has no entry.
	 */
	private final Map<String, CommandInfo>	commandsInfo = new HashMap<>();

	/**
	 * A link to a QISserver class that is maintaining a connection to QIS. 
	 */
	private QISIOServer qisServer = null;

	
	/**
	 * Sends a raw command to the QISIOServer, which fills cmd.response, and returns that same
	 * struct. With no server set it returns a new failure struct and leaves cmd untouched, so a
	 * caller that ignores the return value, as cmdConnect does, sees only the lines already in
	 * cmd.
	 */
	private CmdStruct ecxcuteQISCommand(CmdStruct cmd)
	{
		if (qisServer == null)
			return createCmdResponseString(cmd.command, "Fail: No QIS connection found");
		qisServer.executeCommand(cmd);
		return cmd;
	}
	
	
	/**
	 * Builds a new reply for cmdStr that holds one response line followed by the closing '>' line.
	 */
	private CmdStruct createCmdResponseString(String cmdStr, String response)
	{
		CmdStruct retVal = new CmdStruct(cmdStr);
		return appendCmdResponseString(retVal, response);
	}
	
	
	/**
	 * This appends the results of the return to a CmdStruct object. For errors this will be fail followed by
	 * the reason. For non-read commands this should return OK, for commands that return data such as $channels
	 * it should contain the response as needed.
	 * @param cmd - The CmdStruct that is processing the results.
	 * @param response - The string containing the information for the particular command.
	 * @return cmd
	 */
	private CmdStruct appendCmdResponseString(CmdStruct cmd, String response)
	{
				
		// A null or empty response adds nothing, so the reply is only '>'; this is how $read ends
		// its data rows, and how a null result from $get stats still gives a well-formed reply.
		if (response != null && !response.isEmpty())
		{
			cmd.response.add(response);
		}
		// Every reply built through this method ends with this '>' line, which marks the end of
		// the response.
		cmd.response.add(">");
		return cmd;
	}
	
	/**
	 * Creates the constructor
	 */
	public EICommandHandler()
	{
		
		
		// Registration order has no effect, since lookup goes through the HashMap and both $help
		// and the debug listing sort the names themselves. Each lambda is created once here and
		// shares this handler's fields.
		addCommand(cmd$CONNECT, cmdConnect(),"Connects to a specified device"
				,false);
		// Replies with the device ID the chart window holds, which $connect sets; if that is null
		// or empty the reply holds only '>'.
		addCommand(cmd$CONNECTED, params ->
				{ return createCmdResponseString("$connected", 
								Globals.chartWindowGardaNix.getConnectedDevice()); },
					"Returns the connected device ID",false);
	
		addCommand(cmd$LIST, params ->
		{ 
			
			return
			ecxcuteQISCommand(new CmdStruct(cmd$LIST));
		}, "Lists available devices", false);
		
		// Registered as its own key; because execute(String) tries the longest word prefix first,
		// '$list -details' reaches this entry rather than '$list' with '-details' as its argument.
		addCommand(cmd$LIST_DETAILS, params -> 
			 { return ecxcuteQISCommand(new CmdStruct(cmd$LIST_DETAILS)); }, 
			 "Lists available device details", false);
		
		addCommand(cmd$QIS_STATUS, cmdQISStatus(), "Reports the connection status of QIS", false);

		addCommand(cmd$SCAN, params ->
		{
			return ecxcuteQISCommand(new CmdStruct(cmd$SCAN));
		}, "Scans for available devices", false);
		
		
		addCommand(cmd$SHUTDOWN, cmdShutdown(),"Shuts down QPS",false);
			
		addCommand(cmd$START_STREAM, cmdStartStream(),"Starts streaming",false);
		
		addCommand(cmd$STOP_STREAM, cmdStopStream(),"Stops streaming",false);

		// Reads the text of the streaming status field; any exception on the way leaves the reply
		// as 'Stopped'.
		addCommand(cmd$STREAM_STATE, params -> 
			{   String state = "Stopped";
				try
				{
					state = Globals.chartWindowGardaNix.getTfStreamingStatus().getTextField().getText();
				}
				catch (Exception e)
				{
					//Absorb any exception.
				}
				return createCmdResponseString(cmd$STREAM_STATE, state);
			}
			,"The current state of streaming",false);
		
		addCommand(cmd$CHANNELS, cmdChannels(),"Returns details of the current channels",false);
		addCommand(cmd$CREATE_CHANNEL, cmdCreateChannel(), "Creates a new channel",false);
		
		addCommand(cmd$LOG, cmdLogChannelData(),"Logs failed commands",false);
		addCommand(cmd$READ, cmdRead(),"Reads data between from a given start time and number of records",false);
		
		// $annotate and $comment share one implementation; the command string and annotation type
		// given here set the reply name and the kind of item added.
		addCommand(cmd$ANNOTATE,
			cmdAnnotateAndComment("$annotate",AnnotationTypes.ANNOTATION), "Adds an annotation",false);
		
		addCommand(cmd$COMMENT, 
			cmdAnnotateAndComment("$comment",AnnotationTypes.COMMENT), "Adds a comment",false);
		addCommand(cmd$SHOW_CHANNEL,cmdShowChannel(),"Shows a channel",false);
		addCommand(cmd$HIDE_CHANNEL,cmdHideChannel(),"Hides a channel",false);
		addCommand(cmd$ECHO, cmdEcho(), "Echo command", false);
		addCommand(cmd$SAVE_CSV, cmdSaveCSV(),
					"Saves to CSV format",false);
		addCommand(cmd$STATS_TO_CSV, cmdStatsToCSV(),
					"Saves the statistics to CSV format",false);
		addCommand(cmd$GET_STATS, cmdGetStats(),
					"Returns statistics",false);
		addCommand(cmd$GET_CUSTOM_STATS_RANGE, cmdGetCustomStatsRange(),
					"Returns statistics for a specified range",false);
		addCommand(cmd$TAKE_SNAPSHOT, cmdTakeSnapshot(),
					"Takes a snapshot of the chart traces",false);
		
	
		addCommand(cmd$VERSION, (params) ->
		{
			return createCmdResponseString ("$version", AppVersion.getQualifiedAppVersion()); 
		}, "The version number",false);
		
		// Every command in this constructor is registered with isInternal false, so '$help
		// internal' lists none of them.
		addCommand(cmd$HELP, cmdHelp(), "This help command",false);

		//Debug Commands
		addCommand(cmd$LIST_COMMANDS, cmdListCommands(), "List Commands",false);
		
		// Globals.chartWindowGardaNix must exist before this handler is built, since the listener
		// is attached in the constructor. The listener only drops the reference; it does not call
		// shutdown on the old view.
		Globals.chartWindowGardaNix.getStreamSourceProperty().addListener(new ChangeListener<StreamSource>()
			{
			    @Override
			    public void changed(ObservableValue<? extends StreamSource> observable, StreamSource oldValue,
			    		StreamSource newValue)
				{
		    		//Ensure that when a new data source is chosen, the old dataView is 
		    		//cleared and set to null so it is a new data source is connected
		    		//to so a new data view will be created when the next command
		    		//requiring data (like $read) is executed.
		    		dataView = null;
				}
			});
	}
	
	/**
	 * Provides the commands for debugging when required, not a normal available command.
	 * 
	 */
	public Map<String, IFQPSCommand> getCommands()
	{
		// Returns the live map rather than a copy, so a caller that changes it changes which
		// commands execute can find.
		return commands;
	}

	
	/**
	 * Lists every registered key as one response line joined by CRLF, labelled with the $echo
	 * command name.
	 */
	private IFQPSCommand cmdListCommands()
	{
		return (params) ->
		{
			String returnString;
			Set<String> commandSet = commands.keySet();
			List<String> commandList = new ArrayList<>(commandSet);
			// HashMap keys have no order, so a copy is sorted first; the LinkedHashSet then keeps
			// that sorted order for String.join.
			Collections.sort(commandList);
			commandSet = new LinkedHashSet<>(commandList);
			returnString = String.join("\r\n", commandSet);
			return createCmdResponseString(cmd$ECHO, returnString);
		};
	}
	
	/**
	 * Command to create a return string with the exact information that was passed as the parameter.
	 * The params String is placed in square brackets ( [] ) for the return value. 
	 * 
	 * @return the echo command
	 */
	private IFQPSCommand cmdEcho()
	{
		return (params) ->
		{
			String returnString;

			// params still starts with the separator after the command word, since execute(String)
			// passes everything after the key. replaceFirst removes the first space, so '$echo
			// Hello world' gives params ' Hello world' and the reply '[Hello world]'; '$echo'
			// alone gives '[]'.
			returnString = "[" + params.replaceFirst(" ", "") + "]";

			return createCmdResponseString(cmd$ECHO,returnString);
		};
	}
	
	/**
	 * Returns whether QIS is connected or not. It only will work if the QIS connection is setup so that it can
	 * accept connections from QPS.
	 * @return cmdStruct Options are either 'Connected' or 'Not Connected' based on state of the QIS connection.
	 */
	private IFQPSCommand cmdQISStatus()
	{
		return (params) ->
		{
			// Any text after the command fails; only a bare '$qis status' is accepted.
			String argument = params.trim();
			if (!argument.isEmpty())
			{
				return createCmdResponseString(cmd$QIS_STATUS, "Fail: " 
						+ "Too many arguments specified");
			}

			// Connected needs both a server reference and a live connection; a null server counts
			// as not connected rather than as a failure.
			if (qisServer != null && qisServer.isConnected())
			{
				return createCmdResponseString(cmd$QIS_STATUS,"Connected");
			}
			else
			{
				return createCmdResponseString(cmd$QIS_STATUS, "Not Connected");
			}
		};
	}
	
	
	/**
	 * Shutdown the QPS Application
	 * @return cmd that is setup for a correct return. "fail" if any arguments are given.
	 */
	private IFQPSCommand cmdShutdown()
	{
		return (params) ->
		{
			String argument = params.trim();
			
			if (!argument.isEmpty())
			{
				return createCmdResponseString(cmd$SHUTDOWN, "Fail: " 
						+ "Too many arguments specified");
			}
			// The close runs later on the JavaFX thread, so the OK reply at the end is built and
			// returned before any stage closes.
			Platform.runLater(new Runnable ()
			{
				public void run()
				{
					// Polls the streaming status up to five times, 500 ms apart, so the close
					// waits at most about 2.5 s for state 0; once the tries run out it closes
					// anyway.
					int numTries = 5;
					for (int i = 0; i < numTries; i++)
					{
						if (Globals.chartWindowGardaNix.getTfStreamingStatus().getState() == 0)
						{
							break;
						}
						
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					// exitRequested is set before closing; the CCS stage is closed when it is
					// showing, otherwise the primary stage.
					Globals.exitRequested = true;
					
					if (Globals.ccsStage.isShowing())
					{
						Globals.ccsStage.close();
					}
					else
					{
						Globals.primaryStage.close();
					}  
				}
			});
			
			return createCmdResponseString(cmd$SHUTDOWN, cmdSuccessText);
		};
	}
	
	/**
	 * Command for connecting to a device
	 * @return the connect command
	 */
	private IFQPSCommand cmdConnect()
	{
		return (params)->
		{
			// The whole trimmed argument is the device ID, and it must pass the chart window's
			// isValidDeviceString check before anything is sent.
			String deviceStr = params.trim();
			if (Globals.chartWindowGardaNix.isValidDeviceString(deviceStr))
			{
				// Probes the device by sending '<id> hello?' to the server; the lines written into
				// cmd decide the outcome.
				CmdStruct cmd = new CmdStruct(deviceStr + " hello?");
				ecxcuteQISCommand(cmd);
				// A reply of one line or fewer is treated as no answer from the device.
				if (cmd.response.size() <= 1)
				{
					return createCmdResponseString(cmd$CONNECT,
							"Fail: Command did not process correctly"
							+ "\r\nDevice not found");
				}	
				else if (cmd.response.get(0).toLowerCase().startsWith("fail:")
						|| cmd.response.get(0).toLowerCase().contains("Invalid".toLowerCase())
						|| cmd.response.get(0).toLowerCase().contains("No Longer Valid".toLowerCase()))
				{
					// The first reply line is checked ignoring case: a 'fail:' prefix, or
					// 'invalid' or 'no longer valid' anywhere in it, rejects the ID.
					return createCmdResponseString(cmd$CONNECT, "Fail: Invalid device ID");
				}
				else
				{
					// The ID is cleared before the new one is set, so the chart window passes
					// through an empty value even when the same ID is connected again.
					Globals.chartWindowGardaNix.setConnectedDevice("");
					Globals.chartWindowGardaNix.setConnectedDevice(deviceStr);
					CountDownLatch latch = new CountDownLatch(1);
	
					// checkCCSData runs on the JavaFX thread; the latch lets this worker thread
					// wait until it has finished.
					Platform.runLater(new Runnable ()
					{
						public void run()
						{
							Globals.qpsMainController.checkCCSData(); 
	
							latch.countDown();
						}
					});
		            
					try
					{
						latch.await();
						// Waits at most 10 s for the GUI initialisation latch; its boolean result
						// is not checked, so OK is returned whether the latch opened or the time
						// ran out.
						Globals.chartWindowGardaNix.getGuiInitialiseCompleteLatch().await(10, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
		                // A non-zero count means the interrupt came during the first wait, before
		                // checkCCSData finished; otherwise it came while waiting for the GUI.
		                if (latch.getCount() != 0)
		                	
		                	return createCmdResponseString(cmd$CONNECT,"Fail: Command did not process correctly"
		        				+ "\r\nInterruptedException (Start GUI)"); 
		                else
		                	return createCmdResponseString(cmd$CONNECT,"Fail: Command did not process correctly"
				        				+ "\r\nInterruptedException (GUI Start Timeout)");   		                	
					}
	
					return createCmdResponseString(cmd$CONNECT, cmdSuccessText);                   
				}
			}
			else
			{
				return createCmdResponseString(cmd$CONNECT, "Fail: Invalid device ID");
			}
		};
	}
	
	
	private IFQPSCommand cmdAnnotateAndComment(String cmdString,AnnotationTypes annotationType)
	{
		return (params) ->
		{
			String stringTime = new String();
			long timeUS;
			CmdStruct errorRet;
			
			// Needs an attached stream source, Globals.annotations and an existing dataView;
			// unlike $log and $read this command does not create the view, and decodeTimeString_uS
			// reads it for UNIX times.
			errorRet = validateDataSource(cmdString);
			if (errorRet != null)
				return errorRet;
			
			
			if (Globals.annotations == null || dataView == null)
			{
				return createCmdResponseString(cmdString,"Fail: Command did not process correctly"
						+ "\r\nNo data available for item");
			}
			
			timeUS = Long.MIN_VALUE;
			
			String str = params.trim();
			
			// The argument is 'time text': the time is everything before the first space and the
			// text everything after it. With no space at all spacePos is -1, substring(0, -1)
			// throws, and execute(name, params) turns that into its generic failure reply.
			int spacePos = str.indexOf(" ");
			
			if (str.length() > spacePos + 1)
			{
				stringTime = str.substring(0, spacePos);
			}
			
			// An empty argument throws here, outside the try below, so it also ends in the generic
			// failure from execute(name, params) rather than the time-format message.
			if (str.isEmpty())
			{
				throw new NumberFormatException();
			}
		
			try
			{
				timeUS = decodeTimeString_uS(stringTime);
			}
			
			catch (NumberFormatException e)
			{
				return createCmdResponseString(cmdString,"Fail: Argument value is invalid" +
								"\r\nBad time format, UNIX time or xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");		
			}
			
			String newstr = "";
			if (str.length() > spacePos + 1)
			{
				newstr = str.substring(spacePos + 1, str.length());
			}
			
			// Text starting with '<' is passed whole as XML; a non-null string from addAtXml
			// becomes the reply text, and null means success.
			if (newstr.startsWith("<"))
			{
				List<String> passList = new ArrayList<String>();
				passList.add(newstr);
				
				try
				{
					String xmlReturn = Globals.annotations.addAtXml(annotationType, timeUS, passList);
			
					if (xmlReturn != null)
						return createCmdResponseString(cmdString, xmlReturn);
					else 
						return createCmdResponseString(cmdString, cmdSuccessText);
					
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return createCmdResponseString(cmdString,"Fail: Command did not process correctly"
							+ "\r\nInternal error setting item");	
				}
			}
			
			
			String[] lines = null;
			if (str.length() > spacePos + 1)
			{
				// The regex matches a literal backslash followed by 'n', so 'e5 first\nsecond'
				// typed with a backslash yields the two lines 'first' and 'second'.
				lines = str.substring(spacePos + 1, str.length()).split("\\\\n");
			}
			
			List<String> anoText = new ArrayList<>();
			if (lines != null)
				for (String s : lines) anoText.add(s);
			
			try 
			{
				// Unlike the XML path, an exception here is not printed; both paths send the same
				// internal-error message.
				Globals.annotations.addAtTimeUS(annotationType, timeUS, anoText);		 
			}
			catch (Exception ex)
			{
				return createCmdResponseString(cmdString,"Fail: Command did not process correctly"
						+ "\r\nInternal error setting item");	
			}
			return createCmdResponseString(cmdString, cmdSuccessText);
			
		};
	}
	
	
	/**
	 * Converts either a UNIX time in milliseconds or an elapsed time prefixed with 'e'
	 * into a time in microseconds relative to the recording.
	 */
	private long decodeTimeString_uS(String str) throws NumberFormatException
	{
		// A leading 'e' selects an elapsed period parsed by timePeriodStringToLong_uS; anything
		// else is read as a UNIX time in milliseconds and mapped to a record time using the last
		// record's stamp and the sample period.
		long timeUS = Long.MIN_VALUE;
		int spacePos = str.indexOf(" ");
		int skipElapsed = isElapsedTime(str);
		if (skipElapsed == 0)
		{
			// Index 0 of the stamp is used as the last record's time in ms and index 1 as its
			// record number; dataView must be non-null by this point.
			long[] lastRecordStamp = dataView.getLastRecNoStamp();       
			long lastRecordNo =  lastRecordStamp[1];
			long lastTime_mS  =  lastRecordStamp[0]; 
			long sampleTime_uS = dataView.getSamplePeriod_nS() / 1000;
			String sa;
			if (spacePos >= 0)
				sa = str.substring(0, spacePos);
			else
				sa = str;
			long requestedTime_mS = Long.parseLong(sa);
			long timeDifference_mS = lastTime_mS - requestedTime_mS;
			// Example: last record 50000 at 1,000,000 ms and a 100,000 ns period, so sampleTime_uS
			// is 100; asking for 999,000 ms gives a 1000 ms difference, 1000*1000/100 = 10000
			// records back, and (50000-10000)*100 = 4,000,000 us.
			long lastRecordNoAdjust = timeDifference_mS * 1000 / sampleTime_uS;
			timeUS = (lastRecordNo - lastRecordNoAdjust) * sampleTime_uS;   
		}
		else
		{
			// With no space the whole string after the prefix is used; for example 'e1:30' becomes
			// timePeriodStringToLong_uS('1:30'), which is 90,000,000 us.
			if (spacePos <= 0)
				spacePos = str.length();
			timeUS = timePeriodStringToLong_uS(str.substring(skipElapsed, spacePos).trim());
		}
		// Negative results, such as a UNIX time earlier than the first record, are clamped to 0.
		if (timeUS < 0)
			timeUS = 0;
		return timeUS;
	}
	
	
	
	/**
	 * Returns a ready failure reply when no stream source is attached, or null to let the caller
	 * go on; callers return any non-null result directly.
	 */
	public CmdStruct validateDataSource(String cmd$)
	{
		if (Globals.chartWindowGardaNix.getStreamSource() == null)
		{
			return createCmdResponseString(cmd$, "Fail: Command did not process correctly"
					+ "\r\nNo attached data source");
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Calls getStreamSource() without a null check, so callers run validateDataSource first; a
	 * source with zero channels gives a failure reply.
	 */
	public CmdStruct validateChannels(String cmd$)
	{
		if (Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels().size() == 0)
		{
			return createCmdResponseString(cmd$, "Fail: Command did not process correctly"
					+ "\r\nNo channel information available");
		}
		else
		{
			return null;
		}
		
	}
	

	private IFQPSCommand cmdChannels()
	{
		return (params) ->
		{
			CmdStruct errorRet;
			
			errorRet = validateDataSource(cmd$CHANNELS);
			if (errorRet != null)
				return errorRet;
			
			errorRet = validateChannels(cmd$CHANNELS);
			if (errorRet != null)
				return errorRet;
			
			CmdStruct retVal = new CmdStruct(cmd$CHANNELS);
			
				DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
				// Each channel becomes one line 'name:group:units' in the channel list's order,
				// followed by OK and '>'. The loop runs over a copy of the list.
				for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
				{
					String line = "";
					line =  cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();

					retVal.response.add(line);
				}
			return appendCmdResponseString(retVal, cmdSuccessText);
		};
	}
	
	private IFQPSCommand cmdHideChannel()
	{
		return (params)->
		{
			CmdStruct errorRet;
			String[] channelInfo;
			String channelString;
			int numTokens;
			
			errorRet = validateDataSource(cmd$HIDE_CHANNEL);
			if (errorRet != null)
				return errorRet;
			
			errorRet = validateChannels(cmd$HIDE_CHANNEL);
			if (errorRet != null)
				return errorRet;
		
			channelString = params.trim();
			// The argument is 'channel:group'; anything after a second colon is ignored, and both
			// names are lowercased for matching.
			channelInfo = channelString.split(":");
			
			numTokens = channelInfo.length;
			if (numTokens < 2)
			{
				return createCmdResponseString(cmd$HIDE_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nInvalid channel / group name");
			}
			
			String chName = channelInfo[0].trim().toLowerCase();
			String grpName = channelInfo[1].trim().toLowerCase();
	
			if (chName.isEmpty())
			{
				return createCmdResponseString(cmd$HIDE_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nEmpty channel name");
			}
			
			if (grpName.isEmpty())
			{
				return createCmdResponseString(cmd$HIDE_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nEmpty group name");
			}
			
			boolean hideChannel = false;
			for (ChannelInfoRecord cir : new ArrayList<>(Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels()))
			{
				// Matching here is by substring: 'a:b' picks the first channel whose lowercased
				// name contains 'a' and whose group contains 'b'. That first match decides the
				// result, so if it is already hidden the command fails even when a later match is
				// visible.
				if (cir.name.toLowerCase().contains(chName) && 
						cir.getGroup().toLowerCase().contains(grpName))
				{
					if (!cir.isEnabled())
					{
						return createCmdResponseString(cmd$HIDE_CHANNEL, 
								"Fail: Command did not process correctly"
								+ "\r\nChannel already hidden");
					}
					else
					{
						cir.setEnabled(false);
						hideChannel = true;
						break;
					}
				}
			}
			if (!hideChannel)
			{
				return createCmdResponseString(cmd$HIDE_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nInvalid channel / group name");
			}
			
			return createCmdResponseString(cmd$HIDE_CHANNEL, cmdSuccessText);
	
		};
	}
	
	private IFQPSCommand cmdShowChannel()
	{
		return (params)->
		{
			CmdStruct errorRet;
			
			errorRet = validateDataSource(cmd$SHOW_CHANNEL);
			if (errorRet != null)
				return errorRet;
			
			errorRet = validateChannels(cmd$SHOW_CHANNEL);
			if (errorRet != null)
				return errorRet;
		
			String paramStrings = params.trim();

			String[] channelInfo = paramStrings.split(":");
			
			int numTokens = channelInfo.length;
			if (numTokens < 2)
			{
				return createCmdResponseString(cmd$SHOW_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nInvalid channel / group name");
			}
			
			String chName = channelInfo[0].trim().toLowerCase();
			String grpName = channelInfo[1].trim().toLowerCase();
	
			if (chName.isEmpty())
			{
				return createCmdResponseString(cmd$SHOW_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nEmpty channel name");
			}
			
			if (grpName.isEmpty())
			{
				return createCmdResponseString(cmd$SHOW_CHANNEL, 
						"Fail: Argument value is invalid"
						+ "\r\nEmpty group name");
			}
			
			boolean openChannel = false;
			for (ChannelInfoRecord cir : new ArrayList<>(Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels()))
			{
				// Unlike $hide channel, both names must match in full, ignoring case; the first
				// exact match is enabled, or the command fails if it is already showing.
				if (cir.name.equalsIgnoreCase(chName) && 
						cir.getGroup().equalsIgnoreCase(grpName))
				{
					if (cir.isEnabled())
					{
						return createCmdResponseString(cmd$SHOW_CHANNEL,
								"Fail: Command did not process correctly"
								+ "\r\nChannel already showing" );
					}
					else
					{
						cir.setEnabled(true);
						openChannel = true;
						break;
					}
				}
			}
			
			if (!openChannel)
			{
				return createCmdResponseString(cmd$SHOW_CHANNEL, 
						"Fail: Argument value is invalid" 
						+ "\r\nInvalid channel / group name");
			}
			
			return createCmdResponseString(cmd$SHOW_CHANNEL, cmdSuccessText);

		};
	}
	
	private IFQPSCommand cmdCreateChannel()
	{
		return (params) -> 
		{
			CmdStruct errorRet;
			
			errorRet = validateDataSource(cmd$CREATE_CHANNEL);
			if (errorRet != null)
				return errorRet;
			
			errorRet = validateChannels(cmd$CREATE_CHANNEL);
			if (errorRet != null)
				return errorRet;
			
			// Splitting on single spaces means each argument is one word, and two spaces in a row
			// add an empty token that counts toward the four.
			String[] paramArray = params.trim().split(" ");
			
			if (paramArray.length != 4)
			{
				return createCmdResponseString(cmd$CREATE_CHANNEL, 
						"Fail: Argument value is invalid" 
						+ "\r\nBad channel format (channelName channelGroup baseUnits yes/no(usePrefix))");
			}
				
			// The four words go to createSparseChannel in order: name, group, base units and the
			// yes/no prefix flag named in the usage text; a chart refresh is requested only on
			// success.
			if (Globals.chartWindowGardaNix.getStreamSource().createSparseChannel
						(paramArray[0],paramArray[1],paramArray[2],paramArray[3]))
			{
				Globals.chartWindowGardaNix.setRefreshNeeded();
				return createCmdResponseString(cmd$CREATE_CHANNEL, cmdSuccessText);
			}
			else
			{
				return createCmdResponseString(cmd$CREATE_CHANNEL, 
						"Fail: Command did not process correctly"
						+ "\r\nError creating channel");
			}
		};
	}
	
	
	private IFQPSCommand cmdLogChannelData()
	{
		return (params)->
		{
			double value;
			CmdStruct errorRet;
			
			errorRet = validateDataSource(cmd$CHANNELS);
			if (errorRet != null)
				return errorRet;
			
			errorRet = validateChannels(cmd$CHANNELS);
			if (errorRet != null)
				return errorRet;
		
			// Expects exactly 'channel group time value', for example 'chA grpA e2.5 3.3'; the
			// count check reports too many or too few.
			String[] paramArray = params.trim().split(" ");
	
			if (paramArray.length != 4)
			{
				if (paramArray.length > 4)
				{
					return createCmdResponseString(cmd$LOG, 
							"Fail: Too many arguments specified"
							+ "\r\n channelName channelGroup time value " );
				}
				else
				{
					return createCmdResponseString(cmd$LOG, 
							"Fail: Too few arguments specified"
							+ "\r\n channelName channelGroup time value " );
				}
			}
			
			
			String channel = paramArray[0].trim();
			String group = paramArray[1].trim();
			String timeStr = paramArray[2].trim();
			String valueStr = paramArray[3].trim();
				
			long timeUS = Long.MIN_VALUE;
	
			// Creates the data view on demand, because decodeTimeString_uS needs it for UNIX
			// times.
			if (dataView == null)
				dataView = Globals.chartWindowGardaNix.createDataView();
	
			try
			{
				timeUS = decodeTimeString_uS(timeStr);
			}
			
			catch (NumberFormatException e)
			{
				return createCmdResponseString("$annotate","Fail: Argument value is invalid"+
					"\r\nBad time format, UNIX time or exxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
			}
	
			try
			{
				// 'endSeq', in any case, logs ChannelInfoRecord.NoValueAvailable instead of a
				// number.
				if (valueStr.equalsIgnoreCase("endSeq"))
				{
					value = ChannelInfoRecord.NoValueAvailable;
				}
				else
				{
					value = Double.parseDouble(valueStr);
				}
			}
			
			catch (NumberFormatException e)
			{
				return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid"
						+ "\r\nBad numeric value");
			}
			
			// The stream source looks up the channel by the name and group exactly as typed.
			ChannelInfoRecord found = Globals.chartWindowGardaNix.getStreamSource().channelInfoRecord(channel, group);
			
			if (found == null)
			{
				return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid"
							+ "\r\nChannel [" + channel + "," + group + "] not found");
			}
	
			// logValueAt_nS takes nanoseconds, so 'e2.5' (2,500,000 us) is passed as 2,500,000,000
			// ns; a refresh is requested only when the value is stored.
			if (Globals.chartWindowGardaNix.getStreamSource().logValueAt_nS(found,timeUS * 1000L, value))
			{
		            
				Globals.chartWindowGardaNix.setRefreshNeeded();
				return createCmdResponseString(cmd$LOG,cmdSuccessText);
			}
			else
			{   
				return createCmdResponseString(cmd$LOG,"Fail: Command did not process correctly"
						+ "\r\nError logging value");
			}
	
		};
	}
	
	
	/**
	 * Reply queue handed to every ReadRequestBlock built by $read and $get custom stats range;
	 * each of them blocks on take() for the reply to its own request.
	 */
	private LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();
	
	
	private IFQPSCommand cmdRead()
	{
		return (params) ->
		{
			int sampleTime;
			
			// Creates the data view on demand; it stays in the field for later commands until
			// $start stream or a change of stream source replaces it.
			if (dataView == null)
				dataView = Globals.chartWindowGardaNix.createDataView();
			
			if (dataView == null)
			{
				return createCmdResponseString(cmd$READ, "Fail: No connected device");
			}		
			// The sample period in us is the divisor that turns times into record numbers and
			// lengths.
			sampleTime = dataView.getSamplePeriodUS();
			
			
			// Arguments are 'start end' or 'start lN'; start and end are periods for
			// timePeriodStringToLong_uS, with no 'e' prefix or UNIX time accepted here.
			String[] paramArray = params.trim().split(" ");
			
			if (paramArray.length > 2)
			{
				return createCmdResponseString(cmd$READ, 
						"Fail: Too many arguments specified"
						+ "\r\n 2 args required: startTime [endTime | l" 
						+ "number of records]");
			}
			
			if (paramArray.length < 2)
			{
				return createCmdResponseString(cmd$READ,
						"Fail: Too few arguments specified"
						+ "\r\n 2 args required: startTime [endTime | l"
						+ "number of records]");
			}
			
			long startRecNo = 0;
			long startTimeUs;
			long len = 1;
			
			try
			{
				startTimeUs = timePeriodStringToLong_uS(paramArray[0].trim());
				
				// Example: start '1.0' is 1,000,000 us, which with a 250 us period is record 4000.
				// An end of '2.0' gives (2,000,000-1,000,000)/250 = 4000 records, while 'l100'
				// asks for exactly 100; both divisions truncate.
				startRecNo = startTimeUs / sampleTime;
				String p1 = paramArray[1].trim();
				if (p1.startsWith("l"))
				{
					len = Long.valueOf(p1.substring(1));
				}
				else
				{
					long endTimeUs = timePeriodStringToLong_uS(p1); 
					len = endTimeUs - startTimeUs;
					len = len / sampleTime;     
				}
			}
			
			catch (NumberFormatException e)
			{
				return createCmdResponseString(cmd$READ, 
					"Fail: Argument value is invalidaran"
						+ "Bad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
			}
				
			// Requests of 4096 records or more are refused before any read is issued.
			int maxRecords = 4096;
			
			if (len >= maxRecords)
			{
				return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly"
					+ "\r\nAttempt to read too many records (>=" + maxRecords + ")");
			}
			
			DeviceChannels deviceChannels = 
					Globals.chartWindowGardaNix.getStreamSource().
						getDeviceChannels();
			BufferDataStats[] bufferDataStats = 
					BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
			// A zoom of 1.0 asks for one output point per record.
			ReadRequestBlock rrb = 
					new ReadRequestBlock(readReplyQ,(int)len,1.0,deviceChannels,startRecNo,-1,
							bufferDataStats,null);
			// The request goes to the data view; this thread then blocks on readReplyQ.take()
			// until the reply arrives, with no timeout.
			dataView.readData(rrb);
		
			//Wait (blocking) for the read reply
			try
			{ 
				GroupedSourceDataBufferLists dataBufferGroupList = 
						readReplyQ.take();
				
				int nGroups = dataBufferGroupList.size();
				int groupIndex = 0;
				// An empty first group means no data came back; the list's error code picks the
				// failure text, with any code other than the two named ones reported as a
				// termination.
				if (dataBufferGroupList.get(groupIndex).bufferList.size() == 0)
				{
					if (dataBufferGroupList.errorCode == 
							SourceDataBufferListErrorCode.NoDataForRange)
					{
						return createCmdResponseString(cmd$READ, 
								"Fail: Command did not process correctly"
								+ "\r\nZero data recieved");
					}
					else if (dataBufferGroupList.errorCode == 
							SourceDataBufferListErrorCode.DummyData)
					{
						return createCmdResponseString(cmd$READ,
								"Fail: Command did not process correctly"
								+ "\r\nBad read");
					}
					else
					{
						return createCmdResponseString(cmd$READ,
								"Fail: Command did not process correctly"
								+ "\r\nTermination code received");
					}
		                
				}
				else
				{
					CmdStruct retVal = new CmdStruct(cmd$READ);
					
					if (dataBufferGroupList.get(groupIndex).bufferList.size() > 0)
					{	
						long nRecords = 
								dataBufferGroupList.get(groupIndex).
									bufferList.get(0).getValidDataElementLen();
									
						// The row count is the valid length of the first buffer in the first
						// group. Each line is the row time in us, then each buffer's value at that
						// row cast to long; for example start 1,000,000 us, a 250 us period and
						// row 2 give a time of 1,000,500.
						for (int row  = 0; row < nRecords; row++)
						{
		 
							StringBuilder sb = new StringBuilder();
							sb.append(Long.toString(startTimeUs + row * sampleTime));
							sb.append(" ");
							sb.append(Long.toString(
									(long) (dataBufferGroupList.get(groupIndex).
										bufferList.get(0).getData()[row])));
							// Group 0 starts at column 1 because its buffer 0 was already written
							// straight after the time; later groups start at column 0.
							for (; groupIndex < nGroups; groupIndex++)
							{
								int startCol = 1;
								if (groupIndex > 0)
									startCol = 0;

								for (int col = startCol; col < 
										dataBufferGroupList.get(groupIndex).bufferList.size(); col++)
								{
									sb.append(" ");
									sb.append(Long.toString((long) (dataBufferGroupList.get
												(groupIndex).bufferList.get(col).getData()[row])));
								}
							}
							// groupIndex is declared outside the row loop and the inner loop
							// leaves it at nGroups; the next row reads group 0 through it, so it
							// must be reset here.
							groupIndex = 0;

							retVal.response.add(sb.toString());
						}	
					}
	
					// Passing null adds only the '>' line, so a successful read ends with its data
					// rows and no OK line.
					return appendCmdResponseString(retVal,null);
    
				}
			}
			catch (InterruptedException e)
			{
				return createCmdResponseString(cmd$READ, "Fail: Command did not process correctly"
										+ "\r\nError reading data");
			}
		};
	}
	
	
	private IFQPSCommand cmdSaveCSV()
	{
		return (params)->
		{
			String notAvailable = "CSV Save is Not Available at This Time.";
			String validParameters = "Valid Parameters: \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]";

			// Refused while the CSV export flag is set; the message reports a recording in
			// progress.
			if (Globals.csvExportDisabledProperty.get())
			{
				return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly"
						+ "\r\n" + notAvailable + " Recording in Progress.");
			}

			String str = params.trim();
			if (str.isEmpty())
			{
				return createCmdResponseString(cmd$SAVE_CSV, 
						"Fail: Invalid argument, type '$help' for command list. Empty string. " + validParameters) ;
			}
			
			// Splits only at whitespace followed by '-', so spaces inside the file path survive;
			// 'out/run 1 -l5000 -cno -s;' gives 'out/run 1', '-l5000', '-cno' and '-s;'.
			String[] paramArray = params.trim().split("\\s+(?=-)");
	
			if (paramArray.length > 4)
			{
				return createCmdResponseString(cmd$SAVE_CSV, "Fail: Too" 
						+ " many arguments specified"
						+ "\r\n Expected 4 or less"
						+ validParameters);
			}
			
			CSVOptions cSVOptions = new CSVOptions();
			
			// The path is used as typed, and '.csv' is added when the name does not already end
			// with it in any case.
			String filePath = paramArray[0];
			if (!filePath.toLowerCase().endsWith(".csv"))
				filePath += ".csv";
			
			//Create the file
			File f = new File(filePath);
			//Check to see if the path exists if not make it
			String path = f.getParent();
			// Parent directories are made here, before the options are checked, so a later invalid
			// option still leaves them in place; exists() after mkdirs() tells whether the
			// directory is there in either case.
			if (path != null)
			{
				File dirCheck = new File(path);
				dirCheck.mkdirs();
				if (!dirCheck.exists())
				{
					return createCmdResponseString(cmd$SAVE_CSV, "Fail: Could not create directory");
				}
			}
			
			cSVOptions.csvFile = f;
			// The default is a single output file; -l with a number switches to splitting by line
			// count.
			cSVOptions.forceOneFile = true;
	
			
			for (int i = 1; i < paramArray.length; i++)
			{
				boolean invalidOption = true;
				
				// Each option needs at least three characters, a flag plus a value, so '-c' on its
				// own fails.
				if (paramArray[i].length() < 3)
				{
					return createCmdResponseString(cmd$SAVE_CSV, "Fail: Too few arguments specified " + validParameters);
				}
				
				// Flags are matched by prefix and case-sensitively; only the value of -l is
				// compared ignoring case, so '-lALL' works but '-L5000' is an invalid option.
				if (paramArray[i].startsWith("-l"))
				{
					try
					{
						invalidOption = false;
						if (paramArray[i].equalsIgnoreCase("-lall"))
						{
							cSVOptions.forceOneFile = true;
						}
						else
						{
							cSVOptions.forceOneFile = false;
							// A non-numeric count such as '-lmany' throws in parseInt and is
							// caught below.
							cSVOptions.linesPerFile = Integer.parseInt(paramArray[i].substring(2).trim());
						}
					}
					catch (Exception e)
					{
						return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly" 
								+ "Exception occurred: " + e);
					}
				}
				if (paramArray[i].startsWith("-c"))
				{
					invalidOption = false;
					// '-cyes' selects CRLF line endings and '-cno' LF only; any other value fails.
					if (paramArray[i].substring(2).trim().equalsIgnoreCase("yes"))
						cSVOptions.lineTerminator = CSVLineTerminators.CrLf;
					else if (paramArray[i].substring(2).trim().equalsIgnoreCase("no"))
						cSVOptions.lineTerminator = CSVLineTerminators.Lf;
					else
					{
						return createCmdResponseString(cmd$SAVE_CSV,
								"Fail: Invalid argument, type '$help' for command list. "
								+ "-c must be yes/no "
								+ validParameters);
					}
				}
				if (paramArray[i].startsWith("-s"))
				{
					invalidOption = false;
					String seperator = ",";
					// Quotes are removed, so a quoted comma and a bare comma are the same; the
					// value must map to a named delimiter, not OTHER.
					seperator = paramArray[i].substring(2).trim().replace("\"", "");
					CSVDelimiters dl = CSVDelimiters.fromString(seperator);
					if (dl == null || dl == CSVDelimiters.OTHER)
					{
						return createCmdResponseString(cmd$SAVE_CSV, 
								"Fail: Invalid argument, type '$help' for command list. "
								+ "-s value not valid "
								+ validParameters);
					}
					cSVOptions.delimiter = dl;
				}
				
				// Set false by whichever branch recognised the flag; an option matching none of
				// -l, -c or -s fails the whole command.
				if (invalidOption)
				{	
					return createCmdResponseString(cmd$SAVE_CSV, 
							"Fail: Invalid argument, type '$help' for command list " 
							+ validParameters);
				}

			} 
			

			if (Globals.exportToCSVClass != null)
			{
				// The export runs on this thread and returns status text; anything other than
				// 'ok', ignoring case, is passed back after the failure header.
				String retStatus = Globals.exportToCSVClass.exportAllToCSV(cSVOptions,true);
				if (retStatus.equalsIgnoreCase("ok"))
				{
					return createCmdResponseString(cmd$SAVE_CSV, cmdSuccessText);
				}
				else
				{
					return createCmdResponseString(cmd$SAVE_CSV,
							"Fail: Command did not process correctly" 
							+ "\r\n" + retStatus);
				}
			}
			else
			{
				return createCmdResponseString(cmd$SAVE_CSV,
						"Fail: Command did not process correctly" 
						+ "\r\n" + notAvailable + " Error Accessing Statistics.");
			}

		};
	}
	
	private IFQPSCommand cmdStatsToCSV()
	{
		return (params)->
		{
			final 	String			badParameters = " Bad Parameters. \"file path/file name\" ";
			
			String str = params.trim();
			// An empty argument, or one containing an empty quoted pair, gets the default name
			// 'statsGrid' plus the current time as yyyyMMddHHmmss.
			if (str.isEmpty() || str.contains("\"\""))
			{
				String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				params = "statsGrid" + date + ".csv";
			}
			
			
			String filePath = params.trim();
			if (!filePath.toLowerCase().endsWith(".csv"))
				filePath += ".csv";
			
			//Create the file
			final File f = new File(filePath);
			//Check to see if the path exists if not make it
			String path = f.getParent();
			if (path != null)
			{
				File dirCheck = new File(path);
				boolean dirExists = dirCheck.exists();
				if (!dirExists)
					dirCheck.mkdirs();
				if (!dirCheck.exists())
				{
					return createCmdResponseString(cmd$STATS_TO_CSV, "Fail: Could not create directory");
				}
			}
		
			// The export runs later on the JavaFX thread, so the reply naming the absolute path is
			// sent before the file is written and says nothing about whether the export succeeded.
			Platform.runLater(new Runnable ()
			{
				public void run()
				{
					Globals.exportToCSVClass.exportStatsGridToCSV(f.getAbsolutePath());
				}
			});
			
			return createCmdResponseString(cmd$STATS_TO_CSV, "OK. Saving stats to: " + f.getAbsolutePath());
		};
	}
	
	
	private IFQPSCommand cmdGetStats()
	{
		return (params)->
		{
			// The stats grid is built on the JavaFX thread over the dataset's current start and
			// end record numbers, while this thread waits on the latch for the result.
			CountDownLatch latch = new CountDownLatch(1);
			
			StringProperty retString = new SimpleStringProperty();
			
			Platform.runLater(new Runnable ()
			{
				public void run()
				{
					EIStats eiStats = new EIStats();
					StreamSource streamSource = 
							Globals.chartWindowGardaNix.getStreamSource();
					Annotations annotations = Globals.annotations;
					long datasetStartRecNo = 
							Globals.chartWindowClass.getDatasetStartRecNo().get();
					long datasetEndRecNo = 
							Globals.chartWindowClass.getDatasetEndRecNo().get();
					String statsGrid = eiStats.getStatsGrid(streamSource,
							annotations,
							datasetStartRecNo,
							datasetEndRecNo);
					retString.set(statsGrid);

					latch.countDown();
				}
			});
			
			
			try
			{
				latch.await();
			}
			catch (InterruptedException e)
			{
				// If the wait is interrupted retString may still be null, and the reply then holds
				// only '>'.
				e.printStackTrace();
			}
			return createCmdResponseString(cmd$GET_STATS, retString.get());
		};
	}
	
	private IFQPSCommand cmdGetCustomStatsRange()
	{
		return (params)->
		{
			int sampleTime;
			
			if (dataView == null)
				dataView = Globals.chartWindowGardaNix.createDataView();
			
			if (dataView == null)
			{
				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: No connected device");
			}		
			sampleTime = dataView.getSamplePeriodUS();
			
			
			// Arguments follow $read: 'start end' or 'start lN', with times given as elapsed
			// periods.
			String[] paramArray = params.trim().split(" ");
			
			if (paramArray.length > 2)
			{
				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, 
						"Fail: Too many arguments specified"
						+ "\r\n 2 args required: startTime [endTime | l" 
						+ "number of records]");
			}
			
			if (paramArray.length < 2)
			{
				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE,
						"Fail: Too few arguments specified"
						+ "\r\n 2 args required: startTime [endTime | l"
						+ "number of records]");
			}
			
			long startRecNo = 0;
			long startTimeUs;
			long len = 1;
			
			try
			{
				startTimeUs = timePeriodStringToLong_uS(paramArray[0].trim());
				
				startRecNo = startTimeUs / sampleTime;
				String p1 = paramArray[1].trim();
				
				if (p1.startsWith("l"))
				{
					len = Long.valueOf(p1.substring(1));
				}
				else
				{
					long endTimeUs = timePeriodStringToLong_uS(p1);
					len = endTimeUs - startTimeUs;
					len = len / sampleTime;
					DebugUtil.devDebugMsgln("endTimeUs: " + endTimeUs);
				}
				DebugUtil.devDebugMsgln(
						"startTimeUs : " + startTimeUs + 
						"  startRecNo : " + startRecNo +
						"  p1 : " + p1  +
						"  len : " + len + 
						"  Sample Time uS: " + sampleTime + 
						" calculated end sample:" + (startRecNo+len) + 
						" calculated end time:" + ((startRecNo+len)*sampleTime));
			}
			
			catch (NumberFormatException e)
			{
				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, 
					"Fail: Argument value is invalid" +
						"\r\nBad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
			}
			
			DebugUtil.devDebugMsgln("Start :" + startTimeUs + "  End len : "  + len);
			StreamSource streamSource = Globals.chartWindowGardaNix.getStreamSource();
			
			DeviceChannels deviceChannels = 
					streamSource.getDeviceChannels();
			BufferDataStats[] bufferDataStats = 
					BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());

			
			// Always asks for 1024 output points and spreads the range over them: a len of 10240
			// gives a zoom of 10.0, so each point covers ten records, while a len of 512 gives
			// 0.5.
			int buffSize = 1024;
			double zoomLevel = (double)len / (double)buffSize;
			DebugUtil.devDebugMsgln("len = " + len + "buffSize = " + buffSize + "zoomLevel = " + zoomLevel + "   buff*Zoom = " + (buffSize*zoomLevel));
			ReadRequestBlock rrb = 
					new ReadRequestBlock(readReplyQ, buffSize, zoomLevel, deviceChannels,startRecNo,-1,
							bufferDataStats,null);
			
			dataView.readData(rrb);
			rrb.statsFlag = true;
		
			StringProperty retString = new SimpleStringProperty();

			//Wait (blocking) for the read reply
			try
			{ 
			    int groupIndex = 0;
	            long startTime = System.nanoTime();
				// Blocks until the reply reaches the shared queue; the wait, in seconds, goes to
				// the debug log.
				GroupedSourceDataBufferLists dataBufferList = readReplyQ.take();
	            DebugUtil.devDebugMsgln("readReplyQ.take() took : " + (System.nanoTime() - startTime)/1000000000.0);
				if (dataBufferList.get(0).bufferList.size() == 0)
				{
					if (dataBufferList.errorCode == 
							SourceDataBufferListErrorCode.NoDataForRange)
					{
						return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, 
								"Fail: Command did not process correctly"
								+ "\r\nZero data recieved");
					}
					else if (dataBufferList.errorCode == 
							SourceDataBufferListErrorCode.DummyData)
					{
						return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE,
								"Fail: Command did not process correctly"
								+ "\r\nBad read");
					}
					else
					{
						return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE,
								"Fail: Command did not process correctly"
								+ "\r\nTermination code received");
					}
		                
				}
				else
				{
					CountDownLatch latch = new CountDownLatch(1);
					
					// The statistics are computed on the JavaFX thread and handed back through
					// retString and the latch.
					Platform.runLater(new Runnable ()
					{
						public void run()
						{
							EIStats eiStats = new EIStats();
							String customStatsRange = eiStats.getCustomStatsRange(dataBufferList);
							retString.set(customStatsRange);
							latch.countDown();
						}
					});
					
					try
					{
						latch.await();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
				}
			}
			catch (InterruptedException e)
			{
				return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, "Fail: Command did not process correctly"
										+ "\r\nError reading data");
			}
			
			// Error cases have already returned; this reply carries the computed text, or only '>'
			// if the inner wait was interrupted before the text was set.
			return createCmdResponseString(cmd$GET_CUSTOM_STATS_RANGE, retString.get());

		};
	}
	
	private IFQPSCommand cmdTakeSnapshot()
	{
		return (params) ->
		{
			// Arguments are split on commas and passed to the snapshot routine on the JavaFX
			// thread; the text it returns becomes the reply.
			String[] paramArray = params.trim().split(",");
			CountDownLatch latch = new CountDownLatch(1);
			StringProperty retString = new SimpleStringProperty();
			
			Platform.runLater(new Runnable ()
			{
				public void run()
				{
					retString.set(ChartWindowController.commandTakeSnapshot(paramArray, null));

					latch.countDown();
				}
			});
			
			
			try
			{
				latch.await();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			return createCmdResponseString(cmd$TAKE_SNAPSHOT,retString.get().toString());
		};
	}

	/**
	 * Returns how many leading characters to skip before an elapsed period: 1 for an 'e' or 'E'
	 * prefix, otherwise 0, which decodeTimeString_uS takes to mean a UNIX time.
	 */
	private int isElapsedTime(String str)
	{
		if (str.toLowerCase().startsWith("e"))
				return 1;
		return 0; 
	}
	
	
	/**
	 * Parses a period of the form [days]d[hh:][mm:]ss.sss into microseconds.
	 */
	private long timePeriodStringToLong_uS(String params) throws NumberFormatException
	{
		// Example: '1d02:03:04.5' splits into 1 day and '02:03:04.5'; 4.5 seconds plus 3*60 plus
		// 2*3600 is 7384.5, plus 86400 is 93784.5 s, returned as 93,784,500,000 us.
		params = params.trim().toLowerCase();
		
		// split drops trailing empty strings, so '2d' yields one part and is read as 2 seconds,
		// and 'd' alone yields none and throws.
		String strDays[] = params.split("d");
		int days = 0;
		double retVal = 0;
		String[] strTime;
		if (strDays.length == 0)
		{
			throw new NumberFormatException();
		}
		else if (strDays.length > 1)
		{
			days = Integer.parseInt(strDays[0]);
			strTime = strDays[1].split(":");
		}
		else
			strTime = strDays[0].split(":");
	
		// Fields are read from the right: seconds, which may be fractional, then whole minutes,
		// then whole hours; a fourth field throws.
		int idx = strTime.length;
		if (--idx >= 0)
			retVal = Double.parseDouble(strTime[idx]);
		if (--idx >= 0)
			retVal = retVal + (Integer.parseInt(strTime[idx]) * 60 );
		if (--idx >= 0)
			retVal = retVal + (Integer.parseInt(strTime[idx]) * 60 * 60);
		if (--idx >= 0)
			throw new NumberFormatException();
	
	
		retVal = retVal + (days * 24 * 60 * 60);
	
		// Multiplying by a million and casting to long drops anything below one microsecond.
		return (long)(retVal * 1000000);
	}

	private IFQPSCommand cmdStartStream()
	{
		return (params) ->
		{
			// Needs a connected device ID from $connect and the idle streaming state 0 before
			// anything else is done.
			if (Globals.chartWindowGardaNix == null || 
					Globals.chartWindowGardaNix.getConnectedDevice() == null ||
					Globals.chartWindowGardaNix.getConnectedDevice()
							.isEmpty())
			{
				return createCmdResponseString(cmd$START_STREAM, "Fail: No connected device");
			}
			
			int state = Globals.chartWindowGardaNix.getTfStreamingStatus().getState();

			// 0 is the idle streaming state
			if (state != 0 )
			{
				return createCmdResponseString(cmd$START_STREAM, 
						"Fail: Command did not process correctly"
						+ "\r\nStream already running");
			}
			else
			{
				String error = "";
				// Any existing data view is shut down and dropped; a new one is created below only
				// once streaming reaches state 2.
				if (dataView != null)
				{
					dataView.shutdown();
					dataView = null;
				}
				
				String dest = params.trim();
				String destOriginal = dest;
			
				
				// Quotes are stripped and backslashes turned into '/', so 'C:\data\rec1' becomes
				// 'C:/data/rec1'; the OK reply still echoes the argument as typed.
				dest = dest.replace("\"","");
				dest = dest.replace("\\","/");
				
				if (dest.length() == 0)
				{   
					return createCmdResponseString(cmd$START_STREAM,
							"Fail: Argument value is invalid"
							+ "\r\nDestination file must be specified");
				}
				
				int pos = dest.lastIndexOf("/");
				// The path needs a '/' after its first character, so 'rec1' and '/rec1' are both
				// rejected.
				if (pos <= 0)
				{
					error = "Fail: Argument value is invalid"
							+ "\r\nInvalid file path (eg /user/data/recording001)";
				}
				else
				{
					// For 'C:/data/rec1' the last '/' is at 7, so pos becomes 8, the recording
					// name is 'rec1' and the recording directory 'C:/data/'.
					pos++;
					File f;
					
					try
					{
						f = Utilities.fileWithSpaces(dest);
		
						// The recording directory must not exist yet; making it and then deleting
						// it checks that it can be created there, and leaves it absent again.
						if (f.exists())
						{
							error = "Fail: Directory already exists"
									+ "\r\nRec Dir must not already exist, please use a new name for the rec dir you would like to use";
						}
						else if (!f.mkdirs())
						{
							error = "Fail: Could not create directory";
						}
						else if (!f.delete())
						{	
							error = "Fail: Insufficient access rights (delete)";
						}
						else
						{
							String recName = dest.substring(pos);
							String recDir = dest.substring(0, pos);
							Globals.chartWindowGardaNix.setRecordingName(recName);
							Globals.chartWindowGardaNix.setRecordingPath(recDir);
							// On success the parent directory also becomes the stored user
							// read/write directory.
							AppProperties.setUserRWDirectoryPath(recDir);
						}
					}
		
					catch (Exception e)
					{
							error = "Fail: Bad address provided";
					}
					
				}
				
				if (!error.isEmpty())
				{
					return createCmdResponseString(cmd$START_STREAM, error);
				}
				
				// Marks the start as external, then fires the same start/stop button action the
				// GUI uses.
				Globals.chartWindowGardaNix.setExternalStreamStart(true);
				Globals.chartWindowGardaNix.getBtnStartStop().fireCmdAction(false);
		
				state = 0;
				Integer timeoutMilliSec = 10000;
				long startTime =  System.currentTimeMillis();
				
				// This first loop waits up to 10 s, polling every 500 ms, for the state to leave
				// 0; still idle after that fails with a hint about streaming support.
				do
				{   state = Globals.
						chartWindowGardaNix.getTfStreamingStatus().getState();
					long timeGone = System.currentTimeMillis()-startTime;
					
					if (timeGone > timeoutMilliSec)
					{
						return createCmdResponseString(cmd$START_STREAM, 
								"Fail: Command did not process correctly"
								+ "\r\nStream did not start within "
								+ Integer.toString(timeoutMilliSec/1000) + " seconds. "
								+ "Check device supports streaming with QPS.");
					}
					
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}	
				} while(state == 0);
		
				// Wait until streaming is either idle (0) or running (2)
				do
				{   
					// This second loop spins without sleeping and without a time limit until the
					// state settles on idle (0) or running (2).
					state = Globals.chartWindowGardaNix.getTfStreamingStatus().getState();
				} while(state != 0 &&
						state != 2);
				
				// Only a running stream gets a new data view; settling back to idle, or
				// createDataView returning null, fails the command.
				if (state == 2)
				{
					dataView = Globals.chartWindowGardaNix.createDataView();
				}
				else
				{
					dataView = null;
				}
				
				if (dataView == null)
				{
					return createCmdResponseString(cmd$START_STREAM, 
							"Fail: Command did not process correctly"
							+ "\r\nStream did not start");
				}
		
				return createCmdResponseString(cmd$START_STREAM, "OK. Streaming to [" + destOriginal + "]");  
			}
		};
	}
	
	private IFQPSCommand cmdStopStream()
	{
		return (params) ->
		{
			// Only a running stream (state 2) can be stopped; the start/stop button action does
			// the stop, and OK is returned without waiting for the state to change.
			int state = Globals.chartWindowGardaNix.getTfStreamingStatus().getState();
			
			// 2 is the running streaming state
			if (state != 2 )
			{
				return createCmdResponseString(cmd$STOP_STREAM, 
						"Fail: Command did not process correctly"
						+ "\r\nStream not running");
			}
			else
			{
				Globals.chartWindowGardaNix.getBtnStartStop().fireCmdAction(false);
				
				return createCmdResponseString(cmd$STOP_STREAM, cmdSuccessText);
			}        
		};
	}
	
	/**
	 * This command provides a help that returns the command help info, either for all
	 * commands or only for the internal ones.
	 */
	private IFQPSCommand cmdHelp()
	{
		return (params) ->
		{
			boolean internalCommands = 	false;
			// Accepts no argument, 'all' or 'internal' in any case, where 'all' lists the same as
			// no argument; with two or more words neither check applies and everything is listed.
			String[] paramArray = params.trim().split(" ");
	
			if (paramArray.length == 1 && !paramArray[0].isEmpty())
			{
				String param = paramArray[0];
				
				if (!param.equalsIgnoreCase("all") && !param.equalsIgnoreCase("internal"))
				{
					return createCmdResponseString(cmd$HELP, "Fail: Try $help | $help all | $help internal");
				}
				if (param.equalsIgnoreCase("internal"))
				{
					internalCommands = true;
				}
			}
	
			CmdStruct cmdStruct = new CmdStruct(cmd$HELP);

			// Names go through a TreeSet so the listing is alphabetical whatever the HashMap
			// order.
			SortedSet<String> sortedCommandsSet = new TreeSet<>();

			Iterator<Map.Entry<String, IFQPSCommand>> it = commands.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, IFQPSCommand> entry = it.next();
				String command = entry.getKey();
				sortedCommandsSet.add(command);
			}

			cmdStruct.response.add("Available Commands:");			
			
			Iterator<String> jt = sortedCommandsSet.iterator();
			while (jt.hasNext()) {
				String command = jt.next();
				CommandInfo commandInfo = commandsInfo.get(command);
				if (commandInfo != null)
				{
					if (internalCommands)
					{
						if (commandInfo.isInternal)
						{
							String helpCommand = "Command: " + command + " Description: " + commandInfo.description;
							cmdStruct.response.add(helpCommand);		
						}
					}
					else
					{
						String helpCommand = "Command: " + command + " Description: " + commandInfo.description;
						cmdStruct.response.add(helpCommand);		
		
					}
				}
			}
			// The closing '>' is added here because this reply is not built through
			// appendCmdResponseString.
			cmdStruct.response.add(">");
						
			return(cmdStruct);
		};
	}
	
			
	/**
	 * This registers the command, its functionality and its help information.
	 * 
	 * @param name - the command name to run
	 * @param command - the action that the command does or creates
	 * @param description - the description added to the help command.
	 * @param isInternal - If the command is internal or not, internal command are to be used for debugging or testing
	 * 		and normally not used in a command script.
	 */
	private void addCommand(String name, IFQPSCommand command, String description, boolean isInternal)
	{
		// Registering an existing name replaces both its action and its help entry.
		commands.put(name, command);
		commandsInfo.put(name, new CommandInfo(name, description, isInternal));
	}
	
	/**
	 * Executes the appropriate command stored for a given string name which includes the
	 * parameters for that command.
	 * 
	 * @param name - The command name to look for and execute functionality that it does.
	 * @param params - The list of parameters required for the given command
	 * @return CmdStruct - The information for the command with response to what the command does.
	 */
	public CmdStruct execute(String name, String params)
	{
		// Returns null for an unknown name, which execute(String) relies on to try a shorter
		// prefix. Any exception from a command becomes a failure reply with an empty command
		// string that names the command and its parameters.
		if (commands.containsKey(name))
		{
			try
			{
				return commands.get(name).execute(params);
			}
			catch (Exception e)
			{
				return createCmdResponseString("", 
						"Fail: Command did not process correctly"
						+ "\r\nError executing command [" + name + " " + params + "]");
			}
		}
		
		return null;
	}
	
	
	public CmdStruct execute(String str)
	{
		CmdStruct cmdStruct = null;
		String origStr = new String(str);

		// Lines starting with '$' are looked up locally; any other non-empty text goes straight to
		// the server, and an empty line gets the not-recognised reply.
		if (str.startsWith("$"))
		{
			str = str.toLowerCase();
			String[] strings = str.split("\\s+");
			String cmdStr = str;
			
			// Tries the whole lowercased line as a key, then drops one word from the end at a
			// time. Example: '$start stream C:/Rec' first tries '$start stream c:/rec', then
			// '$start stream', which matches with params ' C:/Rec' cut from the original line so
			// its case is kept.
			for (int i = strings.length-1; i >= 0; i--)
			{
				cmdStruct = execute(cmdStr, origStr.substring(cmdStr.length()));    //Pass the origin parameters and the length of the command string so if case specific 
				if (cmdStruct != null)										// options specified they are now picked up correctly.
					return cmdStruct;
				if (i > 0)
				{
					int index = cmdStr.length() - strings[i].length();
					// index-1 removes the last word and one space before it, which keeps the key
					// length equal to the params offset; with two spaces between words the
					// shortened string keeps a trailing space and matches no key.
					cmdStr = cmdStr.substring(0, index-1);
				}
			}
		}
		else if (!str.equals(""))
		{
			cmdStruct = new CmdStruct(str);
			ecxcuteQISCommand(cmdStruct);
		}
		
		if (cmdStruct == null)
			cmdStruct = createCmdResponseString("",
				"Fail: Bad command, type '$help' for command list" +
				"\r\n" + "Command not recognised");
		else
		{
			// Runs whether or not the command succeeded; for '$' input str is the lowercased line,
			// which isRecordAveragingCommand rejects anyway.
			handleSpecialCases(str);
		}
		
		return cmdStruct;
	}

	/**
	 * Always returns false.
	 */
	public boolean attachDevice()
	{
		return false;
	}
	
	public QISIOServer getQisServer()
	{
		return qisServer;
	}

	public void setQisServer(QISIOServer qisServer)
	{
		this.qisServer = qisServer;
	}
	
	public void invalidateQisServer()
	{
		// Afterwards, commands sent through ecxcuteQISCommand reply 'Fail: No QIS connection
		// found' and $qis status reports 'Not Connected'.
		setQisServer(null);
	}
	
	private void handleSpecialCases(String str) 
	{
		if (isRecordAveragingCommand(str))
		{
			handleRecordAveragingCommand(str);
		}
	}
	
	private boolean isRecordAveragingCommand(String str)
	{
		if (str.startsWith("$"))
			return false;
		
		// Only lines without a leading '$' qualify, and the match is case-sensitive: any of
		// 'record:averaging', 'rec:ave', 'record averaging' or 'rec ave' anywhere in the line.
		if (!str.contains("record:averaging") && !str.contains("rec:ave") &&
				!str.contains("record averaging") && !str.contains("rec ave"))
			return false;
					
		
		return true;
	}
	
	private void handleRecordAveragingCommand(String str)
	{
		if (Globals.chartWindowClass != null)
		{
			// The whole line is passed on, not a parsed value, and nothing happens when the chart
			// window class is not set.
			Globals.chartWindowClass.setSampleAveragingTime(str);
		}
	}
	
	/**
	 * Body of one command: it receives everything after the matched key, leading space included,
	 * and returns the complete reply.
	 */
	@FunctionalInterface
	public interface IFQPSCommand
	{
		CmdStruct execute(String params);
	}
	
	/**
	 * Help record for one command; command repeats the map key, description is shown by $help, and
	 * isInternal selects entries for '$help internal'.
	 */
	private class CommandInfo
	{
		public String command;
		public String description;
		public boolean isInternal;
		
		public CommandInfo(String command, String description, boolean isInternal)
		{
			this.command = command;
			this.description = description;
			this.isInternal = isInternal;
		}
	}


}
