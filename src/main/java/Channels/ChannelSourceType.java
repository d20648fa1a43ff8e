/*
 * Marks whether a channel belongs to the main data stream or to sparse data.
 */
package Channels;

public enum ChannelSourceType {
  MAINSTREAM,
  SPARSEDATA
}
