package dataSource.concertina;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsMinMax;
import dataSource.SourceDataBuffer_double;

public class PixelPerfectReduction{

    double[] data;
    int dataLength;
    double reqDataPoints;
    long start;
    int bandIdx;
    int bandOffset;
    private int bandSize;
    private int lowerBandSize;
    private int upperBandSize;

    static final int stripeLength = 4;
    BufferDataStats bufferDataStats = null;
    private int useUpperBandCount;
    private boolean stackUppderBandsToLHS = false;
    private double reqZoom;
    private double zoomTotaliser;
    private int bandSizeTotaliser;

    public PixelPerfectReduction() {
    }
    
    public void initialise(SourceDataBuffer_double sdb, 
                            int bandSize, 
                            boolean normaliseStart, 
                            BufferDataStats bufferDataStats) {
        this.upperBandSize = -1;
        this.lowerBandSize = -1;
        this.bandSize = bandSize;
        commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
    }

    public void initialise(SourceDataBuffer_double sdb,
                            int reqDataLength,
                            double zoom,
                            boolean normaliseStart,
                            BufferDataStats bufferDataStats)
    {
        reqZoom = zoom;
        zoomTotaliser = 0.0;
        bandSizeTotaliser = 0;

        lowerBandSize = (int) Math.floor(zoom);
        upperBandSize = (int) Math.ceil(zoom);

        dataLength = sdb.getValidDataElementLen();
        reqDataPoints = reqDataLength/PixelPerfectReduction.stripeLength;
        if(this.stackUppderBandsToLHS)
        {
            int remainder = (int) (dataLength - reqDataPoints * lowerBandSize);

            if (remainder <= 0) {
                useUpperBandCount = 0;
                bandSize = lowerBandSize;
            } else {

                useUpperBandCount = (int) Math.ceil(
                        (double) remainder / upperBandSize);

                bandSize = upperBandSize;
            }
        }
        else//stack at RHS
        {
            bandSize = lowerBandSize;
        }
        bandOffset = 0;

        commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
    }

    private void commonInit(SourceDataBuffer_double sdb,
                            int bandSize,
                            boolean normaliseStart,
                            BufferDataStats bufferDataStats)
    {
        this.data = sdb.getData();
        this.dataLength = sdb.getValidDataElementLen();
        this.bufferDataStats = bufferDataStats;

        if( sdb.getStartRecNumber() < 0)
            this.start = 0;
        else
            this.start = sdb.getStartRecNumber();

        this.bandOffset = 0;
        if(normaliseStart)
            this.bandIdx = (int)(start % bandSize);
        else
            this.bandIdx = 0;

        localMinMax.clearAll();
    }

    private double[] retVal = new double[stripeLength];
    private final BufferDataStatsMinMax localMinMax = new BufferDataStatsMinMax();

    /**
     * This is the core algorithm that returns a stripe.
     *
     * Each stripe is made up of 4 doubles
     *  [0] = first data element in the band
     *  [1] = min value within the stripe
     *  [2] = max value within the stripe
     *  [3] = a negative flag value
     *
     * For partial data, missing min/max values are filled from
     * the preceding element.
     *
     * If we get to the end of the data then return null.
     *
     * @param sampleTime_nS The timetick within the data buffer being ppr'd
     * @return double[] [0] - first value, [1] - min value, [2] - max value
     *                  [3] - flag as a negative value
     */
    public double[] getNextPPStripe(long sampleTime_nS)
    {
        boolean needGTE_4 = true;

        if (bandOffset + bandIdx >= dataLength) {
            return null;
        }

        bandSize = updateBandSize();

        /**
         * 1. If there are too few data points remaining for a bandIdx
         *      we return the data here and reset the bandIdx to 0 so that we get the
         *      next band on the next call. If the bandIdx is 0 then
         *      we don't have to worry about this.
         */
        if(bandIdx > 0)
        {
            if(bandSize - bandIdx < stripeLength) {
                // the data starts with the first band's last bandSize - bandIdx records
                int firstBandLength = bandSize - bandIdx;
                this.bandIdx = 0;
                getDataLT_4(retVal, firstBandLength);
                bufferDataStats.calcStats(true, data, bandOffset,
                        Integer.min(firstBandLength, dataLength - bandOffset),
                        sampleTime_nS);
                needGTE_4 = false;
                bandOffset += firstBandLength;
            } else{
              needGTE_4 = true;
            }
        }

        /**
         * Either there wasn't a bandIdx or there were more items in the current band
         * so we handle them here.
         */
        if(needGTE_4) {
            int dashBandSize = this.bandSize - this.bandIdx;
            int endOffset = this.bandOffset + dashBandSize;

            // the remaining data is less than a full band

            if (endOffset > this.dataLength) {
                endOffset = dataLength;
            }

            if(endOffset - bandOffset < stripeLength) {
                getDataLT_4(retVal, endOffset - bandOffset);
                bufferDataStats.calcStats(true, data, bandOffset, endOffset - bandOffset, sampleTime_nS);
                bandOffset += (endOffset - bandOffset);
                this.bandIdx = 0;
            }
            else
            {
                retVal[0] = data[bandOffset];
                // preset the flag to a known value
                retVal[3] = -13.0;
                if (retVal[0] == 0.0) {
                    retVal[0] = 0.0;
                }

                localMinMax.clearAll();
                bufferDataStats.calcStats(true, data,
                        bandOffset,
                        Integer.min(endOffset-bandOffset, dashBandSize),
                        sampleTime_nS);

                localMinMax.calcStats(true, data,
                                            bandOffset,
                                            Integer.min(endOffset-bandOffset, dashBandSize),
                                            sampleTime_nS);
                retVal[1] = localMinMax.min;
                retVal[2] = localMinMax.getMax();

                bandOffset += dashBandSize;


                this.bandIdx = 0;
            }
        }

        return retVal;
    }

    private int updateBandSize()
    {
        if(upperBandSize != -1) {
            if (this.stackUppderBandsToLHS) {
                if (useUpperBandCount <= 0) {
                    return lowerBandSize;
                } else {
                    useUpperBandCount--;
                    return upperBandSize;
                }
            } else {
                int retBand = 0;
                if (zoomTotaliser > bandSizeTotaliser) {
                    retBand = upperBandSize;
                } else {
                    retBand = lowerBandSize;
                }

                bandSizeTotaliser += retBand;
                zoomTotaliser += reqZoom;
                return retBand;

            }
        }
        return bandSize;
    }

    private double[] getDataLT_4(double[] retVal, int availableData)
    {

        retVal[1] = Double.MIN_VALUE;
        retVal[2] = Double.MIN_VALUE;
        retVal[3] = Double.MIN_VALUE;

        retVal[0] = data[bandOffset + bandIdx];

        try {
            switch (availableData) {
                case 1: // only the front data is valid
                    retVal[3] = -10.0;
                    break;
                case 2:
                    retVal[2] = data[bandOffset + bandIdx + 1];
                    retVal[3] = -11.0;
                    break;
                case 3:
                    retVal[1] = data[bandOffset + bandIdx + 1];
                    retVal[2] = data[bandOffset + bandIdx + 2];
                    retVal[3] = -12.0;
                    break;
                default:
                    break;
            }
        }
        catch(IndexOutOfBoundsException e)
        {
        }

        // fill unset min/max values from the preceding element
        for(int i = 1; i < retVal.length - 1; i++)
        {
            if (retVal[i] == Double.MIN_VALUE) {
                retVal[i] = retVal[i - 1];
            }
        }

        return retVal;
    }

}
