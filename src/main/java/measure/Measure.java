package measure;

import java.util.List;

import zenteRix.deviceXML.Feature;
import zenteRix.deviceXML.Features;
import zenteRix.deviceXML.Param;
import zenteRix.deviceXML.ParamList;
import zenteRix.virtualDevice.VirtualDevice;

public class Measure {
    /** Handle onto the virtual device */
    protected VirtualDevice virtualDevice;

    /** Stores the fixture support data. */
    protected FixtureSupport fixtureSupport;

    /** Stores the sample/streaming engine data */
    protected SampleEngine sampleEngine;


    /** Public constructor to generate the measurements */
    public Measure(VirtualDevice virtualDevice, Features measureFeatures){
        this.virtualDevice = virtualDevice;
        // The boolean result is ignored here, so either getter may return null when the device XML
        // lacks that feature.
        buildFromDeviceXML(measureFeatures);
    }

    /**
     * Build the measure data structures from the device XML.
     * @param measureFeatures Measure features read from the device XML.
     * @return true if both the fixture support and the sample engine were found.
     */
    private boolean buildFromDeviceXML(Features measureFeatures){
        fixtureSupport = null;
        sampleEngine = null;
        List<Feature> featureList = measureFeatures.features;
        // If a feature name appears more than once, the last one wins and replaces the earlier
        // object.
        for (Feature feature:featureList) {
            if(feature.getName().equals("FixtureSupport")){
                FixtureSupport.FixtureType fixtureType = FixtureSupport.FixtureType.UNKNOWN;
                List<Param> paramList = feature.getParam();
                for (Param param:paramList) {
                    if(param.getName().equals("FixtureType")){
                        // Later FixtureType params override earlier ones. Without any, the type
                        // stays UNKNOWN.
                        fixtureType = FixtureSupport.FixtureType.makeFixtureType(param.getValue());
                    }
                }
                fixtureSupport = new FixtureSupport(fixtureType);
            }
            if(feature.getName().equals("SampleEngine")){
                SampleEngine.StreamType streamType = SampleEngine.StreamType.UNKNOWN;
                long baseRate = 0;
                List<Param> paramList = feature.getParam();
                for (Param param:paramList) {
                    if(param.getName().equals("StreamType")){
                        streamType = SampleEngine.StreamType.makeStreamType(param.getValue());
                    }
                    if(param.getName().equals("BaseRate")){
                        // Long.parseLong throws NumberFormatException on non-numeric text. A
                        // missing BaseRate leaves 0, which makes baseRateUS return -1.
                        baseRate = Long.parseLong(param.getValue());
                    }
                }
                //  Explicitly take the head of the param list
                List<String> hwAveraging = ((ParamList) feature.getParamList().get(0)).getValueList();
                sampleEngine = new SampleEngine(streamType, baseRate, hwAveraging);
            }
        }

        // False when either feature was not found. The other one is still kept.
        if(fixtureSupport == null || sampleEngine == null ){
            return false;
        }

        return true;
    }


    public VirtualDevice getVirtualDevice() {
        return virtualDevice;
    }

    public FixtureSupport getFixtureSupport() {
        return fixtureSupport;
    }

    public SampleEngine getSampleEngine() {
        return sampleEngine;
    }
}
