/*
 * States of a stream, from waiting for its header to stopped.
 */
package dataSource;

public enum StreamStates {
    WAITHEADER, HEADERREAD, RUNNING, STOPPING, STOPPED
}
