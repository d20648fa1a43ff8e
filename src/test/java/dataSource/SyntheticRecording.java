package dataSource;

import norroRen.DeviceInfoBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

// Test fixture: a small recording written by the program's own writer (StreamHeader_V2 from a header XML,
// FileSource in write mode, SourceDataGroupList), as recordings.md "Small synthetic recording" describes.
// One group of two channels sampled every 4uS; channel 0 holds i, channel 1 holds 1000 + i for record i.
public class SyntheticRecording
{
	/**
	 * The device name is passed on with a TCP:: prefix as the raw device name of the recording.
	 */
	public static final String DEVICE = "QTL2312-01-009";

	public static final List<String> HEADER_XML = Arrays.asList(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
			"<header><mode>Single Rate</mode><mainPeriod>4uS</mainPeriod>",
			"<channels><groupId>0</groupId>",
			"<channel><name>5V Current</name><group>5V</group><units>uA</units></channel>",
			"<channel><name>12V Current</name><group>12V</group><units>uA</units></channel>",
			"</channels></header>");

	/**
	 * Write a recording of nRecords records into parentDir/name and return the recording's folder.
	 */
	public static String write(File parentDir, String name, int nRecords) throws Exception
	{
		StreamHeader_V2 header = new StreamHeader_V2(HEADER_XML, true);
		// The buffers are sized to nRecords records of the header's one group, so setValue below
		// stays in range for every i from 0 to nRecords - 1.
		SourceDataGroupList group = SourceDataGroupList.newSourceDataGroupList(header.getGroupList(), 0, new int[] { nRecords }, null);
		for (int i = 0; i < nRecords; i++)
		{
			group.getOuterGroupBufferList()[0].getSourceDataBuffer(0).setValue(i, i);
			group.getOuterGroupBufferList()[0].getSourceDataBuffer(1).setValue(i, 1000 + i);
		}
		// With 4uS records, record i sits at i × 4uS, so 20000 records span 80 mS.
		return write(parentDir, name, "TCP::" + DEVICE, header, group);
	}

	/**
	 * Write the data of the header's groups as a recording of the device (its raw name) into parentDir/name and return the recording's folder.
	 */
	public static String write(File parentDir, String name, String device, StreamHeader_V2 header, SourceDataGroupList data) throws Exception
	{
		// The device info carries the same raw name as the device argument.
		DeviceInfoBase deviceInfo = new DeviceInfoBase()
		{
			{
				setRawDeviceName(device);
			}
		};
		FileSource fs = new FileSource(new DeviceChannels(), false, header, parentDir.getPath(), name, device, deviceInfo);
		fs.writeDataList(data);
		// The data is flushed before the source shuts down, so the folder returned holds every
		// record written above.
		fs.flush();
		fs.shutdown();
		return fs.getFullArchivePath();
	}
}
