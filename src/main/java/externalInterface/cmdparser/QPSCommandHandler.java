/*
 * Turns text commands that arrive over the command connection into actions on the charting
 * application, and builds the text reply for each one. execute() is the entry point. Requests
 * starting with "$" go through CommandParser, whose parsed Command supplies a QPSCommand lambda
 * and its argument map. Any other non-empty text is forwarded unchanged through the qisServer
 * connection. Each public static factory returns one such lambda; commandMap_V1/V2 bind them to
 * command strings and commandInfoMap_V1/V2 give their help text. Handlers share the static
 * qisServer, dataView and readReplyQ, reach the GUI through Globals, and use Platform.runLater
 * with a CountDownLatch when they need a result back from the JavaFX thread.
 */
package externalInterface.cmdparser;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import ElraVio.FXChart2d;

import annotations.Annotation;
import annotations.AnnotationTextField;
import annotations.AnnotationTypes;
import annotations.Annotations;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;
import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTable;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelsControl;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelIdentifier;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.qpsMainData;

import gartaLin.GartaLinControls;

import csvUtils.CSVDelimiters;
import csvUtils.CSVLineTerminators;
import csvUtils.CSVOptions;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import externalInterface.StdErrMsgs;
import externalInterface.TelnetServer;
import externalInterface.TelnetServerHandler;
import externalInterface.TelnetServerInitializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import properties.AppProperties;

import valdeTor.ValdeTor;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.TimeHMS;
import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.JavaFXUtilities;
import src.com.quarch.utils.stats.CacheStats;
import src.com.quarch.utils.stats.ChannelRecord;

/**
 * Every field below except commandParser is static. So every handler instance, every command
 * lambda and every factory share one qisServer, one dataView and one readReplyQ. The instance
 * itself owns only the parser and the post-processing that handleSpecialCases runs after each
 * execute call.
 */
public final class QPSCommandHandler 
{
    /**
     * Stays null until setQisServer supplies a connection. While it is null, executeQISCommand
     * answers every forwarded command with "Fail: No QIS connection found", and qis_status reports
     * "Not Connected". qis_open and qis_close set and clear it through the live handler reached
     * from the telnet server.
     */
    private static QISIOServer qisServer;                    // connection to QIS to forward DEVICE commands        
    /**
     * Shared view onto the stream data, created on demand with createDataView and reused by later
     * commands. read replaces it on every call, and start_stream and open_recording shut it down
     * and clear it. decodeTimeString_uS reads it without a null check, so any caller that may
     * decode a unix time sets it beforehand.
     */
    private static StreamSourceView dataView;                // data window    
    
    /**
     * Reply queue handed to each ReadRequestBlock built by read. read then blocks on take() until
     * the data view puts the grouped buffers for that request on it.
     */
    private static LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ;
    
    /**
     * Holds the result of the latest parse call. execute reads getParsedCommand or
     * getParseErrorMsg straight after parse. fullCommandSummary and toFile hand this same parser
     * to CommandUserInformation.
     */
    private CommandParser commandParser;
    
    
    /**
     * Creating a handler clears the static qisServer and dataView and swaps in a new empty
     * readReplyQ. A second instance therefore drops the connection and view an earlier one had
     * set, until setQisServer is called again.
     */
    public QPSCommandHandler() 
    {
        qisServer = null;
        dataView = null;
        readReplyQ = new LinkedBlockingQueue<GroupedSourceDataBufferLists>();
        commandParser = new CommandParser();        
    }
    
    
    public QISIOServer getQisServer()
    {
        return qisServer;
    }

    /**
     * Assigns the static field through the class name. The new connection is seen by every
     * instance and by lambdas already built, because they read the field when they run rather than
     * capturing a value.
     */
    public void setQisServer(QISIOServer qisServer) 
    {
        QPSCommandHandler.qisServer = qisServer;
    }

    /**
     * Same as setQisServer(null). From then on, forwarded commands fail at once with the
     * no-connection reply instead of reaching the old connection.
     */
    public void invalidateQisServer()
    {
        setQisServer(null);
    }
    
    
    /**
     * Single dispatch point for one request line. Text starting with "$" is parsed and run by the
     * matching lambda; other non-empty text is wrapped in a CmdStruct and forwarded unchanged; an
     * empty string is not handled at all. A null result becomes "Fail: Command not recognised"
     * under an empty command name. That covers the empty string and lambdas that return null, such
     * as stream_channel_list with an unknown channelType. Only a non-null result reaches
     * handleSpecialCases.
     */
    public CmdStruct execute(String request)        // execute command from QPS/QIS    
    {                        
        CmdStruct cmdStruct = null;
        
        if (request.startsWith("$"))
        {            
            // On a parse failure the reply is filed under the whole raw request, not under a
            // command name. It is followed by the parser's error text and ">".
            boolean parseOK = commandParser.parse(request);
            
            if (parseOK == true)
            {                
                Command parsedCommand  = commandParser.getParsedCommand();
                Map<String, String> argValMap = parsedCommand.argumentValueMap();                
                
                // The lambda receives the argument values keyed by the names it looks up, such as
                // "time" or "channel". It returns the complete reply, including the closing ">"
                // when it builds the reply itself.
                cmdStruct = parsedCommand.getQPSCommand().execute(argValMap);
            }
            else
            {                
                // The parser's own message explains the failure, so no further checks are made
                // here.
                String errorMsg = commandParser.getParseErrorMsg();
                cmdStruct = createCmdResponseString(request, errorMsg); 
            }                        
        }        
        else if (!request.equals("")) 
        {
            // executeQISCommand returns this same struct once the connection has filled it, or a
            // separate Fail reply when qisServer is null. In both cases the result is non-null, so
            // a forwarded line always reaches handleSpecialCases.
            cmdStruct = new CmdStruct(request);             
            cmdStruct = executeQISCommand(cmdStruct);            
        }
        
                        
        // Post-processing sees the original request text, not the reply. A forwarded averaging
        // command is therefore acted on locally whatever the connected device answered.
        if (cmdStruct == null) 
            cmdStruct = createCmdResponseString("", "Fail: Command not recognised");
        else    
            handleSpecialCases(request); // Perform any post-processing actions

        return cmdStruct;
    }
    
    
    /**
     * Builds the lambda shared by "$annotate" and "$comment", which differ only in annotationType;
     * cmdString only names the command in replies. The lambda trims "time" and "text" and calls
     * add_annotate_and_comment with version-1 defaults: no extra text, yPosition 100, no type or
     * colours, and version 1. timeFormat is null, so the time goes through the one-argument
     * decoder: plain digits are unix milliseconds, and a leading "e" marks an HMS time.
     */
    public static QPSCommand annotate_and_comment(final String cmdString, final AnnotationTypes annotationType) // cmdString is either "$annotate" or "$comment" - for ease of identifying the cmd in error messages
    {
        QPSCommand qpsCommand;
        
        qpsCommand = argValMap ->
        {
            String time = argValMap.get("time");    
            String text = argValMap.get("text");    
            
            time = time.trim();
            text=text.trim();
            
            CmdStruct qpsCommand2 = add_annotate_and_comment(cmdString, annotationType, time, text, null, 100, null, null, null,  null, 1);
            return qpsCommand2;
        };        
                
        return qpsCommand;
    }


    /**
     * Builds the lambda for "$stream annotation add" and "$stream comment add". Unlike the
     * version-1 form, it also takes extra text, a y position, a type, fill and text colours, and a
     * timeFormat. It validates the position and both colours, trims every value and calls
     * add_annotate_and_comment with version 2.
     */
    public static QPSCommand annotate_and_comment_2(final String cmdString, final AnnotationTypes annotationType) // cmdString is either "$stream annotation add" or "$stream comment add" - for ease of identifying the cmd in error messages
    {
        QPSCommand qpsCommand;
                
        qpsCommand = argValMap ->
        {            
            String time = argValMap.get("time");                
            String text = argValMap.get("text");                
            String extraText = argValMap.get("extraText");   
            // Int y position
            String yPositionStr = argValMap.get("yPosition"); 
            
            int yPosition = 100;
            
            // A value that is not an integer, such as "top" or an empty string, falls back to 100.
            // An integer outside the range, such as 150, parses fine and is rejected by the range
            // check below.
            try
            {
                yPosition = Integer.parseInt(yPositionStr);
            }
            catch (NumberFormatException exception)
            {
                yPosition = 100; // error occurred so default to top of chart
            }
            
            String type = argValMap.get("type");     
            String colour = argValMap.get("colour");     
            String textColour = argValMap.get("textColour");  
            String timeFormat = argValMap.get("timeFormat");
            
            // Checks run in order: range, then colour, then text colour, and the first failure
            // decides the reply. The colour strings are tested before trimming, so the hex check
            // sees each value exactly as received.
            if ((yPosition >= 0) && (yPosition <= 100))
            {
                if (!Utilities.isValidHexCode(colour))
                {
                    return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nInvalid hex colour string specified for colour");
                }

                if (!Utilities.isValidHexCode(textColour))
                {
                    return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nInvalid hex colour string specified for textColour");                        
                }
                
                // Trimming happens only after validation, so every value passed below has its
                // leading and trailing spaces removed.
                time = time.trim();
                text = text.trim();
                extraText = extraText.trim();
                yPositionStr = yPositionStr.trim();
                type = type.trim();
                colour = colour.trim();
                textColour = textColour.trim();
                timeFormat = timeFormat.trim();
                                
                // Version number 2 selects the addAtTimeUS overload that also stores the extra
                // text, position, type and both colours.
                CmdStruct qpsCommand2 = add_annotate_and_comment(cmdString, annotationType, time, text, extraText, yPosition, type, colour, textColour, timeFormat, 2);
                return qpsCommand2;
            }                
            return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nyPosition is out of range [0:100]");            
        };        
        
        return qpsCommand;
    }


    /**
     * Shared worker for both annotation forms. It checks that a stream source exists, makes sure
     * dataView is set, and converts the time to microseconds. It then either hands XML text to
     * addAtXml, or splits plain text into lines and calls addAtTimeUS. Exceptions from the
     * annotation store become a generic internal-error reply; success replies "OK" under
     * cmdString.
     */
    private static CmdStruct add_annotate_and_comment(final String cmdString, final AnnotationTypes annotationType, final String time, String text, final String extraText, final int yPosition, String type, String colour, String textColour, final String timeFormat, int commandVersionNumber)
    {
        // validateDataSource returns a ready reply on failure, so it is returned as is.
        CmdStruct errorRet = validateDataSource(cmdString);
        if (errorRet != null) return errorRet;

        // The view must exist before decoding, because both decoders read the last record stamp
        // and the sample period from dataView for unix times.
        if (dataView == null)
        {
            dataView = Globals.chartWindowGardaNix.createDataView();
        }

        // Both the global annotation store and the view are needed. A null from createDataView
        // ends here with "No data available for item".
        if (Globals.annotations == null || dataView == null)
        {
            return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nNo data available for item");
        }

        // Placeholder only: both decoders either return a value clamped to zero or more, or throw,
        // so this value never reaches the annotation store.
        long time_uS = Long.MIN_VALUE; // error value

        try
        {
            // A null timeFormat marks the version-1 path, where the text itself says how to read
            // it. The version-2 form passes an explicit format instead, and "unix" selects the
            // same back-from-last-record conversion.
            if (timeFormat == null)
            {
                time_uS = decodeTimeString_uS(time); // often a millisecond unix value
            }
            else
            {
                time_uS = decodeTimeString_uS(time, timeFormat);
            }
        } 
        catch (NumberFormatException e)
        {
            return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nBad time format, UNIX time or xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
        }

        // Text beginning with "<" is treated as XML and passed whole, as a one-element list, to
        // addAtXml. This branch ignores extraText, yPosition, type and the colours. A non-null
        // return from addAtXml is sent back as the reply text in place of "OK".
        if (text.startsWith("<"))
        {
            // XML form, e.g. <annotation><text attr="order">first</text></annotation>
            List<String> passList = new ArrayList<>();
            passList.add(text);

            try
            {
                // Any exception from the XML path prints its stack trace and becomes the
                // internal-error reply, so the client gets no detail.
                String xmlReturn = Globals.annotations.addAtXml(annotationType, time_uS, passList);
                if (xmlReturn != null)
                {
                    return createCmdResponseString(cmdString, xmlReturn);
                }
                else
                {
                    return createCmdResponseString(cmdString, "OK");
                }
            } 
            catch (Exception ex)
            {
                ex.printStackTrace();
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nInternal error setting item");
            }
        }

        // Splits on the two characters backslash and n as typed by the client, not on a real
        // newline. "first\nsecond" becomes ["first", "second"]; text without the sequence stays a
        // single line.
        String[] lines = text.split("\\\\n"); // Split into an array of strings using backslash-n as the separator            
        List<String> anoText = new ArrayList<>();
        if (lines != null)
        {
            for (String s : lines)
            {
                anoText.add(s);
            }
        }

        try
        {
            // Version 1 stores only the time and the text lines. Version 2 also passes the extra
            // text, the position and the styling strings.
            if (commandVersionNumber == 1)
            {
                Globals.annotations.addAtTimeUS(annotationType, time_uS, anoText);
            }
            else if (commandVersionNumber == 2)
            {

                // The extra text is split the same way, so "a\nb" gives two extra-text lines.
                String[] extraTextLines = extraText.split("\\\\n"); // Split into an array of strings using backslash-n as the separator            
                List<String> anoExtraText = new ArrayList<>();
                if (lines != null)
                {
                    for (String s : extraTextLines)
                    {
                        anoExtraText.add(s);
                    }
                }

                Globals.annotations.addAtTimeUS(annotationType, time_uS, anoText, anoExtraText, yPosition, type, colour, textColour);
            }
        } 
        catch (Exception exception)
        {            
            // Any exception from either addAtTimeUS overload is folded into this one reply, so the
            // client sees nothing of the cause.
            return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nInternal error setting item");
        }

        return createCmdResponseString(cmdString, "OK");
    }


    /**
     * Lambda for "$channels" and "$stream channels". After checking that a source exists and has
     * channels, it adds one "name:group:units" line per device channel, then "OK", then ">".
     */
    public static QPSCommand channels() 
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmd$CHANNELS = "$channels";

            // The source is checked before the channels, because validateChannels reads the stream
            // source without a null check of its own.
            CmdStruct errorRet = validateDataSource(cmd$CHANNELS);
            if (errorRet != null) return errorRet;

            errorRet = validateChannels(cmd$CHANNELS);
            if (errorRet != null) return errorRet;

            CmdStruct retVal = new CmdStruct(cmd$CHANNELS);
            DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
            // Iterates a copy of the channel collection, so the loop does not walk the live
            // DeviceChannels object while building the reply.
            for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
            {
                String line = "";                
                line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
                retVal.response.add(line);
            }

