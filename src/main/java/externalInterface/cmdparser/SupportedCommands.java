/*
 * Fills the CommandParser's Commands collection with every external command the program accepts.
 * The constructor keeps a reference to the parser, and buildCommandParser then runs four private
 * builders in a fixed order. Each builder fetches the Commands collection from that parser and
 * registers its commands one block at a time. A block creates a Command for a root token, sets its
 * description, version and handler from a QPSCommandHandler factory, optionally adds see-also
 * links, notes, examples, a subcommand chain and positional Arguments, and passes the result to
 * addCommand. The first builder sets version 1 on all of its commands, and the other three set
 * version 2, so most older single-token commands have a multi-token counterpart named in their
 * see-also lists.
 */
package externalInterface.cmdparser;

import annotations.AnnotationTypes;

import csvUtils.CSVDelimiters;

/**
 * Holds no command state of its own; all registrations land in the Commands object owned by the
 * parser given to the constructor.
 */
public final class SupportedCommands {
    /**
     * The only field, assigned once in the constructor and read by every builder through
     * getCommands(); a null parser would surface as a NullPointerException at the first
     * getCommands() call inside buildCommandParser.
     */
    private CommandParser commandParser;

    /**
     * Only stores the parser; nothing is registered until buildCommandParser is called, so a
     * parser used before that call has none of these commands.
     */
    public SupportedCommands(CommandParser commandParser) {
        this.commandParser = commandParser;
    }

    /**
     * Registers version 1 commands first, then the version 2 core set, then the extra version 2
     * commands, then the synthetic channel commands; see-also strings may name commands from a
     * later builder, since they are plain text. Each call creates fresh Command objects and hands
     * them to addCommand again, so how a second call behaves depends on Commands.addCommand.
     */
    public void buildCommandParser() {
        buildCommandParser_version1();
        buildCommandParser_version2();
        buildCommandParser_version2_additional();
        buildCommandParser_version2_syn_chs();
    }

