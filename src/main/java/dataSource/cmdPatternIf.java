/*
 * Declares commands for the recording trigger mode and for patterns: adding, deleting and clearing
 * them per channel, dumping, running and stopping them, and reading or setting the external
 * trigger, its edge type and the repeat count. Each returns its result as a string, the dump as an
 * array of strings.
 */
package dataSource;

public interface cmdPatternIf {
    public String cmdGetRecTriggerMode();
    public String cmdPatternAdd(String channel, String patternData);
    public String cmdPatternDelete(String channel, String patStrpNum);
    public String cmdPatternClear(String channel);
    public String[] cmdPatternDump(String patternName);
    public String cmdRunPattern(String patternName);
    public String cmdGetRunPattern();
    public String cmdStopPattern();
    public String cmdGetPatTriggerExt();
    public String cmdSetPatTriggerExt(boolean onOff);
    public String cmdGetPatTriggerExtType();
    public String cmdSetPatTriggerExtType(boolean risingEdge);
    public String cmdGetPatRepeatCount();
    public String cmdSetPatRepeatCount(int repeatMode);

}
