package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.StreamSource;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testSupport.FXThread;
import testSupport.LiveModule;

// Record and Stop in the chart window of a live module record its stream: each supply's voltage and the current of its
// fixed load (the stand-in's 10, 10 and 12 ohm), from the first record on
class LiveRecordingTest
{
	private static ChartWindowController cwc;

	@BeforeAll
	static void open() throws Exception
	{
		cwc = LiveModule.open();
	}

	@AfterAll
	static void close() throws Exception
	{
		LiveModule.close();
	}

	@Test
	void recordsTheSuppliesOnTheirLoads() throws Exception
	{
		assertEquals("OK", LiveModule.reply("run:power up", "OK"));
		ToggleButton record = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
		FXThread.run(record::fire);
		assertTrue(FXThread.waitFor(() -> cwc.getisStreamRunning().get()));
		Thread.sleep(2000);
		FXThread.run(record::fire);
		assertTrue(FXThread.waitFor(() -> !cwc.getisStreamRunning().get()));

		StreamSource recording = new StreamSource(new DeviceChannels(), Globals.chartWindowGardaNix.getStreamSource().getLiveFileBasePath());
		DeviceChannels channels = recording.getDeviceChannels();
		assertTrue(recording.getRwFileSource().getRecordCount() > 200);
		LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<>();
		recording.createView(0).requestData(new ReadRequestBlock(replyQ, 200, 1.0, channels, 0, 199, BufferDataStats.makeArrayBufferDataStatsMinMax(channels.size()), null));
		SourceDataBufferList buffers = replyQ.poll(10, TimeUnit.SECONDS).get(0);
		Map<String, Double> voltsMv = Map.of("3v3", 3300.0, "5v", 5000.0, "12v", 12000.0);
		Map<String, Double> loadOhm = Map.of("3v3", 10.0, "5v", 10.0, "12v", 12.0);
		for (int i = 0; i < channels.size(); i++)
		{
			String supply = channels.get(i).getName();
			String group = channels.get(i).getGroup();
			if (!group.equals("Power"))
			{
				double expected = group.equals("Voltage") ? voltsMv.get(supply) : voltsMv.get(supply) * 1000 / loadOhm.get(supply);
				assertEquals(expected, buffers.bufferList.get(i).getData()[0], supply + " " + group);
				assertEquals(expected, buffers.bufferList.get(i).getData()[199], supply + " " + group);
			}
		}
		recording.shutdown();
	}
}
