package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import devices.ArchiveDeviceInfo;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.stats.CacheStats;

import valdeTor.ValdeTor;

// What a recording written by the program's own writer reads back as: device name, record count,
// sample period, a saved range (records 100 to 199 of 1000), and a deleted live recording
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
	void savedRangeReopensHoldingJustThatRange() throws Exception
	{
		StreamSource source = new StreamSource(new DeviceChannels(), SyntheticRecording.write(tmp, "rec", 1000));
		StreamSourceView view = source.createView(0);
		SourceDetails range = view.getDetails()[0];
		range.firstRecordNumber = 100;
		range.lastRecordNumber = 199;
		File saveDir = new File(tmp, "saved");
		saveDir.mkdirs();
		SaveDataStructList saveDataStructList = new SaveDataStructList();
		saveDataStructList.addSaveDataStruct(new SaveDataStruct(range, saveDir, "saved.qps", null));

		view.saveRangeAs(saveDataStructList);
		for (int i = 0; i < 100 && !saveDataStructList.getComplete(); i++)
		{
			Thread.sleep(50);
		}
		source.shutdown();

		StreamSource saved = new StreamSource(new DeviceChannels(), saveDir.getPath() + File.separator);
		assertEquals(100, saved.getFirstRecordNumber());
		assertEquals(199, saved.getLastRecordNumber());
		assertTrue(new File(saveDir, "saved.qps").exists());
		assertEquals(2 * 100 * 8, Utilities.dirSizeBytes(new File(saveDir, "data000")));	// two channels of 100 doubles
		LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<>();
		DeviceChannels channels = saved.getDeviceChannels();
		saved.createView(0).requestData(new ReadRequestBlock(replyQ, 200, 1.0, channels, 100, 299, BufferDataStats.makeArrayBufferDataStatsMinMax(channels.size()), null));
		SourceDataBuffer_double channel1 = replyQ.poll(10, TimeUnit.SECONDS).get(0).bufferList.get(1);
		assertEquals(100, channel1.getValidDataElementLen());
		assertEquals(1100.0, channel1.getData()[0]);
		assertEquals(1199.0, channel1.getData()[99]);
		saved.shutdown();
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
		for (int i = 0; i < 100 && !CacheStats.getInstance().isInitialised(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(CacheStats.getInstance().isInitialised());
		assertEquals(new File(opened), CacheStats.getInstance().getRecordingDir());
		CacheStats.getInstance().close();
	}
}
