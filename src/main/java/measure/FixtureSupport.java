/*
 * Holds the fixture type reported for a device, which defaults to UNKNOWN. The nested enum pairs
 * each constant with its text code and turns incoming text back into a constant.
 */
package measure;

public class FixtureSupport {

    /**
     * Enumeration of the fixture types
     */
    public enum FixtureType{
        HD_LEGACY("HD_LEGACY"),
        UNKNOWN("UNKNOWN");

        private final String fixtureType;

        private FixtureType(String fixtureType)
        {
            this.fixtureType = fixtureType;
        }

        public String getFixtureType() {
            return fixtureType;
        }

        public static FixtureType makeFixtureType(String ft){
            FixtureType fixType = UNKNOWN;
            // Only the exact text "HD_LEGACY" matches. Any other text, including a different
            // letter case, gives UNKNOWN, and a null argument throws NullPointerException from the
            // string switch.
            switch (ft){
                case "HD_LEGACY":
                    fixType = HD_LEGACY;
                    break;
                default:
                    break;
            }
            return fixType;
        }
    }

    /** Stores the type of fixture. */
    protected FixtureType fixtureType;

    /**
     * Starting at UNKNOWN rather than null lets callers compare the type without a null check.
     */
    public FixtureSupport(){
        fixtureType = FixtureType.UNKNOWN;
    }

    public FixtureSupport(FixtureType fixtureType){
        this.fixtureType = fixtureType;
    }

    public FixtureType getFixtureType() {
        return fixtureType;
    }

}
