/*
 * Keeps one channel's list of concertina buckets in step with the requested zoom level. The first
 * zoom is only recorded. A move to a larger zoom merges neighbouring buckets pairwise, once for
 * each doubling. A move to a smaller zoom empties the list. Each merge replaces the list object,
 * so references to the old list no longer change.
 */
package dataSource.concertina;

import java.util.ArrayList;
import java.util.List;

public class ChannelConcertinaBucketList {

    public List<ConcertinaBucket> channelConcertinaBuckets =
                new ArrayList<ConcertinaBucket>(4096);
    /**
     * -1 marks that no zoom has been seen yet.
     */
    double lastConcertinaZoom = -1;

    protected void dealWithZoom(double reqZoomLevel)
    {

        if(lastConcertinaZoom == -1)
        {
            lastConcertinaZoom = reqZoomLevel;
        }
        else
        {
            if(lastConcertinaZoom != reqZoomLevel)
            {
                collapseConcertinaCache(lastConcertinaZoom, reqZoomLevel);
                lastConcertinaZoom = reqZoomLevel;
            }
        }

    }

    private void collapseConcertinaCache(double lastZoomLevel, double newZoomLevel)
    {
        if(lastZoomLevel >= newZoomLevel)
        {
            // a bucket can't be split into finer ones: they are read again at the new zoom
            channelConcertinaBuckets.clear();
            return;
        }

        // Going from zoom 1 to zoom 3 merges at 1 and at 2, then stops at 4, so the list is halved
        // twice.
        while(lastZoomLevel < newZoomLevel)
        {
            collapseConCacheChannel();
            lastZoomLevel *= 2;
        }

    }

    /**
     * this collapses the cache channel by half.
     */
    private void collapseConCacheChannel()
    {
        ArrayList<ConcertinaBucket> newList = new ArrayList<ConcertinaBucket>(4096);

        // Works on pairs (0,1), (2,3) and so on. Each first bucket is reused in place and widened
        // to end where its partner ends.
        for(int idx = 0; idx < channelConcertinaBuckets.size() - 1; idx+=2)
        {
            ConcertinaBucket cb1 = channelConcertinaBuckets.get(idx);
            ConcertinaBucket cb2 = channelConcertinaBuckets.get(idx + 1);
            newList.add(cb1);
            cb1.rangeEnd = cb2.rangeEnd;
            // Slot 1 holds the minimum and slot 2 the maximum, so the merged bucket keeps the
            // lower minimum and the higher maximum.
            cb1.pprData[1] = Math.min(cb1.pprData[1], cb2.pprData[1]);
            cb1.pprData[2] = Math.max(cb1.pprData[2], cb2.pprData[2]);
            // the last slot holds the range start, which stays the first bucket's
            cb1.pprData[3] = cb1.rangeStart;
        }

        channelConcertinaBuckets = newList;
    }
}
