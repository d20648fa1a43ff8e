package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devices.ArchiveDeviceInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.stats.CacheStats;

import valdeTor.ValdeTor;

// What a recording written by the program's own writer reads back as: device name, record count,
// sample period, a whole recording read again at twice the zoom, the chart's reduction of a read that starts within a stripe, and a deleted live recording
class RecordingFilesTest
{
	@TempDir
	File tmp;

	@Test
	void deviceNameReadsBackFromTheQpsFile() throws Exception
	{
		String path = SyntheticRecording.write(tmp, "rec", 10);
		StreamSource streamSource = new StreamSource(new DeviceChannels(), path);

		assertEquals(SyntheticRecording.DEVICE, streamSource.createView(0).getDeviceName());
		assertEquals(SyntheticRecording.DEVICE, new ArchiveDeviceInfo(path).getUserDeviceName());
		streamSource.shutdown();
	}

	@Test
	void recordCountIsTheNumberOfRecordsWritten() throws Exception
	{
		StreamSource streamSource = new StreamSource(new DeviceChannels(), SyntheticRecording.write(tmp, "rec", 1000));

		assertEquals(1000, streamSource.getRwFileSource().getRecordCount());
		streamSource.shutdown();
	}

	@Test
	void streamHeaderGivesTheSamplePeriodInNanoseconds()
	{
		StreamHeader_V2 header = new StreamHeader_V2(SyntheticRecording.HEADER_XML, true);

		assertEquals(4000, header.getSamplePeriod_nS());
		assertEquals(4000, header.getAllDetailsList().get(1).getSampleTime_nS());
	}

	@Test
	void wholeRecordingReadAtTwiceTheZoomAndBackHasEachChannelsRecordsInPlace() throws Exception
	{
		// as the timeline reads it, at its width's zoom: 8 records a stripe, 16 once its width halves, then 8 again once it is wide again
		StreamSource streamSource = new StreamSource(new DeviceChannels(), SyntheticRecording.write(tmp, "rec", 20000));
		DeviceChannels channels = streamSource.getDeviceChannels();
		StreamSourceView view = streamSource.createView(0);
		LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<>();
		for (int width : new int[] { 4000, 2000, 4000 })
		{
			view.requestData(new ReadRequestBlock(replyQ, width, -1, channels, 0, -1, BufferDataStats.makeArrayBufferDataStatsMinMax(channels.size()), null));
			SourceDataBufferList reply = replyQ.poll(60, TimeUnit.SECONDS).get(0);

			// the last stripe's minimum: channel 0 holds i and channel 1 holds 1000 + i at record i
			int zoom = 32000 / width;
			assertEquals(20000 - zoom, reply.bufferList.get(0).getData()[4 * (20000 / zoom - 1) + 1]);
			assertEquals(1000 + 20000 - zoom, reply.bufferList.get(1).getData()[4 * (20000 / zoom - 1) + 1]);
		}
		streamSource.shutdown();
	}

	@Test
	void readStartingTwoRecordsBeforeABandsEndGivesThoseTwoThenWholeAlignedBands() throws Exception
	{
		// the chart's reduction of a read from record 98 at 100 records a stripe, record i holding i
		StreamSource streamSource = new StreamSource(new DeviceChannels(), SyntheticRecording.write(tmp, "rec", 10));
		SourceDataBuffer_double sdb = new SourceDataBuffer_double(98, 300 * 8, 300);
		for (int i = 0; i < 300; i++)
		{
			sdb.getData()[i] = 98 + i;
		}
		FileSource.PixelPerfectReduction ppr = streamSource.getRwFileSource().new PixelPerfectReduction();
		ppr.initialise(sdb, 100, true, new BufferDataStatsMinMax());
		double firstStripeStart = ppr.getNextPPStripe(4000)[0];
		double[] secondStripe = ppr.getNextPPStripe(4000);
		streamSource.shutdown();

		// records 98 and 99, then the band from record 100: its first value and its minimum
		assertEquals(List.of(98.0, 100.0, 100.0), List.of(firstStripeStart, secondStripe[0], secondStripe[1]));
	}

	@Test
	void deletedLiveRecordingLeavesTheOpenedRecordingsStats() throws Exception
	{
		StreamSource live = new StreamSource(new DeviceChannels(), SyntheticRecording.write(tmp, "live", 1000));
		live.createView(0).setDeleteOnClose(true);
		String opened = SyntheticRecording.write(tmp, "opened", 1000);

		// File > Open points the stats cache at the recording, then closes the live window, which deletes its recording
		ValdeTor.readStatsFile(opened);
		live.shutdown();
		for (int i = 0; i < 1200 && !CacheStats.getInstance().isInitialised(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(CacheStats.getInstance().isInitialised());
		assertEquals(new File(opened), CacheStats.getInstance().getRecordingDir());
		CacheStats.getInstance().close();
	}
}
