/*
 * Drives a live device over its own TCP connection by building text commands prefixed with the
 * device identifier and interpreting the replies. Most setters and queries go through
 * do2LineResponseCommand, which expects a two-line reply, retries once when the first line reports
 * a failure, and returns that first line or null. cmdStartStream negotiates the stream header
 * format and starts recording, storing the negotiated version in expectedHeaderVersion.
 * saveHeaderFromCmd later reads that field to build the header, so streaming must be started
 * before a header is saved. Stream headers and stream data are handed back as raw command
 * structures for the caller to parse.
 */
package dataSource;

import IO.QISServerConnectionBlock;
import IO.TCPConnectionNIO;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructUtilities;

import application.userMessages.UserMessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import properties.AppProperties;

public class LiveSource extends Source {
    /**
     * Name for display; the constructor derives it from the device string.
     */
    private String deviceUser;
    /**
     * Device identifier with every lower-case "x" replaced by "?"; it prefixes every command this
     * class sends.
     */
    private final String deviceRaw;
    private String recordingPath;
    private String recordingName;    
    /**
     * Identifiers of modules that cannot stream; cmdStartStream matches them as case-insensitive
     * substrings of deviceRaw.
     */
    private static final String[] calPPMs = {"qtl1455", "qtl1658", "qtl1727", "qtl1730"}; 
    /**
     * Connection owned by this source and closed by shutdown; it is built from the server
     * connection's qisioServer rather than reusing that connection.
     */
    private final TCPConnectionNIO tcpConnection;
    
    public LiveSource(DeviceChannels deviceChannels, QISServerConnectionBlock serverConnection, String device){
        super(deviceChannels);
        // The given connection must be a TCPConnectionNIO, since it is cast to reach its
        // qisioServer; a new connection object is created on that server.
        tcpConnection = new TCPConnectionNIO(((TCPConnectionNIO)serverConnection.connection).qisioServer);
        // The replace is case-sensitive and covers all occurrences, so "ab-x1" becomes "ab-?1"
        // while "X" is left as is.
        deviceRaw = device.replace("x", "?");
        // "QTL" is inserted after each "::" unless the string already contains "QTL"
        // (case-sensitive); for example "A::B" becomes "A::QTLB", while "A::QTLB" is kept
        // unchanged.
        if (device.contains("QTL")){
            setDeviceUser(device);
        }else{
            setDeviceUser(device.replace("::", "::QTL"));
        }
    }
    
    /**
     * Sends cmd and returns the first line only when the reply has exactly two lines, otherwise
     * null. If that line starts with "fail:" in any case, the response is cleared and the same
     * command is sent once more. A two-line retry reply replaces the result; otherwise the
     * original failure line is returned while cmd.response holds the retry's reply. A non-null
     * result can therefore still be a failure line, so callers needing success must check the
     * prefix themselves.
     */
    private String do2LineResponseCommand(CmdStruct cmd){
        String retVal = null;
        tcpConnection.executeCommand(cmd);
        if (cmd.response.size() == 2){
            retVal = cmd.response.get(0);
        }
        if (retVal != null){
            if (retVal.toLowerCase().startsWith("fail:")){

                cmd.response.clear();
                tcpConnection.executeCommand(cmd);                          // Try again once after a failure response
                if (cmd.response.size() == 2){
                    retVal = cmd.response.get(0);
                }
            }
        }
        return retVal;
    }

