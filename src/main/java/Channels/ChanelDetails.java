/*
 * Plain holder pairing a channel's name and units with an integer identifier.
 */
package Channels;

public class ChanelDetails {
  public int channelIdentifier;
  public String channelName;
  public String channelUnits;

  public ChanelDetails(String nam, String units, int idIdx) {
    channelName = nam;
    channelUnits = units;
    channelIdentifier = idIdx;
  }
}