            // The "OK" line follows the channel lines; appendCmdResponseString then adds ">".
            return appendCmdResponseString(retVal, "OK");            
        };                
        
        return qpsCommand;
    }

    
    /**
     * Same checks as channels(), but each line is the channel name and the group separated by one
     * space, with no units.
     */
    public static QPSCommand stream_channels() 
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmd$STREAM_CHANNELS = "$stream channels";

            CmdStruct errorRet = validateDataSource(cmd$STREAM_CHANNELS);
            if (errorRet != null) return errorRet;

            errorRet = validateChannels(cmd$STREAM_CHANNELS);
            if (errorRet != null) return errorRet;

            CmdStruct retVal = new CmdStruct(cmd$STREAM_CHANNELS);
            DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
            for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
            {
                String line = "";
                line = cir.name + " " + cir.getGroup();
                retVal.response.add(line);
            }

            return appendCmdResponseString(retVal, "OK");            
        };                        
        
        return qpsCommand;
    }


    /**
     * Factory shared by "$connect" and "$module connect". cmdString only names the command in
     * replies, and the "device" argument goes to the private connect below.
     */
    public static QPSCommand connect(final String cmdString) 
    {
        QPSCommand qpsCommand;
                
        qpsCommand = argValMap ->
        {                        
            String deviceString = argValMap.get("device");
            return connect(cmdString, deviceString);
        };        
                        
        return qpsCommand;
    }


    /**
     * Connects the GUI to a device in stages. It checks the string with isValidDeviceString, sends
     * a probe through the server connection, stores the ID as the connected device, and waits for
     * the GUI to finish setting up. Each failing stage returns its own Fail reply; "OK" comes only
     * after the waits.
     */
    private static CmdStruct connect(String cmdString, String deviceString) 
    {
        if (Globals.chartWindowGardaNix.isValidDeviceString(deviceString))
        {
            // The probe is the device string followed by " hello?", sent through
            // executeQISCommand. When qisServer is null, that call returns a separate reply and
            // this struct's response list stays as the constructor made it.
            CmdStruct cmd = new CmdStruct(deviceString + " hello?");
            executeQISCommand(cmd);            

            // More than one response entry counts as an answer from the device; anything shorter
            // is reported as "Device not found".
            if (cmd.response.size() > 1)
            {
                // The first line and the search words are both lower-cased. So "FAIL:", "Invalid"
                // and "No Longer Valid" in any mix of case all count as a refusal.
                if (cmd.response.get(0).toLowerCase().startsWith("fail:")
                        || cmd.response.get(0).toLowerCase().contains("Invalid".toLowerCase())
                        || cmd.response.get(0).toLowerCase().contains("No Longer Valid".toLowerCase()))
                {
                    return createCmdResponseString(cmdString, "Fail: Invalid device ID");
                }

                // Connect to device
                Globals.chartWindowGardaNix.setConnectedDevice("");

                {
                    Globals.chartWindowGardaNix.setConnectedDevice(deviceString);
                }

                // checkCCSData is posted to the JavaFX thread with Platform.runLater while this
                // thread waits on the latch. Running this command on the JavaFX thread itself
                // would block for good, because the posted task could never start.
                final CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Globals.qpsMainController.checkCCSData();
                        latch.countDown();
                    }
                });

                try
                {
                    // After checkCCSData has run, this thread waits up to 10 seconds for the GUI
                    // initialise latch. The boolean from that timed wait is not checked, so the
                    // reply is "OK" both when the latch opens and when the time runs out.
                    latch.await();
                    Globals.chartWindowGardaNix.getGuiInitialiseCompleteLatch().await(10, TimeUnit.SECONDS);
                } 
                catch (InterruptedException e)
                {
                    // The latch count shows which wait was interrupted: 1 means checkCCSData had
                    // not finished, 0 means the interruption came during the GUI wait.
                    if (latch.getCount() != 0)
                    {
                        return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nInterruptedException (Start GUI)");                        
                    }
                    else
                    {
                        return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nInterruptedException (GUI Start Timeout)");                        
                    }
                }

                return createCmdResponseString(cmdString, "OK");
            }
            else
            {
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nDevice not found");            
            }
        }
        else
        {
            return createCmdResponseString(cmdString, "Fail: Invalid device ID");
        }        
    }


    /**
     * Factory shared by "$connected" and "$module name". The reply text is the stored device ID
     * itself, or "Device not found" when it is null or empty.
     */
    public static QPSCommand connected(final String cmdString) 
    {
        QPSCommand qpsCommand = argValMap ->
        {                                        
            final String connectedDevice = Globals.chartWindowGardaNix.getConnectedDevice();
            if ((connectedDevice == null) || connectedDevice.isEmpty())
            {
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nDevice not found");            
            }
            else
            {
                return createCmdResponseString(cmdString, connectedDevice);            
            }
        };                        
                
        return qpsCommand;
    }


    /**
     * Adds a user (sparse) channel. The group name must not equal, ignoring case, the group of any
     * existing channel. createSparseChannel then receives the name, group, base units and
     * usePrefix text in that order. On success the chart is flagged for refresh and the stats
     * cache gets the new channel list.
     */
    public static QPSCommand create_channel(final String cmdString) // cmdString is either "$create channel" or "$stream channel add" depending on the caller
    {
        QPSCommand qpsCommand = argValMap ->
        {                        
            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) return errorRet;

            errorRet = validateChannels(cmdString);
            if (errorRet != null) return errorRet;

            // The four values are read by name from the parsed arguments and passed on unchanged,
            // without trimming.
            String channelName = argValMap.get("channelName");                
            String channelGroup = argValMap.get("channelGroup");                
            String baseUnits = argValMap.get("baseUnits");                
            String usePrefix = argValMap.get("usePrefix");    

            String[] paramArray = {channelName, channelGroup, baseUnits, usePrefix};       

            if (paramArray.length != 4) 
            {
                return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nBad channel format (channelName channelGroup baseUnits yes/no(usePrefix))");
            }        

            // Ensure that a new channel group is specified
            DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
            // The loop checks every channel, so a requested group "main" is refused when any
            // channel already belongs to "Main" or "MAIN".
            for (ChannelInfoRecord cir : deviceChannels)
            {
                if (cir.getGroup().equalsIgnoreCase(channelGroup.toLowerCase())) 
                {
                    return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nA custom channel group name must be distinct from device group names");
                }
            }                        

            // A false return leaves the channel list as it was and no refresh is flagged.
            boolean createdSparseChannel = Globals.chartWindowGardaNix.getStreamSource().createSparseChannel(paramArray[0], paramArray[1], paramArray[2], paramArray[3]);
            if (createdSparseChannel == false)
            {
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nError creating channel");
            }   

            // The refresh flag and the cache update run only after the channel exists.
            // updateCacheStats does nothing unless the cache is both enabled and initialised.
            Globals.chartWindowGardaNix.setRefreshNeeded(); 
            updateCacheStats();

            return createCmdResponseString(cmdString, "OK");
        };                        
                        
        return qpsCommand;
    }


    /**
     * Reply for "$debug list commands": every key of commandMap in sorted order, joined with CRLF
     * into a single response entry before ">".
     */
    public static QPSCommand debug_list_commands() 
    {
        QPSCommand qpsCommand = argValMap ->
        {                     
            // commandMap builds fresh maps and fresh lambdas on each call; only the keys are used
            // here.
            Map<String, QPSCommand> commands = commandMap();
            Set<String> commandSet = commands.keySet();
            List<String> commandList = new ArrayList<>(commandSet);                
            // Strings sort by character code, so after the shared "$" the names order by their
            // next characters: "$annotate" before "$chart reposition" before "$stream ...".
            Collections.sort(commandList);                
            // The LinkedHashSet keeps the sorted order for String.join.
            commandSet = new LinkedHashSet<>(commandList);                
            String returnString = String.join("\r\n", commandSet);                
            return createCmdResponseString("$debug list commands", returnString);
        };                                
                
        return qpsCommand;
    }


    /**
     * Replies with the "string" argument in square brackets: "abc" gives "[abc]", and a missing
     * value concatenates as "[null]".
     */
    public static QPSCommand echo() 
    {
        QPSCommand qpsCommand = argValMap ->
        {                     
            String argVal = argValMap.get("string");
            String returnString = "[" + argVal + "]";

            return createCmdResponseString("$echo", returnString);
        };
                                        
        return qpsCommand;
    }


    /**
     * Lambda for both "$get custom stats range" and "$stream stats table"; the presence of
     * timeFormat decides which. Null selects the older form: an HMS start, and either an HMS end
     * or an "l"-prefixed record count. Non-null selects the newer form, with both times decoded in
     * that format. Both turn the times into a start record and a length in records for
     * custom_stats.
     */
    public static QPSCommand get_custom_stats_range() // cmdString is either "$get custom stats range" or "$stream stats table" as requested
    {
        QPSCommand qpsCommand;
        
        qpsCommand = argValMap ->
        {       
            String timeFormat = argValMap.get("timeFormat");
                            
            String cmdString;
            // The reply name follows the form, so errors are filed under the command the client
            // sent.
            if (timeFormat == null)
            {
                cmdString = "$get custom stats range";
            }
            else
            {
                cmdString = "$stream stats table"; // to suit the command 'caller'
            }                                
                
            // The view supplies the sample period used to turn times into record numbers.
            if (dataView == null)
            {
                dataView = Globals.chartWindowGardaNix.createDataView();
            }

            if (dataView == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");                    
            }    
                
            // Sample period in whole microseconds: 250000 ns gives 250. Record numbers below are
            // microsecond times divided by this value.
            int sampleTime = (int) (dataView.getSamplePeriod_nS() / 1000L); // represent in microSeconds
            long startRecNo = 0;
            long len = 1;
            long startTimeUs;

            if (timeFormat != null) // $stream stats table form
            {                                        
                String startTime = argValMap.get("startTime");                
                String endTime = argValMap.get("endTime");                
                // With neither time given, the newer form returns the whole-dataset grid from
                // all_stats, filed under "$stream stats table".
                if (startTime.isEmpty() && endTime.isEmpty())
                {
                    return all_stats("$stream stats table");
                }

                try
                {                        
                    // One time without the other counts as too few arguments, and the message says
                    // which one is missing.
                    if (!startTime.isEmpty() && endTime.isEmpty())
                    {
                        String errMsg = "A start time has been specified but not an end time";
                        return createCmdResponseString(cmdString, StdErrMsgs.errorMessagesEachOnNewLine("Fail: Too few arguments specified", errMsg));
                    }

                    if (startTime.isEmpty() && !endTime.isEmpty())
                    {
                        String errMsg = "An end time has been specified but not a start time";
                        return createCmdResponseString(cmdString, StdErrMsgs.errorMessagesEachOnNewLine("Fail: Too few arguments specified", errMsg));
                    }

                    // Example with 250 µs samples: a start of 1 second is 1000000 µs, so
                    // startRecNo is 4000. An end of 1.5 s gives len (1500000 − 1000000) / 250 =
                    // 2000 records.
                    startTimeUs = decodeTimeString_uS(startTime, timeFormat);
                    startRecNo = startTimeUs / sampleTime;

                    // Get end time
                    long endTimeUs = decodeTimeString_uS(endTime, timeFormat);
                    len = endTimeUs - startTimeUs;
                    len /= sampleTime;                        
                }
                catch( NumberFormatException exception )
                {
                    // decodeTimeString_uS turns a bad unit pair into NumberFormatException too, so
                    // this one catch covers HMS and unit-pair errors alike.
                    String errMsg = "Bad time format.\n" + 
                        "HMS time format: xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx\n" +
                        "Non-HMS time format: (time,unit) pair; eg 100mS";

                    return createCmdResponseString(cmdString, StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", errMsg));
                }
            }
            else // $get custom stats range form
            {                    
                String startTime = argValMap.get("startTime");                
                String endTime_numRecords = argValMap.get("endTime_numRecords");
                
                try
                {
                    TimeHMS timeHMS = new TimeHMS(startTime);
                    startTimeUs = timeHMS.to_uS();
                    startRecNo = startTimeUs / sampleTime;

                    // A leading "l" gives a record count: "l500" asks for 500 records from
                    // startRecNo. Without it, the value is an HMS end time converted like the
                    // start.
                    if( endTime_numRecords.startsWith("l") )
                    {
                        len = Long.valueOf(endTime_numRecords.substring(1));
                    }
                    else
                    {
                        // Get end time
                        timeHMS = new TimeHMS(endTime_numRecords);
                        long endTimeUs = timeHMS.to_uS();
                        len = endTimeUs - startTimeUs;
                        len /= sampleTime;
                        DebugUtil.devDebugMsgln("endTimeUs: " + endTimeUs);
                    }
                    
                    DebugUtil.devDebugMsgln( "startTimeUs : " + startTimeUs + 
                                         "  startRecNo : " + startRecNo +
                                         "  p1 : " + endTime_numRecords + 
                                         "  len : " + len +
                                         "  Sample Time uS: " + sampleTime +
                                         " calculated end sample:" + (startRecNo + len) +
                                         " calculated end time:" +  (startRecNo + len)*sampleTime);
                }
                catch( NumberFormatException exception )
                {                            
                    return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nBad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
                }
            }
                
            // Both forms end here with a start record and a record count; startTimeUs is passed
            // along but custom_stats does not use it.
            CmdStruct cmdStruct = custom_stats(cmdString, startTimeUs, startRecNo, len);                
            return cmdStruct;
        };                                
        
        return qpsCommand;
    }


    /**
     * Runs the range statistics on the JavaFX thread and blocks the caller on a latch until the
     * text is ready, so it must not be called on the JavaFX thread. A new QPSCommandHandlerStats
     * is built around the current stream source on every call. If the wait is interrupted the text
     * may still be null; the reply is then just ">", because appendCmdResponseString skips a null
     * response.
     */
    private static CmdStruct custom_stats(final String cmdString, final long startTimeUs, final long startRecNo, final long len)
    {
        final CountDownLatch latch = new CountDownLatch(1);
        // The property is a final holder that the posted task writes and this thread reads after
        // the latch opens.
        final StringProperty retString = new SimpleStringProperty();

        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                StreamSource streamSource = Globals.chartWindowGardaNix.getStreamSource();
                QPSCommandHandlerStats statsHandler = new QPSCommandHandlerStats(streamSource);

                String customStats = statsHandler.getCustomStatsRange(cmdString, startRecNo, len);
                retString.set(customStats);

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

        return createCmdResponseString(cmdString, retString.get());
    }


    /**
     * Lambda for "$get stats": returns the whole-dataset grid from all_stats and reads no
     * arguments.
     */
    public static QPSCommand get_stats()
    {
        QPSCommand qpsCommand = argValMap ->
        {                     
            return all_stats("$get stats");
        };                        
        
        return qpsCommand;
    }
    

    /**
     * Same thread hand-off as custom_stats. The range is the dataset start and end record numbers
     * from chartWindowClass, and the global annotations go to getStatsGrid along with that range.
     * It must be called off the JavaFX thread.
     */
    private static CmdStruct all_stats(final String cmdString)
    {
        final CountDownLatch latch = new CountDownLatch(1);
        final StringProperty retString = new SimpleStringProperty();

        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                StreamSource streamSource = Globals.chartWindowGardaNix.getStreamSource();                
                Annotations annotations = Globals.annotations;

                // The range is read inside the task on the JavaFX thread, at the moment the grid
                // is built.
                long datasetStartRecNo = Globals.chartWindowClass.getDatasetStartRecNo().get();
                long datasetEndRecNo = Globals.chartWindowClass.getDatasetEndRecNo().get();

                QPSCommandHandlerStats statsHandler = new QPSCommandHandlerStats(streamSource);
                String statsGrid = statsHandler.getStatsGrid(annotations, datasetStartRecNo, datasetEndRecNo); // cmdString is not required here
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
            e.printStackTrace();
        }

        return createCmdResponseString(cmdString, retString.get());
    }
    
    
    /**
     * Three forms of the "type" argument. "commandArg=...response=..." returns the full summary of
     * one command; "all" lists every command that has a help entry; "internal" lists only entries
     * marked internal. The reply is built directly, so its ">" line is added by hand at the end.
     */
    public static QPSCommand help() // cmdString passed is always "help"
    {               
        QPSCommand qpsCommand = argValMap ->
        {                
            CmdStruct cmdStruct = new CmdStruct("$help");
                
            String argVal = argValMap.get("type");
                
            if (argVal.startsWith("commandArg="))
            {                               
                // Everything after "response=" is taken as the command to describe, so a value
                // ending in "response=$read" asks about "$read". Without that marker the usage
                // reply is returned.
                int responseIndex = argVal.indexOf("response=");                    
                String response = null;
                    
                if(responseIndex != -1)
                {
                    response = argVal.substring(responseIndex + "response=".length());
                }
                else
                {
                    return createCmdResponseString("$help", "Fail: Try $help | $help all | $help internal | $help $anotherCommand");
                }                    
                    
                List<String> responseList = Command.fullCommandSummaryAsList(response, true);                    
                cmdStruct.response.addAll(responseList);
                    
                return cmdStruct;
            }
                
            // Any other value, compared ignoring case, gets the usage reply with the
            // argument-invalid line.
            if( !argVal.equalsIgnoreCase("all") && !argVal.equalsIgnoreCase("internal") )                            
            {
                return createCmdResponseString("$help", "Fail: Argument value is invalid\nFail: Try $help | $help all | $help internal | $help $anotherCommand");
            }            

            boolean internalCommands = false;

            if (argVal.equalsIgnoreCase("internal")) internalCommands = true;

            Map<String, QPSCommand> commands = commandMap();
            Map<String, CommandInfo> commandsInfo = commandInfoMap();

            // The TreeSet orders command names alphabetically; the loop below only copies the keys
            // into it.
            SortedSet<String> sortedCommandsSet = new TreeSet<>();

            Iterator<Map.Entry<String, QPSCommand>> it = commands.entrySet().iterator();
            while (it.hasNext())
            {                                
                Map.Entry<String, QPSCommand> entry = it.next();
                String command = entry.getKey();
                sortedCommandsSet.add(command);                
            }

            cmdStruct.response.add("Available Commands:");

            Iterator<String> jt = sortedCommandsSet.iterator();
            while (jt.hasNext())
            {
                String command = jt.next();
                // Commands with no entry in commandInfoMap are left out of the listing, whichever
                // form is used.
                CommandInfo commandInfo = commandsInfo.get(command);
                if (commandInfo != null)
                { 
                    // Every CommandInfo built in commandInfoMap_V1 and commandInfoMap_V2 passes
                    // false as the internal flag. So "internal" lists only the header and ">".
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
                        // Each line has the form "Command: $echo Description: Echo command".
                        String helpCommand = "Command: " + command + " Description: " + commandInfo.description;
                        cmdStruct.response.add(helpCommand);
                    }
                }
            }

            cmdStruct.response.add(">");
            return cmdStruct;
        };        
               
        return qpsCommand;
    }


    /**
     * Lambda for "$hide channel" with one "channel:group" argument. The text is split on ":" and
     * fewer than two parts is refused; parts after the second are ignored, so "ch1:grp1:x" hides
     * ch1 in grp1. Both names are trimmed, lower-cased and must be non-empty before hideChannel
     * runs.
     */
    public static QPSCommand hide_channel()
    {
        QPSCommand qpsCommand = argValMap ->
        {

            String channelInfoArg = argValMap.get("channelInfo");
                
            String paramStrings = channelInfoArg.trim();
            String[] channelInfo = paramStrings.split(":");

            String cmd$HIDE_CHANNEL = "$hide channel";

            int numTokens = channelInfo.length;         
            if (numTokens < 2) 
            {
                return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
            }

            String chName = channelInfo[0].trim().toLowerCase();
            String grpName = channelInfo[1].trim().toLowerCase();

            if (chName.isEmpty()) return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nEmpty channel name");
            if (grpName.isEmpty()) return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nEmpty group name");

            CmdStruct qpsCommand2 = hideChannel(chName, grpName);
            return qpsCommand2;
        };                
                
        return qpsCommand;
    }
    

    /**
     * Lambda for "$chart channel hide". Channel and group arrive as separate arguments and go
     * straight to hideChannel, without trimming or empty checks.
     */
    public static QPSCommand chart_channel_hide()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String channel = argValMap.get("channel");                
            String group = argValMap.get("group");                
            CmdStruct qpsCommand2 = hideChannel(channel, group);
            return qpsCommand2;
        };                
                
        return qpsCommand;
    }

    
    /**
     * Hides the first channel whose name and group contain the given texts, ignoring case.
     * Matching is by substring: channel "1" matches any name containing "1", and an empty text
     * matches every name. If that first match is already hidden the command fails, even when a
     * later match is still visible.
     */
    private static CmdStruct hideChannel(String channel, String group)
    {
        String cmd$HIDE_CHANNEL = "$hide channel";

        CmdStruct errorRet = validateDataSource(cmd$HIDE_CHANNEL);
        if (errorRet != null) return errorRet;

        errorRet = validateChannels(cmd$HIDE_CHANNEL);
        if (errorRet != null) return errorRet;

        boolean hideChannel = false;
        DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
        // Only the list is copied; the records in it are the live ones, so setEnabled below
        // changes the real channel.
        for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannels))
        {                    
            // A substring test here, unlike showChannel, which needs the names to be equal.
            if (cir.name.toLowerCase().contains(channel.toLowerCase()) && cir.getGroup().toLowerCase().contains(group.toLowerCase()))
            {
                if (cir.isEnabled() == false)
                {
                    return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Command did not process correctly\r\nChannel already hidden");
                }                
   
                cir.setEnabled(false);
                hideChannel = true;                    
                break;
            }
        }

        // No matching channel at all gives the same invalid-name reply that hide_channel uses for
        // a malformed argument.
        if (hideChannel == false)
        {
            return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
        }
        else
        {
            return createCmdResponseString(cmd$HIDE_CHANNEL, "OK");
        }
    }

       
    /**
     * Both "$list" and "$module list" forward "$list" to the server. The reply is whatever the
     * connection puts in the struct; no ">" is added here.
     */
    public static QPSCommand list()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            return executeQISCommand(new CmdStruct("$list"));
        };        
        
        return qpsCommand;
    }
    

    /**
     * Forwards "$list -details" for both "$list -details" and "$module list details", with the
     * same pass-through reply.
     */
    public static QPSCommand list_details()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            return executeQISCommand(new CmdStruct("$list -details"));
        };        
        
        return qpsCommand;
    }
    

    /**
     * Lambda for "$log" and "$stream data add": writes one value into a channel at a given time.
     * The time is decoded to microseconds, and the value is parsed or set to the end-of-sequence
     * marker. The channel is looked up by name and group, and logValueAt_nS stores the value. When
     * the stats cache is active, the same value is also added there by record number.
     */
    public static QPSCommand log()
    {
        QPSCommand qpsCommand = argValMap ->
        {                                        
            String cmd$CHANNELS = "$channels";
            String cmd$LOG = "$log";

            CmdStruct errorRet = validateDataSource(cmd$CHANNELS);
            if (errorRet != null) return errorRet;

            errorRet = validateChannels(cmd$CHANNELS);
            if (errorRet != null) return errorRet;

            // The decoder reads the view for unix times, so it is created before decoding.
            if (dataView == null)
            {
                dataView = Globals.chartWindowGardaNix.createDataView();
            }

            String channel = argValMap.get("channel");                
            String group = argValMap.get("group");                
            String time = argValMap.get("time");                
            String valueStr = argValMap.get("value");                                
            String timeFormat = argValMap.get("timeFormat");                                

            long time_uS = Long.MIN_VALUE;

            try
            {
                if (timeFormat == null)
                {
                    time_uS = decodeTimeString_uS (time); // often a millisecond unix value
                }
                else
                {
                    time_uS = decodeTimeString_uS(time, timeFormat);
                }
            } 
            catch (NumberFormatException e)
            {
                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid\r\nBad time format, UNIX time or xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            }

            double value;
            try
            {                    
                // "endSeq", in any case, maps to ChannelInfoRecord.NoValueAvailable instead of a
                // parsed number.
                if (valueStr.equalsIgnoreCase("endSeq"))                    
                {
                    value = ChannelInfoRecord.NoValueAvailable; // end-of-sequence marker
                }
                else
                {
                    value = Double.parseDouble(valueStr);
                }
            }
            catch (NumberFormatException e)
            {
                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid\r\nBad numeric value");
            }
            
            // A null lookup means no such channel; the reply echoes both names, for example
            // "Channel [ch1,grp1] not found".
            ChannelInfoRecord cir = Globals.chartWindowGardaNix.getStreamSource().channelInfoRecord(channel, group);                                
            if( cir == null )
            {
                return createCmdResponseString(cmd$LOG, "Fail: Argument value is invalid\r\nChannel [" + channel + "," + group + "] not found" );
            }

            // The store takes nanoseconds, so the microsecond time is multiplied by 1000.
            if (Globals.chartWindowGardaNix.getStreamSource().logValueAt_nS(cir, time_uS * 1000L, value) == true)
            {
                Globals.chartWindowGardaNix.setRefreshNeeded();                     
                if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised())
                {
                    updateCacheStats(); // a channel that the loaded stats file has no entry for, such as one with no values yet
                    String cirKey = ChannelRecord.cirKey(cir);
                    long time_nS = time_uS*1000;
                    long dt = Globals.chartWindowGardaNix.getStreamSource().getSamplePeriod_nS();
                    // Record number for the cache: with a 250000 ns period, 2000000 µs is
                    // 2000000000 ns and record 8000.
                    long recNo = (time_nS/dt);
                    boolean endMarker = false;
                    // An infinite value sets the cache's end-marker flag; any finite value is
                    // added as an ordinary sample.
                    if (Double.isInfinite(value)) { endMarker = true;}
                    CacheStats.getInstance().addValue(cirKey, recNo, value, endMarker);
                }
                return createCmdResponseString(cmd$LOG, "OK");
            }
            else
            {
                return createCmdResponseString(cmd$LOG, "Fail: Command did not process correctly\r\nError logging value");
            }
        };                        
        
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$module disconnect": the boolean from closeConnection chooses between "OK" and a
     * failure message. Both are sent as ordinary reply text.
     */
    public static QPSCommand module_disconnect() // cmdString is always "$module disconnect"
    {
        QPSCommand qpsCommand = argValMap ->
        {     
            String cmdString = "$module disconnect";

            boolean disconnected = Globals.qpsMainController.closeConnection();
            String responseMsg = "OK";

            if (disconnected == false)
            {
                responseMsg = "Failed to disconnect. Are you currently connected to a device?"; 
            }
            else
            {
                responseMsg = "OK"; 
            }
                
            return createCmdResponseString(cmdString, responseMsg);                
        };        
                        
        return qpsCommand;
    }    
    
    
    /**
     * Lambda for "$qis status". Any argument is refused; "Connected" is reported only when
     * qisServer is set and isConnected returns true.
     */
    public static QPSCommand qis_status()
    {
        QPSCommand qpsCommand = argValMap ->
        {           
            String cmd$QIS_STATUS = "$qis status";
    
            if( !argValMap.isEmpty() ) 
                return createCmdResponseString(cmd$QIS_STATUS, "Fail: Too many arguments specified");
                    
            if( qisServer != null && qisServer.isConnected() )
                return createCmdResponseString(cmd$QIS_STATUS, "Connected");
                    
            return createCmdResponseString(cmd$QIS_STATUS, "Not Connected");
        };                        
                
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$read" and "$stream read". It reads up to 4095 records of every device channel
     * from a given time and returns one text row per record. Times are HMS strings unless a
     * timeFormat is given, and only "$read" accepts "l<count>" as its second argument. Rows are
     * built from the grouped buffers the data view puts on readReplyQ.
     */
    public static QPSCommand read(final String cmdString) // cmdString is either "$read" or "$stream read"
    {
        QPSCommand qpsCommand = argValMap ->
        {     
            // A fresh view is taken from createDataView on every call and stored in the shared
            // field, so later commands use it too.
            dataView = Globals.chartWindowGardaNix.createDataView();
            if (dataView == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");                    
            }

            // Whole microseconds per sample, for example 250 for a 250000 ns period. It converts
            // times to record numbers and record offsets back to row times.
            int sampleTime_uS = (int) (dataView.getSamplePeriod_nS() / 1000L); // represent in microSeconds

            String startTime = null;
            String endTime_numRecords = null;
            String timeFormat = null;

            // The two commands name the end argument differently, "endTime_numRecords" and
            // "endTime", so the lookup depends on cmdString.
            if (cmdString.equals("$read"))
            {
                startTime = argValMap.get("startTime");
                endTime_numRecords = argValMap.get("endTime_numRecords");
                timeFormat = argValMap.get("timeFormat");
            }
            else if (cmdString.equals("$stream read"))
            {
                startTime = argValMap.get("startTime");
                endTime_numRecords = argValMap.get("endTime");
                timeFormat = argValMap.get("timeFormat");                

                // The newer form takes only an end time; "l"-prefixed counts are refused before
                // any decoding.
                if (endTime_numRecords.startsWith("l")) 
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "$stream read supports only startTime and endTime argument values");
                    return createCmdResponseString(cmdString, errMsg);
                }
            }

            long startRecNo = 0;
            long len = 1;
            long startTimeUs;

            try
            {                    
                // Without a format, both times are HMS strings. With one, they go through
                // decodeTimeString_uS, which accepts "unix", HMS and time-unit pairs.
                if (timeFormat == null)
                {
                    TimeHMS timeHMS = new TimeHMS(startTime);
                    startTimeUs = timeHMS.to_uS();  
                }
                else
                {
                    startTimeUs = decodeTimeString_uS(startTime, timeFormat);
                }

                // Example with 250 µs samples: a start of 1 second is 1000000 / 250 = record 4000.
                startRecNo = startTimeUs / sampleTime_uS;

                // "l100" reads exactly 100 records. An end time gives (end − start) / period
                // instead; 1 s to 1.1 s at 250 µs is 400 records.
                if (endTime_numRecords.startsWith("l")) // length
                {
                    len = Long.valueOf(endTime_numRecords.substring(1));
                }
                else
                {
                    long endTimeUs;

                    if (timeFormat == null)
                    {                    
                        TimeHMS timeHMS = new TimeHMS(endTime_numRecords);
                        endTimeUs = timeHMS.to_uS();                                
                    }
                    else
                    {
                        endTimeUs = decodeTimeString_uS(endTime_numRecords, timeFormat);
                    }

                    len = endTimeUs - startTimeUs;
                    len /= sampleTime_uS;                        
                }
            }
            catch( NumberFormatException exception )
            {
                return createCmdResponseString(cmdString, "Fail: Argument value is invalid\r\nBad time format, xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");                            
            }

            // 4095 records are allowed; 4096 or more are refused without touching the data view.
            int maxRecords = 4096;
            if( len >= maxRecords )
            {
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nAttempt to read too many records (>=" + maxRecords + ")");                            
            }

            // Construct a ReadRequestBlock for all buffers/channels                                    
            DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();            
            // One full stats slot per device channel, sized from the same collection that is
            // passed in the request.
            BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());

            // Requests len records from startRecNo across all device channels, with the reply
            // going to readReplyQ. The other arguments are passed exactly as shown.
            ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, (int) len, 1.0, deviceChannels, startRecNo, -1, bufferDataStats, null);
            dataView.readData(rrb); // dataView have already been created above               

            try
            {
                // take() blocks until the data view answers; an interruption here becomes the
                // "Error reading data" reply.
                GroupedSourceDataBufferLists dataBufferGroupList = readReplyQ.take(); // get Java data lists                 

                int nGroups = dataBufferGroupList.size();
                int groupIndex = 0;

                // An empty first group is an error, told apart by errorCode: NoDataForRange,
                // DummyData, or anything else reported as a termination.
                if (dataBufferGroupList.get(groupIndex).bufferList.size() == 0)
                {
                    if(dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.NoDataForRange )
                        return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nZero data recieved");
                    else if(dataBufferGroupList.errorCode == SourceDataBufferListErrorCode.DummyData )
                        return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nBad read");
                    else
                        return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nTermination code received");

                }                

                CmdStruct retVal = new CmdStruct(cmdString);                                        

                if (dataBufferGroupList.get(groupIndex).bufferList.size() > 0)
                {                        
                    // The row count comes from the valid length of the first buffer of the first
                    // group. Every other buffer is read with the same row indexes.
                    long nRecords = dataBufferGroupList.get(groupIndex).bufferList.get(0).getValidDataElementLen();

                    // Each row is the time in microseconds followed by every channel value cut to
                    // a long, separated by spaces. With a 1000000 µs start and 250 µs samples, row
                    // 2 starts with "1000500". With two groups of three and two buffers, a row
                    // reads "t g0b0 g0b1 g0b2 g1b0 g1b1".
                    for (int row = 0; row < nRecords; row++) 
                    {
                        StringBuilder sb = new StringBuilder();                             
                        sb.append(Long.toString(startTimeUs + row * sampleTime_uS));                                                            
                        sb.append(" ");
                        sb.append(Long.toString((long) dataBufferGroupList.get(groupIndex).bufferList.get(0).getData()[row]));                            
                        for (; groupIndex < nGroups; groupIndex++) 
                        { 
                            // Column 0 of the first group was already written just before this
                            // loop, so that group starts at column 1; every later group starts at
                            // 0.
                            int startCol = 1;
                            if (groupIndex > 0) 
                                startCol = 0;
                            for (int col = startCol; col < dataBufferGroupList.get(groupIndex).bufferList.size(); col++) 
                            {
                                sb.append(" ");
                                sb.append(Long.toString((long) dataBufferGroupList.get(groupIndex).bufferList.get(col).getData()[row]));                                    
                            }
                        }
                        // The inner loop leaves groupIndex at nGroups. It is reset here so the
                        // next row reads group 0 again, both for its first value and in the loop.
                        groupIndex = 0;
                        retVal.response.add(sb.toString()); // X values of requested range                        
                    }                        
                }

                // A null response means only ">" follows the rows; this command adds no "OK" line.
                return appendCmdResponseString(retVal, null);
            } 
            catch (InterruptedException e)
            {
                return createCmdResponseString(cmdString, "Fail: Command did not process correctly\r\nError reading data"); 
            }                        
        };                                
        
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$scan". An empty deviceSpecifier forwards "$scan", otherwise "$scan " plus the
     * specifier, and the server's reply is returned as is.
     */
    public static QPSCommand scan()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            CmdStruct qpsCommand2 = null;
            String deviceSpecifier = argValMap.get("deviceSpecifier");                

            if (deviceSpecifier.isEmpty()) 
            {  
                qpsCommand2 = executeQISCommand(new CmdStruct("$scan"));
            }
            else 
            {               
                qpsCommand2 = executeQISCommand(new CmdStruct("$scan " + deviceSpecifier));                    
            }

            return qpsCommand2;
        };        
                
        return qpsCommand;
    }
    
    
    /**
     * Same behaviour as scan(), registered separately under "$module scan".
     */
    public static QPSCommand module_scan()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            CmdStruct qpsCommand2 = null;
            String deviceSpecifier = argValMap.get("deviceSpecifier");

            if (deviceSpecifier.isEmpty()) 
            {
                qpsCommand2 = executeQISCommand(new CmdStruct("$scan"));
            }
            else
            {
                qpsCommand2 = executeQISCommand(new CmdStruct("$scan " + deviceSpecifier));
            }

            return qpsCommand2;
        };             
        
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$open recording". It validates the path and closes the current view. It then
     * loads the recording's configuration and stats and selects its directory on the JavaFX
     * thread, waiting up to 10 seconds before replying. Checks run in order and the first failure
     * is reported: an extension present, equal to "qps" ignoring case, a valid path, an existing
     * file, a readable file.
     */
    public static QPSCommand open_recording() // cmdString is always "$open recording"
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$open recording";

            String qpsFile = argValMap.get("qpsFile");                

            if (qpsFile != null && !qpsFile.isEmpty()) 
            {                    
                Optional<String> ext = Utilities.extension(qpsFile);
                if (ext.isPresent() == false)
                {                        
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "The specified file does not contain a .qps extension");
                    return createCmdResponseString(cmdString, errMsg);            
                }                    

                String fileExt = ext.get();               
                if (fileExt.equalsIgnoreCase("qps") == false)
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "The specified file extension is not a .qps extension");
                    return createCmdResponseString(cmdString, errMsg);            
                }   

                boolean isValid = Utilities.isValidFilePath(qpsFile);
                if (isValid == false)
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "The specified .qps file is invalid");
                    return createCmdResponseString(cmdString, errMsg);            
                }                               

                // The existence check uses the file from fileWithSpaces, and the readable check
                // below uses that file's absolute path.
                File file = Utilities.fileWithSpaces(qpsFile);
                if (file.exists() == false)
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "The specified .qps file does not exist");
                    return createCmdResponseString(cmdString, errMsg);          
                }  

                Path path = Paths.get(file.getAbsolutePath());                       
                boolean isReadable = Files.isReadable(path);
                if (isReadable == false)
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "The specified .qps file is not readable");
                    return createCmdResponseString(cmdString, errMsg);          
                } 

                // Close existing data view: the commands that read it read the recording opened here
                if (dataView != null)
                {
                    // The view is shut down and dropped here but not recreated; commands that need
                    // one later build it again with createDataView.
                    dataView.shutdown();
                    dataView = null;
                }

                // The recording directory is the file's parent; the .qps file name is not used
                // again after validation.
                final String recordingDir = file.getParent();               
                final CountDownLatch opened = new CountDownLatch(1);
                // The three steps run in this order on the JavaFX thread: configuration file,
                // stats file, then the selectedArchive change.
                JavaFXUtilities.runOnFxThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // as File > Open and -open do: the recording's settings and stats cache before its window
                        ValdeTor.readConfFile(recordingDir);
                        ValdeTor.readStatsFile(recordingDir);
                        Globals.selectedArchive.set(recordingDir);
                        opened.countDown();
                    }
                });                    

                // the commands after this one read the recording's window
                try
                {
                    // The boolean from the timed wait is not checked, so "OK" follows after 10
                    // seconds even if the task has not finished. An interruption is only printed.
                    opened.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {                    
                // A missing or empty "qpsFile" argument counts as too few arguments.
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Too few arguments specified", "A .qps file is not specified");
                return createCmdResponseString(cmdString, errMsg);            
            }                                        

            return createCmdResponseString(cmdString, "OK");
        };                
        
        return qpsCommand;
    }
    
    /**
     * Lambda for "$save csv", the older export form. The first argument is the file path; the
     * other three are option flags "-l", "-c" and "-s" with their values attached. It fills a
     * CSVOptions and passes it to save_to_csv.
     */
    public static QPSCommand save_csv() 
    {
        QPSCommand qpsCommand = argValMap ->
        {                              
            String cmd$SAVE_CSV = "$save csv";
            String notAvailable = " CSV Save is Not Available at This Time.";
            String validParameters = " Valid Parameters: \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]";

            // The global disabled flag is checked first; while it is set, no argument is looked
            // at.
            if (Globals.csvExportDisabledProperty.get())
            {
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly\r\n CSV Save is Not Available at This Time. Recording in Progress.");
            }
                                                        
            String fileArg = argValMap.get("file");
            String maxLinesArg = argValMap.get("maxLines");
            String lineTerminatorArg = argValMap.get("lineTerminator");
            String delimiterArg = argValMap.get("delimiter");

            String[] paramArray = {fileArg, maxLinesArg, lineTerminatorArg, delimiterArg};                                
                
            CSVOptions cSVOptions = new CSVOptions();

            // With no file given, the export goes to the user read/write directory, in a folder
            // named after the recording. The file is named "csvExport" plus a yyyyMMddHHmmss
            // timestamp and ".csv".
            if (fileArg.isEmpty())
            {
                String userRecDir = AppProperties.getUserRWDirectoryPath();
                String recName = Globals.chartWindowGardaNix.getRecordingName();
                String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String fileName = "csvExport" + date + ".csv";                        
                fileArg = userRecDir + File.separator + recName + File.separator + fileName;
            }

            // The extension test runs before quotation marks are stripped. ".csv" is appended to
            // any name whose extension is not csv, so "data" and "data.txt" become "data.csv" and
            // "data.txt.csv".
            boolean hasExtension = false;
            Optional<String> extension = Utilities.extension(fileArg);
            if (extension.isPresent() && extension.get().equalsIgnoreCase("csv") == true)
            {
                hasExtension = true;
            }

            fileArg=fileArg.replace("\"","");
            if (hasExtension == false)
            {
                fileArg += ".csv";
            }

            File f = new File(fileArg);

            // Missing parent directories are created. If the directory still does not exist
            // afterwards, the command fails before any option is read.
            String path = f.getParent();
            if (path != null)
            {
                File dirCheck = new File(path);
                dirCheck.mkdirs();
                if (dirCheck.exists()==false)
                {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Could not create directory");
                }
            }


            // **************************************************************************************************
            // The first element DOES NOT need an initial parameter name
            // **************************************************************************************************
            cSVOptions.csvFile = f; // this will be the main (csv) export file path and file name
            cSVOptions.forceOneFile = true; // The default option is to save ALL records to one file

            // Index 0 is the file path, handled above. Each of the three remaining values must be
            // at least three characters, so a bare "-l" or an empty value counts as too few
            // arguments.
            for (int i = 1; i < paramArray.length; i++) // note start index = 1
            {                    
                boolean invalidOption = true;

                if (paramArray[i].length() < 3)
                {
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Too few arguments specified " + validParameters);
                }

                // The prefix test is case-sensitive, so "-Lall" matches no option and is refused
                // below.
                if (paramArray[i].startsWith("-l")) // Lines per file
                {
                    try
                    {
                        invalidOption = false;
                        // "-lall" (any case after the prefix) keeps a single file. "-l5000" sets
                        // forceOneFile false and 5000 lines per file.
                        if (paramArray[i].equalsIgnoreCase("-lall") == true)
                        {
                            cSVOptions.forceOneFile = true; // same as above - but no harm in making the option explicit here
                        }
                        else
                        {
                            cSVOptions.forceOneFile = false;
                            cSVOptions.linesPerFile = Integer.parseInt(paramArray[i].substring(2).trim());
                        }
                    }
                    catch (Exception e)
                    {
                        // A non-numeric count such as "-lmany" lands here, with the exception text
                        // appended to the reply.
                        return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly" + "Exception occurred: " + e);
                    }
                }

                if (paramArray[i].startsWith("-c")) // Line terminator
                {
                    invalidOption = false;
                    // "-cyes" selects CRLF line ends and "-cno" LF; any other value is refused.
                    if (paramArray[i].substring(2).trim().equalsIgnoreCase("yes"))
                    {
                        cSVOptions.lineTerminator = CSVLineTerminators.CrLf;
                    }
                    else if (paramArray[i].substring(2).trim().equalsIgnoreCase("no"))
                    {
                        cSVOptions.lineTerminator = CSVLineTerminators.Lf;
                    }
                    else
                    {
                        return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list. -c must be yes/no " + validParameters);
                    }
                }

                if (paramArray[i].startsWith("-s")) // Separator
                {
                    invalidOption = false;
                    String seperator = ",";
                    // Quotation marks are removed and the rest is mapped by
                    // CSVDelimiters.fromString, so the typed value -s"," yields ",". A value
                    // mapping to null or OTHER is refused.
                    seperator = paramArray[i].substring(2).trim().replace("\"", ""); // Remove double quotation marks (if quoted)

                    CSVDelimiters dl = CSVDelimiters.fromString(seperator);                            
                        
                    if ((dl==null) || (dl == CSVDelimiters.OTHER))
                    {
                        return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list. -s value not valid " + validParameters);                            
                    }
                    cSVOptions.delimiter = dl;
                }

                // A value that starts with none of the three prefixes leaves invalidOption true.
                if (invalidOption == true)
                {                        
                    return createCmdResponseString(cmd$SAVE_CSV, "Fail: Invalid argument, type '$help' for command list " + validParameters);
                }
            }

            // All three flags are applied before the export starts, so a later bad flag stops the
            // command with nothing written.
            CmdStruct qpsCommand2 = save_to_csv(cSVOptions);        
            return qpsCommand2;
        };                        
       
        return qpsCommand;
    }


    /**
     * Lambda for "$stream export", the newer form with named arguments: file path, maxLines ("all"
     * or a number), lineTerminator ("yes" for CRLF), delimiter and fileType. Only "csv" is
     * exported; any other fileType is refused after the path has been worked out.
     */
    public static QPSCommand stream_export() 
    {          
        QPSCommand qpsCommand = argValMap ->
        {    
            String filePath = argValMap.get("file");
            String maxLines = argValMap.get("maxLines");
            String lineTerminator = argValMap.get("lineTerminator");
            String delimiter = argValMap.get("delimiter");
            String fileType = argValMap.get("fileType");

            // A given path must not be an existing directory or hold a forbidden character in its
            // name. An empty path skips the check and gets a default.
            if (!filePath.isEmpty())
            {    
                String errMsg = checkFilePath(filePath);                    
                if (errMsg.equals("OK") == false)
                {
                    return createCmdResponseString("$stream export", "Fail: Invalid file path\r\n" + errMsg);                            
                }
            }                        

            // Default path: the user read/write directory plus the recording name, and for csv a
            // "csvExport" file with a yyyyMMddHHmmss timestamp.
            if (filePath.isEmpty())
            {                
                String userRecDir = AppProperties.getUserRWDirectoryPath();
                String recName = Globals.chartWindowGardaNix.getRecordingName();
                String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String fileName;
                if (fileType.equalsIgnoreCase("csv"))
                {
                    fileName = "csvExport" + date + ".csv";
                }
                // @Note To Do: Other file types        
                else
                {
                    fileName = null;
                }

                filePath = userRecDir + File.separator + recName;                        

                if (fileName != null)
                {
                    filePath += File.separator + fileName;
                }
            }

            CSVLineTerminators csvLineTerminator;
            // Only "yes", ignoring case, gives CRLF; every other value, including an empty one,
            // gives LF.
            if (lineTerminator.equalsIgnoreCase("yes"))
            {
                csvLineTerminator = CSVLineTerminators.CrLf;
            }
            else
            {
                csvLineTerminator = CSVLineTerminators.Lf;                            
            }

            CmdStruct qpsCommand2;

            if (fileType.equalsIgnoreCase("csv"))
            {
                boolean hasExtension = false;

                Optional<String> extension = Utilities.extension(filePath);
                if (extension.isPresent() && extension.get().equalsIgnoreCase("csv") == true)
                {
                    hasExtension = true;
                }

                // Quotes are removed after the extension test, and ".csv" is appended when the
                // extension is not csv.
                filePath = filePath.replace("\"","");
                if (hasExtension == false)
                {
                    filePath += ".csv";
                }

                CSVOptions cSVOptions = new CSVOptions();
                cSVOptions.csvFile = Utilities.fileWithSpaces(filePath);                     
                // "all" writes one file; otherwise maxLines must be an integer, which becomes
                // linesPerFile.
                if (maxLines.equalsIgnoreCase("all"))
                {
                    cSVOptions.forceOneFile = true;
                }
                else
                {
                    cSVOptions.forceOneFile = false;
                    cSVOptions.linesPerFile = Integer.parseInt(maxLines);
                }
                cSVOptions.lineTerminator = csvLineTerminator;
                // The delimiter text is mapped by CSVDelimiters.fromString as given.
                cSVOptions.delimiter = CSVDelimiters.fromString(delimiter);

                qpsCommand2 = save_to_csv(cSVOptions);
            }
            // @Note To Do: Other file types
            else
            {
                qpsCommand2 = createCmdResponseString("$stream export", "Fail: Argument value is invalid");
            }

            return qpsCommand2;
        };        
                
        return qpsCommand;
    }
    

    /**
     * Runs the export through the global exportToCSVClass, passing true as its second argument,
     * with the options built by either CSV command. The reply is filed under "$save csv" for both
     * callers. It is "OK" only when the exporter returns "ok" in any case; otherwise the
     * exporter's text follows the failure line.
     */
    private static CmdStruct save_to_csv(CSVOptions cSVOptions) 
    {
        String cmd$SAVE_CSV = "$save csv";
        String notAvailable = " CSV Save is Not Available at This Time.";

        if (Globals.exportToCSVClass != null)
        {
            String retStatus = Globals.exportToCSVClass.exportAllToCSV(cSVOptions, true);

            if (retStatus.equalsIgnoreCase("OK"))
                return createCmdResponseString(cmd$SAVE_CSV, "OK");
            else
                return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly\r\n" + retStatus);
        }
        else
        {            
            return createCmdResponseString(cmd$SAVE_CSV, "Fail: Command did not process correctly\r\n" + notAvailable + " Error Accessing Statistics.");
        }             
    }


    /**
     * Lambda for "$show channel": parses "channel:group" exactly as hide_channel does and calls
     * showChannel with trimmed, lower-cased names.
     */
    public static QPSCommand show_channel()
    {
        QPSCommand qpsCommand = argValMap ->
        {          
            String channelInfoArg = argValMap.get("channelInfo");
                
            String paramStrings = channelInfoArg.trim();
            String[] channelInfo = paramStrings.split(":");

            String cmd$SHOW_CHANNEL = "$show channel";

            int numTokens = channelInfo.length;         
            if (numTokens < 2) 
            {
                return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
            }

            String chName = channelInfo[0].trim().toLowerCase();
            String grpName = channelInfo[1].trim().toLowerCase();

            if (chName.isEmpty()) return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nEmpty channel name");
            if (grpName.isEmpty()) return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nEmpty group name");

            CmdStruct qpsCommand2 = showChannel(chName, grpName);
            return qpsCommand2;                
        };                
                
        return qpsCommand;
    }
    

    /**
     * Lambda for "$chart channel show": separate channel and group arguments go to showChannel
     * unchanged.
     */
    public static QPSCommand chart_channel_show()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String channel = argValMap.get("channel");                
            String group = argValMap.get("group");                
            CmdStruct qpsCommand2 = showChannel(channel, group);
            return qpsCommand2;
        };        
                
        return qpsCommand;
    }
        
    
    /**
     * Makes visible again the first channel whose name and group equal the given texts, ignoring
     * case. Unlike hideChannel, partial names do not match. A match that is already visible fails
     * the command, and no match at all gives "Invalid channel / group name".
     */
    private static CmdStruct showChannel(String channel, String group)
    {
        String cmd$SHOW_CHANNEL = "$show channel";

        CmdStruct errorRet = validateDataSource(cmd$SHOW_CHANNEL);
        if (errorRet != null) return errorRet;

        errorRet = validateChannels(cmd$SHOW_CHANNEL);
        if (errorRet != null) return errorRet;

        boolean openChannel = false;
        for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels()))
        {                    
            if (cir.name.equalsIgnoreCase(channel) && cir.getGroup().equalsIgnoreCase(group))
            {
                if (cir.isEnabled() == true)
                {
                    return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Command did not process correctly\r\nChannel already showing");
                }                
   
                cir.setEnabled(true);
                openChannel = true;                    
                break;
            }
        }

        if (openChannel == false)
        {
            return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Argument value is invalid\r\nInvalid channel / group name");
        }
        else
        {
            return createCmdResponseString(cmd$SHOW_CHANNEL, "OK");
        }
    }

    
    /**
     * Lambda for "$shutdown". It takes no arguments, posts the shutdown to the JavaFX thread, and
     * replies "OK" at once with the kill flag set on the reply.
     */
    public static QPSCommand shutdown() // cmdString is always "$shutdown"
    {
        QPSCommand qpsCommand = argValMap ->
        {     
            if(!argValMap.isEmpty())
                return createCmdResponseString("$shutdown", "Fail: Too many arguments specified");
                
            // Inside the posted task the exit flag is set first. Then the ccsStage is closed if it
            // is showing; otherwise the main controller's shutdown runs.
            Platform.runLater(() -> 
            {
                Globals.exitRequested = true;
                if (Globals.ccsStage.isShowing()) 
                {
                    Globals.ccsStage.close(); 
                }
                else 
                {
                    Globals.qpsMainController.shutdown();                    
                }
            });

            CmdStruct cmdStruct = createCmdResponseString("$shutdown", "OK");
            cmdStruct.setKill(true); // kill TCP connection and stop listening                
                
            return cmdStruct;
        };        
                
        return qpsCommand;
    }

    
    /**
     * Lambda for "$start stream" and "$stream record". With a connected device and a stopped
     * stream, it sets the recording location from the "file" argument and fires the start/stop
     * button. It then polls the stream state until the stream runs or 10 seconds pass. On success
     * it builds a new data view and replies with the destination as given.
     */
    public static QPSCommand start_stream()
    {            
        QPSCommand qpsCommand = argValMap ->
        {           
            String argVal = argValMap.get("file");
            String cmd$START_STREAM = "$start stream";

            if ((Globals.chartWindowGardaNix != null) && (Globals.chartWindowGardaNix.getConnectedDevice() != null) && !Globals.chartWindowGardaNix.getConnectedDevice().isEmpty())
            {            
                // State 0 is stopped; any other state, including the running state 2, ends with
                // "Stream already running".
                if (isStreamStopped()) // only proceed if the stream has stopped
                {
                    String recDir;
                    String error = "";

                    // Close existing data view                    
                    if (dataView != null) 
                    {
                        dataView.shutdown();
                        dataView = null;
                    }                                                                    

                    // Set destination directory (selectedArchive)
                    recDir = argVal.trim(); // path                                

                    // The reply echoes the argument as typed. The working copy has quotes removed
                    // and backslashes turned into forward slashes, so C:\data\rec1 becomes
                    // C:/data/rec1.
                    String destOriginal = recDir;
                    recDir=recDir.replace("\"","");
                    recDir=recDir.replace("\\","/");                        

                    int pos=0;
                    // An empty argument leaves the stored recording path and name unchanged; only
                    // the echoed destination becomes the user read/write directory.
                    if (recDir.length() == 0)
                    {                                
                        destOriginal = AppProperties.getUserRWDirectoryPath();
                    }
                    else
                    {                                
                        // The last "/" splits path from name. A slash at index 0 ("/rec1") or none
                        // at all ("rec1") is refused.
                        pos = recDir.lastIndexOf("/");
                        if (pos <= 0) // 0 = root, -1 invalid
                        {
                            error = "Fail: Invalid file path (eg /user/data/recording001)";
                        }
                        else
                        {
                            // Example: "/user/data/rec001" has its last "/" at index 10, so pos
                            // becomes 11, the name is "rec001" and the path is "/user/data/".
                            pos++;
                            try
                            {
                                // The directory is created and removed again to test the location.
                                // The named directory must not exist yet, and any parent folders
                                // mkdirs created stay in place.
                                File f = Utilities.fileWithSpaces(recDir); // create empty directory and then delete it                         

                                if (f.exists() == true)
                                {
                                    error = "Fail: Directory already exists\r\nRec Dir must not already exist, please use a new name for the rec dir you would like to use";
                                }
                                else if (f.mkdirs() == false)
                                {
                                    error = "Fail: Could not create directory";
                                }
                                else
                                {
                                    if (f.delete())
                                    {
                                        // The name and parent path are stored on the chart window,
                                        // and the parent becomes the user read/write directory for
                                        // later defaults.
                                        String recName = recDir.substring(pos);                                
                                        String recDir2 = recDir.substring(0, pos);                                            
                                        Globals.chartWindowGardaNix.setRecordingName(recName);
                                        Globals.chartWindowGardaNix.setRecordingPath(recDir2);
                                        AppProperties.setUserRWDirectoryPath(recDir2);
                                    }
                                    else
                                    {
                                        error = "Fail: Insufficient access rights (delete)";
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                error = "Fail: Bad address provided";
                            }                                        
                        }
                    }                        

                    if (!error.isEmpty())
                    {                                
                        return createCmdResponseString(cmd$START_STREAM, error);
                    }
                                        
                    // The external-start flag is set before the start/stop action fires.
                    Globals.chartWindowGardaNix.setExternalStreamStart(true);
                    Globals.chartWindowGardaNix.getBtnStartStop().fireCmdAction(false);                    

                    // if the record stream fails for any reason the command times out after 10 seconds
                    int streamState = 0;
                    // The 10-second limit covers only the wait for the state to leave 0.
                    Integer timeoutMilliSec = 10000;
                    long startTime = System.currentTimeMillis();

                    // Polls every 500 ms. The state is read before the timeout test, so the first
                    // read is immediate, and the command fails once more than 10000 ms pass in
                    // state 0.
                    do
                    {
                        streamState = streamState();
                        if (System.currentTimeMillis() - startTime > timeoutMilliSec) 
                        {                                                                        
                            return createCmdResponseString(cmd$START_STREAM, "Fail: Command did not process correctly\r\nStream did not start within " + Integer.toString(timeoutMilliSec/1000)+" seconds. Check device supports streaming with QPS.");
                        }

                        try 
                        {
                            Thread.sleep(500);
                        } catch (InterruptedException e) 
                        {
                            e.printStackTrace();
                        }
                    } while (streamState == 0);

                    // Then reads the state without sleeping until it is 0 or 2, that is until the
                    // stream has stopped again or is running.
                    do
                    {
                        streamState = streamState();
                    } while ((streamState != 0) && (streamState != 2));

                    // Only state 2 produces a new view; state 0 leaves dataView null and gives the
                    // "Stream did not start" reply.
                    if (streamState == 2)
                    {
                        dataView = Globals.chartWindowGardaNix.createDataView();
                    }
                    else
                    {
                        dataView = null;
                    }

                    if (dataView == null)
                    {
                        return createCmdResponseString(cmd$START_STREAM, "Fail: Command did not process correctly\r\nStream did not start");
                    }
                    else
                    {
                        return createCmdResponseString(cmd$START_STREAM, "OK. Streaming to [" + destOriginal + "]");
                    }
                }
                else                        
                {                            
                    return createCmdResponseString(cmd$START_STREAM, "Fail: Command did not process correctly\r\nStream already running");
                }                         
            }
            else
            {                    
                return createCmdResponseString(cmd$START_STREAM, "Fail: No connected device");
            }                               
        };                
                
        return qpsCommand;
    }
                    
    
    /**
     * Lambda for "$stats to csv": the "file" argument goes straight to stats_csv_export.
     */
    public static QPSCommand stats_to_csv() 
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String file = argValMap.get("file");
            CmdStruct qpsCommand2 = stats_csv_export(file);
            return qpsCommand2;
        };        
                
        return qpsCommand;
    }
    

    /**
     * Lambda for "$stream stats export": only fileType "csv", ignoring case, exports; other types
     * are refused.
     */
    public static QPSCommand stream_stats_export()     
    {
        QPSCommand qpsCommand = argValMap ->
        {
            CmdStruct qpsCommand2;
            String file = argValMap.get("file");
            String fileType = argValMap.get("fileType");

            if (fileType.equalsIgnoreCase("csv")) // $stream stats export
            {
                qpsCommand2 = stats_csv_export(file);
            }
            else
            {
                qpsCommand2 = createCmdResponseString("stream stats export", "Fail: Argument value is invalid");
            }

            return qpsCommand2;                
        };                
                            
        return qpsCommand;
    }
    

    /**
     * Writes the stats grid to CSV. The path is defaulted, given a .csv extension, and has its
     * parent directory created on the calling thread. The export itself is posted to the JavaFX
     * thread and not waited for. So "OK" means the export was scheduled, and the reply names the
     * absolute path it will write.
     */
    private static CmdStruct stats_csv_export(final String file)
    {
        String cmd$STATS_TO_CSV = "$stats to csv";

        String filePath = file.trim(); // may or may not include the .csv extension or quotation marks

        // An empty argument, or one containing an empty quoted pair, selects the default. That is
        // the archive root, a folder named after the recording, and "statsGrid" plus a
        // yyyyMMddHHmmss timestamp.
        if( filePath.isEmpty() || filePath.contains("\"\"")) // we save to the default archive location if path contains empty quotation marks
        {
            String recDir = AppProperties.getArchiveRoot();
            String recName = Globals.chartWindowGardaNix.getRecordingName();
            String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String fileName = "statsGrid" + date + ".csv";
            
            filePath = recDir + File.separator + recName + File.separator + fileName;
        }

        boolean hasExtension = false;
        Optional<String> extension = Utilities.extension(filePath);        
        if (extension.isPresent() && extension.get().equalsIgnoreCase("csv") == true)
        {
            hasExtension = true;
        } 
            
        // Quotation marks are removed only in this branch, together with appending ".csv". A path
        // whose extension already reads csv is used as it stands.
        if( hasExtension == false )
        {
            filePath = filePath.replace("\"", "");
            filePath += ".csv";
        }            
        
        File f = new File(filePath); // selectedFile

        String path = f.getParent();
        
        // The directory is created only when absent and checked again afterwards, so an existing
        // directory passes straight through.
        if (path != null)
        {
            File dirCheck = new File(path);
            final boolean dirExists = dirCheck.exists();
            if (!dirExists)
            {
                dirCheck.mkdirs();
            }

            if (dirCheck.exists() == false)
            {
                return createCmdResponseString(cmd$STATS_TO_CSV, "Fail: Could not create directory");
            }
        }        

        Platform.runLater( new Runnable() 
        {
            @Override
            public void run() 
            {
                Globals.exportToCSVClass.exportStatsGridToCSV(f.getAbsolutePath()); // save stats grid to CSV                        
            }
        });

        return createCmdResponseString(cmd$STATS_TO_CSV, "OK. Saving stats to: " + f.getAbsolutePath());
    }


    /**
     * Lambda for "$stop stream" and "$stream stop". Only in state 2 (running) does it fire the
     * same start/stop button action used to start. "OK" is sent without waiting for the stream to
     * stop.
     */
    public static QPSCommand stop_stream ()
    {
        QPSCommand qpsCommand = argValMap ->
        {                         
            if (isStreamRunning())
            { 
                Globals.chartWindowGardaNix.getBtnStartStop().fireCmdAction(false);                

                return createCmdResponseString("$stop stream", "OK");
            }
            else // Return immediately - no stream running
            {                        
                return createCmdResponseString("$stop stream", "Fail: Command did not process correctly\r\nStream not running");
            }                
        };                
            
        return qpsCommand;
    }
        
    
    /**
     * Lambda for "$stream state": replies with the text of the streaming status field, or
     * "Stopped" if reading it throws.
     */
    public static QPSCommand stream_state() // cmdString is always "$stream state"
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmd$STREAM_STATE = "$stream state";
            String state = "Stopped";
            try
            {                        
                state = Globals.chartWindowGardaNix.getTfStreamingStatus().getTextField().getText();
            }
            catch (Exception e)
            {
                // do nothing; keep the initial state of Stopped
            }                        
            return createCmdResponseString(cmd$STREAM_STATE, state);
        };                        
        
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$take snapshot": passes the "type" list to snapshot with a null file path.
     */
    public static QPSCommand take_snapshot()
    {
        QPSCommand qpsCommand = argValMap ->
        {                  
            String type = argValMap.get("type");                

            String file = null;
                
            return snapshot("$take snapshot", type, file);
        };        
                
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$chart snapshot". The path must pass isValidFilePath. If non-empty and it has an
     * extension, its parent directory must exist; without an extension, the path itself must
     * exist. An empty path is passed on as null.
     */
    public static QPSCommand chart_snapshot()
    {
        QPSCommand qpsCommand = argValMap ->
        {                  
            String type = argValMap.get("type");                
            String filePath = argValMap.get("filePath");    
                
            if (!Utilities.isValidFilePath(filePath))
            {
                return createCmdResponseString("$chart snapshot", "Fail: Invalid file path");                            
            }                
                
            if( !filePath.isEmpty() )
            {
                boolean validFilePath=false;                
                Optional<String> ext = Utilities.extension(filePath);                
                if( ext.isPresent() )
                {
                    File f = new File(filePath);
                    String parent = f.getParent();
                    if( parent != null )
                    {
                        File fParent = new File(parent);
                        if(fParent.exists())
                        {
                            validFilePath=true;
                        }
                    }
                }
                else
                {
                    File fParent = new File(filePath);
                    if(fParent.exists())
                    {
                        validFilePath=true;
                    }
                }
                    
                if( validFilePath==false )
                    return createCmdResponseString("$chart snapshot", "Fail: File path does not exist");                            
            }
                
            if( filePath.isEmpty() )
                filePath=null;

            return snapshot("$chart snapshot", type, filePath);
        };                
                
        return qpsCommand;
    }


    /**
     * Splits the comma-separated types and runs ChartWindowController.commandTakeSnapshot on the
     * JavaFX thread. It blocks on a latch for the returned text, which becomes the reply. "a,b"
     * gives ["a", "b"], and spaces around the commas stay, since only the whole string is trimmed.
     * It must not be called on the JavaFX thread.
     */
    private static CmdStruct snapshot(final String command, String type, final String filePath)
    {
        final String[] typeArray = type.trim().split(",");
                
        final CountDownLatch latch = new CountDownLatch(1);
        final StringProperty retString = new SimpleStringProperty();

        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {                                      
                retString.set(ChartWindowController.commandTakeSnapshot(typeArray, filePath));
                latch.countDown();
            }
        });

        try
        {
            latch.await();
        }
        catch (InterruptedException exception)
        {
            exception.printStackTrace();
        }

        return createCmdResponseString(command, retString.get().toString());
    }
    
    
    /**
     * Lambda for "$version": replies with the qualified version string from AppVersion.
     */
    public static QPSCommand version() // cmdString is always "$version"
    {
        QPSCommand qpsCommand = argValMap ->
        {          
            return createCmdResponseString("$version", AppVersion.getQualifiedAppVersion ());
        };        
                
        return qpsCommand;
    }        
    

    /**
     * Lambda for "$chart reposition". It converts the start and end times to nanoseconds, pauses
     * the main chart, and moves the timeline highlight so the main view covers that span.
     */
    public static QPSCommand chart_reposition() // cmdString is always "$chart reposition"
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$chart reposition";

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) 
            {
                return errorRet;
            }

            errorRet = validateChannels(cmdString);
            if (errorRet != null) 
            {
                return errorRet;
            }

            if (dataView == null)
            {
                dataView = Globals.chartWindowGardaNix.createDataView();
            }

            if (dataView == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");
            }

            String startTime = argValMap.get("startTime");
            String endTime = argValMap.get("endTime");

            // Convert the data to times in nS
            long startTime_nS;
            long endtTime_nS;

            // Each time is read on its own: as HMS if TimeHMS.isHMS accepts it, otherwise as a
            // time-unit pair such as "100mS". A bad pair gives a message naming which time was
            // wrong.
            boolean startTime_isHMS=TimeHMS.isHMS(startTime);
            if( startTime_isHMS )
            {
                TimeHMS timeHMS = new TimeHMS(startTime);
                startTime_nS = timeHMS.to_nS();     
            }
            else
            {
                try
                {
                    src.com.quarch.utils.TimeUnit timeUnit = new src.com.quarch.utils.TimeUnit(startTime);
                    startTime_nS = timeUnit.to_nS();     
                }
                catch (IllegalArgumentException exception)
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "Invalid start time specified. The start time is specified as a time-unit pair; eg 100mS");
                    return createCmdResponseString(cmdString, errMsg);
                }
            }

            boolean endTime_isHMS=TimeHMS.isHMS(endTime);
            if( endTime_isHMS )
            {
                TimeHMS timeHMS = new TimeHMS(endTime);
                endtTime_nS = timeHMS.to_nS();     
            }
            else
            {
                try
                {
                    src.com.quarch.utils.TimeUnit timeUnit = new src.com.quarch.utils.TimeUnit(endTime);
                    endtTime_nS = timeUnit.to_nS();     
                }
                catch (IllegalArgumentException exception)
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "Invalid end time specified. The end time is specified as a time-unit pair; eg 100mS");
                    return createCmdResponseString(cmdString, errMsg);
                }
            }

            // Both times must be zero or more, and the start strictly before the end; equal times
            // are refused.
            if( !(startTime_nS < endtTime_nS) || startTime_nS < 0 || endtTime_nS < 0 )
            {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "Invalid start/end time specified. Times must both be > 0 and startTme < endTime");
                return createCmdResponseString(cmdString, errMsg);
            }

            // The GUI steps run in order on the calling thread: the main chart's axis scaling is
            // released, navigation is paused, then the timeline highlight is set.
            FXChart2d mainCanvas = Globals.chartWindowClass.getMainChart2dCanvas();
            FXChart2d timelineCanvas = Globals.chartWindowClass.getTimelineCanvas();
            GartaLinControls mainNavigation = Globals.chartWindowClass.getMainNavigation();

            // Release auto y scaling                        
            mainCanvas.releaseAxesScale(); 

            // Pause main chart
            mainNavigation.setPaused(true);

            SourceDetails[] sourceDetails = dataView.getDetails();                                                    

            // The first source's sample period is used to convert times to record numbers.
            long samplePeriod_nS = sourceDetails[0].samplePeriod_nS;

            // Set main chart start and end times 
            double[] startEndXs = timesToXs(startTime_nS, endtTime_nS, samplePeriod_nS, timelineCanvas);

            // timesToXs returns start and end x positions; the highlight is set from the start and
            // the width between them.
            double xStart = startEndXs[0];
            double xWidth = startEndXs[1] - startEndXs[0];

            timelineCanvas.highlightArea_setDragging(true);
            timelineCanvas.highlightArea_adjustXandWidth(xStart, xWidth);  // (nominal) main chart start and end times
            timelineCanvas.highlightArea_maximiseYHeight();         

            return createCmdResponseString(cmdString, "OK");
        };                            
                
        return qpsCommand;
    }
        
    
    /**
     * Lambda for "$qis shutdown". When the main data's connection exists and is connected, the
     * main controller shuts it down and qisServer is cleared. Otherwise the reply says it is not
     * connected.
     */
    public static QPSCommand qis_close()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$qis close";           
            String responseStr;
        
            if( qpsMainData.getQisIO() != null && qpsMainData.getQisIO().isConnected() )
            {                    
                Globals.qpsMainController.shutdownQIS();

                // The handler is reached through TelnetServer's initializer and server handler.
                // Since qisServer is static, clearing it there clears it for every instance, and
                // forwarded commands then get the no-connection reply.
                TelnetServerInitializer telnetServerInitializer = TelnetServer.getTelnetServerInitializer();
                TelnetServerHandler telnetServerHandler = telnetServerInitializer.getSERVER_HANDLER();
                QPSCommandHandler qpsCommandHandler = telnetServerHandler.getQPSCommandHandler();
                qpsCommandHandler.setQisServer(null);
                    
                responseStr = "OK";                    
            }
            else
            {
                responseStr = "QIS is not connected";
            }
                
            return createCmdResponseString(cmdString, responseStr);                
        };                        
                
        return qpsCommand;
    }
    

    /**
     * Lambda for "$qis launch". Unless already connected, it creates and initialises a new
     * connection in qpsMainData and installs it as qisServer through the live handler.
     */
    public static QPSCommand qis_open()
    {
        QPSCommand qpsCommand = argValMap ->
        {            
            String cmdString = "$qis open";
            String responseStr;

            if( qpsMainData.getQisIO() != null && qpsMainData.getQisIO().isConnected() )
            {                    
                responseStr = "QIS is already connected";                    
            }
            else
            {
                // The connection is created, then initialised, and only then handed to
                // setQisServer through getQisIO.
                qpsMainData.createQisIO();
                qpsMainData.initialise();

                TelnetServerInitializer telnetServerInitializer = TelnetServer.getTelnetServerInitializer();
                TelnetServerHandler telnetServerHandler = telnetServerInitializer.getSERVER_HANDLER();
                QPSCommandHandler qpsCommandHandler = telnetServerHandler.getQPSCommandHandler();
                qpsCommandHandler.setQisServer(qpsMainData.getQisIO());
                
                responseStr = "OK";
            }
                
            return createCmdResponseString(cmdString, responseStr);                
        };                        
                
        return qpsCommand;
    }
    

    /**
     * Lambda for "$qps hide": refused while dataView is null. Otherwise it hides the primary stage
     * on the JavaFX thread and replies without waiting.
     */
    public static QPSCommand qps_hide()
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$qps hide";

            if (dataView == null)
            {                    
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Command did not process correctly", "No data available for item");
                return createCmdResponseString(cmdString, errMsg);
            }
                
            JavaFXUtilities.runOnFxThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Globals.primaryStage.hide();
                }
            });
                
            return createCmdResponseString(cmdString, "OK");
        };                        
                
        return qpsCommand;
    }

        
    /**
     * Lambda for "$qps show": same guard and hand-off as qps_hide, but it shows the primary stage.
     */
    public static QPSCommand qps_show()    
    {
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$qps show";
            if (dataView == null)
            {                                        
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Command did not process correctly", "No data available for item");
                return createCmdResponseString(cmdString, errMsg);
            }
                
            JavaFXUtilities.runOnFxThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Globals.primaryStage.show();
                }
            });
                
            return createCmdResponseString(cmdString, "OK");
        };                        
        
        return qpsCommand;
    }
    
    
    /**
     * Lambda for "$stream annotations list". With type all, annotations or comments, it replies
     * with the first text line of each item, one line per item in order of start record, then ">".
     */
    public static QPSCommand stream_annotations_list() 
    {
        QPSCommand qpsCommand = argValMap ->
        {     
            ObservableList<Annotation> list;

            String cmdString = "$stream annotations list";

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) return errorRet;

            // Construct annotation / comments list as required 
            if (Globals.annotations == null || dataView == null)
            {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Command did not process correctly", "No data available for item");
                return createCmdResponseString(cmdString, errMsg);
            }
            else
            {                                        
                // The type, ignoring case, selects getAnnotationList(true),
                // getAnnotationList(false) or getCommentList; anything else is refused.
                String type = argValMap.get("type");

                if (type.equalsIgnoreCase("all"))
                {
                    list = Globals.annotations.getAnnotationList(true);
                }
                else if (type.equalsIgnoreCase("annotations"))
                {
                    list = Globals.annotations.getAnnotationList(false);
                }
                else if (type.equalsIgnoreCase("comments"))
                {
                    list = Globals.annotations.getCommentList();
                }
                else
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "Acceptable options: [all, annotations, comments]");
                    return createCmdResponseString(cmdString, errMsg);                                
                }
            }                                

            // Put items in a dictionary; we want the list to be sorted in time
            Map<Long, Annotation> map = new HashMap<>();
            // Keyed by start record, so when two items share a record number only the one later in
            // the list stays.
            for (Annotation annotation : list) 
            {
                map.put(annotation.getStartRecordNumber(), annotation);
            }
            // The TreeSet sorts record numbers ascending, which puts the items in time order.
            SortedSet<Long> mapKeys = new TreeSet<>(map.keySet());

            CmdStruct retVal = new CmdStruct(cmdString);                                        

            // Sort the list by time and add them to output block                        
            for (long recNo : mapKeys) 
            {                                
                Annotation annotation = map.get(recNo);
                List<String> annotationText = annotation.getText();
                String annotationStr;

                // Placeholder text by type, "Annotation ?" or "Comment ?", used when the first
                // line is missing or empty.
                if( annotation.getAnnotationType() == AnnotationTypes.ANNOTATION)
                    annotationStr = "Annotation ?";
                else
                    annotationStr = "Comment ?";

                if (!annotationText.isEmpty() && !annotationText.get(0).isEmpty())
                {
                    annotationStr = annotationText.get(0);
                }

                retVal.response.add(annotationStr);                            
            }                        

            return appendCmdResponseString(retVal, null);                                        
        };                        
            
        return qpsCommand;
    }           
    

    /**
     * Lambda for "$stream annotations table". It selects and orders items like the list command,
     * but builds a CSV table: a header, then one row per item. Each row holds the first text line,
     * the time in the requested format, the type text, the first line of additional text and the y
     * position.
     */
    public static QPSCommand stream_annotations_table() 
    {          
        QPSCommand qpsCommand = argValMap ->
        {                                                      
            String delim = ",";

            ObservableList<Annotation> list;
            long sampleTime_nS;
            String timeFormat;

            String cmdString = "$stream annotations table";

            CmdStruct errorRet = validateDataSource(cmdString);
            if (errorRet != null) return errorRet;

            // Construct annotation / comments list as required 
            if (Globals.annotations == null || dataView == null)
            {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Command did not process correctly", "No data available for item");
                return createCmdResponseString(cmdString, errMsg);
            }
            else
            {                     
                // The view's sample period in nanoseconds turns each start record into a time.
                sampleTime_nS = dataView.getSamplePeriod_nS();
                                        
                String type = argValMap.get("type");
                timeFormat = argValMap.get("timeFormat");
                    
                if (type.equalsIgnoreCase("all"))
                {
                    list = Globals.annotations.getAnnotationList(true);
                }
                else if (type.equalsIgnoreCase("annotations"))
                {
                    list = Globals.annotations.getAnnotationList(false);
                }
                else if (type.equalsIgnoreCase("comments"))
                {
                    list = Globals.annotations.getCommentList();
                }
                else
                {
                    String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Argument value is invalid", "Acceptable options: [all, annotations, comments]");
                    return createCmdResponseString(cmdString, errMsg);                                
                }
            }                                

            // Put items in a dictionary; we want the list to be sorted in time
            Map<Long, Annotation> map = new HashMap<>();
            for (Annotation annotation : list) 
            {
                map.put(annotation.getStartRecordNumber(), annotation);
            }
            SortedSet<Long> mapKeys = new TreeSet<>(map.keySet());
                                
            // The whole table, CRLF line ends included, goes into one response entry.
            String lineTerminator = "\r\n";
            StringBuilder sb = new StringBuilder();

            StringBuilder header = new StringBuilder();
            // The header embeds the requested format, so a timeFormat of "unix" gives the column
            // name "Time (unix)".
            header.append("Text").append(delim).append("Time (" + timeFormat + ")").append(delim).append("Type").append(delim)
                    .append("Additional Text").append(delim).append("Y Position").append(lineTerminator);
            sb.append(header);
                                
            for (long recNo : mapKeys) 
            {                                
                Annotation annotation = map.get(recNo);                                        

                StringBuilder row = new StringBuilder();

                List<String> text = annotation.getText();
                // A missing or empty first line is written as "?".
                if( !text.isEmpty() && !text.get(0).isEmpty() )
                {
                    row.append(text.get(0));
                }
                else
                {
                    row.append("?");
                }
                row.append(delim);

                // Example: record 4000 at 250000 ns is 1000000000 ns, one second, which TimeHMS
                // then formats in the requested format.
                long annotationTime_nS = recNo * sampleTime_nS;                                        
                TimeHMS timeHMS = new TimeHMS(annotationTime_nS, "nS");
                String annotationTime_nS_Str = timeHMS.toString (timeFormat);
                    
                row.append(annotationTime_nS_Str);                    
                    
                row.append(delim);

                AnnotationTypes annotationType = annotation.getAnnotationType();
                row.append(annotationType.getText());
                row.append(delim);

                AnnotationTextField atf = annotation.getAnnotationTextField();
                List<String> additionalText = atf.getAdditionText(); 

                // Empty or missing additional text leaves the cell empty between the two
                // delimiters.
                if( additionalText != null && !additionalText.isEmpty() && !additionalText.get(0).isEmpty() )
                {
                    row.append(additionalText.get(0));
                }
                else
                {
                    row.append("");
                }
                row.append(delim);

                // The y position defaults to 1.0 when the text field holds none.
                double yPos = 1.0;
                if(atf.getyPosition() != null)
                {
                    yPos = atf.getyPosition();                    
                }
                row.append(yPos);
                    
                row.append(lineTerminator);                                                                    
                sb.append(row);
            }                
            String s = sb.toString();
                
            CmdStruct retVal = new CmdStruct(cmdString);
            retVal.response.add(s);                            
                
            return appendCmdResponseString(retVal, null);     
        };                        
            
        return qpsCommand;
    }   
            

    /**
     * Lambda for "$stream start time". It needs a connected device, reads the started line from
     * the recording's .qps file, and replies with that moment in the requested format. It replies
     * "-1" when the file or the line cannot be found.
     */
    public static QPSCommand stream_start_time() 
    {          
        QPSCommand qpsCommand = argValMap ->
        {                 
            String cmdString = "$stream start time";

            if ((Globals.chartWindowGardaNix == null) || (Globals.chartWindowGardaNix.getConnectedDevice() == null) || Globals.chartWindowGardaNix.getConnectedDevice().isEmpty())
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");                    
            }

            String timeFormat = argValMap.get("timeFormat");

            // '-1' is returned when no start time exists
            String recDir = Globals.chartWindowGardaNix.getRecordingPath() + File.separator + Globals.chartWindowGardaNix.getRecordingName();                     

            // QPSFile.qpsFile looks up the file for the directory built from the recording path
            // and name; null gives "-1".
            File recDirFile = QPSFile.qpsFile(recDir);                
            if( recDirFile==null )
            {                                              
                CmdStruct retVal = new CmdStruct(cmdString);                                        
                retVal.response.add("-1");

                return appendCmdResponseString(retVal, null);
            }

            String started = QPSFile.qpsFileStartedLine(recDirFile);                
            LocalDateTime startedLocalDateTime;
            if( started == null )
            {
                startedLocalDateTime = null;
            }
            else
            {
                startedLocalDateTime = QPSFile.startedSavedTime(started);
            }

            String responseTime;
            if( startedLocalDateTime == null  )
            {
                responseTime = "-1";
            }
            else
            {
                // The local time is converted to epoch seconds in the system default zone, then
                // formatted by TimeHMS from seconds.
                long started_S = startedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
                TimeHMS timeHMS = new TimeHMS(started_S, src.com.quarch.utils.TimeUnit.TimeUnits.SECONDS);
                responseTime = timeHMS.toString(timeFormat);
            }

            CmdStruct retVal = new CmdStruct(cmdString);                                        
            retVal.response.add(responseTime);

            return appendCmdResponseString(retVal, null);                               
        };                
            
        return qpsCommand;
    }   
    
        
    /**
     * Lambda for "$stream stop time": same as stream_start_time but reads the saved line, and
     * gives "-1" while there is no saved line.
     */
    public static QPSCommand stream_stop_time() 
    {          
        QPSCommand qpsCommand = argValMap ->
        {                 
            String cmdString = "$stream stop time";

            if ((Globals.chartWindowGardaNix == null) || (Globals.chartWindowGardaNix.getConnectedDevice() == null) || Globals.chartWindowGardaNix.getConnectedDevice().isEmpty())
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");                    
            }

            String timeFormat = argValMap.get("timeFormat");

            // If no stop time exists (recording in progress) return -1              
            String recDir = Globals.chartWindowGardaNix.getRecordingPath() + File.separator + Globals.chartWindowGardaNix.getRecordingName();                     
            File recDirFile = QPSFile.qpsFile(recDir);                
            if( recDirFile==null )
            {
                CmdStruct retVal = new CmdStruct(cmdString);                                        
                retVal.response.add("-1");

                return appendCmdResponseString(retVal, null);
            }

            // The saved line is parsed by the same startedSavedTime helper as the started line.
            String stopped = QPSFile.qpsFileSavedLine(recDirFile);                
            LocalDateTime stoppedLocalDateTime;
            if( stopped == null )
            {
                stoppedLocalDateTime = null;
            }
            else
            {
                stoppedLocalDateTime = QPSFile.startedSavedTime(stopped);
            }

            String responseTime;
            if( stoppedLocalDateTime == null  )
            {
                responseTime = "-1";
            }
            else
            {
                long stopped_S = stoppedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
                TimeHMS timeHMS = new TimeHMS(stopped_S, src.com.quarch.utils.TimeUnit.TimeUnits.SECONDS);
                responseTime = timeHMS.toString(timeFormat);
            }

            CmdStruct retVal = new CmdStruct(cmdString);                                        
            retVal.response.add(responseTime);

            return appendCmdResponseString(retVal, null);                               
        };                        
            
        return qpsCommand;
    }   
    

    /**
     * Lambda for "$stream record duration": the difference between the saved and started times of
     * the current recording, in the requested format.
     */
    public static QPSCommand stream_record_duration() 
    {        
        QPSCommand qpsCommand = argValMap ->
        {                 
            String cmdString = "$stream record duration";

            if ((Globals.chartWindowGardaNix == null) || (Globals.chartWindowGardaNix.getConnectedDevice() == null) || Globals.chartWindowGardaNix.getConnectedDevice().isEmpty())
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");                    
            }

            String timeFormat = argValMap.get("timeFormat");                
                
            // '-1' is returned when no record start or stop time exists
            String recDir = Globals.chartWindowGardaNix.getRecordingPath() + File.separator + Globals.chartWindowGardaNix.getRecordingName();                     
            File recDirFile = QPSFile.qpsFile(recDir);                
            if( recDirFile==null )
            {
                CmdStruct retVal = new CmdStruct(cmdString);                                        
                retVal.response.add("-1");

                return appendCmdResponseString(retVal, null);
            }

            String started = QPSFile.qpsFileStartedLine(recDirFile);                
            LocalDateTime startedLocalDateTime;
            if( started == null )
            {
                startedLocalDateTime = null;
            }
            else
            {
                startedLocalDateTime = QPSFile.startedSavedTime(started);
            }

            String stopped = QPSFile.qpsFileSavedLine(recDirFile);                
            LocalDateTime stoppedLocalDateTime;
            if( stopped == null )
            {
                stoppedLocalDateTime = null;
            }
            else
            {
                stoppedLocalDateTime = QPSFile.startedSavedTime(stopped);
            }
                
            String responseTime;
            // Either time missing gives "-1".
            if( startedLocalDateTime == null || stoppedLocalDateTime == null )
            {
                responseTime = "-1";
            }
            else
            {
                long started_S = startedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
                long stopped_S = stoppedLocalDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();                    
                // Example: started at 10:00:00 and saved at 10:05:30 local time gives 330 seconds,
                // which TimeHMS formats.
                long recDuration_S = (stopped_S - started_S);                    

                TimeHMS timeHMS = new TimeHMS(recDuration_S, src.com.quarch.utils.TimeUnit.TimeUnits.SECONDS);
                responseTime = timeHMS.toString(timeFormat);
            }

            CmdStruct retVal = new CmdStruct(cmdString);                                        
            retVal.response.add(responseTime);

            return appendCmdResponseString(retVal, null);                               
        };                        
            
        return qpsCommand;
    }       
    

    /**
     * Lambda for "$stream channel list": channelType all, user or synthetic, ignoring case, picks
     * a helper. Any other value returns null, which execute turns into "Command not recognised".
     */
    public static QPSCommand stream_channel_list() 
    {        
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$stream channel list";

            // Every form needs a virtual device, so a missing one is refused before the type is
            // read.
            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if(virtualDevice == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");
            }
        
            CmdStruct cmdResponse = null;

            String channelType = argValMap.get("channelType");
            if( channelType.equalsIgnoreCase("all") )
                cmdResponse = stream_channel_list_all();
            else if( channelType.equalsIgnoreCase("user") )
                cmdResponse = stream_channel_list_user();
            else if( channelType.equalsIgnoreCase("synthetic") )
                cmdResponse = stream_channel_list_synthetic();

            return cmdResponse;
        };                                        
        
        return qpsCommand;
    }
    

    /**
     * All device channels as "name:group:units" lines, then "OK".
     */
    private static CmdStruct stream_channel_list_all() // cmdString always "$stream channel list"
    {                
        String cmdString = "$stream channel list";

        CmdStruct errorRet = validateDataSource(cmdString);
        if (errorRet != null) return errorRet;

        errorRet = validateChannels(cmdString);
        if (errorRet != null) return errorRet;

        CmdStruct retVal = new CmdStruct(cmdString);
        DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannels))
        {
            String line = "";                
            line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
            retVal.response.add(line);
        }

        return appendCmdResponseString(retVal, "OK");            
    }
    

    /**
     * Only channels whose source type is SPARSEDATA, in the same "name:group:units" format.
     */
    private static CmdStruct stream_channel_list_user()
    {        
        String cmdString = "$stream channel list";

        CmdStruct errorRet = validateDataSource(cmdString);
        if (errorRet != null) return errorRet;

        errorRet = validateChannels(cmdString);
        if (errorRet != null) return errorRet;

        CmdStruct retVal = new CmdStruct(cmdString);        
        DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
        {
            ChannelSourceType cirSourceType = cir.getChannelSourceType();
            if (cirSourceType == ChannelSourceType.SPARSEDATA)
            {        
                String line = "";                
                line = cir.name + ":" + cir.getGroup() + ":" + cir.getUnits();
                retVal.response.add(line);
            }
        }

        return appendCmdResponseString(retVal, "OK");            
    }
    

    /**
     * Synthetic channels come from the device. Only when isPAM() is true, "stream created
     * channels?" is wrapped by the device connection and forwarded. The server's reply is returned
     * unchanged.
     */
    private static CmdStruct stream_channel_list_synthetic() 
    {                
        String cmdString = "$stream channel list";
                
        // There is no null check here; stream_channel_list has already checked getVirtualDevice
        // before calling.
        VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
        boolean isPAM = virtualDevice.getIdentity().isPAM();
        if (!isPAM)
        {
            return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
        }             
        
        String qisCmd = "stream created channels?";
        CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));            
        CmdStruct cmdResponse = executeQISCommand(cmd); // Direct QPS to QIS
        
        return cmdResponse;
    }    

    
    /**
     * Lambda for "$stream channel table": same dispatch as the list command, but each helper
     * returns a CSV table with a header line.
     */
    public static QPSCommand stream_channel_table() 
    {        
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$stream channel table";

            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if(virtualDevice == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");
            }
        
            CmdStruct cmdResponse = null;

            String channelType = argValMap.get("channelType");
            if( channelType.equalsIgnoreCase("all") )
                cmdResponse = stream_channel_table_all();
            else if( channelType.equalsIgnoreCase("user") )
                cmdResponse = stream_channel_table_user();
            else if( channelType.equalsIgnoreCase("synthetic") )
                cmdResponse = stream_channel_table_synthetic();

            return cmdResponse;
        };                        
       
        return qpsCommand;
    }
    

    /**
     * Header "Name,Group,Units,Type,dt(nS)". MAINSTREAM channels are typed "device" and every
     * other source type "user/synthetic"; dt is the channel's own sample time in nanoseconds.
     */
    private static CmdStruct stream_channel_table_all() 
    {        
        String cmdString = "$stream channel table";

        CmdStruct errorRet = validateDataSource(cmdString);
        if (errorRet != null) return errorRet;

        errorRet = validateChannels(cmdString);
        if (errorRet != null) return errorRet;

        CmdStruct retVal = new CmdStruct(cmdString);        
        String header = "Name,Group,Units,Type,dt(nS)";
        retVal.response.add(header);
        
        DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannels))
        {
            ChannelSourceType cirSourceType = cir.getChannelSourceType();
                        
            String type = "user/synthetic";            
            if (cirSourceType == ChannelSourceType.MAINSTREAM)
            {
                type = "device";
            }
            
            long dt_nS = cir.getSampleTime_nS();
            String line = "";

            line = cir.name + "," + cir.getGroup() + "," + cir.getUnits() + "," + type + "," + dt_nS;
            retVal.response.add(line);
        }

        return appendCmdResponseString(retVal, "OK");            
    }


    /**
     * Only SPARSEDATA channels, with no type column.
     */
    private static CmdStruct stream_channel_table_user() 
    {        
        String cmdString = "$stream channel table";

        CmdStruct errorRet = validateDataSource(cmdString);
        if (errorRet != null) return errorRet;

        errorRet = validateChannels(cmdString);
        if (errorRet != null) return errorRet;

        CmdStruct retVal = new CmdStruct(cmdString);        
        String header = "Name,Group,Units,dt(nS)";
        retVal.response.add(header);
        
        DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
        for (ChannelInfoRecord cir : new ArrayList<>(deviceChannels))
        {
            ChannelSourceType cirSourceType = cir.getChannelSourceType();
            if (cirSourceType == ChannelSourceType.SPARSEDATA)
            {        
                long dt_nS = cir.getSampleTime_nS();
                String line = "";                

                line = cir.name + "," + cir.getGroup() + "," + cir.getUnits() + "," + dt_nS;
                retVal.response.add(line);
            }
        }

        return appendCmdResponseString(retVal, "OK");            
    }
    

    /**
     * Forwards "stream created function definitions?" for devices where isPAM() is true, and
     * returns the server's reply as is.
     */
    private static CmdStruct stream_channel_table_synthetic() // cmdString always "$stream channel table"
    {
        String cmdString = "$stream channel table";
                
        VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
        boolean isPAM = virtualDevice.getIdentity().isPAM();
        if (!isPAM)
        {
            return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
        }             
                    
        String qisCmd = "stream created function definitions?";            
        CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));            
        CmdStruct cmdResponse = executeQISCommand(cmd); // Direct QPS to QIS
        
        return cmdResponse;
    }
    

    /**
     * Lambda for "$stream channel clear synthetic". It is refused without a device, for devices
     * where isPAM() is false, and while streaming. Otherwise it clears the functions on the device
     * through the server, clears the synthetic-channel table on the JavaFX thread, and returns the
     * server's reply.
     */
    public static QPSCommand stream_channel_clear_synthetic() 
    {        
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$stream channel clear synthetic";
                               
            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if(virtualDevice == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");
            }
                        
            boolean isPAM = virtualDevice.getIdentity().isPAM();
            if (!isPAM)
            {
                return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
            }
                
            if( isStreamRunning() )
            {
                return createCmdResponseString(cmdString, "Fail: Command not permitted while streaming");                    
            }
                
            // Clear all synthetic functions in QIS
            String qisCmd = "stream created channels clear";            
            // Device commands are wrapped by makeDeviceCmdString before forwarding.
            CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));            
            CmdStruct cmdResponse = executeQISCommand(cmd); // Direct QPS to QIS
                                
            // Clear all synthetic functions in QPS         
            RecordingTabPane recordingTabPane = ChartWindowTabPaneController.recordingTabPane(virtualDevice);
            SyntheticChannelsControl syntheticChannelsControl = recordingTabPane.getSyntheticChannelsControl();                
            final ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.getChannelFunctionsTable();
            // The table clear goes through runOnFxThread and is not waited for; updateCacheStats
            // then runs on this thread.
            JavaFXUtilities.runOnFxThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    channelFunctionsTable.clearTable();
                }
            });                                                                  
                
            updateCacheStats();
                
            return cmdResponse;
        };                        
        
        return qpsCommand;
    }
    

    /**
     * Lambda for "$stream channel add synthetic", with the same three refusals as the clear
     * command. It forwards "stream create channel <channel> <function>" to the device and adds a
     * matching row to the table.
     */
    public static QPSCommand stream_channel_add_synthetic()
    {        
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$stream channel add synthetic";
                               
            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if(virtualDevice == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");
            }
                        
            boolean isPAM = virtualDevice.getIdentity().isPAM();
            if (!isPAM)
            {
                return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
            }       
                
            if( isStreamRunning() )
            {
                return createCmdResponseString(cmdString, "Fail: Command not permitted while streaming");                    
            }                 
                
            String channel = argValMap.get("channel");
            String function = argValMap.get("function");
                                
            // Create the synthetic function in QIS
            String qisCmd = "stream create channel " + channel + " " + function;            
            CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));            
            CmdStruct cmdResponse = executeQISCommand(cmd); // Direct QPS to QIS
                                
            // Add a synthetic function in QPS
            RecordingTabPane recordingTabPane = ChartWindowTabPaneController.recordingTabPane(virtualDevice);
            SyntheticChannelsControl syntheticChannelsControl = recordingTabPane.getSyntheticChannelsControl();                
                                
            SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();                
            // The parser reads the same text sent to the device. A null row is reported as a parse
            // error, after the device command has already been sent.
            final ChannelFunctionsTableRowEntry row = syntheticChannelParser.parse(qisCmd);
                
            if (row == null)
            {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Bad command, type '$help' for command list", "Synthetic channel function parser error or unrecognised function name for command");
                return createCmdResponseString(cmdString, errMsg);
            }
                
            final ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.getChannelFunctionsTable();
            // The new row's index equals the current row count, so it goes at the end: with three
            // rows it gets index 3.
            final int numRows = channelFunctionsTable.numberTablesRows();
            final int rowIndex = numRows;
            row.setIndex(rowIndex);

            // The row is added on the JavaFX thread and not waited for.
            JavaFXUtilities.runOnFxThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    channelFunctionsTable.addRow(row);
                }
            });
                        
            updateCacheStats();
                
            // The reply is the server's answer to the create command, not a local "OK".
            return cmdResponse;
        };
        
        return qpsCommand;
    }
    

    /**
     * Lambda for "$stream channel remove synthetic". It forwards "stream created channel delete
     * <channel>" to the device. It then finds the table row by the channel name and display group
     * parsed from the same argument, and deletes it on the JavaFX thread.
     */
    public static QPSCommand stream_channel_remove_synthetic() 
    {        
        QPSCommand qpsCommand = argValMap ->
        {
            String cmdString = "$stream channel remove synthetic";
                               
            VirtualDevice virtualDevice = Globals.qpsMainController.getDevice().getVirtualDevice();
            if(virtualDevice == null)
            {
                return createCmdResponseString(cmdString, "Fail: No connected device");
            }
                        
            boolean isPAM = virtualDevice.getIdentity().isPAM();
            if (!isPAM)
            {
                return createCmdResponseString(cmdString, "Fail: Command not implemented for this device");
            }       
                
            if( isStreamRunning() )
            {
                return createCmdResponseString(cmdString, "Fail: Command not permitted while streaming");                    
            }                 
                
            String channel = argValMap.get("channel");
                
            // Delete the synthetic function in QIS
            String qisCmd = "stream created channel delete " + channel;            
            CmdStruct cmd = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString(qisCmd));            
            CmdStruct cmdResponse = executeQISCommand(cmd); // Direct QPS to QIS
                                
            // Remove the synthetic function in QPS
            RecordingTabPane recordingTabPane = ChartWindowTabPaneController.recordingTabPane(virtualDevice);
            SyntheticChannelsControl syntheticChannelsControl = recordingTabPane.getSyntheticChannelsControl();                
                                
            SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();                
                
            // parseChannel splits the channel argument into the name and group used for the table
            // lookup.
            SyntheticChannelIdentifier syntheticChannelIdentifier = syntheticChannelParser.parseChannel(channel);
                                                
            String displayGroup = syntheticChannelIdentifier.channelGroup;
            String channelName = syntheticChannelIdentifier.channelName;
            final int rowIndex;
            
            ChannelFunctionsTable channelFunctionsTable = syntheticChannelsControl.getChannelFunctionsTable();
            rowIndex = channelFunctionsTable.getRowIndex(channelName, displayGroup);                
            // -1 means no table row matches; at this point the delete has already been sent to the
            // device.
            if (rowIndex == -1) 
            {
                String errMsg = StdErrMsgs.errorMessagesEachOnNewLine("Fail: Bad command, type '$help' for command list", "Error locating display group and channel name");
                return createCmdResponseString(cmdString, errMsg);
            }
                                
            JavaFXUtilities.runOnFxThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    channelFunctionsTable.deleteRow(rowIndex);
                }
            });
                
            updateCacheStats();
                
            return cmdResponse;
        };                       
        
        return qpsCommand;
    }
           
    
    /**
     * Merges both versions into one map. V2 is added second, so a key present in both would map to
     * the V2 lambda. New lambdas are built on every call, so isCommand, help and the debug listing
     * each rebuild the whole table.
     */
    public static Map<String, QPSCommand> commandMap()
    {                
        Map<String, QPSCommand> cmdMap = new HashMap<>();
        
        Map<String, QPSCommand> v1Commands = commandMap_V1();
        Map<String, QPSCommand> v2Commands = commandMap_V2();
        
        cmdMap.putAll(v1Commands);
        cmdMap.putAll(v2Commands);
        
        return cmdMap;
    }

    
    /**
     * Older command names. Several entries reuse one factory under a different name, such as
     * connect for "$connect" here and "$module connect" in V2. The comment above each entry lists
     * its argument names.
     */
    public static Map<String, QPSCommand> commandMap_V1()
    {              
        Map<String, QPSCommand> cmdMap = new HashMap<>();
                
        // String time text
        cmdMap.put("$annotate", annotate_and_comment("$annotate", AnnotationTypes.ANNOTATION));
                
        // No command arguments
        cmdMap.put("$channels", channels());
        
        // String time text
        cmdMap.put("$comment", annotate_and_comment("$comment", AnnotationTypes.COMMENT));
                
        // String device
        cmdMap.put("$connect", connect("$connect"));
                
        // No command arguments
        cmdMap.put("$connected", connected("$connected"));
                
        // String channelName channelGroup baseUnits usePrefix
        cmdMap.put("$create channel", create_channel("$create channel"));
                        
        // String str
        cmdMap.put("$echo", echo());
                        
        // No command arguments
        cmdMap.put("$get stats", get_stats());
                        
        // String startTime endTime_numRecords
        cmdMap.put("$get custom stats range", get_custom_stats_range());
                        
        // String type: all | internal | commandArg=...
        cmdMap.put("$help", help());
                        
        // String channelInfo
        cmdMap.put("$hide channel", hide_channel());
                        
        // No command arguments
        cmdMap.put("$list", list());
                
        // No command arguments
        cmdMap.put("$list -details", list_details());
                
        // String channel group time value timeFormat optional
        cmdMap.put("$log", log());
                
        // No command arguments
        cmdMap.put("$qis status", qis_status());
                
        // String startTime endTime_numRecords timeFormat optional
        cmdMap.put("$read", read("$read"));
                
        // String file maxLines lineTerminator delimiter
        cmdMap.put("$save csv", save_csv());
                
        // String deviceSpecifier
        cmdMap.put("$scan", scan());
                
        // String channelInfo (channel:group)
        cmdMap.put("$show channel", show_channel());
              
        // No command arguments
        cmdMap.put("$shutdown", shutdown());
                
        // String file
        cmdMap.put("$start stream", start_stream());
                
        // String file
        cmdMap.put("$stats to csv", stats_to_csv());
                
        // No command arguments
        cmdMap.put("$stop stream", stop_stream());
                
        // No command arguments
        cmdMap.put("$stream state", stream_state());
                
        // String type
        cmdMap.put("$take snapshot", take_snapshot());
                
        // No command arguments
        cmdMap.put("$version", version());
        
        return cmdMap;
    }

    
    /**
     * Newer names. Several share factories with V1 entries: "$module list" uses list, "$stream
     * data add" uses log, "$stream record" uses start_stream, and "$stream stop" uses stop_stream.
     * Behaviour is shared and only the name differs.
     */
    public static Map<String, QPSCommand> commandMap_V2()
    {        
        Map<String, QPSCommand> cmdMap = new HashMap<>();
        
        cmdMap.put("$chart channel hide", chart_channel_hide());

        cmdMap.put("$chart channel show", chart_channel_show());

        // String type
        cmdMap.put("$chart snapshot", chart_snapshot());
        
        // No command arguments
        cmdMap.put("$debug list commands", debug_list_commands());

        // String device
        cmdMap.put("$module connect", connect("$module connect"));
        
        // No command arguments
        cmdMap.put("$module list", list());

        // No command arguments
        cmdMap.put("$module list details", list_details());

        // No command arguments
        cmdMap.put("$module name", connected("$module name"));

        // String deviceSpecifier
        cmdMap.put("$module scan", module_scan());

        // String time text extraText yPosition type colour textColour timeFormat
        cmdMap.put("$stream annotation add", annotate_and_comment_2("$stream annotation add", AnnotationTypes.ANNOTATION));

        // "$stream channel add" passes its own name, so its error replies carry that name.
        cmdMap.put("$stream channel add", create_channel("$stream channel add"));

        cmdMap.put("$stream channels", channels());

        // String time text extraText yPosition type colour textColour timeFormat
        cmdMap.put("$stream comment add", annotate_and_comment_2("$stream comment add", AnnotationTypes.COMMENT));

        // String channel group time value timeFormat optional
        cmdMap.put("$stream data add", log());

        // String file maxLines lineTerminator delimiter fileType
        cmdMap.put("$stream export", stream_export());
        
        // String startTime endTime timeFormat
        cmdMap.put("$stream read", read("$stream read"));

        // String file
        cmdMap.put("$stream record", start_stream());

        // String file fileType
        cmdMap.put("$stream stats export", stream_stats_export());

        // String startTime endTime timeFormat
        cmdMap.put("$stream stats table", get_custom_stats_range());

        // No command arguments
        cmdMap.put("$stream stop", stop_stream());
                
        cmdMap.put("$chart reposition", chart_reposition());

        cmdMap.put("$module disconnect", module_disconnect());

        cmdMap.put("$open recording", open_recording());

        cmdMap.put("$qis shutdown", qis_close());

        cmdMap.put("$qis launch", qis_open());

        cmdMap.put("$qps hide", qps_hide());

        cmdMap.put("$qps show", qps_show());

        cmdMap.put("$stream annotations list", stream_annotations_list());

        cmdMap.put("$stream annotations table", stream_annotations_table());

        cmdMap.put("$stream start time", stream_start_time());

        cmdMap.put("$stream stop time", stream_stop_time());

        cmdMap.put("$stream record duration", stream_record_duration());
        
        // String channelType (all, user, synthetic)
        cmdMap.put("$stream channel list", stream_channel_list());
        
        // String channelType (all, user, synthetic)
        cmdMap.put("$stream channel table", stream_channel_table());

        // No command arguments
        cmdMap.put("$stream channel clear synthetic", stream_channel_clear_synthetic());
                
        // String channel function
        cmdMap.put("$stream channel add synthetic", stream_channel_add_synthetic());
                
        // String channel (channel name and group)
        cmdMap.put("$stream channel remove synthetic", stream_channel_remove_synthetic());

        return cmdMap;
    }
    
    
    /**
     * Help text for each command name, merged the same way as commandMap. help looks entries up by
     * the same keys, so a command missing here is left out of the help listing.
     */
    public static Map<String, CommandInfo> commandInfoMap()     
    {        
        Map<String, CommandInfo> infoMap = new HashMap<>();
        
        Map<String, CommandInfo> v1InfoMap = commandInfoMap_V1();
        Map<String, CommandInfo> v2InfoMap = commandInfoMap_V2();

        infoMap.putAll(v1InfoMap);
        infoMap.putAll(v2InfoMap);
        
        return infoMap;
    }

    
    /**
     * Help entries for the older names; every entry passes false as its internal flag.
     */
    public static Map<String, CommandInfo> commandInfoMap_V1()     
    {        
        Map<String, CommandInfo> infoMap = new HashMap<>();

        infoMap.put("$annotate", new CommandInfo("$annotate", "Adds an annotation", false));
                        
        infoMap.put("$channels", new CommandInfo("$channels", "Returns details of the current channels", false));
        
        infoMap.put("$comment", new CommandInfo("$comment", "Adds a comment", false));
                
        infoMap.put("$connect", new CommandInfo("$connect", "Connects to a specified device", false));
                
        infoMap.put("$connected", new CommandInfo("$connected", "Returns the connected device ID", false));
        
        infoMap.put("$create channel", new CommandInfo("$create channel", "Creates a new channel", false));
                
        infoMap.put("$echo", new CommandInfo("$help", "Echo command", false));
        
        infoMap.put("$get stats", new CommandInfo("$get stats", "Returns statistics", false));
        
        infoMap.put("$get custom stats range", new CommandInfo("$get custom stats range", "Returns statistics for a specified range", false));
                
        infoMap.put("$help", new CommandInfo("$help", "Help command", false));
        
        infoMap.put("$hide channel", new CommandInfo("$hide channel", "Hides a channel", false));

        infoMap.put("$log", new CommandInfo("$log", "Logs failed commands", false));
        
        infoMap.put("$list", new CommandInfo("$list", "Lists available devices", false));
        
        infoMap.put("$list -details", new CommandInfo("$list -details", "Lists available device details", false));
        
        infoMap.put("$qis status", new CommandInfo("$qis status", "Reports the connection status of QIS", false));
        
        infoMap.put("$read", new CommandInfo("$read", "Reads data between from a given start time and number of records", false));
        
        infoMap.put("$save csv", new CommandInfo("$save csv", "Saves to CSV format", false));
        
        infoMap.put("$scan", new CommandInfo("$scan", "Scans for available devices", false));
        
        infoMap.put("$show channel", new CommandInfo("$show channel", "Shows a channel", false));
        
        infoMap.put("$shutdown", new CommandInfo("$shutdown", "Shuts down QPS", false));
        
        infoMap.put("$start stream", new CommandInfo("$start stream", "Starts streaming", false));
        
        infoMap.put("$stats to csv", new CommandInfo("$stats to csv", "Saves the statistics to CSV format", false));
        
        infoMap.put("$stop stream", new CommandInfo("$stop stream", "Stop streaming", false));
        
        infoMap.put("$stream state", new CommandInfo("$stream state", "The current state of streaming", false));
        
        infoMap.put("$take snapshot", new CommandInfo("$take snapshot", "Takes a snapshot of the chart, timeline and channels windows", false));
        
        infoMap.put("$version", new CommandInfo("$version", "Version number", false));
        
        return infoMap;
    }

    
    /**
     * Help entries for the newer names; these also all pass false as the internal flag.
     */
    public static Map<String, CommandInfo> commandInfoMap_V2()     
    {        
        Map<String, CommandInfo> infoMap = new HashMap<>();
        
        infoMap.put("$chart channel hide", new CommandInfo("$chart channel hide", "Hides a channel", false));
                                         
        infoMap.put("$chart channel show", new CommandInfo("$chart channel show", "Shows a channel", false));

        infoMap.put("$chart snapshot", new CommandInfo("$chart snapshot", "Takes a snapshot of the chart, timeline and channels windows", false));
        
        infoMap.put("$debug list commands", new CommandInfo("$debug list commands", "Returns a list of all commands", false));
                                
        infoMap.put("$module connect", new CommandInfo("$module connect", "Connects to a specified device", false));
               
        infoMap.put("$module list", new CommandInfo("$module list", "Lists available devices", false));
               
        infoMap.put("$module list details", new CommandInfo("$module list", "Lists available device details", false));
                
        infoMap.put("$module name", new CommandInfo("$module name", "Returns the connected device ID", false));
        
        infoMap.put("$module scan", new CommandInfo("$module scan", "Scans for available devices", false));
        
        infoMap.put("$stream annotation add", new CommandInfo("$stream annotation add", "Adds an annotation", false));
        
        infoMap.put("$stream channel add", new CommandInfo("$stream channel add", "Creates a new channel", false));
        
        infoMap.put("$stream channels", new CommandInfo("$stream channels", "Returns details of the current channels", false));
        
        infoMap.put("$stream comment add", new CommandInfo("$stream comment add", "Adds a comment", false));
           
        infoMap.put("$stream data add", new CommandInfo("$stream data add", "Logs failed commands", false));

        infoMap.put("$stream export", new CommandInfo("$stream export", "Saves to a given format", false));
        
        infoMap.put("$stream read", new CommandInfo("$stream read", "Reads data between from a given start time and either end time or number of records", false));
        
        infoMap.put("$stream record", new CommandInfo("$stream record", "Starts streaming", false));
        
        infoMap.put("$stream stats export", new CommandInfo("$stream stats export", "Saves the statistics to a given format", false));
               
        infoMap.put("$stream stats table", new CommandInfo("$stream stats table", "Returns statistics", false));
               
        infoMap.put("$stream stop", new CommandInfo("$stream stop", "Stop streaming", false));
        
        infoMap.put("$chart reposition", new CommandInfo("$chart reposition", "Sets the chart main view to the specified start and end times", false));

        infoMap.put("$module disconnect", new CommandInfo("$module disconnect", "Disconnects the current connection", false));

        infoMap.put("$open recording", new CommandInfo("$open recording", "Opens a recording", false));

        infoMap.put("$qis shutdown", new CommandInfo("$qis shutdown", "Shutsdown current QIS instance", false));

        infoMap.put("$qis launch", new CommandInfo("$qis launch", "Launches new QIS instance", false));
        
        infoMap.put("$qps hide", new CommandInfo("$qps hide", "Hides the QPS application", false));
        
        infoMap.put("$qps show", new CommandInfo("$qps show", "Shows the QPS application", false));
    
        infoMap.put("$stream annotations list", new CommandInfo("$stream annotations list", "Returns a list of annotations/comments", false));
        
        infoMap.put("$stream annotations table", new CommandInfo("$stream annotations table", "Returns a table of annotations/comments", false));
               
        infoMap.put("$stream start time", new CommandInfo("$stream start time", "Returns the time that streaming started", false));
       
        infoMap.put("$stream stop time", new CommandInfo("$stream stop time", "Returns the time that streaming stopped", false));
        
        infoMap.put("$stream record duration", new CommandInfo("$stream record duration", "Returns the total recording time", false));
        
        // String channelType (all, user, synthetic)
        infoMap.put("$stream channel list", new CommandInfo("$stream channel list", "Returns a list of created channels", false));
        
        // String channelType (all, user, synthetic)
        infoMap.put("$stream channel table", new CommandInfo("$stream channel table", "Returns a more detailed summary of created channels", false));

        // No command arguments
        infoMap.put("$stream channel clear synthetic", new CommandInfo("$stream channel clear synthetic", "Clears all created functions", false));        
        
        // String channel function
        infoMap.put("$stream channel add synthetic", new CommandInfo("$stream channel add synthetic", "Defines a new channel function", false));        
                
        // String channel (channel name and group)
        infoMap.put("$stream channel remove synthetic", new CommandInfo("$stream channel remove synthetic", "Deletes a previously created channel function", false));        
        
        return infoMap;
    }    
    
    
    // Respond to ASCII command
    public static CmdStruct shutdownInProgressResponse(String cmdStr) 
    {
        // Reply used while the application is shutting down; it names the command that was
        // received.
        return createCmdResponseString(cmdStr, "Fail: QPS is shutting down"); 
    }
        
    
    /**
     * Builds a new reply for cmdStr and passes it to appendCmdResponseString, so the result ends
     * with ">".
     */
    private static CmdStruct createCmdResponseString(String cmdStr, String response) 
    {
        CmdStruct retVal = new CmdStruct(cmdStr);
        return appendCmdResponseString(retVal, response);
    }

    
    /**
     * Adds the response as its own entry when it is non-null and non-empty, then always appends
     * ">", which ends every reply built here. Text containing CRLF, such as "Fail: ...\r\nDetail",
     * stays a single entry.
     */
    private static CmdStruct appendCmdResponseString(CmdStruct cmd, String response) 
    {
        if( response != null && !response.isEmpty() ) // response may be empty here for QIS passthrough commands
        {
            cmd.response.add(response);
        }

        cmd.response.add(">");

        return cmd;
    }
    

    /**
     * Forwards cmd through the connection and returns the same struct, its response filled by
     * executeCommand; no ">" is added here. Without a connection, a separate Fail reply under
     * cmd.command is returned instead.
     */
    private static CmdStruct executeQISCommand(CmdStruct cmd)     
    {
        if (qisServer == null) 
        {
            return createCmdResponseString(cmd.command, "Fail: No QIS connection found");
        }
        
        qisServer.executeCommand(cmd);
       
        return cmd;
    }

    
    /**
     * Returns a ready Fail reply when the chart window has no stream source, or null when the
     * caller may go on. Callers return any non-null result at once.
     */
    private static CmdStruct validateDataSource(String cmd$) 
    {
        if (Globals.chartWindowGardaNix.getStreamSource() == null) 
        {
            return createCmdResponseString(cmd$, "Fail: Command did not process correctly\r\nNo attached data source");
        }

        return null;
    }

    
    /**
     * Same contract for an empty channel list. It reads the stream source without a null check, so
     * callers run validateDataSource first.
     */
    private static CmdStruct validateChannels(String cmd$) 
    {
        if (Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels().size() == 0) 
        {
            return createCmdResponseString(cmd$, "Fail: Command did not process correctly\r\nNo channel information available");
        }

        return null;
    }

    
    /**
     * Decodes the version-1 time argument. Without an "e" prefix, the text up to the first space
     * is unix milliseconds, mapped to a record by working back from the last record's stamp. With
     * the prefix, the rest up to the first space is an HMS time. Results below zero become 0, and
     * a non-numeric value throws NumberFormatException.
     */
    private static long decodeTimeString_uS(final String str) throws NumberFormatException 
    {
        long timeUS = java.lang.Long.MIN_VALUE;

        // Find first occurrence of a space in the string
        int spacePos = str.indexOf(" ");
        // isElapsedTime returns how many characters to skip: 1 for the "e" prefix, otherwise 0.
        int skipElapsed = isElapsedTime(str); // return number of characters to skip                    
        if (skipElapsed == 0) // Convert number to time and set the chart start
        {
            // get the last record times from the source                                            
            long[] lastRecordStamp = dataView.getLastRecNoStamp();
            // The stamp holds the last record's time in milliseconds at index 0 and its record
            // number at index 1.
            long lastRecordNo = lastRecordStamp[1];
            long lastTime_mS = lastRecordStamp[0];
            long sampleTime_uS = dataView.getSamplePeriod_nS() / 1000L;

            String sa;
            // Only the text before the first space is used, so "12345 -s" is read as 12345.
            if (spacePos >= 0) // Cater for "-s time"
                sa = str.substring(0, spacePos);
            else
                sa = str;

            // compute the record for the requested time by subtracting the time from the last time sample
            long requestedTime_mS = Long.parseLong(sa);
            // Worked example with 250 µs samples: last record 100000 at 10000 ms, requested 9000
            // ms. The 1000 ms difference is 1000000 µs, or 4000 records, so the result is record
            // 96000, which is 24000000 µs.
            long timeDifference_mS = lastTime_mS - requestedTime_mS;

            // compute the number of records than need to be subtracted from the last time sample
            long lastRecordNoAdjust = (timeDifference_mS * 1000) / sampleTime_uS;

            // subtract the record offset from the last record no.
            timeUS = (lastRecordNo - lastRecordNoAdjust) * sampleTime_uS;
        } 
        else // HMS time
        {
            // With no space, or a space at index 0, the HMS text runs to the end of the string.
            if (spacePos <= 0) 
            {
                spacePos = str.length();
            }

            TimeHMS timeHMS = new TimeHMS(str.substring(skipElapsed, spacePos).trim());
            timeUS = timeHMS.to_uS();
        }

        // Clamped: a unix time earlier than the start of the recording would otherwise give a
        // negative value.
        if (timeUS < 0) 
            timeUS = 0;

        return timeUS;
    }
    
    
    /**
     * Decodes a time in an explicit format. "unix", in any case, uses the same
     * back-from-last-record mapping as the one-argument form, on the whole string. Anything else
     * is read as HMS when TimeHMS.isHMS accepts it, otherwise as a time-unit pair such as "100mS".
     * Negative results become 0.
     */
    private static long decodeTimeString_uS(final String time, final String timeFormat) throws NumberFormatException 
    {
        long timeUS = java.lang.Long.MIN_VALUE;

        if (timeFormat.equalsIgnoreCase("unix"))
        {
            // get the last record times from the source                                            
            long[] lastRecordStamp = dataView.getLastRecNoStamp();
            // Same stamp layout as in the one-argument decoder: time in milliseconds at index 0,
            // record number at index 1.
            long lastRecordNo = lastRecordStamp[1];
            long lastTime_mS = lastRecordStamp[0];
            long sampleTime_uS = dataView.getSamplePeriod_nS() / 1000L;

            // compute the record for the requested time by subtracting the time from the last time sample
            long requestedTime_mS = Long.parseLong(time);
            long timeDifference_mS = lastTime_mS - requestedTime_mS;

            // compute the number of records than need to be subtracted from the last time sample
            long lastRecordNoAdjust = (timeDifference_mS * 1000) / sampleTime_uS;

            // subtract the record offset from the last record no.
            timeUS = (lastRecordNo - lastRecordNoAdjust) * sampleTime_uS;
        } 
        else // HMS time or (time,unit) pair
        {
            boolean isHMS = TimeHMS.isHMS(time);
            if( isHMS )
            {
                TimeHMS timeHMS = new TimeHMS(time);
                timeUS = timeHMS.to_uS();
            }
            else
            {
                try
                {
                    src.com.quarch.utils.TimeUnit timeUnit = new src.com.quarch.utils.TimeUnit(time);
                    timeUS = timeUnit.to_uS();                
                }
                catch (IllegalArgumentException exception)
                {
                    // Rethrown as NumberFormatException, so callers that catch only that type also
                    // catch a bad unit pair.
                    throw new NumberFormatException("Invalid time specified");
                }
            }
        }

        if (timeUS < 0) 
            timeUS = 0;

        return timeUS;
    }
    
        
    /**
     * Elapsed-time marker check, ignoring case: "e1D00:00:00" and "E1D00:00:00" both return 1,
     * anything else 0.
     */
    private static int isElapsedTime(final String str) 
    {
        if (str.toLowerCase().startsWith("e")) // absolute or elapsed
        {
            return 1;
        }

        return 0;
    }

    
    /**
     * Local follow-up after a reply has been built; only averaging commands are handled.
     */
    private void handleSpecialCases(final String str) 
    {
        if (isRecordAveragingCommand(str)) 
        {
            handleRecordAveragingCommand(str);
        }
    }

    
    /**
     * True only for forwarded text, not starting with "$", that contains one of four
     * case-sensitive spellings: "record:averaging", "rec:ave", "record averaging" or "rec ave".
     */
    private boolean isRecordAveragingCommand(final String str) 
    {
        if (str.startsWith("$")) 
            return false;

        if (!str.contains("record:averaging") && !str.contains("rec:ave") && !str.contains("record averaging") && !str.contains("rec ave")) 
            return false;

        return true;
    }

    
    /**
     * Passes the whole request line to setSampleAveragingTime when the chart window exists; before
     * it exists nothing happens.
     */
    private void handleRecordAveragingCommand(final String str) 
    {
        if (Globals.chartWindowClass != null) 
            Globals.chartWindowClass.setSampleAveragingTime(str);
    }

    
    // Converts start and end times to x positions on the timeline
    private static double[] timesToXs(long startTime_nS, long endTime_nS, long samplePeriod_nS, FXChart2d timelineCanvas) 
    {
        // Converts a time span to timeline x positions. Each time is divided by the duration of
        // the timeline's full record range and scaled back to a record count measured from zero,
        // then passed to recNoToX. Example: 10000 records at 1000 ns span 10000000 ns. A start of
        // 2000000 ns gives fraction 0.2 and record 2000; an end of 5000000 ns gives record 5000.
        long[] rangeRecNos = timelineCanvas.getFullRecordRange();  // full record range available (timeline)
        long startRecNo = rangeRecNos[0];
        long endRecNo   = rangeRecNos[1];

        // Double arithmetic, so the fractions below are not cut to zero by integer division.
        double recNoRange = endRecNo - startRecNo;
        double maxTime_nS = recNoRange * samplePeriod_nS;

        double sf = startTime_nS / maxTime_nS;
        long sRecNo = (long) (recNoRange * sf);

        double ef = endTime_nS / maxTime_nS;
        long eRecNo = (long) (recNoRange * ef);

        double[] retVal = new double[2];
        retVal[0] = recNoToX(sRecNo, timelineCanvas);
        retVal[1] = recNoToX(eRecNo, timelineCanvas);

        return retVal;
    }

    
    /**
     * Thin wrapper over the timeline canvas's xFromRecNumber.
     */
    private static double recNoToX(long recNo, FXChart2d timelineCanvas) 
    {
        double x = timelineCanvas.xFromRecNumber(recNo);
        
        return x;
    }
    
    
    /**
     * Builds a CommandUserInformation around this instance's parser on each call and returns its
     * summary text.
     */
    public String fullCommandSummary()
    {
        CommandUserInformation userInfo = new CommandUserInformation(commandParser);
        return userInfo.fullCommandSummary();
    }
        
    
    /**
     * The same helper writes the information to the named file; the flags pass through and its
     * success result is returned.
     */
    public boolean toFile(String file, String header, boolean commandSummary, boolean commandIndex)
    {
        CommandUserInformation userInfo = new CommandUserInformation(commandParser);        
        return userInfo.toFile(file, header, commandSummary, commandIndex);
    }
    
    
    /**
     * An exact, case-sensitive key test against a freshly built commandMap: "$version" is a
     * command, "$Version" and "$version " are not.
     */
    public static boolean isCommand(final String command) 
    {
        Map<String, QPSCommand> commands = commandMap();
        if (commands.containsKey(command)) 
            return true;

        return false;
    }
   
    
    /**
     * Raw state of the streaming status field; the checks below treat 0 as stopped and 2 as
     * running.
     */
    public static int streamState() 
    {
        return Globals.chartWindowGardaNix.getTfStreamingStatus().getState();
    }

    
    /**
     * True only for state 2; any other value, including intermediate states, counts as not
     * running.
     */
    public static boolean isStreamRunning() 
    {
        if (streamState() == 2) // running
        {
            return true;
        } 
        else
        {
            return false;
        }
    }

    
    /**
     * True only for state 0, so a stream that is starting or stopping counts as neither stopped
     * nor running.
     */
    public static boolean isStreamStopped() 
    {
        if (streamState() == 0) // stopped
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }
    
    
    /**
     * Pushes the current channel list to the stats cache only when the cache is both enabled and
     * initialised. It is called after a channel is created, after a value is logged, and after
     * synthetic channels change.
     */
    private static void updateCacheStats()
    {
        if (CacheStats.getInstance().isEnabled() && CacheStats.getInstance().isInitialised())
        {
            DeviceChannels deviceChannels = Globals.chartWindowGardaNix.getStreamSource().getDeviceChannels();
            CacheStats.getInstance().updateDeviceChannels(deviceChannels);
        }    
    }
    
    
    /**
     * Returns "OK", or a message saying why the path is unusable: null or empty, an existing
     * directory, or a name holding one of \ / : * ? " < > |. Only the last path element is checked
     * for these characters.
     */
    private static String checkFilePath(String filePath)
    {
        if( filePath == null || filePath.isEmpty() )
        {        
            return "Empty file path specified";
        }
        
        File file = new File(filePath);

        // isDirectory is true only for an existing directory, so a path to a directory that does
        // not exist yet passes this test.
        if(file.isDirectory())
        {
            return "The file path denotes a directory and not a valid file path and name";
        }
        
        String fileName = file.getName();
        
        if (fileName.contains("\\") || fileName.contains("/") || fileName.contains(":") || fileName.contains("*") || fileName.contains("?") || fileName.contains("\"") || fileName.contains("<") || fileName.contains(">") || fileName.contains("|") )
        {   
            return "The file name contains an invalid character: \\ / : * ? \" < > |";        
        }                
                
        return "OK";
    }    
}