    /**
     * True only when the reply has at least two lines and the first does not start with "fail:"
     * ignoring case; an empty or one-line reply counts as failure.
     */
    private boolean cmdOk(CmdStruct cmd){
        boolean retVal = false;
        if(cmd.response.size() >= 2){
            if(!cmd.response.get(0).toLowerCase().startsWith("fail:")){
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void shutdown(){   
        // Closes only this source's own connection; the server connection passed to the
        // constructor is not touched here.
        tcpConnection.forceClose();                    
    }  
    
    @Override
    public List<String> queryQisStream(){
        List<String> retVal = null;
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream?";
        tcpConnection.executeCommand(cmd);
        if (cmd.response.size() == 3){
            retVal = cmd.response;
        }
        return retVal;
    }
    
    @Override
    public List<String> getRecStream(){
        List<String> retVal = null;
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec stream?";
        // The whole response list is returned, not only its first line, whenever a line came back,
        // including a failure line after the retry.
        if (do2LineResponseCommand(cmd) != null){
            retVal = cmd.response;
        }
        return retVal;
    }
    
    /**
     * Header format negotiated by cmdStartStream and read by saveHeaderFromCmd; it stays "V2"
     * until a v3 header-mode command is accepted.
     */
    private String expectedHeaderVersion = "V2";
    /**
     * Refuses to stream on modules listed in calPPMs, then asks for the v3 header and falls back
     * to v2 when that is refused or unanswered, and finally sends the record-stream command.
     * Returns true only when that command's first reply line starts with "ok". Failures are
     * reported to the user through an error dialog rather than to the caller.
     */
    @Override
    public boolean cmdStartStream() {
        boolean retVal = false;
        CmdStruct cmd = new CmdStruct();
        List<String> errors = new ArrayList<>();
        // Matching ignores case on both sides, so "QTL1455" inside the identifier disables
        // streaming just as "qtl1455" does.
        boolean moduleCanStream = Arrays.stream(calPPMs).noneMatch(calPPM -> deviceRaw.toLowerCase().contains(calPPM.toLowerCase()));

        if (moduleCanStream) {
            // The struct is reused for several commands, so its response list is cleared before
            // each new command is sent.
            cmd.response.clear();
            cmd.command = deviceRaw + " stream mode header v3";
            if (do2LineResponseCommand(cmd) != null && cmdOk(cmd)) {
                expectedHeaderVersion = "V3";
            } else {
                cmd.response.clear();
                // The v2 request's result is not checked; expectedHeaderVersion becomes "V2"
                // whatever the device answers.
                cmd.command = deviceRaw + " stream mode header v2";
                do2LineResponseCommand(cmd);
                expectedHeaderVersion = "V2";
            }

            cmd.response.clear();

            cmd.command = deviceRaw + " rec stream";
            if (do2LineResponseCommand(cmd) != null) {
                // Case-insensitive "ok" prefix; any other first line, including a failure line
                // left after the retry, is treated as a start error.
                if (cmd.response.get(0).toLowerCase().startsWith("ok")) {
                    retVal = true;
                } else {
                    // A non-null error description switches to the message asking for a fixture;
                    // otherwise the generic message is kept.
                    String[] errorValDes = CmdStructUtilities.errorValueDescription(cmd.response.get(0), true);
                    String userMessage = "Unable to Start Stream";
                    if (errorValDes != null) {
                        userMessage = "Unable to Start Stream.\nPlease ensure a fixture is connected to enable recording.\n";
                    }
                    errors.add(userMessage);
                }
            }else{
                // Reached when the reply to the record-stream command did not have exactly two
                // lines.
                errors.add("Unable to Start Stream, Device Failed to Respond");
            }
        }else{
            // No command is sent at all for a listed module, so neither the header mode nor
            // recording is touched.
            errors.add("Unable to Start Stream, CalPPM does not support Streaming");
        }
        
        if (!errors.isEmpty()){
            // Every path above adds at most one message, so the dialog shows a single reason.
            UserMessageDialog.showError("Stream Error", String.join("\n", errors));
        }
        
        return retVal;
    }
    /**
     * True when a reply line came back and does not start with upper-case "FAIL:"; this prefix
     * check is case-sensitive, whereas cmdOk ignores case.
     */
    @Override
    public boolean cmdStopStream(){
        boolean retVal = false;
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec stop";
        String response = do2LineResponseCommand(cmd);
        if (response != null){
            if (!response.startsWith("FAIL:")){
                retVal = true;
            }
        }
        return retVal;
    }
    /**
     * Same success rule as cmdStopStream, applied to the terminate command.
     */
    @Override
    public boolean cmdTerminateStream(){
        boolean retVal = false;
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec terminate";
        String response = do2LineResponseCommand(cmd);
        if (response != null){
            if (!response.startsWith("FAIL:")){
                retVal = true;
            }
        }
        return retVal;        
    }
    /**
     * Sends the stream query without retry or line-count check and returns the struct so the
     * caller can read every reply line.
     */
    @Override
    public CmdStruct cmdQueryStream(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream?";
        tcpConnection.executeCommand(cmd);
        return cmd;
    }
    /**
     * Same raw pattern as cmdQueryStream for the text stream header; no retry and no check on the
     * reply.
     */
    @Override
    public CmdStruct cmdReadStreamHeader(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream text header";
        tcpConnection.executeCommand(cmd);
        return cmd;
    }
    /**
     * Fetches all binary stream data through executeBulkDataCommand instead of executeCommand and
     * returns the struct unparsed.
     */
    @Override
    public CmdStruct cmdReadStreamData(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream bin all";
        tcpConnection.executeBulkDataCommand(cmd);
        return cmd;
    }
    /**
     * This and the get/set commands below return the first line of a two-line reply, possibly a
     * failure line after one retry, or null; string arguments are appended without checks.
     */
    @Override
    public String cmdSetStreamModePower(String param){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream mode power "+param;
        return do2LineResponseCommand(cmd);
    }
    @Override
    public String cmdGetStreamModePower(){
        CmdStruct cmd = new CmdStruct(); 
        cmd.command = deviceRaw + " stream mode power?";
        return do2LineResponseCommand(cmd);
    }
    @Override
    public String cmdGetAveraging(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec:ave?";
        return do2LineResponseCommand(cmd);
    }
    @Override
    public String cmdSetAveraging(String avg){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec:ave "+avg;
        return do2LineResponseCommand(cmd);     
    }
    @Override
    public String cmdGetRecTriggerMode() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec:trig:mode?"; 
        return do2LineResponseCommand(cmd); 
    }    
    @Override
    public String cmdSetRecTriggerMode(String mode) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec:trig:mode " + mode;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetRecTriggerType() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec:trig:type?";
        return do2LineResponseCommand(cmd);
    }

    @Override
    public String cmdSetRecTriggerType(String type) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " rec:trig:type " + type;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetPatTriggerExt() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " pat:trig:ext?";
        return do2LineResponseCommand(cmd);
    }

