/*
 * Builds a two-group multi-rate header from XML, fills both groups' buffers, writes them as a
 * recording through SyntheticRecording, then reads the written recording's header again and checks
 * each group's first channel name and sample period.
 */
package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A multi-rate stream (a PAM fixture's two sample-rate groups) is recorded by the program's own writer
// and reopens with both groups, the fast group first, so the recording keeps the fast group's sample period
class MultirateRecordingTest
{
	@TempDir
	File tmp;

	/**
	 * Group 0 has two channels and group 1 has one; the two group entries differ only in
	 * averagingRate.
	 */
	private static final List<String> HEADER_XML = Arrays.asList(
			"<?xml version=\"1.0\"?>",
			"<header><legacyVersion>3</legacyVersion><mode>Multi Rate</mode><mainPeriod>1024us</mainPeriod><groups>"
					+ "<group><groupId>0</groupId><channelCount>2</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>8</averagingRate></group>"
					+ "<group><groupId>1</groupId><channelCount>1</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>12</averagingRate></group></groups>"
					+ "<channels><groupId>0</groupId><channel><name>12v</name><group>Voltage</group><units>mV</units></channel>"
					+ "<channel><name>12v</name><group>Current</group><units>uA</units></channel></channels>"
					+ "<channels><groupId>1</groupId><channel><name>Ext</name><group>dV</group><units>uV</units></channel></channels></header>",
			">");

	@Test
	void bothGroupsReopenWithTheFastGroupsPeriod() throws Exception
	{
		StreamHeader_V2 header = new StreamHeader_V2(HEADER_XML, true);
		// Record counts per group, in group order: 32 records at 1024uS span 32,768uS, as do 2
		// records at 16,384uS, so both groups cover the same time.
		SourceDataGroupList groups = SourceDataGroupList.newSourceDataGroupList(header.getGroupList(), 0, new int[] { 32, 2 }, null);
		for (int i = 0; i < 32; i++)
		{
			// Channel 0 of the fast group ramps from 12000 to 12031, while channel 1 stays
			// constant.
			groups.getOuterGroupBufferList()[0].getSourceDataBuffer(0).setValue(i, 12000 + i);
			groups.getOuterGroupBufferList()[0].getSourceDataBuffer(1).setValue(i, 1500000);
		}
		// The slow group's single channel gets its two records.
		groups.getOuterGroupBufferList()[1].getSourceDataBuffer(0).setValue(0, 20000);
		groups.getOuterGroupBufferList()[1].getSourceDataBuffer(0).setValue(1, 20500);

		// write returns the recording's folder, and this constructor reads the header back from
		// that folder.
		StreamHeader_V2 reopened = new StreamHeader_V2(SyntheticRecording.write(tmp, "pam", "TCP::QTL2312-02-001", header, groups));

		assertEquals(2, reopened.getChannelGroupCount());
		assertEquals("12v", reopened.getDetailsList(0).get(0).getName());
		// 1,024,000 nS is the header's 1024us mainPeriod, and the slow group below expects sixteen
		// times that.
		assertEquals(1_024_000, reopened.getDetailsList(0).get(0).getSampleTime_nS());
		assertEquals("Ext", reopened.getDetailsList(1).get(0).getName());
		assertEquals(16_384_000, reopened.getDetailsList(1).get(0).getSampleTime_nS());
	}
}
