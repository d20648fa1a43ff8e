package dataSource.concertina;

public class ConcertinaBucket {

    /**
     * A copy of the pixel perfect stripe:
     * [0] = first reading value
     * [1] = min
     * [2] = max
     * the last element is replaced with the range start.
     */
    public final double[] pprData;
    public final long rangeStart;
    /**
     * Not final, because merging extends a bucket over its neighbour's range.
     */
    public long rangeEnd;

    /**
     * The stripe is copied so the bucket does not share
     * the caller's array.
     *
     * @param rangeStart first record of the range
     * @param rangeEnd last record of the range
     * @param pprStripe the stripe to cache
     */
    public ConcertinaBucket(long rangeStart, long rangeEnd, double[] pprStripe)
    {
        pprData = new double[pprStripe.length];
        for(int i = 0; i < pprStripe.length; i++)
        {
            pprData[i] = pprStripe[i];
        }

        // Overwrites the stripe's last element with rangeStart; for a 4-element stripe this
        // replaces the flag in [3]. The stripe must have at least one element.
        pprData[pprStripe.length - 1] = rangeStart;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
}
