/*
 * Fills each channel's output buffer with four-value pixel stripes for one pass over a data view,
 * reusing cached stripes where it can. Per-channel bucket caches are kept across calls; each call
 * first clears them for full statistics, drops the group's channels when any is missing, and
 * brings each to the current zoom. The loop then walks the view a stripe at a time: when the first
 * channel's cache holds the range start it skips that data, otherwise it reads a block and reduces
 * each channel with PixelPerfectReduction, caching stripes that cover a whole zoom step.
 * forgetChannel drops a channel's cache.
 */
package dataSource.concertina;

import Channels.ChannelInfoRecord;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DataStreamView;
import dataSource.SourceDataBufferList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import src.com.quarch.utils.DebugUtil;

public class TimelineConcertina {

    /**
     * Kept across calls, so stripes read once can serve later calls at the same or a larger zoom.
     */
    private Map<ChannelInfoRecord, ChannelConcertinaBucketList> concertinaBucketChannelsList =
        new HashMap<ChannelInfoRecord, ChannelConcertinaBucketList>();

    public void doConcertina(ArrayList<ChannelInfoRecord> chanIRList,
                             double zoomLevel,
                             int index,
                             SourceDataBufferList retValSDBL,
                             int pixelStripLength,
                             DataStreamView dataStreamView,
                             int[] validLengths,
                             ArrayList<BufferDataStats> bufferDataStats)
        {

            // Records read per stripe; it is adjusted after each stripe so that the running total
            // follows the zoom.
            int pStripeLength = pixelStripLength;
            double stripeTotaliser = 0, pStripeTotaliser = 0;
            int diskReads = 0, cacheReads = 0;
            int retValIdx = 0;

            long startMain = System.currentTimeMillis();

            PixelPerfectReduction pixelPerfectReduction
                = new PixelPerfectReduction();

            // a cached stripe keeps only its first, min and max values: the mean and RMS of full statistics need every record read again
            if (bufferDataStats.get(0) instanceof BufferDataStatsFull) {
                concertinaBucketChannelsList.clear();
            }
            // a channel new to the group, or one that forgot its stripes, has none to match the group's cached ones: the group is read again
            if (!concertinaBucketChannelsList.keySet().containsAll(chanIRList)) {
                concertinaBucketChannelsList.keySet().removeAll(chanIRList);
            }
            for (ChannelInfoRecord cir : chanIRList) {
                ChannelConcertinaBucketList bucketList = concertinaBucketChannelsList.get(cir);
                if (bucketList == null) {
                    concertinaBucketChannelsList.put(cir, new ChannelConcertinaBucketList());
                    // each channel's cache starts at the read's zoom, so that each is collapsed alike as the zoom grows
                    concertinaBucketChannelsList.get(cir).dealWithZoom(zoomLevel);
                }
                else
                {
                    bucketList.dealWithZoom(zoomLevel);
                }
            }

            // Each pass produces one stripe position for every channel in the group.
            do {
                ChannelConcertinaBucketList groupFirstBucketList = concertinaBucketChannelsList.get(chanIRList.get(0));
                // if there's no first channel bucket list we don't populate anything
                if (groupFirstBucketList == null) {
                    return;
                }

                // Has no effect here after the loop above, since dealWithZoom acts only when the
                // zoom changes.
                groupFirstBucketList.dealWithZoom(zoomLevel);

                long rangeStart = dataStreamView.getNextRangeStart();
                // If we have already indexed that record number in the cache then use the index. Otherwise -
                // the index will be -1 and we won't use it later. We need the index for when we advance, should we use
                // cache again.
                int rangeCacheIndex = dataStreamView.getRangeCacheIndex(groupFirstBucketList, rangeStart);
                // An index beyond the size of the first channel's list is treated as not cached.
                if (groupFirstBucketList != null &&
                    groupFirstBucketList.channelConcertinaBuckets.size() < rangeCacheIndex) {
                    rangeCacheIndex = -1;
                }

                SourceDataBufferList stripe = null;

                if (groupFirstBucketList != null &&
                    rangeCacheIndex != -1) {
                    // On a hit the view is advanced without reading, so stripe stays null for this
                    // pass.
                    dataStreamView.skipBy(pStripeLength);
                    cacheReads++;
                } else {
                    stripe = dataStreamView.getNextBlock(pStripeLength);
                    diskReads++;
                }
                // only fill the output when the stripe is cached or data was read from disk
                if (rangeCacheIndex >= 0 || stripe.getSourceDataBuffer(0).getValidDataElementLen() > 0) {
                    for (int channel = 0; channel < chanIRList.size(); channel++) {
                        try {
                            ChannelInfoRecord channelRef = chanIRList.get(channel);

                            // If we don't have a channelConcertinaBucketList then
                            // create one.
                            if (concertinaBucketChannelsList.containsKey(channelRef) == false) {
                                concertinaBucketChannelsList.put(channelRef, new ChannelConcertinaBucketList());
                            }

                            if (rangeCacheIndex != -1 &&
                                    concertinaBucketChannelsList.get(channelRef).channelConcertinaBuckets.size() > rangeCacheIndex) {
                                // Leaves the channel loop when the stripe would run past the end
                                // of this channel's output array.
                                if (retValIdx + PixelPerfectReduction.stripeLength - 1 > retValSDBL.bufferList.get(channel).getData().length) {
                                    break;
                                }
                                double[] pprStripe = concertinaBucketChannelsList.get(channelRef)
                                        .channelConcertinaBuckets
                                        .get(rangeCacheIndex).pprData;
                                stripeToBufferListData(retValSDBL.bufferList.get(channel).getData(), retValIdx, channel, pprStripe);
                                validLengths[channel] += PixelPerfectReduction.stripeLength;

                            } else {
                                try {
                                    if (stripe != null) {
                                        // On a miss the reduction is reset per channel with the
                                        // whole block as one band, so one getNextPPStripe call
                                        // gives the block's stripe.
                                        pixelPerfectReduction.initialise(stripe.bufferList.get(channel),
                                                pStripeLength,
                                                false,
                                                bufferDataStats.get(channel));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                try {
                                    if (retValIdx + PixelPerfectReduction.stripeLength - 1 > retValSDBL.bufferList.get(channel).getData().length) {
                                        break;
                                    }
                                    double[] pprStripe = pixelPerfectReduction.getNextPPStripe(channelRef.getSampleTime_nS());

                                    stripeToBufferListData(retValSDBL.bufferList.get(channel).getData(),
                                            retValIdx, channel,
                                            pprStripe);

                                    // we must not cache partial pixel width buffers
                                    if (stripe != null && stripe.getSourceDataBuffer(0).getValidDataElementLen() == zoomLevel) {
                                        // A block is cached only when its valid length equals
                                        // zoomLevel, which with zoom 3.0 holds for a block of 3
                                        // records but not for a final block of 2.
                                        concertinaBucketChannelsList.get(channelRef).channelConcertinaBuckets.add(
                                                new ConcertinaBucket(rangeStart, dataStreamView.getNextRangeStart() - 1, pprStripe)
                                        );
                                    }

                                }
                                catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                                }
                                validLengths[channel] += PixelPerfectReduction.stripeLength;
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                        }
                    }

                    // The loop ends once the output index reaches the first buffer's valid data
                    // byte length; the block is returned to its queue before breaking.
                    retValIdx += PixelPerfectReduction.stripeLength;
                    if (retValIdx >= retValSDBL.bufferList.get(0).getValidDataByteLen()) {
                        if (stripe != null) {
                            stripe.returnToQ();
                        }
                        break;
                    }
                }
                // Example: zoom 10.5 starting at 10 reads 10, 10, 11, 11, 11; the += casts back to
                // int, dropping fractions toward zero, so after five stripes 53 records are read
                // against 52.5.
                stripeTotaliser += zoomLevel;
                pStripeTotaliser += pStripeLength;

                pStripeLength += (stripeTotaliser - pStripeTotaliser);
                // Each read takes at least four records.
                if (pStripeLength < PixelPerfectReduction.stripeLength) {
                    pStripeLength = PixelPerfectReduction.stripeLength;
                }

                // The block is returned to its queue after each pass in which one was read.
                if (stripe != null) {
                    stripe.returnToQ();
                }

            } while (!dataStreamView.isEndOfData());

        // Logs the counts of block reads and cache hits and the time taken by the call.
        DebugUtil.devDebugMsgln("Disk Reads: " + diskReads + " Cache Reads: " + cacheReads + " Time (ms): " + (System.currentTimeMillis() - startMain));
    }

    // values logged into a channel change stripes that may be cached: it forgets them
    public void forgetChannel(ChannelInfoRecord cir) {
        // Matches by name and group, ignoring case, so every key for that channel is removed.
        concertinaBucketChannelsList.keySet().removeIf(c -> c.name.equalsIgnoreCase(cir.name) && c.getGroup().equalsIgnoreCase(cir.getGroup()));
    }

    /**
     * Copies the four stripe values into data from dataIdx on; channel is not read.
     */
    private void stripeToBufferListData(double[] data, int dataIdx, int channel, double[] pprStripe) {
        data[dataIdx] = pprStripe[0];
        dataIdx++;
        data[dataIdx] = pprStripe[1];
        dataIdx++;
        data[dataIdx] = pprStripe[2];
        dataIdx++;
        data[dataIdx] = pprStripe[3];
    }
}
