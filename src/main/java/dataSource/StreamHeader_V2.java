/*
 * Builds a stream header, meaning a list of channel records grouped into StreamDataGroup_V2
 * objects, from any of five sources: legacy text lines, an XML block, an older StreamHeader, a
 * binary ByteBuffer, or a folder of .idx index files. Each constructor fills the inherited details
 * list and then registers one or more data groups through addDataGroup. toByteBufferList writes
 * the same binary layout that the ByteBuffer constructor reads. Channel ids come from a static
 * counter, so they stay distinct across every header built in the process.
 */
package dataSource;

import Channels.ChanelDetails;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIndex.StreamFileIndex;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

public class StreamHeader_V2 extends StreamHeaderBase {

        /**
         * Static and only read through getUniqueIdx's post-increment, so ids keep rising across
         * instances and nothing shown resets them.
         */
        private  static int uniqueIdx = 0;

    public StreamHeader_V2(List<String> header) {
        origHeader = header;

        DebugUtil.debugMsgln("");
        DebugUtil.debugMsgln("Source Header:");
        for (String s : header) {
            DebugUtil.debugMsgln(s);
        }

        try {
            // The first three lines hold the version, legacy channel count and average, each read
            // as an integer from the text after the ninth character.
            setVersion(Integer.valueOf(header.get(0).substring(9)));
            setLegacyChannels(Integer.valueOf(header.get(1).substring(8)));
            setAverage(Integer.valueOf(header.get(2).substring(9)));
            // The period is 4 µs times 2 to the power of the average; an average of 3 gives 8 * 4
            // = 32 µs, which is 32000 ns.
            setSamplePeriod_uS((int) Math.pow(2, getAverage()));
            setSamplePeriod_uS(getSamplePeriod_uS() * 4);  // 4us base time
            setSamplePeriod_nS(getSamplePeriod_uS() * 1_000L);

/*
@channels
5v mA VOLT
12v mA VOLT
status NA
time RAW
result RAW
@channels_end
*/
            int idx = 0;
            // If no line starts with @channels, idx ends at header.size(), no channels are added
            // and the header becomes invalid below.
            for( ;idx < header.size() && !header.get(idx).toLowerCase().startsWith("@channels") ;++idx);  // idx at @channels
            
            // This loop starts on the @channels line itself, which splits into one token and so
            // fails the three-token check.
            for(;idx < header.size()  && !header.get(idx).toLowerCase().startsWith("@channels_end") ;++idx)
            {

                String[] parsed = header.get(idx).split(" ");

                // Only lines with exactly three space-separated tokens (name, group, units) are
                // considered, and of those only names 5v, 12v or status match, ignoring case.
                if (parsed.length == 3)
                {
                    String name = parsed[0];
                    String group = parsed[1];
                    String units = parsed[2];
                        if( (name.toLowerCase().equals("status")) || (name.toLowerCase().equals("5v")) || (name.toLowerCase().equals("12v")) )
                    {
                        getDetailsList().add(new ChannelInfoRecord(name, units,group,getUniqueIdx(),ChannelSourceType.MAINSTREAM, true, getSamplePeriod_nS()));  // Only retrieving 5v, 12v and status
                    }
                }
            }

            isValid = getDetailsList().size() > 0;

            // All accepted channels go into a single data group.
            StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), getDetailsList());
            addDataGroup(dataGroup);

        } catch (NumberFormatException e) {
            AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.SEVERE, "Error parsing version/legacy-channels/average");
            isValid = false;
        }
    }

    public StreamHeader_V2(List<String> header, boolean dummyIsXML) {
        origHeader = header;

        DebugUtil.debugMsgln("");
        DebugUtil.debugMsgln("Source Header:");
        if (DebugUtil.isEnableDebug()) {
            for (String s : header) {
                DebugUtil.debugMsgln(s);
            }
        }

        // Collects the lines from the first one starting with "<?xml version" up to, but not
        // including, the first line starting with ">". The lines are joined with no separators.
        StringBuffer xmlStr = new StringBuffer();
        boolean haveXMLStart = false;
        for (String str : header) {
            haveXMLStart |= str.startsWith("<?xml version");
            if (str.startsWith(">")) {
                break;
            }
            if (haveXMLStart) {
                xmlStr.append(str);
            }
        }

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(StreamHeaderBaseData.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            StringReader sr = new StringReader(xmlStr.toString());
            // No DTDs or external entities in the header XML
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(sr);
            this.data = (StreamHeaderBaseData) jaxbUnmarshaller.unmarshal(xsr);

            // Must run before the validity check and the group loop, since it prepares the channel
            // lists and copies the period into samplePeriod_nS.
            postXMLInit();

            this.isValid = getDetailsList().size() > 0;

            ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = data.channelGroupList;
            // Adds one data group per XML channel group, each holding only that group's enabled
            // channels.
            for (int i = 0; i < channelGroupList.size(); i++) {
                StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), channelGroupList.get(i).getDetailsDeviceEnabledList());
                addDataGroup(dataGroup);
            }

        } catch (JAXBException | XMLStreamException e) {
            e.printStackTrace();  // Early firmware or some unknown stream source
            AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.SEVERE, "Is fixture detected?");
            isValid = false;
        }

        StringBuilder errMsg = new StringBuilder();
        // Runs even after a parse failure; isValid is combined with AND, so either failure leaves
        // the header invalid.
        boolean headerOk = validateHeader(errMsg); 
        this.isValid &= headerOk;

        if( !headerOk )
            AppProperties.getInstance().getQPSLogger().logToDefault(this, Level.SEVERE, errMsg.toString());
        
    }

    /**
     * Keys every channel of every group as "[group, name]", including channels that are not
     * enabled. Two channels named 5v in group Voltage, even in different channel groups, fail the
     * check. On success errMsg holds "OK"; on failure it names the first duplicate.
     */
    private boolean validateHeader( StringBuilder errMsg ) 
    {
        errMsg.setLength(0);
        errMsg.append("OK");
        Set<String> chs = new HashSet<>();
        
        ArrayList<StreamHeaderBaseData.ChannelGroup> channelGroupList = data.channelGroupList;
        for (int grpIndex = 0; grpIndex < channelGroupList.size(); grpIndex++)            
        {
            StreamHeaderBaseData.ChannelGroup channelGroup = channelGroupList.get(grpIndex);
            ArrayList<ChannelInfoRecord> grpCIRs = channelGroup.getDetailsFullList();
            
            for (int i = 0; i < grpCIRs.size(); i++) 
            {
                ChannelInfoRecord cir = grpCIRs.get(i);
                String group = cir.getGroup();
                String name = cir.name;
                String ch = "["+group+", "+name+"]";
                if( chs.contains(ch) )
                {
                    errMsg.setLength(0);
                    errMsg.append("Non unique [group, channel] pair detected: ").append(ch);
                    return false;
                }
                chs.add(ch);                
            }
        }
        return true;
    }
    private void postXMLInit() {
        data.postXMLInit();
        setSamplePeriod_nS(data.samplePeriod_nS);
    }

    public StreamHeader_V2(StreamHeader sh) {
        initialiseHeader();

        // Initialise the data header
        setVersion(sh.version);
        setAverage(sh.average);
        setLegacyChannels(sh.channels);
        setSamplePeriod_uS((int) Math.pow(2, getAverage()));
        setSamplePeriod_uS(getSamplePeriod_uS() * 4);  // TODO change header to give base time (i.e. 4us)
        setSamplePeriod_nS(getSamplePeriod_uS() * 1_000L);

        //Also populate the channel details
        for (ChanelDetails cd : sh.detailsList) {
            String group;
            // Units starting with mV (any case) give Voltage, mA gives Current, and anything else
            // gives Status.
            if (cd.channelUnits.toLowerCase().startsWith("mv")) {
                group = "Voltage";
            } else if (cd.channelUnits.toLowerCase().startsWith("ma")) {
                group = "Current";
            } else {
                group = "Status";
            }

            getDetailsList().add(new ChannelInfoRecord(cd.channelName, cd.channelUnits, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true, getSamplePeriod_nS()));
        }

        StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), getDetailsList());
        addDataGroup(dataGroup);
    }
    /**
     * Backs the overridden getSamplePeriod_nS and setSamplePeriod_nS below, so every constructor's
     * period ends up here.
     */
    private long samplePeriod_nS = 0;  // Exposed via get

    /**
     * Reads the layout that toByteBufferList writes: four ints, an entry count, then for each
     * entry a field count followed by that many length-prefixed strings. rewind() makes reading
     * start at byte 0 whatever the buffer's position.
     */
    public StreamHeader_V2(ByteBuffer bb, int outerGroupId) {

        initialiseHeader();

        bb.rewind();

        setVersion(bb.getInt());
        long dashAverage = (long) bb.getInt();  // TODO bit of a hack for mixed domain comms
        long dashChannels = (long) bb.getInt();  // TODO bit of a hack for mixed domain comms
        int dashSamplePeriod = bb.getInt();  // Could be sortedGroupId

        // A version of -1 marks multi-rate. The second and third ints are the low and high halves
        // of the period in ns, and the fourth is the sorted group id. For 5,000,000,000 ns the low
        // int is 0x2A05F200 and the high int is 1.
        if (getVersion() == -1) {
            setSamplePeriod_nS(((dashChannels << 32) + (dashAverage & 0xffffffffL)));  
            setSampleModeString("Multi Rate");
            this.sortedGroupId = dashSamplePeriod;
        } else {
            // In single-rate mode the ints are average, legacy channels and period in µs, and the
            // group id comes from the caller.
            setAverage((int) dashAverage);
            setLegacyChannels((int) dashChannels);
            setSamplePeriod_uS(dashSamplePeriod);  //Actually averagePeriod_uS
            setSamplePeriod_nS(getSamplePeriod_uS() * 1_000L);
            setSampleModeString("Single Rate");
            this.sortedGroupId = outerGroupId;
       }

        int nEntries = bb.getInt();

        for (int i = 0; i < nEntries; ++i) {
            int nFields = bb.getInt();
            String[] fields = new String[nFields];
            for (int j = 0; j < nFields; ++j) {
                fields[j] = bbToString(bb);
            }
            // Each entry's string fields are passed in read order to ChannelInfoRecord, along with
            // the count.
            getDetailsList().add(new ChannelInfoRecord(fields, nFields, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true, getSamplePeriod_nS(), sortedGroupId));  // sortedGroupId set for single group data
        }

        StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod_uS(), getDetailsList());
        addDataGroup(dataGroup);

    }

    private void setSampleModeString( String modeString )
    {
            data.sampleModeString = modeString;        
    }

    /**
     * Each index file contributes only the first data group of its StreamFileIndex. A file that
     * throws IOException adds no group, but its name is still recorded in indexFileNames.
     */
    public StreamHeader_V2(String directoryPath) {
        super();  // Create a new blank one

        File directory = new File(directoryPath);

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".idx");
            }
        };

        // no folder gives no groups, and the caller's index check then fails
        File[] files = Objects.requireNonNullElse(directory.listFiles(filter), new File[0]);
        // group 0 (data000.idx) first: the first group gives the device period
        Arrays.sort(files);

        for (File file : files) {
            String path = file.getPath();
            String fileName = file.getName();
            indexFileNames.add(fileName);
            try {
                StreamFileIndex streamFileIndex = new StreamFileIndex(path);
                this.addDataGroup((StreamDataGroup_V2) streamFileIndex.getDataGroups().get(0));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        initFromDataGroups();
    }

    private String bbToString(ByteBuffer bb) {
        // The string length is a single byte, read before the bytes themselves, matching strToBB's
        // prefix.
        int len = (int) bb.get();

        byte[] byteArray = new byte[len];
        bb.get(byteArray);
        String retVal = new String(byteArray, StandardCharsets.UTF_8);

        return retVal;
    }

    private int getUniqueIdx() {
        return uniqueIdx++;
    }

    /**
     * Clears bbList, fills it with buffers rewound to position 0, and returns their total byte
     * count. That count is 20 for the header plus, for each channel, 4 bytes and then one length
     * byte per field plus the field's characters.
     */
    public int toByteBufferList(List<ByteBuffer> bbList, int outerGroupId) {

        int retVal = -1;
        ArrayList<ChannelInfoRecord> channelDetailsList = getDetailsList(outerGroupId);

        int groupIdFromChannels;
        // With no channels there is no record to read a group id from, so the group's own id is
        // used.
        if (channelDetailsList.isEmpty()) {  // Time channel may be disabled
            groupIdFromChannels = outerGroupId;  // Self referencing
        } else {
            groupIdFromChannels = channelDetailsList.get(0).getSortedGroupId();  // As converted to zero base during postXMLInit
        }

        bbList.clear();
        ByteBuffer bb = ByteBuffer.allocate(5 * Integer.BYTES);  // 5 Integers

        if (isMultiRate()) {
            bb.putInt(-1);  //Reserved for dummy version
            // Uses the per-group period when the array exists, writing the low half first and then
            // the high half, the order the ByteBuffer constructor rebuilds.
            if( data.samplePeriods_nS != null )
            {
                bb.putInt((int) (data.samplePeriods_nS[outerGroupId] & 0xFFFFFFFFL));  // LSB consistency
                bb.putInt((int) (data.samplePeriods_nS[outerGroupId] >> 32));  // MSB
            }
            else {
                bb.putInt((int) (getSamplePeriod_nS() & 0xFFFFFFFFL));  // LSB consistency
                bb.putInt((int) (getSamplePeriod_nS() >> 32));  // MSB
            }
            bb.putInt(groupIdFromChannels);
        } else {
            bb.putInt(getVersion());
            bb.putInt(getAverage());
            bb.putInt(getLegacyChannels());
            bb.putInt(getSamplePeriod_uS());
        }
        bb.putInt(channelDetailsList.size());
        bb.rewind();
        bbList.add(bb);
        retVal = bb.capacity();

        for (ChannelInfoRecord cdr : channelDetailsList) {
            bb = ByteBuffer.allocate(Integer.BYTES);
            // The field count is fixed at 5, in the order group, name, units, usePrefix flag and
            // max T value.
            bb.putInt(5);
            bb.rewind();
            bbList.add(bb);
            retVal += bb.capacity();

            bb = strToBB(cdr.getGroup());
            bbList.add(bb);
            retVal += bb.capacity();

            bb = strToBB(cdr.name);
            bbList.add(bb);
            retVal += bb.capacity();

            bb = strToBB(cdr.getUnits());
            bbList.add(bb);
            retVal += bb.capacity();
            
            bb = strToBB(Boolean.toString(cdr.isUsePrefixStr()));
            bbList.add(bb);
            retVal += bb.capacity();
            
            bb = strToBB(Long.toString(cdr.getMaxTValue()));
            bbList.add(bb);
            retVal += bb.capacity();            
        }

        return retVal;
    }

    /**
     * Writes a one-byte length and then one byte per char, keeping only each char's low eight
     * bits.
     */
    private ByteBuffer strToBB(String s) {
        byte len = (byte) s.length();
        ByteBuffer retVal = ByteBuffer.allocate(len + 1);
        retVal.put(len);
        for (int i = 0; i < len; ++i) {
            retVal.put((byte) s.charAt(i));
        }
        retVal.rewind();
        return retVal;
    }

    @Override
    public long getSamplePeriod_nS() 
    {
        return samplePeriod_nS;
    }

    void setSamplePeriod_nS(long samplePeriod_nS) {
        this.samplePeriod_nS = samplePeriod_nS;
    }
}
