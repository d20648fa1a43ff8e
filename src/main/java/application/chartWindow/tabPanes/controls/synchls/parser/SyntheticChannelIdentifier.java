/*
 * A plain holder for a channel name and group; both are null until assigned.
 */
package application.chartWindow.tabPanes.controls.synchls.parser;

public class SyntheticChannelIdentifier {
    public String channelName;
    public String channelGroup;

    public SyntheticChannelIdentifier() {
    }
}