    /**
     * true sends "ON", false sends "OFF".
     */
    @Override
    public String cmdSetPatTriggerExt(boolean On) {
        String mode = On?"ON":"OFF";
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " pat:trig:ext " + mode;
        return do2LineResponseCommand(cmd);
    }   
    
    @Override
    public String cmdGetPatTriggerExtType() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " pat:trig:ext:type?";
        return do2LineResponseCommand(cmd);
    }

    /**
     * true sends "EDGE", false sends "LEVEL".
     */
    @Override
    public String cmdSetPatTriggerExtType(boolean edge) {
        String mode = edge?"EDGE":"LEVEL";
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " pat:trig:ext:type " + mode;
        return do2LineResponseCommand(cmd);
    }   
    
    @Override
    public String cmdGetPatRepeatCount() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " pat:rep?";
        return do2LineResponseCommand(cmd);
    }
    
    /**
     * The count is sent in decimal as given, e.g. 5 sends "pat:rep 5" and -1 sends "pat:rep -1".
     */
    @Override
    public String cmdSetPatRepeatCount(int count) {
        String strCount = Integer.toString(count);
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " pat:rep " + strCount;
        return do2LineResponseCommand(cmd);
    }
    
    /**
     * The channel name is inserted as given between "RECord:" and ":ENAble?", with no separator
     * added.
     */
    @Override
    public String cmdGetChannelRecordEnable(String channel) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " RECord:";
        cmd.command += channel;
        cmd.command += ":ENAble?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetChannelRecordEnable(String channel, String option) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " RECord:";
        cmd.command += channel;
        cmd.command += ":ENAble ";
        cmd.command += option;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdPatternAdd(String name, String pattern) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " SIGnal:";
        cmd.command += name;
        cmd.command += ":PATtern:ADD ";
        cmd.command += pattern;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdPatternDelete(String name, String index) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " SIGnal:";
        cmd.command += name;
        cmd.command += ":PATtern:DELete ";
        cmd.command += index;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdPatternClear(String name) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " SIGnal:";
        cmd.command += name;
        cmd.command += ":PATtern:CLEAR";
        return do2LineResponseCommand(cmd);
    }
    
    /**
     * Copies every reply line into an array in order, with no retry and no check on line count or
     * failure prefix; an empty reply gives an empty array.
     */
    @Override
    public String[] cmdPatternDump(String name){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " SIGnal:";
        cmd.command += name;
        cmd.command += ":PATtern:DUMP";
        tcpConnection.executeCommand(cmd);
        String[] retVal = new String[cmd.response.size()];
        int idx = 0;
        for (String s: cmd.response){
            retVal[idx++] = s;
        }
        return retVal;
    }
    
    @Override
    public String cmdRunPattern(String option) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " RUN:PATtern ";
        cmd.command += option;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetRunPattern() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " RUN:PATtern?";
        return do2LineResponseCommand(cmd);
    }
    /**
     * Stops a pattern by sending "end" through the same two-line path that cmdRunPattern uses.
     */
    @Override
    public String cmdStopPattern(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " RUN:PATtern end";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetConfRunTrigMode(String mode) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:run:trig:mode " + mode;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetConfRunTrigMode() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:run:trig:mode?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetConfOutMode(String mode) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:out:mode " + mode;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetConfOutMode() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:out:mode?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetRunPower(String state){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " run:power " + state;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
      public String cmdSetConfOutPortPull(String port, String mode) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:out:" + port + ":pull " + mode;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetConfPortPull(String port) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:out:" + port + ":pull?";
        return do2LineResponseCommand(cmd);
    }

    @Override
    public String cmdGetRunPower() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " run:power?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetConfOutLimit(String channel, String limit) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:out:limit " + channel + " voltage " + limit;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetConfOutLimit(String channel) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:out:limit " + channel + " voltage?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetSignalVoltage(String channel, String voltage) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " sig:" + channel + ":voltage " + voltage;
        return do2LineResponseCommand(cmd);
    }
    @Override
    public String cmdGetSignalVoltage(String channel) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " sig:" + channel + ":voltage?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetTrigOutMode(String mode) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " trig:out:mode " + mode;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetTrigOutMode() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " trig:out:mode?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetTrigOutThresholdCurrent(String name, String value) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " trig:out:thr " + name + " current " + value;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetTrigOutThresholdCurrent(String name) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " trig:out:thr " + name + " current?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdSetTrigOutThresholdPower(String name, String value) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " trig:out:thr " + name + " power " + value;
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetTrigOutThresholdPower(String name) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " trig:out:thr " + name + " power?";
        return do2LineResponseCommand(cmd);
    }
    
    @Override
    public String cmdGetRunInt() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " run:int?";
        return do2LineResponseCommand(cmd);
    }
    
    /**
     * Joins every reply line except those starting with ">", each followed by "\r"; e.g. lines
     * "A", "B", ">" give "A\rB\r". A null or empty response gives "".
     */
    @Override
    public String cmdGetTest(){
        CmdStruct cmd = new CmdStruct();
        String retVal = "";
        cmd.command = deviceRaw + " *tst?";
        tcpConnection.executeCommand(cmd);
        if (cmd.response != null){
            for (String s: cmd.response){
                if (!s.startsWith(">"))
                    retVal += s+"\r";
            }
        }
        return retVal;
    }
    /**
     * Logs the command and its reply at INFO through the application logger only when a reply line
     * came back; the reply, or null, is returned either way.
     */
    @Override
    public String cmdSetFaultReset(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " conf:fault reset";
        String response = do2LineResponseCommand(cmd);

        if(response != null){
            String cmdRep = "Cmd: "+cmd.command+", Res: "+response;
            String methodName = "LiveSource.cmdSetFaultReset()";
            AppProperties.getInstance().getQPSLogger().logToDefault(this, methodName, Level.INFO, cmdRep);
        }
        return response;
    }
    
    /**
     * Picks the header constructor from expectedHeaderVersion: "V2" uses the one-argument form,
     * "V3" the form with true. That field only ever holds "V2" or "V3", so one branch always runs.
     * An invalid header still replaces streamHeader, but initFromHeader runs only for a valid one.
     */
    @Override
    public boolean saveHeaderFromCmd(List<String> header){
        boolean retVal = false;

        if (expectedHeaderVersion.equals("V2")){
            streamHeader = new StreamHeader_V2(header);
        } else if (expectedHeaderVersion.equals("V3")){
            streamHeader = new StreamHeader_V2(header, true);
        }

        retVal = streamHeader.isValid;
        if (retVal){
            initFromHeader();         
        }
        return retVal;
    }   
        
    @Override
    public String cmdSetStreamResample(String resample){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream mode resample "+resample;
        return do2LineResponseCommand(cmd);
    }
    @Override
    public String cmdGetStreamResample(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " stream mode resample?";
        return do2LineResponseCommand(cmd);    
    }    
    /**
     * Same copy-all-lines pattern as cmdPatternDump, applied to the identification query.
     */
    @Override
    public String[] cmdGetIDN(){
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " *idn?";
        tcpConnection.executeCommand(cmd);
        String[] retVal = new String[cmd.response.size()];
        int idx = 0;
        for (String s: cmd.response){
            retVal[idx++] = s;
        }
        return retVal;
    } 
    
    /**
     * Sends the reset, then blocks the calling thread for postRstWaitMillis when positive; zero or
     * negative skips the wait. An interrupt ends the wait early and is logged as a warning.
     */
    private void cmdRst(long postRstWaitMillis) {
        CmdStruct cmd = new CmdStruct();
        cmd.command = deviceRaw + " *RST";
        tcpConnection.executeCommand(cmd);
        if (postRstWaitMillis > 0) {
            try {
                Thread.sleep(postRstWaitMillis);
            } catch (InterruptedException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Interrupted while waiting after *RST");
            }
        }
    }

    public String getDeviceUser() {
        return deviceUser;
    }

    public void setDeviceUser(String deviceUser) {
        this.deviceUser = deviceUser;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    public void setRecordingPath(String recordingPath) {
        this.recordingPath = recordingPath;
    }

    public String getRecordingName() {
        return recordingName;
    }

    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }
    
}
