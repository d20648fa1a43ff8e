package externalInterface.cmdparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import application.ChartWindow;

import dataSource.SourceDataGroupList;
import dataSource.StreamHeader_V2;
import dataSource.SyntheticRecording;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;

// $get custom stats range over a PAM recording with two sample-rate groups (1024uS and 16384uS):
// each group's Start and End are the requested times, also when the script read another recording before its $open recording
class GetCustomStatsRangeTest
{
	@TempDir
	File tmp;

	@Test
	void bothGroupsStartAndEndAtTheRequestedTimes() throws Exception
	{
		StreamHeader_V2 header = new StreamHeader_V2(Arrays.asList("<?xml version=\"1.0\"?>",
				"<header><legacyVersion>3</legacyVersion><mode>Multi Rate</mode><mainPeriod>1024us</mainPeriod><groups>"
						+ "<group><groupId>0</groupId><channelCount>1</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>8</averagingRate></group>"
						+ "<group><groupId>1</groupId><channelCount>1</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>12</averagingRate></group></groups>"
						+ "<channels><groupId>0</groupId><channel><name>12v</name><group>Voltage</group><units>mV</units></channel></channels>"
						+ "<channels><groupId>1</groupId><channel><name>Ext</name><group>dV</group><units>uV</units></channel></channels></header>",
				">"), true);
		// There are 1600 records of 1024uS and 100 of 16384uS, so both groups span 1.6384 S.
		SourceDataGroupList data = SourceDataGroupList.newSourceDataGroupList(header.getGroupList(), 0, new int[] { 1600, 100 }, null);
		// the script read another recording before it opened this one
		QPSCommandHandler handler = new QPSCommandHandler();
		// The first recording has 100000 records; it is queried and then closed, so nothing from
		// it may change the answer for the PAM recording.
		ChartWindow other = ChartWindows.open(SyntheticRecording.write(tmp, "other", 100000));
		handler.execute("$get custom stats range 0.1024 0.2048");
		ChartWindows.close(other);
		String pam = SyntheticRecording.write(tmp, "pam", "TCP::QTL2312-02-001", header, data);
		handler.execute("$open recording qpsFile=" + new File(pam, "pam.qps"));
		ChartWindow win = ChartWindows.open(pam);

		// records 100 to 200 of the 1024uS group
		String[] lines = handler.execute("$get custom stats range 0.1024 0.2048").response.get(0).split("\r\n");
		ChartWindows.close(win);

		// The first data row sits at index 2, with times in uS: 0.1024 S gives 102400.
		String[] row = lines[2].split(",");
		assertEquals(Arrays.asList("102400", "204800"), Arrays.asList(row[0], row[1]));
		// Columns 6 and 7 are the second group's Start and End. 0.1024 S is 6.25 of its 16384uS
		// records, so rounding to that group's records would give different times.
		assertEquals(Arrays.asList("102400", "204800"), Arrays.asList(row[6], row[7]));
	}
}
