/*
 * Holds the stream header that JAXB reads from XML, and after unmarshalling works out per-group
 * sample periods and group numbering. Rate groups and channel groups come in as two separate
 * lists. postXMLInit pairs them by position, computes each group's period in nanoseconds, sorts
 * the groups shortest period first, and renumbers channels by their sorted position before giving
 * each channel its period. With no rate groups, one period taken from the main period string
 * applies to every channel. Headers built in code use initialise or initFromDataGroups instead of
 * XML.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@XmlRootElement(name = "header")
public class StreamHeaderBaseData {

    /**
     * The element names come from the annotations, so these three fields are filled from
     * legacy-named elements; the channels field, for example, comes from legacyFormat.
     */
    @XmlElement(name = "legacyVersion")
    public int version;
    @XmlElement(name = "legacyAverage")
    public int average;
    @XmlElement(name = "legacyFormat")
    public int channels;
    /**
     * isMultiRate compares this with "Multi Rate" exactly and case-sensitively, so the default and
     * any other text mean single rate.
     */
    @XmlElement(name = "mode")
    public String sampleModeString = "Single Rate";
    /**
     * Set through setDevicePeriod(String), which also parses the number into devicePeriodInt;
     * mainPeriod feeds samplePeriodInt the same way.
     */
    private String devicePeriod = "";
    private String mainPeriod = "";
    @XmlTransient
    public int devicePeriodInt;
    /**
     * The single-rate branch of postXMLInit reads this as microseconds and multiplies it by 1000.
     */
    @XmlTransient
    public long samplePeriodInt;
    /**
     * When this is null or has no groups, postXMLInit takes the single-rate branch.
     */
    @XmlElement(name = "groups")
    public XMLGroupList xmlGroupList;

    /**
     * Timing for one rate group: period_nS is 1e9 / (sampleRateBase × 10^sampleRateExponent),
     * truncated, then multiplied by 2^averagingRate.
     */
    static class Group {

        @XmlElement(name = "groupId")
        public int deviceGroupId;

        /**
         * This is the group's position after sorting by period, and only postXMLInit assigns it.
         */
        @XmlTransient
        public int sortedGroupId;

        public int channelCount;
        public int sampleRateBase;
        public int sampleRateExponent;
        public int averagingRate;
    }

    static class XMLGroupList {

        @XmlElement(name = "group")
        public ArrayList<Group> groupList = new ArrayList<>();
    }

    /**
     * Channels that share one device group; each channel gets groupId as its device group id and
     * the list position after sorting as its sorted group id.
     */
    static class ChannelGroup {

        public int groupId = 0;
        /**
         * Stays -1 until postXMLInit assigns a list position.
         */
        @XmlTransient
        private int sortedGroupId = -1;

        @XmlElement(name = "channel")
        private ArrayList<ChannelInfoRecord> detailsFullList = new ArrayList<>();
        /**
         * Lazy cache of the device-enabled channels. It is built on the first call and is not
         * rebuilt if the full list later changes or is replaced.
         */
        private ArrayList<ChannelInfoRecord> detailsDeviceEnabledList = null;

        /**
         * Writes this group's groupId into every channel; postXMLInit calls this for every group
         * at its end.
         */
        public void setGroupToChannels() {
            for (ChannelInfoRecord cir : getDetailsFullList()) {
                cir.setDeviceGroupId(groupId);
            }
        }

        ArrayList<ChannelInfoRecord> getDetailsFullList() {
            return detailsFullList;
        }

        void setDetailsFullList(ArrayList<ChannelInfoRecord> detailsFullList) {
            this.detailsFullList = detailsFullList;
        }

        ArrayList<ChannelInfoRecord> getDetailsDeviceEnabledList() {
            if (detailsDeviceEnabledList == null) {
                detailsDeviceEnabledList = new ArrayList<>();
                for (ChannelInfoRecord cir : detailsFullList) {
                    if (cir.isDeviceEnabled()) {
                        detailsDeviceEnabledList.add(cir);
                    }
                }
            }
            return detailsDeviceEnabledList;
        }

        public boolean isEmpty() {
            return detailsFullList.isEmpty();
        }

        public int getSortedGroupId() {
            return sortedGroupId;
        }

        public void setSortedGroupId(int sortedGroupId) {
            this.sortedGroupId = sortedGroupId;
        }
    }

    /**
     * Before postXMLInit an entry's index is its device group id; after it, the index is its
     * sorted group id.
     */
    @XmlElement(name = "channels")
    public ArrayList<ChannelGroup> channelGroupList = new ArrayList<>();

    public String getDevicePeriod() {
        return devicePeriod;
    }

    public void setDevicePeriod(String devicePeriod) {
        this.devicePeriod = devicePeriod;
        // Drops the last two characters before parsing, so the value must be an integer followed
        // by a two-character suffix: 1000 plus any two characters gives 1000. Anything shorter
        // than two characters, or non-numeric text, throws.
        String s = devicePeriod.substring(0,devicePeriod.length()-2);
        // Calls the int overload, which only records devicePeriodInt.
        this.setDevicePeriod(Integer.valueOf(s));
    }

    public String getMainPeriod() {
        return mainPeriod;
    }

    public void setMainPeriod(String mainPeriod) {
        this.mainPeriod = mainPeriod;
        // Strips the suffix the same way as setDevicePeriod; the single-rate branch of postXMLInit
        // later reads the number as microseconds.
        String s = mainPeriod.substring(0,mainPeriod.length()-2);
        samplePeriodInt = Integer.valueOf(s);
    }

    @XmlTransient
    protected long[] samplePeriods_nS = null;  // In ns
    @XmlTransient
    protected long samplePeriod_nS = 0;

    /**
     * Finishes an unmarshalled header: it pads channelGroupList up to each group id, derives and
     * sorts the periods, reorders both lists, and numbers the channels. It then pushes the group
     * ids and the matching period into every channel record.
     */
    public void postXMLInit() {

        class GroupSamplePeriodEntry {

            long samplePeriod;
            long deviceGroupId;
            Group group;
            ChannelGroup channelGroup;

            public GroupSamplePeriodEntry(Group group, ChannelGroup channelGroup, long samplePeriod, long deviceGroupId) {
                this.group = group;
                this.channelGroup = channelGroup;
                this.samplePeriod = samplePeriod;
                this.deviceGroupId = deviceGroupId;
            }
        }

        List<GroupSamplePeriodEntry> groupSamplePeriodList = null;

        long samplePeriod_uS = 0;
        if ((xmlGroupList != null) && (xmlGroupList.groupList.size() > 0)) {
            /*
                Sort the xmlGroupList into ascending samplePeriod order, and use that order for the channelGroupList
             */

            for (Group xmlGroup : xmlGroupList.groupList) {  // Prepare for groupIds not zero based
                // Pads so that index gId exists. For example, with one channel group present and
                // XML group ids 0 and 2, an empty group 1 is appended and then a new group is
                // added at index 2.
                int gId = xmlGroup.deviceGroupId;
                if ((gId >= channelGroupList.size()) || (channelGroupList.get(gId) == null)) {
                    ChannelGroup cg = new ChannelGroup();
                    cg.groupId = gId;
                    while (channelGroupList.size() < gId) {  // Fill any skipped group ids
                        ChannelGroup padGroup = new ChannelGroup();
                        padGroup.groupId = channelGroupList.size();
                        channelGroupList.add(padGroup);
                    }
                    channelGroupList.add(gId, cg);
                }
            }

            groupSamplePeriodList = new ArrayList<>();

            // Deal with non-contiguous group ids
            int arraySize = 0;
            // The array must reach the largest id, not the group count: ids 0 and 3 give size 4.
            for (Group group : xmlGroupList.groupList) {  // Calc required array size
                if (group.deviceGroupId > arraySize) {
                    arraySize = group.deviceGroupId;
                }
            }
            arraySize++;  // As zero based
            samplePeriods_nS = new long[arraySize];  // samplePeriods_nS is indexed by deviceGroupId
            int channelGroupIdx = 0;
            // Rate groups are paired with channel groups by list position, not by deviceGroupId.
            for (Group group : xmlGroupList.groupList) {
                double freq = group.sampleRateBase * (Math.pow(10, group.sampleRateExponent));
                // Example: base 4 and exponent 3 give 4000 Hz, so 250_000 ns; an averagingRate of
                // 2 multiplies that by 4, giving 1_000_000 ns.
                long period_nS = (long) (1_000_000_000 / freq);
                long average = (long) Math.pow(2, group.averagingRate);
                long samplePeriodsnS = period_nS * average;
                ChannelGroup channelGroup = channelGroupList.get(channelGroupIdx);
                if (channelGroup.isEmpty()) {  // Don't consider time domain with no channels enabled
                    // This value is also the period that the group's channels receive later.
                    samplePeriodsnS = Long.MAX_VALUE;  // Sorts to the end
                }
                groupSamplePeriodList.add(new GroupSamplePeriodEntry(group, channelGroup, samplePeriodsnS, group.deviceGroupId));
                samplePeriods_nS[group.deviceGroupId] = samplePeriodsnS;
                channelGroupIdx++;
            }

            /*
                Sort in ascending groupSamplePeriodList order
             */
            Collections.sort(groupSamplePeriodList, new Comparator<GroupSamplePeriodEntry>() {
                @Override
                public int compare(GroupSamplePeriodEntry o1, GroupSamplePeriodEntry o2) {
                    // Compares the values rather than subtracting them, because Long.MAX_VALUE
                    // minus a small period would overflow.
                    if (o1.samplePeriod < o2.samplePeriod) {
                        return -1;
                    } else if (o1.samplePeriod > o2.samplePeriod) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // Collections.sort is stable, so groups with equal periods keep their XML order. Array
            // entries at or above the group count keep their device-id values.
            for (int i = 0; i < groupSamplePeriodList.size(); i++) {
                Group group = groupSamplePeriodList.get(i).group;
                group.sortedGroupId = i;
                samplePeriods_nS[group.sortedGroupId] = groupSamplePeriodList.get(i).samplePeriod;  // Reorder similarly
            }

            /*
                Reorder xmlGroupList and channelGroupList regarding any follow on use.
             */
            for (int i = 0; i < xmlGroupList.groupList.size(); i++) {
                // Only the first groupList.size() positions are rewritten; padding groups beyond
                // that stay where they are.
                xmlGroupList.groupList.set(i, groupSamplePeriodList.get(i).group);  // Reorder similarly
                channelGroupList.set(i, groupSamplePeriodList.get(i).channelGroup);
            }
            // Every channel group, padding groups included, is numbered by its final list
            // position.
            for (int i = 0; i < channelGroupList.size(); i++) {
                ChannelGroup cg = channelGroupList.get(i);
                cg.setSortedGroupId(i);
                ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
                for (ChannelInfoRecord cir : detailsList) {
                    cir.setSortedGroupId(i);
                }
            }
            // The shortest period becomes the header period; this is Long.MAX_VALUE if every group
            // is empty.
            samplePeriod_nS = samplePeriods_nS[0];
        } else {
            samplePeriod_uS = samplePeriodInt;
            // Example: a main period of 250 becomes 250_000 ns.
            samplePeriod_nS = samplePeriod_uS * 1_000;
            for (ChannelGroup cg : channelGroupList) {
                ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
                // Single-rate headers keep their XML order, so the sorted id is the same as
                // groupId.
                cg.setSortedGroupId(cg.groupId);
                for (ChannelInfoRecord cir : detailsList) {
                    cir.setDeviceGroupId(cg.groupId);
                    cir.setSortedGroupId(cg.groupId);
                }
            }
        }
        for (ChannelGroup cg : channelGroupList) {

            cg.setGroupToChannels(); // Push group details into individual channels

            ArrayList<ChannelInfoRecord> detailsList = cg.getDetailsFullList();
            for (ChannelInfoRecord cir : detailsList) {
                // The array exists only after the multi-rate branch, so in single rate every
                // channel gets the common period.
                if (samplePeriods_nS != null) {
                    cir.postXMLInit(version, samplePeriods_nS[cir.getSortedGroupId()]);
                } else {
                    cir.postXMLInit(version, samplePeriod_nS);
                }
            }
        }
    }

    public void initialise()
    {
        // Leaves exactly one empty group, so that getDetailsList(0) has a list to fill.
        channelGroupList.clear();
        channelGroupList.add(new ChannelGroup());  // XML interface creates this if detected in XML file
    }

    public ArrayList<ChannelInfoRecord> getDetailsList(int idx) {
        return channelGroupList.get(idx).getDetailsFullList();
    }

    public void setDevicePeriod(int samplePeriod) {
        devicePeriodInt = samplePeriod;
    }

    /**
     * Appends one group per data group, with ids counting from 0 in list order. The channel
     * records themselves are added, not copied, and each one gets its group id.
     */
    public void initFromDataGroups(ArrayList<StreamDataGroup_V2> dataGroups) {

        int groupId = 0;
        for (StreamDataGroup_V2 dg : dataGroups) {
            ChannelGroup channelGroup = new ChannelGroup();
            channelGroupList.add(channelGroup);
            channelGroup.groupId = groupId++;
            for (ChannelInfoRecord cir : dg.detailsList) {
                channelGroup.getDetailsFullList().add(cir);
            }
            channelGroup.setGroupToChannels();
        }
    }

    public boolean isMultiRate()
    {
      return sampleModeString.equals("Multi Rate");
    }
}