    /**
     * Registers the version 1 command set, mostly one root token such as "$annotate" or
     * "$connect", sometimes followed by a fixed subcommand word; most blocks list their version 2
     * replacement through addSeeAlso.
     */
    private void buildCommandParser_version1() {

        //AddNewAnnotation
        Commands commands = commandParser.getCommands();
        String annotationCmdString = "$annotate";
        Command annotationCmd = new Command(annotationCmdString);
        annotationCmd.setDescription("Adds an annotation");
        annotationCmd.setVersion(1);
        annotationCmd.addSeeAlso("$comment");
        annotationCmd.addSeeAlso("$stream annotation add");
        annotationCmd.addSeeAlso("$stream comment add");
        // The same annotate_and_comment factory serves "$comment" below; the AnnotationTypes value
        // chooses the kind of entry, and the string passed repeats the command token the user
        // typed.
        annotationCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$annotate", AnnotationTypes.ANNOTATION));
        annotationCmd.addNote("Format of params string: time_specifier[space]text to be added, eg 123.456 hello world");
        annotationCmd.addNote("Time specifier is of the form:\nfor elapsed time relative to the recording: exxxDxxx:xxx:xxx.xxx\nfor absolute time, pass the number of milliseconds since the epoch (midnight 1 January 1970 UTC, ie Unix time common to many environments): xxxxxxxxxxxx");
        annotationCmd.addNote("The annotation text may be split over two or more lines by including \\n in the string");
        annotationCmd.addExample("$annotate 0 Annotation1 --> adds an annotation at time 0 and so at record number 0");
        // The second constructor value is the position of the argument on the command line and
        // matches the order of the addArgument calls below; the fourth value is null here, while
        // arguments whose descriptions call them optional pass a string such as "" or "all".
        Argument annotationArg0 = new Argument("time", 0, Argument.Type.STRING, null);
        Argument annotationArg1 = new Argument("text", 1, Argument.Type.STRING, null);
        annotationArg0.setDescription("Annotation time");
        annotationArg1.setDescription("Annotation string");
        Arguments annotationArgs = new Arguments();
        annotationArgs.addArgument(annotationArg0);
        annotationArgs.addArgument(annotationArg1);
        // The arguments go straight on the root Command with no subcommand, so they follow
        // "$annotate" directly: "$annotate 0 Annotation1" gives time "0" and text "Annotation1".
        annotationCmd.args(annotationArgs);
        commands.addCommand(annotationCmd);

        //DisplayCurrentChannels
        String channelsCmdString = "$channels";
        // A bare token with no arguments or subcommand; its version 2 counterpart "$stream
        // channels" uses a different handler, stream_channels.
        Command channelsCmd = new Command(channelsCmdString);
        channelsCmd.setDescription("Returns details of the current channels");
        channelsCmd.setVersion(1);
        channelsCmd.addSeeAlso("$stream channels");
        channelsCmd.setQPSCommand(QPSCommandHandler.channels());
        channelsCmd.addNote("Return details of current channels in the format: channelName groupName baseUnits");
        commands.addCommand(channelsCmd);

        //AddNewComment
        String commentCmdString = "$comment";
        // Built like "$annotate" except for the token, the COMMENT type, the descriptions and the
        // example; changes to one block's notes or arguments usually belong in the other too.
        Command commentCmd = new Command(commentCmdString);
        commentCmd.setDescription("Adds a comment");
        commentCmd.setVersion(1);
        commentCmd.addSeeAlso("$annotate");
        commentCmd.addSeeAlso("$stream annotation add");
        commentCmd.addSeeAlso("$stream comment add");
        commentCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$comment", AnnotationTypes.COMMENT));
        commentCmd.addNote("Format of params string: time_specifier[space]text to be added, eg 123.456 hello world");
        commentCmd.addNote("Time specifier is of the form:\nfor elapsed time relative to the recording: exxxDxxx:xxx:xxx.xxx\nfor absolute time, pass the number of milliseconds since the epoch (midnight 1 January 1970 UTC, ie Unix time common to many environments): xxxxxxxxxxxx");
        commentCmd.addNote("The annotation text may be split over two or more lines by including \\n in the string");
        // The example time "e1" uses the elapsed-time specifier described in the note above, as
        // opposed to the plain "0" used in the "$annotate" example.
        commentCmd.addExample("$comment e1 Comment1 --> adds a comment after an elapsed time of 1 second");
        Argument commentArg0 = new Argument("time", 0, Argument.Type.STRING, null);
        Argument commentArg1 = new Argument("text", 1, Argument.Type.STRING, null);
        commentArg0.setDescription("Comment time");
        commentArg1.setDescription("Comment string");
        Arguments commentArgs = new Arguments();
        commentArgs.addArgument(commentArg0);
        commentArgs.addArgument(commentArg1);
        commentCmd.args(commentArgs);
        commands.addCommand(commentCmd);

        //ConnectToDevice
        String connectCmdString = "$connect";
        // Uses arg() with a single Argument instead of building an Arguments collection; both
        // forms appear throughout the file for one-argument commands.
        Command connectCmd = new Command(connectCmdString);
        connectCmd.setDescription("Connects to a specified device");
        connectCmd.setVersion(1);
        connectCmd.addSeeAlso("$module connect");
        // The connect factory is shared with "$module connect"; each registration passes its own
        // full command text, here "$connect".
        connectCmd.setQPSCommand(QPSCommandHandler.connect("$connect"));
        connectCmd.addNote("Command is passed to QIS which will test the connection availability and suitability for streaming data returning a status of OK\nor the reason for connection failure if connection is successful, ccs and file dialogs should close and the chart window connected to the device should display");
        connectCmd.addExample("$connect usb::QTL1999-02-999");
        connectCmd.addExample("$connect tcp::QTL1999-02-999");
        Argument connectCmdArg0 = new Argument("device", 0, Argument.Type.STRING, null);
        connectCmdArg0.setDescription("Device ID");
        connectCmd.arg(connectCmdArg0);
        commands.addCommand(connectCmd);

        //DisplayConnectedDevice
        String connectedCmdString = "$connected";
        // Takes no arguments; the connected factory is reused for "$module name" with that
        // command's text.
        Command connectedCmd = new Command(connectedCmdString);
        connectedCmd.setDescription("Returns the connected device ID");
        connectedCmd.setVersion(1);
        connectedCmd.addSeeAlso("$module name");
        connectedCmd.setQPSCommand(QPSCommandHandler.connected("$connected"));
        commands.addCommand(connectedCmd);

        //CreateNewChannel
        String createChannelCmdString = "$create";
        // The root token is "$create" but the handler is given "$create channel", the token plus
        // the subcommand attached below, so the text matches what the user types.
        Command createChannelCmd = new Command(createChannelCmdString);
        createChannelCmd.setDescription("Creates a new channel");
        createChannelCmd.setVersion(1);
        createChannelCmd.addSeeAlso("$stream channel add");
        createChannelCmd.setQPSCommand(QPSCommandHandler.create_channel("$create channel"));
        createChannelCmd.addNote("Format: channelName channelGroup baseUnits yes/no(usePrefix)");
        createChannelCmd.addNote("usePrefix [yes/no] option 'no' disables the application of metric prefixes u, m, k, M etc");
        createChannelCmd.addNote("A custom channel group name must be distinct from device group names");
        // Four positional arguments: "$create channel Volts Supply V yes" would give channelName
        // "Volts", channelGroup "Supply", baseUnits "V" and usePrefix "yes". No acceptable values
        // are set on usePrefix here, unlike "$stream channel add", which restricts it to yes/no.
        Argument createChannelArg0 = new Argument("channelName", 0, Argument.Type.STRING, null);
        Argument createChannelArg1 = new Argument("channelGroup", 1, Argument.Type.STRING, null);
        Argument createChannelArg2 = new Argument("baseUnits", 2, Argument.Type.STRING, null);
        Argument createChannelArg3 = new Argument("usePrefix", 3, Argument.Type.STRING, null);
        createChannelArg0.setDescription("Channel name");
        createChannelArg1.setDescription("Channel group");
        createChannelArg2.setDescription("Base units");
        createChannelArg3.setDescription("Indicates whether or not using a prefix; values either yes/no");
        Arguments createChannelArgs = new Arguments();
        createChannelArgs.addArgument(createChannelArg0);
        createChannelArgs.addArgument(createChannelArg1);
        createChannelArgs.addArgument(createChannelArg2);
        createChannelArgs.addArgument(createChannelArg3);
        // subCmd("channel") returns an object whose args() call attaches the collection, so the
        // arguments belong after "channel" rather than directly after "$create".
        createChannelCmd.subCmd("channel").args(createChannelArgs);
        commands.addCommand(createChannelCmd);

        //PerformEcho
        String echoCmdString = "$echo";
        // A one-argument command handled by the echo factory, with no subcommand and no see-also
        // link.
        Command echoCmd = new Command(echoCmdString);
        echoCmd.setDescription("Echo command");
        echoCmd.setVersion(1);
        echoCmd.setQPSCommand(QPSCommandHandler.echo());
        Argument echoArg0 = new Argument("string", 0, Argument.Type.STRING, null);
        echoArg0.setDescription("A string of text to simply echo back");
        echoCmd.arg(echoArg0);
        commands.addCommand(echoCmd);

        //GetCustomStatsRange
        String getCustomStatsRangeCmdString = "$get";
        // Both "$get" blocks share a root token and differ only in their subcommand chains, so the
        // chain is what separates "$get custom stats range" from "$get stats".
        Command getCustomStatsRangeCmd = new Command(getCustomStatsRangeCmdString);
        getCustomStatsRangeCmd.setDescription("Returns statistics for a specified range");
        getCustomStatsRangeCmd.setVersion(1);
        getCustomStatsRangeCmd.addSeeAlso("$stream stats table");
        getCustomStatsRangeCmd.setQPSCommand(QPSCommandHandler.get_custom_stats_range());
        Argument getCustomStatsRangeArg0 = new Argument("startTime", 0, Argument.Type.STRING, null);
        // Typed STRING because the value is either an end time or a record count marked by a
        // leading "l": "$get custom stats range 5432.1 l100" asks for 100 records from 5432.1
        // seconds, per the descriptions below.
        Argument getCustomStatsRangeArg1 = new Argument("endTime_numRecords", 1, Argument.Type.STRING, null);
        getCustomStatsRangeArg0.setDescription("Start time. For example: 5432.1 is 5432.1 seconds, 17d5432.1 is 17 days 5432.1 seconds, 17d200:5432.1 is 17 days 200 minutes and 5432.1 seconds etc");
        getCustomStatsRangeArg1.setDescription("End time OR number of records of form: [endTime | lnumber of records] in which letter \"l\" denotes that number of records is being specified");
        Arguments getCustomStatsRangeArgs = new Arguments();
        getCustomStatsRangeArgs.addArgument(getCustomStatsRangeArg0);
        getCustomStatsRangeArgs.addArgument(getCustomStatsRangeArg1);
        // Each subCmd call adds one more word to the chain, and args() attaches the two arguments
        // after the last word, "range".
        getCustomStatsRangeCmd.subCmd("custom").subCmd("stats").subCmd("range").args(getCustomStatsRangeArgs);
        commands.addCommand(getCustomStatsRangeCmd);

        //GetStats
        String getStatsCmdString = "$get";
        // Registers a second Command object with the same "$get" token as the block above; only
        // the single "stats" subcommand and the handler differ.
        Command getStatsCmd = new Command(getStatsCmdString);
        getStatsCmd.setDescription("Returns statistics");
        getStatsCmd.setVersion(1);
        getStatsCmd.addSeeAlso("$stream stats table");
        // Uses get_stats, whereas "$stream stats table", listed as its see-also, is wired to
        // get_custom_stats_range.
        getStatsCmd.setQPSCommand(QPSCommandHandler.get_stats());
        getStatsCmd.subCmd("stats");
        commands.addCommand(getStatsCmd);

        //Help
        String helpCmdString = "$help";
        // Help examples show both forms of the argument: a keyword ("all") or another command's
        // text such as "$echo".
        Command helpCmd = new Command(helpCmdString);
        helpCmd.setDescription("Help command");
        helpCmd.setVersion(1);
        helpCmd.setQPSCommand(QPSCommandHandler.help());
        helpCmd.addExample("$help --> returns a list of all supported commands, each with a brief description");
        helpCmd.addExample("$help all --> same as $help");
        helpCmd.addExample("$help $echo --> returns a help summary of the $echo command");
        helpCmd.addExample("$help $chart snapshot --> returns a help summary of the $chart snapshot command");
        // The fourth value "all" matches the description's first option, in which giving no
        // argument behaves like "all".
        Argument helpArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
        helpArg0.setDescription("The type of help to return. Options: 1) None [same as \"all\"], 2) \"all\", 3) \"internal\", 4) help summary of another command; eg $help $echo");
        helpCmd.arg(helpArg0);
        commands.addCommand(helpCmd);

        //HideCurrentChannel
        String hideChannelCmdString = "$hide";
        // Takes one colon-separated value: per the description, "$hide channel CH1:GroupA" splits
        // into name "CH1" and group "GroupA", with any third or later part ignored. "$chart
        // channel hide" takes the two parts as separate arguments instead.
        Command hideChannelCmd = new Command(hideChannelCmdString);
        hideChannelCmd.setDescription("Hides a channel");
        hideChannelCmd.setVersion(1);
        hideChannelCmd.addSeeAlso("$chart channel hide");
        hideChannelCmd.setQPSCommand(QPSCommandHandler.hide_channel());
        Argument hideChannelArg0 = new Argument("channelInfo", 0, Argument.Type.STRING, null);
        hideChannelArg0.setDescription("Channel information; a string split by : and assumed the following order: #0 = name, #1 = groupName, #2+ ignore");
        hideChannelCmd.subCmd("channel").arg(hideChannelArg0);
        commands.addCommand(hideChannelCmd);

        //ListAvailableDevices
        String listCmdString = "$list";
        // The bare "$list" block; the next block registers the same token again with a "-details"
        // subcommand.
        Command listCmd = new Command(listCmdString);
        listCmd.setDescription("Lists available devices");
        listCmd.setVersion(1);
        listCmd.addSeeAlso("$module list");
        listCmd.setQPSCommand(QPSCommandHandler.list());
        commands.addCommand(listCmd);

        //ListAvailableDevicesDetails
        String listDetailsCmdString = "$list";
        // The subcommand word here carries a leading dash, "-details", unlike the version 2 form
        // "$module list details", which uses a plain "details" word.
        Command listDetailsCmd = new Command(listDetailsCmdString);
        listDetailsCmd.setDescription("Lists available device details");
        listDetailsCmd.setVersion(1);
        listDetailsCmd.addSeeAlso("$module list details");
        listDetailsCmd.setQPSCommand(QPSCommandHandler.list_details());
        listDetailsCmd.subCmd("-details");
        commands.addCommand(listDetailsCmd);

        //AddDataPoint
        String logCmdString = "$log";
        // Also serves as the handler block for "$stream data add", which reuses
        // QPSCommandHandler.log() and adds a fifth, timeFormat argument.
        Command logCmd = new Command(logCmdString);
        logCmd.setDescription("Adds a channel/group value at a specified time");
        logCmd.setVersion(1);
        logCmd.addSeeAlso("$stream data add");
        logCmd.setQPSCommand(QPSCommandHandler.log());
        logCmd.addNote("Format: channelName channelGroup time value");
        logCmd.addNote("Time format: UNIX time in mS or exxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
        logCmd.addNote("To indicate the end marker of an interval then set the value to 'endSeq'; eg : myStream.addDataPoint(channelName, groupName, 'endSeq')");
        Argument logArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
        Argument logArg1 = new Argument("group", 1, Argument.Type.STRING, null);
        // Typed INT for the time and FLOAT for the value, unlike the STRING time arguments of
        // "$annotate" and "$comment".
        Argument logArg2 = new Argument("time", 2, Argument.Type.INT, null);
        Argument logArg3 = new Argument("value", 3, Argument.Type.FLOAT, null);
        logArg0.setDescription("Channel name");
        logArg1.setDescription("Group name");
        logArg2.setDescription("Time");
        logArg3.setDescription("Value");
        Arguments logArgs = new Arguments();
        logArgs.addArgument(logArg0);
        logArgs.addArgument(logArg1);
        logArgs.addArgument(logArg2);
        logArgs.addArgument(logArg3);
        logCmd.args(logArgs);
        commands.addCommand(logCmd);

        //QISConnectionStatus
        String qisStatusCmdString = "$qis";
        // "$qis" is the root of three commands in all: this version 1 "status" here and "shutdown"
        // and "launch" in the extra version 2 builder.
        Command qisStatusCmd = new Command(qisStatusCmdString);
        qisStatusCmd.setDescription("Reports the connection status of QIS");
        qisStatusCmd.setVersion(1);
        qisStatusCmd.setQPSCommand(QPSCommandHandler.qis_status());
        qisStatusCmd.subCmd("status");
        commands.addCommand(qisStatusCmd);

        //ReadRawDataFromStream
        String readCmdString = "$read";
        // "$read 0 l100" gives startTime 0 and endTime_numRecords "l100", where the leading "l"
        // marks 100 as a record count rather than an end time.
        Command readCmd = new Command(readCmdString);
        readCmd.setDescription("Reads data between from a given start time and either end time or number of records");
        readCmd.setVersion(1);
        readCmd.addSeeAlso("$stream read");
        // The read factory is shared with "$stream read"; each registration passes its own full
        // command text.
        readCmd.setQPSCommand(QPSCommandHandler.read("$read"));
        readCmd.addNote("Times are xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx, number of records is exactly what you'd expect");
        readCmd.addNote("Returns corresponding (long) sample time and all columns in raw format separated by ' ' spaces.");
        readCmd.addExample("$read 0 l100");
        Argument readArg0 = new Argument("startTime", 0, Argument.Type.INT, null);
        // Kept as STRING because it may carry the "l" record-count prefix, while the start time
        // beside it is INT.
        Argument readArg1 = new Argument("endTime_numRecords", 1, Argument.Type.STRING, null);
        readArg0.setDescription("Start time");
        readArg1.setDescription("Number of records of form: [endTime | lnumber of records], in which the letter \"l\" denotes that the number of records is being specified");
        Arguments readArgs = new Arguments();
        readArgs.addArgument(readArg0);
        readArgs.addArgument(readArg1);
        readCmd.args(readArgs);
        commands.addCommand(readCmd);

        //SaveCurrentChartSegmentToCSV
        String saveCSVCmdString = "$save";
        // Four optional-looking arguments whose fourth constructor values carry the same dash
        // prefixes a user types: "-lall", "-cyes" and "-s,". "$stream export" uses the bare forms
        // "all", "yes" and "," instead.
        Command saveCSVCmd = new Command(saveCSVCmdString);
        saveCSVCmd.setDescription("Saves to CSV format");
        saveCSVCmd.setVersion(1);
        saveCSVCmd.addSeeAlso("$stream export");
        saveCSVCmd.setQPSCommand(QPSCommandHandler.save_csv());
        saveCSVCmd.addNote("Format: $save csv \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
        saveCSVCmd.addNote("If no .csv file is specified then the following is assigned: .../path to recording directory/csvExport+yyyyMMddHHmmss.csv");
        saveCSVCmd.addExample("$save csv filePath -11000 -cyes -s,");
        Argument saveCSVCmdArg0 = new Argument("file", 0, Argument.Type.STRING, "");
        Argument saveCSVCmdArg1 = new Argument("maxLines", 1, Argument.Type.INT, "-lall");
        Argument saveCSVCmdArg2 = new Argument("lineTerminator", 2, Argument.Type.STRING, "-cyes");
        Argument saveCSVCmdArg3 = new Argument("delimiter", 3, Argument.Type.STRING, "-s,");
        saveCSVCmdArg0.setDescription("The optional file to save the CSV data. If the file does not have a .csv extension then one is added.");
        saveCSVCmdArg1.setDescription("Maximum number of lines; -l[ALL|Max lines per file]");
        saveCSVCmdArg2.setDescription("Indicates whether a line terminator; acceptable values: -c[yes/no]");
        saveCSVCmdArg3.setDescription("Value separator; acceptable values: -s[\",\", \"\\t\", \";\", \" \"]");
        Arguments saveCSVCmdArgs = new Arguments();
        saveCSVCmdArgs.addArgument(saveCSVCmdArg0);
        saveCSVCmdArgs.addArgument(saveCSVCmdArg1);
        saveCSVCmdArgs.addArgument(saveCSVCmdArg2);
        saveCSVCmdArgs.addArgument(saveCSVCmdArg3);
        // The four arguments follow the "csv" word, so the full form is "$save csv file -l… -c…
        // -s…" in the order given by the indices 0 to 3.
        saveCSVCmd.subCmd("csv").args(saveCSVCmdArgs);
        commands.addCommand(saveCSVCmd);

        //PerformDeviceScan
        String scanCmdString = "$scan";
        // Uses the scan factory, whereas "$module scan" uses module_scan; both take one
        // deviceSpecifier argument whose fourth value is "".
        Command scanCmd = new Command(scanCmdString);
        scanCmd.setDescription("Scans for available devices");
        scanCmd.setVersion(1);
        scanCmd.addSeeAlso("$module scan");
        scanCmd.addExample("$scan");
        scanCmd.addExample("$scan tcp::192.168.1.90");
        scanCmd.setQPSCommand(QPSCommandHandler.scan());
        Argument scanCmdArg0 = new Argument("deviceSpecifier", 0, Argument.Type.STRING, "");
        scanCmdArg0.setDescription("TCP/IP address to scan for devices");
        scanCmd.arg(scanCmdArg0);
        commands.addCommand(scanCmd);

        //ShowCurrentChannel
        String showChannelCmdString = "$show";
        // Mirrors "$hide channel": the same single colon-separated channelInfo argument after a
        // "channel" subcommand, with show_channel as the handler.
        Command showChannelCmd = new Command(showChannelCmdString);
        showChannelCmd.setDescription("Shows a channel");
        showChannelCmd.setVersion(1);
        showChannelCmd.addSeeAlso("$chart channel show");
        showChannelCmd.setQPSCommand(QPSCommandHandler.show_channel());
        showChannelCmd.addNote("Channel is a string split by \":\" and assumed the following order: #0 = name, #1 = groupName, #2+ ignore");
        Argument showChannelArg0 = new Argument("channelInfo", 0, Argument.Type.STRING, null);
        showChannelArg0.setDescription("Channel information");
        showChannelCmd.subCmd("channel").arg(showChannelArg0);
        commands.addCommand(showChannelCmd);

        //ShutDownQPS
        String shutdownCmdString = "$shutdown";
        // No arguments or subcommand; the handler comes from the shutdown factory.
        Command shutdownCmd = new Command(shutdownCmdString);
        shutdownCmd.setDescription("Shuts down QPS");
        shutdownCmd.setVersion(1);
        shutdownCmd.setQPSCommand(QPSCommandHandler.shutdown());
        commands.addCommand(shutdownCmd);

        //StartStreaming
        String startStreamCmdString = "$start";
        // The start_stream factory is shared with "$stream record"; here the file argument follows
        // the "stream" subcommand, giving "$start stream /dir/recordingName".
        Command startStreamCmd = new Command(startStreamCmdString);
        startStreamCmd.setDescription("Starts streaming");
        startStreamCmd.setVersion(1);
        startStreamCmd.addSeeAlso("$stream record");
        startStreamCmd.setQPSCommand(QPSCommandHandler.start_stream());
        Argument startStreamCmdArg0 = new Argument("file", 0, Argument.Type.STRING, "");
        startStreamCmdArg0.setDescription("File specifier is of the form /dir/dir/dir/recordingName. Any '\\' characters are replaced with '/' character");
        startStreamCmd.subCmd("stream").arg(startStreamCmdArg0);
        commands.addCommand(startStreamCmd);

        //StatsToCSV
        String statsToCSVCmdString = "$stats";
        // A two-word chain, "to" then "csv", so the form is "$stats to csv file".
        Command statsToCSVCmd = new Command(statsToCSVCmdString);
        statsToCSVCmd.setDescription("Saves the statistics to CSV format");
        statsToCSVCmd.setVersion(1);
        statsToCSVCmd.addSeeAlso("$stream stats export");
        statsToCSVCmd.setQPSCommand(QPSCommandHandler.stats_to_csv());
        Argument statsToCSVArg0 = new Argument("file", 0, Argument.Type.STRING, "");
        statsToCSVArg0.setDescription("A single argument string specifying file path of form: *STREAM_DIR*+\"statsGrid\"+yyyyMMddHHmmss+\".csv\" - Path for data to be saved to.");
        statsToCSVCmd.subCmd("to").subCmd("csv").arg(statsToCSVArg0);
        commands.addCommand(statsToCSVCmd);

        //StopStreaming
        String stopStreamCmdString = "$stop";
        // The stop_stream handler is shared with "$stream stop", which is registered as a separate
        // Command in the version 2 builder.
        Command stopStreamCmd = new Command(stopStreamCmdString);
        stopStreamCmd.setDescription("Stops streaming");
        stopStreamCmd.setVersion(1);
        stopStreamCmd.addSeeAlso("$stream stop");
        stopStreamCmd.setQPSCommand(QPSCommandHandler.stop_stream());
        stopStreamCmd.subCmd("stream");
        commands.addCommand(stopStreamCmd);

        //CurrentStateOfStreaming
        String steamStateCmdString = "$stream";
        // Set to version 1 even though it uses the "$stream" root, which the version 2 builders
        // use for many other commands; only the "state" subcommand tells them apart.
        Command streamStateCmd = new Command(steamStateCmdString);
        streamStateCmd.setDescription("The current state of streaming");
        streamStateCmd.setVersion(1);
        streamStateCmd.setQPSCommand(QPSCommandHandler.stream_state());
        streamStateCmd.subCmd("state");
        commands.addCommand(streamStateCmd);

        //TakeSnapshot
        String takeSnapshotCmdString = "$take";
        // The version 1 form of "$chart snapshot"; it takes only the snapshot type and sets no
        // acceptable values, while the version 2 form restricts the values and adds a filePath
        // argument.
        Command takeSnapshotCmd = new Command(takeSnapshotCmdString);
        takeSnapshotCmd.setDescription("Takes a snapshot of the chart, timeline and channels windows");
        takeSnapshotCmd.setVersion(1);
        takeSnapshotCmd.addSeeAlso("$chart snapshot");
        takeSnapshotCmd.setQPSCommand(QPSCommandHandler.take_snapshot());
        takeSnapshotCmd.addExample("$take snapshot --> default and captures chart+timeline+key");
        takeSnapshotCmd.addExample("$take snapshot all --> same as default");
        takeSnapshotCmd.addExample("$take snapshot chart --> chart only");
        takeSnapshotCmd.addExample("$take snapshot chart,key --> chart+key");
        takeSnapshotCmd.addExample("$take snapshot chart,timeline --> chart+timeline");
        Argument takeSnapshotArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
        takeSnapshotArg0.setDescription("Type of snapshot to take consisting of a comma separated list of options: [all, chart, timeline, key]");
        takeSnapshotCmd.subCmd("snapshot").arg(takeSnapshotArg0);
        commands.addCommand(takeSnapshotCmd);

        //VersionInfo
        String versionCmdString = "$version";
        // A bare command with no arguments, handled by the version factory.
        Command versionCmd = new Command(versionCmdString);
        versionCmd.setDescription("Version number");
        versionCmd.setVersion(1);
        versionCmd.setQPSCommand(QPSCommandHandler.version());
        commands.addCommand(versionCmd);

    }

    /**
     * Registers the version 2 core set, which uses fewer root tokens ("$chart", "$debug",
     * "$module", "$stream") and longer subcommand chains; most entries point back to a version 1
     * command through addSeeAlso.
     */
    private void buildCommandParser_version2() {

        //HideCurrentChannel_2
        Commands commands = commandParser.getCommands();
        // The first of three "$chart" commands in this method, told apart by the chains "channel
        // hide", "channel show" and "snapshot".
        String chartChannelHideCmdString = "$chart";
        Command chartChannelHideCmd = new Command(chartChannelHideCmdString);
        chartChannelHideCmd.setDescription("Hides a channel");
        chartChannelHideCmd.setVersion(2);
        chartChannelHideCmd.addSeeAlso("$hide channel");
        // Handled by chart_channel_hide rather than the version 1 hide_channel, matching the
        // change from one colon-separated argument to separate channel and group arguments.
        chartChannelHideCmd.setQPSCommand(QPSCommandHandler.chart_channel_hide());
        Argument hideChannelArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
        Argument hideChannelArg1 = new Argument("group", 1, Argument.Type.STRING, null);
        hideChannelArg0.setDescription("Channel");
        hideChannelArg1.setDescription("Group");
        Arguments chartChannelHideArgs = new Arguments();
        chartChannelHideArgs.addArgument(hideChannelArg0);
        chartChannelHideArgs.addArgument(hideChannelArg1);
        // "$chart channel hide CH1 GroupA" gives channel "CH1" at index 0 and group "GroupA" at
        // index 1.
        chartChannelHideCmd.subCmd("channel").subCmd("hide").args(chartChannelHideArgs);
        commands.addCommand(chartChannelHideCmd);

        //ShowCurrentChannel_2
        String chartChannelShowCmdString = "$chart";
        // Same structure as the hide block above, with chart_channel_show as its handler and
        // "show" as the last chain word.
        Command chartChannelShowCmd = new Command(chartChannelShowCmdString);
        chartChannelShowCmd.setDescription("Shows a channel");
        chartChannelShowCmd.setVersion(2);
        chartChannelShowCmd.addSeeAlso("$show channel");
        chartChannelShowCmd.setQPSCommand(QPSCommandHandler.chart_channel_show());
        Argument showChannelArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
        Argument showChannelArg1 = new Argument("group", 1, Argument.Type.STRING, null);
        showChannelArg0.setDescription("Channel");
        showChannelArg1.setDescription("Group");
        Arguments chartChannelShowArgs = new Arguments();
        chartChannelShowArgs.addArgument(showChannelArg0);
        chartChannelShowArgs.addArgument(showChannelArg1);
        chartChannelShowCmd.subCmd("channel").subCmd("show").args(chartChannelShowArgs);
        commands.addCommand(chartChannelShowCmd);

        //TakeSnapshot_2
        String chartSnapshotCmdString = "$chart";
        Command chartSnapshotCmd = new Command(chartSnapshotCmdString);
        chartSnapshotCmd.setDescription("Takes a snapshot of the chart, timeline and channels windows");
        chartSnapshotCmd.setVersion(2);
        chartSnapshotCmd.addSeeAlso("$take snapshot");
        chartSnapshotCmd.setQPSCommand(QPSCommandHandler.chart_snapshot());
        chartSnapshotCmd.addExample("$chart snapshot --> default and captures chart+timeline+key");
        chartSnapshotCmd.addExample("$chart snapshot all --> same as default");
        chartSnapshotCmd.addExample("$chart snapshot chart --> chart only");
        chartSnapshotCmd.addExample("$chart snapshot chart,key --> chart+key");
        chartSnapshotCmd.addExample("$chart snapshot chart,timeline --> chart+timeline");
        Argument chartSnapshotArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
        chartSnapshotArg0.setDescription("Type of snapshot to take consisting of a comma separated list of options: [all, chart, timeline, key]");
        // Restricts the type to the four listed words, and the next line allows several of them at
        // once, so a comma list such as "chart,key" is valid according to the description.
        chartSnapshotArg0.addAcceptableValues("all", "chart", "timeline", "key");
        // The only argument in this class marked as accepting multiple values; the other
        // restricted arguments take a single value.
        chartSnapshotArg0.setMultipleAcceptableValues(true);
        // A second, optional-looking argument at index 1 that the version 1 "$take snapshot" does
        // not have.
        Argument chartSnapshotArg1 = new Argument("filePath", 1, Argument.Type.STRING, "");
        chartSnapshotArg1.setDescription("Optional file path instead of using default archive path");
        Arguments chartSnapshotArgs = new Arguments();
        chartSnapshotArgs.addArgument(chartSnapshotArg0);
        chartSnapshotArgs.addArgument(chartSnapshotArg1);
        chartSnapshotCmd.subCmd("snapshot").args(chartSnapshotArgs);
        commands.addCommand(chartSnapshotCmd);

        //DebugListCommands
        String debugListCommandsCmdString = "$debug";
        // A two-word chain with no arguments, "$debug list commands", handled by
        // debug_list_commands.
        Command debugListCommandsCmd = new Command(debugListCommandsCmdString);
        debugListCommandsCmd.setDescription("Returns a list of commands");
        debugListCommandsCmd.setVersion(2);
        debugListCommandsCmd.setQPSCommand(QPSCommandHandler.debug_list_commands());
        debugListCommandsCmd.subCmd("list").subCmd("commands");
        commands.addCommand(debugListCommandsCmd);

        //ConnectToDevice_2
        String moduleConnectCmdString = "$module";
        // The see-also "$module disconnect" names a command that is registered later, in
        // buildCommandParser_version2_additional.
        Command moduleConnectCmd = new Command(moduleConnectCmdString);
        moduleConnectCmd.setDescription("Connects to a specified device");
        moduleConnectCmd.setVersion(2);
        moduleConnectCmd.addSeeAlso("$connect");
        moduleConnectCmd.addSeeAlso("$module disconnect");
        // Gives the shared connect factory "$module connect", the full text of this two-word form.
        moduleConnectCmd.setQPSCommand(QPSCommandHandler.connect("$module connect"));
        Argument moduleConnectCmdArg0 = new Argument("device", 0, Argument.Type.STRING, null);
        moduleConnectCmdArg0.setDescription("Device ID");
        moduleConnectCmd.subCmd("connect").arg(moduleConnectCmdArg0);
        commands.addCommand(moduleConnectCmd);

        //ListAvailableDevices_2
        String moduleListCmdString = "$module";
        Command moduleListCmd = new Command(moduleListCmdString);
        moduleListCmd.setDescription("Lists available devices");
        moduleListCmd.setVersion(2);
        moduleListCmd.addSeeAlso("$list");
        // Reuses the list() handler of the version 1 "$list"; only the token, subcommand and
        // version differ.
        moduleListCmd.setQPSCommand(QPSCommandHandler.list());
        moduleListCmd.subCmd("list");
        commands.addCommand(moduleListCmd);

        //ListAvailableDevicesDetails_2
        String moduleListDetailsCmdString = "$module";
        Command moduleListDetailsCmd = new Command(moduleListDetailsCmdString);
        moduleListDetailsCmd.setDescription("Lists available device details");
        moduleListDetailsCmd.setVersion(2);
        moduleListDetailsCmd.addSeeAlso("$list -details");
        // Reuses list_details, the handler of "$list -details", under a plain two-word chain "list
        // details".
        moduleListDetailsCmd.setQPSCommand(QPSCommandHandler.list_details());
        moduleListDetailsCmd.subCmd("list").subCmd("details");
        commands.addCommand(moduleListDetailsCmd);

        //DisplayConnectedDevice_2
        String moduleNameCmdString = "$module";
        Command moduleNameCmd = new Command(moduleNameCmdString);
        moduleNameCmd.setDescription("Returns the connected device ID");
        moduleNameCmd.setVersion(2);
        moduleNameCmd.addSeeAlso("$connected");
        // Gives the shared connected factory this form's full text, "$module name".
        moduleNameCmd.setQPSCommand(QPSCommandHandler.connected("$module name"));
        moduleNameCmd.subCmd("name");
        commands.addCommand(moduleNameCmd);

        //PerformDeviceScan_2
        String moduleScanCmdString = "$module";
        Command moduleScanCmd = new Command(moduleScanCmdString);
        moduleScanCmd.setDescription("Scans for available devices");
        moduleScanCmd.setVersion(2);
        moduleScanCmd.addSeeAlso("$scan");
        // Uses module_scan, a different handler from the version 1 "$scan", though both take the
        // same single deviceSpecifier argument.
        moduleScanCmd.setQPSCommand(QPSCommandHandler.module_scan());
        moduleScanCmd.addExample("$module scan tcp::192.168.1.90");
        Argument moduleScanCmdArg0 = new Argument("deviceSpecifier", 0, Argument.Type.STRING, "");
        moduleScanCmdArg0.setDescription("TCP/IP address to scan for devices");
        moduleScanCmd.subCmd("scan").arg(moduleScanCmdArg0);
        commands.addCommand(moduleScanCmd);

        //AddNewAnnotation_2
        String streamAnnotationAddCmdString = "$stream";
        // Eight positional arguments, indices 0 to 7, with only the time given a null fourth
        // value. In "$stream annotation add 7S Annotation1", time is "7S" and text is
        // "Annotation1", and the other six keep the values passed as their fourth constructor
        // value: "", "100", "Type1", the two colour strings and "elapsed".
        Command streamAnnotationAddCmd = new Command(streamAnnotationAddCmdString);
        streamAnnotationAddCmd.setDescription("Adds an annotation");
        streamAnnotationAddCmd.setVersion(2);
        streamAnnotationAddCmd.addSeeAlso("$stream comment add");
        streamAnnotationAddCmd.addSeeAlso("$annotate");
        streamAnnotationAddCmd.addSeeAlso("$comment");
        streamAnnotationAddCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
        streamAnnotationAddCmd.addExample("$stream annotation add 7S Annotation1");
        streamAnnotationAddCmd.addExample("$stream annotation add 7500mS Annotation2");
        streamAnnotationAddCmd.addExample("$stream annotation add 00:00:08 Annotation3");
        // Uses annotate_and_comment_2 rather than the version 1 factory; "$stream comment add"
        // passes the same factory its own text and the COMMENT type.
        streamAnnotationAddCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment_2("$stream annotation add", AnnotationTypes.ANNOTATION));
        Argument streamAnnotationArg0 = new Argument("time", 0, Argument.Type.STRING, null);
        Argument streamAnnotationArg1 = new Argument("text", 1, Argument.Type.STRING, "");
        Argument streamAnnotationArg2 = new Argument("extraText", 2, Argument.Type.STRING, "");
        // The only INT argument of the eight; its description limits it to a percentage from 0 to
        // 100.
        Argument streamAnnotationArg3 = new Argument("yPosition", 3, Argument.Type.INT, "100");
        // "Type1" here and "Type2" in the comment block below are the only default values that
        // differ in kind between the two commands, apart from the colours.
        Argument streamAnnotationArg4 = new Argument("type", 4, Argument.Type.STRING, "Type1");
        Argument streamAnnotationArg5 = new Argument("colour", 5, Argument.Type.STRING, "#FF0000");
        Argument streamAnnotationArg6 = new Argument("textColour", 6, Argument.Type.STRING, "#FF0000");
        Argument streamAnnotationArg7 = new Argument("timeFormat", 7, Argument.Type.STRING, "elapsed");
        streamAnnotationArg0.setDescription("Annotation time");
        streamAnnotationArg1.setDescription("Annotation string");
        streamAnnotationArg2.setDescription("Additional annotation text");
        streamAnnotationArg3.setDescription("y position percentage on screen; range: [0:100]");
        streamAnnotationArg4.setDescription("Type string used when assigning colour and text colour");
        streamAnnotationArg5.setDescription("Colour in hex format. The default is #FF0000, which equates to red");
        streamAnnotationArg6.setDescription("Text colour in hex format. The default is #FF0000, which equates to red");
        streamAnnotationArg7.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
        // Only the timeFormat argument has a restricted set of values; the colour, type and text
        // arguments accept any string here.
        streamAnnotationArg7.addAcceptableValues("elapsed", "unix");
        Arguments streamAnnotationsAddArgs = new Arguments();
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg0);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg1);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg2);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg3);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg4);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg5);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg6);
        streamAnnotationsAddArgs.addArgument(streamAnnotationArg7);
        streamAnnotationAddCmd.subCmd("annotation").subCmd("add").args(streamAnnotationsAddArgs);
        commands.addCommand(streamAnnotationAddCmd);

        //CreateNewChannel_2
        String streamChannelAddCmdString = "$stream";
        // Shares the create_channel factory with "$create channel", passing its own three-word
        // text "$stream channel add".
        Command streamChannelAddCmd = new Command(streamChannelAddCmdString);
        streamChannelAddCmd.setDescription("Creates a new channel");
        streamChannelAddCmd.setVersion(2);
        streamChannelAddCmd.addSeeAlso("$create channel");
        streamChannelAddCmd.addNote("A custom channel group name must be distinct from device group names");
        streamChannelAddCmd.setQPSCommand(QPSCommandHandler.create_channel("$stream channel add"));
        Argument streamhannelAddArg0 = new Argument("channelName", 0, Argument.Type.STRING, null);
        Argument streamhannelAddArg1 = new Argument("channelGroup", 1, Argument.Type.STRING, null);
        Argument streamhannelAddArg2 = new Argument("baseUnits", 2, Argument.Type.STRING, null);
        Argument streamhannelAddArg3 = new Argument("usePrefix", 3, Argument.Type.STRING, null);
        streamhannelAddArg0.setDescription("Channel name");
        streamhannelAddArg1.setDescription("Channel group");
        streamhannelAddArg2.setDescription("Base units");
        streamhannelAddArg3.setDescription("Indicates whether or not using a prefix; values either yes/no");
        // Unlike the version 1 "$create channel", the usePrefix argument here is limited to "yes"
        // or "no".
        streamhannelAddArg3.addAcceptableValues("yes", "no");
        Arguments streamChannelAddArgs = new Arguments();
        streamChannelAddArgs.addArgument(streamhannelAddArg0);
        streamChannelAddArgs.addArgument(streamhannelAddArg1);
        streamChannelAddArgs.addArgument(streamhannelAddArg2);
        streamChannelAddArgs.addArgument(streamhannelAddArg3);
        // The chain "channel add" is also the start of the longer "channel add synthetic"
        // registered in the synthetic channel builder; keep this in mind when changing either
        // chain.
        streamChannelAddCmd.subCmd("channel").subCmd("add").args(streamChannelAddArgs);
        commands.addCommand(streamChannelAddCmd);

        //DisplayCurrentChannels_2
        String streamChannelsCmdString = "$stream";
        // Uses the stream_channels factory, not the channels() handler of the version 1
        // "$channels".
        Command streamChannelsCmd = new Command(streamChannelsCmdString);
        streamChannelsCmd.setDescription("Returns details of the current channels");
        streamChannelsCmd.setVersion(2);
        streamChannelsCmd.addSeeAlso("$channels");
        streamChannelsCmd.setQPSCommand(QPSCommandHandler.stream_channels());
        streamChannelsCmd.subCmd("channels");
        commands.addCommand(streamChannelsCmd);

        //AddNewComment_2
        String streamCommentAddCmdString = "$stream";
        // Mirrors "$stream annotation add" argument for argument, with "Type2" and a different
        // colour pair; both lists must stay index-aligned if either changes.
        Command streamCommentAddCmd = new Command(streamCommentAddCmdString);
        streamCommentAddCmd.setDescription("Adds a comment");
        streamCommentAddCmd.setVersion(2);
        streamCommentAddCmd.addSeeAlso("$stream annotation add");
        streamCommentAddCmd.addSeeAlso("$annotate");
        streamCommentAddCmd.addSeeAlso("$comment");
        streamCommentAddCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
        streamCommentAddCmd.addExample("$stream comment add 10.25S Comment1");
        streamCommentAddCmd.addExample("$stream comment add 11000mS Comment2");
        streamCommentAddCmd.addExample("$stream comment add 00:00:12 Comment3");
        streamCommentAddCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment_2("$stream comment add", AnnotationTypes.COMMENT));
        Argument streamCommentArg0 = new Argument("time", 0, Argument.Type.STRING, null);
        Argument streamCommentArg1 = new Argument("text", 1, Argument.Type.STRING, "");
        Argument streamCommentArg2 = new Argument("extraText", 2, Argument.Type.STRING, "");
        Argument streamCommentArg3 = new Argument("yPosition", 3, Argument.Type.INT, "100");
        Argument streamCommentArg4 = new Argument("type", 4, Argument.Type.STRING, "Type2");
        Argument streamCommentArg5 = new Argument("colour", 5, Argument.Type.STRING, "#FFFF00");
        Argument streamCommentArg6 = new Argument("textColour", 6, Argument.Type.STRING, "#FFFF00");
        Argument streamCommentArg7 = new Argument("timeFormat", 7, Argument.Type.STRING, "elapsed");
        streamCommentArg0.setDescription("Comment time");
        streamCommentArg1.setDescription("Comment string");
        streamCommentArg2.setDescription("Additional comment text");
        streamCommentArg3.setDescription("y position percentage on screen; range: [0:100]");
        streamCommentArg4.setDescription("Type string used when assigning colour and text colour");
        streamCommentArg5.setDescription("Colour in hex format. The default is #FFFF00, which equates to yellow");
        streamCommentArg6.setDescription("Text colour in hex format. The default is #FFFF00, which equates to yellow");
        streamCommentArg7.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
        streamCommentArg7.addAcceptableValues("elapsed", "unix");
        Arguments streamCommentAddArgs = new Arguments();
        streamCommentAddArgs.addArgument(streamCommentArg0);
        streamCommentAddArgs.addArgument(streamCommentArg1);
        streamCommentAddArgs.addArgument(streamCommentArg2);
        streamCommentAddArgs.addArgument(streamCommentArg3);
        streamCommentAddArgs.addArgument(streamCommentArg4);
        streamCommentAddArgs.addArgument(streamCommentArg5);
        streamCommentAddArgs.addArgument(streamCommentArg6);
        streamCommentAddArgs.addArgument(streamCommentArg7);
        streamCommentAddCmd.subCmd("comment").subCmd("add").args(streamCommentAddArgs);
        commands.addCommand(streamCommentAddCmd);

        //AddDataPoint_2
        String streamDataAddCmdString = "$stream";
        // Adds a fifth argument, timeFormat at index 4, to the four version 1 "$log" arguments
        // while reusing the same log() handler.
        Command streamDataAddCmd = new Command(streamDataAddCmdString);
        streamDataAddCmd.setDescription("Adds a channel/group value at a specified time");
        streamDataAddCmd.setVersion(2);
        streamDataAddCmd.addSeeAlso("$log");
        streamDataAddCmd.addNote("Format: channel group time value timeFormat");
        streamDataAddCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
        streamDataAddCmd.addNote("To indicate the end marker of an interval then set the value to 'endSeq'; eg : myStream.addDataPoint(channelName, groupName, 'endSeq')");
        streamDataAddCmd.setQPSCommand(QPSCommandHandler.log());
        Argument streamDataAddArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
        Argument streamDataAddArg1 = new Argument("group", 1, Argument.Type.STRING, null);
        Argument streamDataAddArg2 = new Argument("time", 2, Argument.Type.INT, null);
        Argument streamDataAddArg3 = new Argument("value", 3, Argument.Type.FLOAT, null);
        // Restricted below to "elapsed" or "unix", and given "elapsed" as its fourth constructor
        // value, matching its description.
        Argument streamDataAddArg4 = new Argument("timeFormat", 4, Argument.Type.STRING, "elapsed");
        streamDataAddArg0.setDescription("Channel");
        streamDataAddArg1.setDescription("Group");
        streamDataAddArg2.setDescription("Time");
        streamDataAddArg3.setDescription("Value");
        streamDataAddArg4.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
        streamDataAddArg4.addAcceptableValues("elapsed", "unix");
        Arguments streamDataAddArgs = new Arguments();
        streamDataAddArgs.addArgument(streamDataAddArg0);
        streamDataAddArgs.addArgument(streamDataAddArg1);
        streamDataAddArgs.addArgument(streamDataAddArg2);
        streamDataAddArgs.addArgument(streamDataAddArg3);
        streamDataAddArgs.addArgument(streamDataAddArg4);
        streamDataAddCmd.subCmd("data").subCmd("add").args(streamDataAddArgs);
        commands.addCommand(streamDataAddCmd);

        //SaveCurrentChartSegmentToCSV_2
        String streamExportCmdString = "$stream";
        // Five arguments, indices 0 to 4, ending with a fileType that the version 1 "$save csv"
        // does not have; the handler comes from stream_export.
        Command streamExportCmd = new Command(streamExportCmdString);
        streamExportCmd.setDescription("Saves to a given format");
        streamExportCmd.setVersion(2);
        streamExportCmd.addSeeAlso("$save csv");
        streamExportCmd.setQPSCommand(QPSCommandHandler.stream_export());
        streamExportCmd.addNote("Format: $save csv file path/file name ALL|Max lines per file yes/no \",\", \"\\t\", \";\", \" \"");
        streamExportCmd.addNote("Argument file is optional and if not specified then a file name is assigned and of the form: ");
        streamExportCmd.addNote("If no fileType file is specified then the following is assigned: .../path to recording directory/fileType+Export+yyyyMMddHHmmss.fileType");
        Argument streamExportArg0 = new Argument("file", 0, Argument.Type.STRING, "");
        // Typed STRING rather than INT, unlike the version 1 maxLines argument, so a word such as
        // "all" fits the declared type.
        Argument streamExportArg1 = new Argument("maxLines", 1, Argument.Type.STRING, "all");
        Argument streamExportArg2 = new Argument("lineTerminator", 2, Argument.Type.STRING, "yes");
        Argument streamExportArg3 = new Argument("delimiter", 3, Argument.Type.STRING, ",");
        Argument streamExportArg4 = new Argument("fileType", 4, Argument.Type.STRING, "csv");
        streamExportArg0.setDescription("The file path to save the export");
        streamExportArg1.setDescription("Maximum number of lines");
        streamExportArg2.setDescription("Indicates whether a line terminator; acceptable values: [yes/no]");
        streamExportArg3.setDescription("Value separator; eg ,");
        streamExportArg4.setDescription("File type; eg CSV");
        streamExportArg2.addAcceptableValues("yes", "no");
        // The accepted delimiters come from the CSVDelimiters constants through getString(), so
        // this list tracks that type rather than hard-coded text.
        streamExportArg3.addAcceptableValues(CSVDelimiters.TAB.getString(), CSVDelimiters.SEMICOLON.getString(), CSVDelimiters.COMMA.getString(), CSVDelimiters.SPACE.getString());
        Arguments streamExportArgs = new Arguments();
        streamExportArgs.addArgument(streamExportArg0);
        streamExportArgs.addArgument(streamExportArg1);
        streamExportArgs.addArgument(streamExportArg2);
        streamExportArgs.addArgument(streamExportArg3);
        streamExportArgs.addArgument(streamExportArg4);
        streamExportCmd.subCmd("export").args(streamExportArgs);
        commands.addCommand(streamExportCmd);

        //ReadRawDataFromStream_2
        String streamReadCmdString = "$stream";
        // Three arguments: startTime (INT), endTime (STRING) and timeFormat, which is restricted
        // to "elapsed" or "unix".
        Command streamReadCmd = new Command(streamReadCmdString);
        streamReadCmd.setDescription("Reads data between from a given start time and either end time or number of records");
        streamReadCmd.setVersion(2);
        streamReadCmd.addSeeAlso("$read");
        streamReadCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
        streamReadCmd.addExample("$stream read 0 l100");
        // Gives the shared read factory "$stream read", the full text of this form.
        streamReadCmd.setQPSCommand(QPSCommandHandler.read("$stream read"));
        Argument streamReadArg0 = new Argument("startTime", 0, Argument.Type.INT, null);
        Argument streamReadArg1 = new Argument("endTime", 1, Argument.Type.STRING, null);
        Argument streamReadArg2 = new Argument("timeFormat", 2, Argument.Type.STRING, "elapsed");
        streamReadArg0.setDescription("Start time");
        streamReadArg1.setDescription("End time");
        streamReadArg2.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
        streamReadArg2.addAcceptableValues("elapsed", "unix");
        Arguments streamReadArgs = new Arguments();
        streamReadArgs.addArgument(streamReadArg0);
        streamReadArgs.addArgument(streamReadArg1);
        streamReadArgs.addArgument(streamReadArg2);
        streamReadCmd.subCmd("read").args(streamReadArgs);
        commands.addCommand(streamReadCmd);

        //StartStreaming_2
        String streamRecordCmdString = "$stream";
        // Shares start_stream with "$start stream"; the optional file argument follows the single
        // "record" subcommand.
        Command streamRecordCmd = new Command(streamRecordCmdString);
        streamRecordCmd.setDescription("Starts streaming");
        streamRecordCmd.setVersion(2);
        streamRecordCmd.addSeeAlso("$start stream");
        streamRecordCmd.setQPSCommand(QPSCommandHandler.start_stream());
        Argument streamRecordArg0 = new Argument("file", 0, Argument.Type.STRING, "");
        streamRecordArg0.setDescription("File specifier of the form /dir/dir/dir/recordingName. Any '\\' characters are replaced with '/' character");
        streamRecordCmd.subCmd("record").arg(streamRecordArg0);
        commands.addCommand(streamRecordCmd);

        //StatsToCSV_2
        String streamStatsExportCmdString = "$stream";
        // Adds a fileType argument at index 1 to the single file argument of the version 1 "$stats
        // to csv", under the chain "stats export".
        Command streamStatsExportCmd = new Command(streamStatsExportCmdString);
        streamStatsExportCmd.setDescription("Saves the statistics to a given format");
        streamStatsExportCmd.setVersion(2);
        streamStatsExportCmd.addSeeAlso("$stats to csv");
        streamStatsExportCmd.setQPSCommand(QPSCommandHandler.stream_stats_export());
        Argument streamStatsExportCmdArg0 = new Argument("file", 0, Argument.Type.STRING, "");
        Argument streamStatsExportCmdArg1 = new Argument("fileType", 1, Argument.Type.STRING, "csv");
        streamStatsExportCmdArg0.setDescription("Single argument string specifying file path of form: *STREAM_DIR*+\"statsGrid\"+yyyyMMddHHmmss+\".csv\" - Path for data to be saved to.");
        streamStatsExportCmdArg1.setDescription("Type of export file; eg .csv");
        Arguments streamStatsExportCmdArgs = new Arguments();
        streamStatsExportCmdArgs.addArgument(streamStatsExportCmdArg0);
        streamStatsExportCmdArgs.addArgument(streamStatsExportCmdArg1);
        streamStatsExportCmd.subCmd("stats").subCmd("export").args(streamStatsExportCmdArgs);
        commands.addCommand(streamStatsExportCmd);

        //GetStats_2
        String streamStatsTableCmdString = "$stream";
        // Wired to get_custom_stats_range, the same handler as "$get custom stats range", but with
        // separate start and end times plus a timeFormat instead of the "l" record-count form.
        Command streamStatsTableCmd = new Command(streamStatsTableCmdString);
        streamStatsTableCmd.setDescription("Returns statistics");
        streamStatsTableCmd.setVersion(2);
        streamStatsTableCmd.addSeeAlso("$get stats");
        streamStatsTableCmd.addSeeAlso("$get custom stats range");
        streamStatsTableCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
        streamStatsTableCmd.setQPSCommand(QPSCommandHandler.get_custom_stats_range());
        // Declared INT while the descriptions allow unit-suffixed values such as "100mS"; the
        // fourth constructor value is "".
        Argument streamStatsTableArg0 = new Argument("startTime", 0, Argument.Type.INT, "");
        Argument streamStatsTableArg1 = new Argument("endTime", 1, Argument.Type.INT, "");
        Argument streamStatsTableArg2 = new Argument("timeFormat", 2, Argument.Type.STRING, "elapsed");
        streamStatsTableArg0.setDescription("Start time. Time format either a HMS or (time,unit) pair; eg 100mS");
        streamStatsTableArg1.setDescription("End time. Time format either a HMS or (time,unit) pair; eg 100mS");
        streamStatsTableArg2.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
        streamStatsTableArg2.addAcceptableValues("elapsed", "unix");
        Arguments streamStatsTableArgs = new Arguments();
        streamStatsTableArgs.addArgument(streamStatsTableArg0);
        streamStatsTableArgs.addArgument(streamStatsTableArg1);
        streamStatsTableArgs.addArgument(streamStatsTableArg2);
        streamStatsTableCmd.subCmd("stats").subCmd("table").args(streamStatsTableArgs);
        commands.addCommand(streamStatsTableCmd);

        //StopStreaming_2
        String streamStopCmdString = "$stream";
        // A single "stop" subcommand with no arguments; shares stop_stream with "$stop stream".
        Command streamStopCmd = new Command(streamStopCmdString);
        streamStopCmd.setDescription("Stops streaming");
        streamStopCmd.setVersion(2);
        streamStopCmd.addSeeAlso("$stop stream");
        streamStopCmd.setQPSCommand(QPSCommandHandler.stop_stream());
        streamStopCmd.subCmd("stop");
        commands.addCommand(streamStopCmd);
    }

    /**
     * Registers further version 2 commands that have no version 1 counterpart, adding the "$open",
     * "$qps" and more "$chart", "$module", "$qis" and "$stream" forms.
     */
    private void buildCommandParser_version2_additional() {

        //RepositionChart
        Commands commands = commandParser.getCommands();
        String chartRepositionCmdString = "$chart";
        // Two STRING time arguments; the note sets the rules startTime > 0, endTime > 0 and
        // startTime < endTime, so "$chart reposition 10S 20S" fits while "20S 10S" does not.
        Command chartRepositionCmd = new Command(chartRepositionCmdString);
        chartRepositionCmd.setDescription("Sets the chart main view to the specified start and end times");
        chartRepositionCmd.setVersion(2);
        chartRepositionCmd.addNote("Both the start and end times are specified as a time-unit pair; for example: 100mS");
        chartRepositionCmd.addNote("startTime > 0, endTime > 0 and startTime < endTime");
        chartRepositionCmd.setQPSCommand(QPSCommandHandler.chart_reposition());
        chartRepositionCmd.addExample("$chart reposition 10S 20S");
        Argument chartRepositionCmdArg0 = new Argument("startTime", 0, Argument.Type.STRING, null);
        chartRepositionCmdArg0.setDescription("Start time");
        Argument chartRepositionCmdArg1 = new Argument("endTime", 1, Argument.Type.STRING, null);
        chartRepositionCmdArg1.setDescription("End time");
        Arguments chartRepositionCmdArgs = new Arguments();
        chartRepositionCmdArgs.addArgument(chartRepositionCmdArg0);
        chartRepositionCmdArgs.addArgument(chartRepositionCmdArg1);
        chartRepositionCmd.subCmd("reposition").args(chartRepositionCmdArgs);
        commands.addCommand(chartRepositionCmd);

        //DisconnectDevice
        String moduleDisconnectCmdString = "$module";
        // The counterpart of "$module connect"; takes no arguments and is handled by
        // module_disconnect.
        Command moduleDisconnectCmd = new Command(moduleDisconnectCmdString);
        moduleDisconnectCmd.setDescription("Disconnects the current connection");
        moduleDisconnectCmd.setVersion(2);
        moduleDisconnectCmd.addSeeAlso("$connect");
        moduleDisconnectCmd.addSeeAlso("$module connect");
        moduleDisconnectCmd.setQPSCommand(QPSCommandHandler.module_disconnect());
        moduleDisconnectCmd.subCmd("disconnect");
        commands.addCommand(moduleDisconnectCmd);

        //OpenRecording
        String openRecordingCmdString = "$open";
        // The example passes the value as qpsFile="…", using the same name as the argument
        // declared below.
        Command openRecordingCmd = new Command(openRecordingCmdString);
        openRecordingCmd.setDescription("Opens a recording");
        openRecordingCmd.setVersion(2);
        openRecordingCmd.setQPSCommand(QPSCommandHandler.open_recording());
        openRecordingCmd.addExample("$open recording qpsFile=\"C:\\quarch\\recordings\\AC\\AC_Gen_test\\AC_Gen_Test.qps\"");
        Argument openRecordingCmdArg0 = new Argument("qpsFile", 0, Argument.Type.STRING, null);
        openRecordingCmdArg0.setDescription(".qps file");
        Arguments openRecordingCmdArgs = new Arguments();
        openRecordingCmdArgs.addArgument(openRecordingCmdArg0);
        openRecordingCmd.subCmd("recording").args(openRecordingCmdArgs);
        commands.addCommand(openRecordingCmd);

        //CloseQIS
        String qisCloseCmdString = "$qis";
        // Registers "$qis shutdown" as a separate Command beside "$qis status" and "$qis launch",
        // each with its own handler.
        Command qisCloseCmd = new Command(qisCloseCmdString);
        qisCloseCmd.setDescription("Shuts down current QIS instance");
        qisCloseCmd.setVersion(2);
        qisCloseCmd.addSeeAlso("$qis launch");
        qisCloseCmd.setQPSCommand(QPSCommandHandler.qis_close());
        qisCloseCmd.subCmd("shutdown");
        commands.addCommand(qisCloseCmd);

        //OpenNewQisInstance
        String qisOpenCmdString = "$qis";
        // Paired with "$qis shutdown" through the see-also links on both blocks.
        Command qisOpenCmd = new Command(qisOpenCmdString);
        qisOpenCmd.setDescription("Launches new QIS instance");
        qisOpenCmd.setVersion(2);
        qisOpenCmd.addSeeAlso("$qis shutdown");
        qisOpenCmd.setQPSCommand(QPSCommandHandler.qis_open());
        qisOpenCmd.subCmd("launch");
        commands.addCommand(qisOpenCmd);

        //HideQPS
        String qpsHideCmdString = "$qps";
        // "$qps hide" and "$qps show" below share the root token and differ only in subcommand
        // word and handler.
        Command qpsHideCmd = new Command(qpsHideCmdString);
        qpsHideCmd.setDescription("Hides the QPS application");
        qpsHideCmd.setVersion(2);
        qpsHideCmd.addSeeAlso("$qps show");
        qpsHideCmd.setQPSCommand(QPSCommandHandler.qps_hide());
        qpsHideCmd.subCmd("hide");
        commands.addCommand(qpsHideCmd);

        //ShowQPS
        String qpsShowCmdString = "$qps";
        Command qpsShowCmd = new Command(qpsShowCmdString);
        qpsShowCmd.setDescription("Shows the QPS application");
        qpsShowCmd.setVersion(2);
        qpsShowCmd.addSeeAlso("$qps hide");
        qpsShowCmd.setQPSCommand(QPSCommandHandler.qps_show());
        qpsShowCmd.subCmd("show");
        commands.addCommand(qpsShowCmd);

        //GetAnnotations
        String annotationsListCmdString = "$stream";
        // Takes one type argument restricted to "all", "annotations" or "comments", and passed
        // "all" as its fourth constructor value.
        Command annotationsListCmd = new Command(annotationsListCmdString);
        annotationsListCmd.setDescription("Returns a list of all annotations");
        annotationsListCmd.setVersion(2);
        annotationsListCmd.addSeeAlso("$stream annotations table");
        annotationsListCmd.addNote("If the annotation text is empty then \"Annotation ?\" or \"Comment ?\" is used for annotations and comments respectively");
        annotationsListCmd.addNote("Annotations are ordered by time since the start of recording");
        annotationsListCmd.setQPSCommand(QPSCommandHandler.stream_annotations_list());
        Argument annotationsListCmdArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
        annotationsListCmdArg0.setDescription("Specifies the type of annotations. Options: [all, annotations, comments]. The default is \"all\"");
        annotationsListCmdArg0.addAcceptableValues("all", "annotations", "comments");
        Arguments annotationsListCmdArgs = new Arguments();
        annotationsListCmdArgs.addArgument(annotationsListCmdArg0);
        annotationsListCmd.subCmd("annotations").subCmd("list").args(annotationsListCmdArgs);
        commands.addCommand(annotationsListCmd);

        //GetAnnotations_2
        String annotationsTableCmdString = "$stream";
        // Adds a timeFormat argument at index 1 to the list form, limited to "nS", "uS", "mS", "S"
        // or "HMS" and passed "S" as its fourth value.
        Command annotationsTableCmd = new Command(annotationsTableCmdString);
        annotationsTableCmd.setDescription("Returns a table of all annotations");
        annotationsTableCmd.setVersion(2);
        annotationsTableCmd.addSeeAlso("$stream annotations list");
        annotationsTableCmd.addNote("If the annotation text is empty then \"Annotation ?\" or \"Comment ?\" is used for annotations and comments respectively");
        annotationsTableCmd.addNote("Annotations are ordered by time since the start of recording");
        annotationsTableCmd.setQPSCommand(QPSCommandHandler.stream_annotations_table());
        Argument annotationsTableCmdArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
        annotationsTableCmdArg0.setDescription("Specifies the type of annotations. Options: [all, annotations, comments]. The default is \"all\"");
        annotationsTableCmdArg0.addAcceptableValues("all", "annotations", "comments");
        Argument annotationsTableCmdArg1 = new Argument("timeFormat", 1, Argument.Type.STRING, "S");
        annotationsTableCmdArg1.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
        annotationsTableCmdArg1.addAcceptableValues("nS", "uS", "mS", "S", "HMS");
        Arguments annotationsTableCmdArgs = new Arguments();
        annotationsTableCmdArgs.addArgument(annotationsTableCmdArg0);
        annotationsTableCmdArgs.addArgument(annotationsTableCmdArg1);
        annotationsTableCmd.subCmd("annotations").subCmd("table").args(annotationsTableCmdArgs);
        commands.addCommand(annotationsTableCmd);

        //GetStartTime
        String streamStartTimeCmdString = "$stream";
        // The first of three timing queries ("start time", "stop time", "record duration") that
        // share one argument shape: a single timeFormat from the same five units, passed "S".
        Command streamStartTimeCmd = new Command(streamStartTimeCmdString);
        streamStartTimeCmd.setDescription("Returns the time that streaming started");
        streamStartTimeCmd.setVersion(2);
        streamStartTimeCmd.addSeeAlso("$stream stop time");
        streamStartTimeCmd.addSeeAlso("$stream record duration");
        // Per the note, -1 signals that streaming has not started, so callers must check for it
        // before treating the value as a time.
        streamStartTimeCmd.addNote("A value of -1 is returned if streaming has not commenced");
        streamStartTimeCmd.setQPSCommand(QPSCommandHandler.stream_start_time());
        Argument streamStartTimeCmdArg0 = new Argument("timeFormat", 0, Argument.Type.STRING, "S");
        streamStartTimeCmdArg0.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
        streamStartTimeCmdArg0.addAcceptableValues("nS", "uS", "mS", "S", "HMS");
        Arguments streamStartTimeCmdArgs = new Arguments();
        streamStartTimeCmdArgs.addArgument(streamStartTimeCmdArg0);
        streamStartTimeCmd.subCmd("start").subCmd("time").args(streamStartTimeCmdArgs);
        commands.addCommand(streamStartTimeCmd);

        //GetStopTime
        String streamStopTimeCmdString = "$stream";
        // Built the same way as "$stream start time", with the chain "stop time" and the
        // stream_stop_time handler.
        Command streamStopTimeCmd = new Command(streamStopTimeCmdString);
        streamStopTimeCmd.setDescription("Returns the time that streaming stopped");
        streamStopTimeCmd.setVersion(2);
        streamStopTimeCmd.addSeeAlso("$stream start time");
        streamStopTimeCmd.addSeeAlso("$stream record duration");
        streamStopTimeCmd.addNote("A value of -1 is returned if streaming has not commenced");
        streamStopTimeCmd.setQPSCommand(QPSCommandHandler.stream_stop_time());
        Argument streamStopTimeCmdArg0 = new Argument("timeFormat", 0, Argument.Type.STRING, "S");
        streamStopTimeCmdArg0.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
        streamStopTimeCmdArg0.addAcceptableValues("nS", "uS", "mS", "S", "HMS");
        Arguments streamStopTimeCmdArgs = new Arguments();
        streamStopTimeCmdArgs.addArgument(streamStopTimeCmdArg0);
        streamStopTimeCmd.subCmd("stop").subCmd("time").args(streamStopTimeCmdArgs);
        commands.addCommand(streamStopTimeCmd);

        //GetRecordDuration
        String streamRecordDurationCmdString = "$stream";
        // The third timing query, under the chain "record duration", with the same -1 note and
        // argument set as the two before.
        Command streamRecordDurationCmd = new Command(streamRecordDurationCmdString);
        streamRecordDurationCmd.setDescription("Returns the total recording time");
        streamRecordDurationCmd.setVersion(2);
        streamRecordDurationCmd.addSeeAlso("$stream start time");
        streamRecordDurationCmd.addSeeAlso("$stream stop time");
        streamRecordDurationCmd.addNote("A value of -1 is returned if streaming has not commenced");
        streamRecordDurationCmd.setQPSCommand(QPSCommandHandler.stream_record_duration());
        Argument streamRecordDurationCmdArg0 = new Argument("timeFormat", 0, Argument.Type.STRING, "S");
        streamRecordDurationCmdArg0.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
        streamRecordDurationCmdArg0.addAcceptableValues("nS", "uS", "mS", "S", "HMS");
        Arguments streamRecordDurationCmdArgs = new Arguments();
        streamRecordDurationCmdArgs.addArgument(streamRecordDurationCmdArg0);
        streamRecordDurationCmd.subCmd("record").subCmd("duration").args(streamRecordDurationCmdArgs);
        commands.addCommand(streamRecordDurationCmd);

    }

    /**
     * Registers the commands for synthetic channels under "$stream channel": list, table, clear
     * synthetic, add synthetic and remove synthetic, each cross-linked to the others through
     * addSeeAlso.
     */
    private void buildCommandParser_version2_syn_chs() {

        //ListCreatedChannels
        Commands commands = commandParser.getCommands();
        String streamChannelListCmdString = "$stream";
        Command streamChannelListCmd = new Command(streamChannelListCmdString);
        streamChannelListCmd.setDescription("Returns a list of created channels");
        streamChannelListCmd.setVersion(2);
        streamChannelListCmd.addSeeAlso("$stream channel table");
        streamChannelListCmd.addSeeAlso("$stream channel clear synthetic");
        streamChannelListCmd.addSeeAlso("$stream channel add synthetic");
        streamChannelListCmd.addSeeAlso("$stream channel remove synthetic");
        streamChannelListCmd.setQPSCommand(QPSCommandHandler.stream_channel_list());
        // Limits channelType to "all", "user" or "synthetic"; the table block below declares the
        // identical argument.
        Argument streamChannelListCmdArg0 = new Argument("channelType", 0, Argument.Type.STRING, "all");
        streamChannelListCmdArg0.setDescription("Defines the user or synthetic channel.  Options: [all, user, synthetic]. The default is \"all\"");
        streamChannelListCmdArg0.addAcceptableValues("all", "user", "synthetic");
        Arguments streamChannelListCmdArgs = new Arguments();
        streamChannelListCmdArgs.addArgument(streamChannelListCmdArg0);
        streamChannelListCmd.subCmd("channel").subCmd("list").args(streamChannelListCmdArgs);
        commands.addCommand(streamChannelListCmd);

        //ListCreatedChannels_2
        String streamCChannelTableCmdString = "$stream";
        // Same single channelType argument as "$stream channel list", but handled by
        // stream_channel_table.
        Command streamCChannelTableCmd = new Command(streamCChannelTableCmdString);
        streamCChannelTableCmd.setDescription("Returns XML of function definitions");
        streamCChannelTableCmd.setVersion(2);
        streamCChannelTableCmd.addSeeAlso("$stream channel list");
        streamCChannelTableCmd.addSeeAlso("$stream channel clear synthetic");
        streamCChannelTableCmd.addSeeAlso("$stream channel add synthetic");
        streamCChannelTableCmd.addSeeAlso("$stream channel remove synthetic");
        streamCChannelTableCmd.setQPSCommand(QPSCommandHandler.stream_channel_table());
        Argument streamCChannelTableCmdArg0 = new Argument("channelType", 0, Argument.Type.STRING, "all");
        streamCChannelTableCmdArg0.setDescription("Defines the user or synthetic channel.  Options: [all, user, synthetic]. The default is \"all\"");
        streamCChannelTableCmdArg0.addAcceptableValues("all", "user", "synthetic");
        Arguments streamCChannelTableCmdArgs = new Arguments();
        streamCChannelTableCmdArgs.addArgument(streamCChannelTableCmdArg0);
        streamCChannelTableCmd.subCmd("channel").subCmd("table").args(streamCChannelTableCmdArgs);
        commands.addCommand(streamCChannelTableCmd);

        //ClearCreatedChannels
        String streamCreatedChannelsClearCmdString = "$stream";
        // A three-word chain with no arguments, "$stream channel clear synthetic".
        Command streamCreatedChannelsClearCmd = new Command(streamCreatedChannelsClearCmdString);
        streamCreatedChannelsClearCmd.setDescription("Clears all created functions");
        streamCreatedChannelsClearCmd.setVersion(2);
        streamCreatedChannelsClearCmd.addSeeAlso("$stream channel list");
        streamCreatedChannelsClearCmd.addSeeAlso("$stream channel table");
        streamCreatedChannelsClearCmd.addSeeAlso("$stream channel add synthetic");
        streamCreatedChannelsClearCmd.addSeeAlso("$stream channel remove synthetic");
        streamCreatedChannelsClearCmd.setQPSCommand(QPSCommandHandler.stream_channel_clear_synthetic());
        streamCreatedChannelsClearCmd.subCmd("channel").subCmd("clear").subCmd("synthetic");
        commands.addCommand(streamCreatedChannelsClearCmd);

        //CreateChannel
        String streamCreateChannelCmdString = "$stream";
        // Extends the "channel add" chain, also used by "$stream channel add", with a third word,
        // "synthetic", and takes channel and function arguments.
        Command streamCreateChannelCmd = new Command(streamCreateChannelCmdString);
        streamCreateChannelCmd.setDescription("Defines a new channel function");
        streamCreateChannelCmd.setVersion(2);
        streamCreateChannelCmd.addSeeAlso("$stream channel list");
        streamCreateChannelCmd.addSeeAlso("$stream channel table");
        streamCreateChannelCmd.addSeeAlso("$stream channel clear synthetic");
        streamCreateChannelCmd.addSeeAlso("$stream channel remove synthetic");
        streamCreateChannelCmd.setQPSCommand(QPSCommandHandler.stream_channel_add_synthetic());
        // The example passes both values as name="…" pairs using the argument names, and the
        // function value holds spaces and commas inside its quotes.
        streamCreateChannelCmd.addExample("$stream channel add synthetic channel=\"chan(L1_RMS,V)\" function=\"rms(100ms, chan(L1,V))\"");
        Argument streamCreateChannelCmdArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
        streamCreateChannelCmdArg0.setDescription("Defines the synthetic channel");
        Argument streamCreateChannelCmdArg1 = new Argument("function", 1, Argument.Type.STRING, null);
        streamCreateChannelCmdArg1.setDescription("Specifies the synthetic function");
        Arguments streamCreateChannelCmdArgs = new Arguments();
        streamCreateChannelCmdArgs.addArgument(streamCreateChannelCmdArg0);
        streamCreateChannelCmdArgs.addArgument(streamCreateChannelCmdArg1);
        streamCreateChannelCmd.subCmd("channel").subCmd("add").subCmd("synthetic").args(streamCreateChannelCmdArgs);
        commands.addCommand(streamCreateChannelCmd);

        //DeleteChannel
        String streamDeleteChannelCmdString = "$stream";
        // Takes only the channel argument, matching the channel value given to "add synthetic",
        // for example channel="chan(L1_RMS,V)".
        Command streamDeleteChannelCmd = new Command(streamDeleteChannelCmdString);
        streamDeleteChannelCmd.setDescription("Deletes a previously created channel function");
        streamDeleteChannelCmd.setVersion(2);
        streamDeleteChannelCmd.addSeeAlso("$stream channel list");
        streamDeleteChannelCmd.addSeeAlso("$stream channel table");
        streamDeleteChannelCmd.addSeeAlso("$stream channel clear synthetic");
        streamDeleteChannelCmd.addSeeAlso("$stream channel add synthetic");
        streamDeleteChannelCmd.setQPSCommand(QPSCommandHandler.stream_channel_remove_synthetic());
        streamDeleteChannelCmd.addExample("$stream channel remove synthetic channel=\"chan(L1_RMS,V)\"");
        Argument streamDeleteChannelCmdArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
        streamDeleteChannelCmdArg0.setDescription("Specifies the synthetic channel");
        Arguments streamDeleteChannelCmdArgs = new Arguments();
        streamDeleteChannelCmdArgs.addArgument(streamDeleteChannelCmdArg0);
        streamDeleteChannelCmd.subCmd("channel").subCmd("remove").subCmd("synthetic").args(streamDeleteChannelCmdArgs);
        commands.addCommand(streamDeleteChannelCmd);
    }

}
