/*
 * Three outcome codes for a command: OK, FAIL and EXECUTED.
 */
package RenlaTra;

public enum CmdStructResponseCodes {
    OK,
    FAIL,
    EXECUTED
}
