package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElraVio.FXChart2d;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferList;
import dataSource.StreamSource;
import dataSource.SyntheticRecording;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quataLio.StatsDataView;

import src.com.quarch.utils.stats.CacheStats;

import testSupport.FXThread;
import testSupport.LiveModule;

import valdeTor.ValdeTor;

// Record and Stop in the chart window of a live module record its stream: each supply's voltage and the current of its
// fixed load (the stand-in's 10, 10 and 12 ohm), from the first record on, and a short one is drawn across the main chart; its stats are its own after a recording was opened, and the window's annotations go with its recording
class LiveRecordingTest extends LiveModule
{
	// whether the stream of the chart window on view is running (a test may open the module's window again)
	private static boolean running()
	{
		// This reads Globals, so it follows whichever module window is current.
		return Globals.streamingInterfaceClass.getIsStreamRunningProperty().get();
	}

	// Record for 2 s with the power on, then Stop
	private static void record() throws Exception
	{
		record(() -> Thread.sleep(2000));
	}

	// Record with the power on, do the work while the stream runs, then Stop
	private static void record(FXThread.Task whileRunning) throws Exception
	{
		// The power is turned on before recording, so the supplies carry their voltages from the
		// first record.
		assertEquals("OK", LiveModule.reply("run:power up", "OK"));
		ToggleButton record = Globals.chartWindowGardaNix.getBtnStartStop().getButton();
		// The same toggle both starts and stops the stream.
		FXThread.run(record::fire);
		// fire only asks for the stream; this wait sees it actually running.
		assertTrue(FXThread.waitFor(() -> running()));
		whileRunning.run();
		FXThread.run(record::fire);
		assertTrue(FXThread.waitFor(() -> !running()));
	}

	@Test
	void recordsTheSuppliesOnTheirLoads() throws Exception
	{
		record();

		// The finished recording's files are opened as a second source, separate from the window's
		// live one.
		StreamSource recording = new StreamSource(new DeviceChannels(), Globals.chartWindowGardaNix.getStreamSource().getLiveFileBasePath());
		DeviceChannels channels = recording.getDeviceChannels();
		// Over 200 records are needed, so that records 0 to 199 can all be read.
		assertTrue(recording.getRwFileSource().getRecordCount() > 200);
		LinkedBlockingQueue<GroupedSourceDataBufferLists> replyQ = new LinkedBlockingQueue<>();
		recording.createView(0).requestData(new ReadRequestBlock(replyQ, 200, 1.0, channels, 0, 199, BufferDataStats.makeArrayBufferDataStatsMinMax(channels.size()), null));
		// This waits up to 60 s for the reply; get(0) is its first group.
		SourceDataBufferList buffers = replyQ.poll(60, TimeUnit.SECONDS).get(0);
		Map<String, Double> voltsMv = Map.of("3v3", 3300.0, "5v", 5000.0, "12v", 12000.0);
		Map<String, Double> loadOhm = Map.of("3v3", 10.0, "5v", 10.0, "12v", 12.0);
		for (int i = 0; i < channels.size(); i++)
		{
			String supply = channels.get(i).getName();
			String group = channels.get(i).getGroup();
			// Power channels are skipped; every group other than Voltage is checked as the load's
			// current.
			if (!group.equals("Power"))
			{
				// Current in µA is mV * 1000 / ohm, for example 5000 * 1000 / 10 = 500000 for 5v
				// and 12000 * 1000 / 12 = 1000000 for 12v.
				double expected = group.equals("Voltage") ? voltsMv.get(supply) : voltsMv.get(supply) * 1000 / loadOhm.get(supply);
				// The value is checked at records 0 and 199, so it must hold from the first record
				// on.
				assertEquals(expected, buffers.bufferList.get(i).getData()[0], supply + " " + group);
				assertEquals(expected, buffers.bufferList.get(i).getData()[199], supply + " " + group);
			}
		}
		// This shuts the second source opened on the recording's files.
		recording.shutdown();
	}

	// a recording with fewer records than the main chart has pixels is drawn across it, so that each x is the record at its time
	@Test
	void shortRecordingIsDrawnAcrossTheMainChart() throws Exception
	{
		// at 8k averaging (33 ms a record), stopped once 100 records are drawn, the stream is shorter than the chart is wide on a slow machine too
		FXChart2d main = cwc.getMainChart2dCanvas();
		assertEquals("OK", LiveModule.reply("record:averaging 8k", "OK"));
		try
		{
			// Recording stops once over 100 records are drawn, about 3.3 s at 33 ms a record.
			record(() -> assertTrue(FXThread.waitFor(() -> main.getMaxXRecNo() > 100)));
		}
		finally
		{
			// Setting averaging back in finally lets later tests record at 1k averaging even if
			// this one fails.
			LiveModule.reply("record:averaging 1k", "OK");
		}

		// three quarters across the chart is three quarters of the stream, once the chart has drawn the records it holds
		assertTrue(FXThread.waitFor(() -> (main.getMaxXRecNo() > 100) && (Math.abs(main.getMaxXRecNo() * 3 / 4 - main.xToRecNumber(main.getDataAreaWidth() * 3 / 4)) <= main.getMaxXRecNo() / 50)));
	}

	// an annotation added after Stop is saved with the recording when the connection screen's module is chosen again
	@Test
	void annotationAddedAfterStopIsSavedWithTheRecording(@TempDir File dir) throws Exception
	{
		QPSCommandHandler handler = new QPSCommandHandler();
		String recording = new File(dir, "rec").getPath();
		// This streams into a folder of the test's own, and the reply starts with OK.
		assertTrue(handler.execute("$start stream " + recording).response.get(0).startsWith("OK"));
		// The stream runs for about a second before it is stopped.
		Thread.sleep(1000);
		handler.execute("$stop stream");
		assertTrue(FXThread.waitFor(() -> !running()));
		FXThread.run(() -> {
			Globals.annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 10, -1, "after stop"));
			// Setting the same device again and checking the connection data does what choosing
			// the module again on the connection screen does.
			Globals.chartWindowGardaNix.setConnectedDevice(Globals.chartWindowGardaNix.getConnectedDevice());
			Globals.qpsMainController.checkCCSData();
		});

		// The annotations file in the recording folder must hold the annotation added after Stop.
		assertTrue(Files.readString(Path.of(recording, Annotations.annotationFileName)).contains("after stop"));
	}

	// File > New clears the connection screen; closed after its Open Recording… opened a recording, it opens no module again
	@Test
	void connectionScreenClosedWithoutAModuleOpensNone() throws Exception
	{
		Object window = FXThread.call(() -> Globals.chartWindowClass);
		FXThread.run(() -> {
			// This clears the connection screen's data, as File > New does.
			qpsMainData.ccsData.clear();
			Globals.qpsMainController.checkCCSData();
		});

		// Getting the same window object back means no module window was opened again.
		assertSame(window, FXThread.call(() -> Globals.chartWindowClass));
	}

	@Test
	void statsAfterAnOpenedRecordingAreTheStreamsOwn(@TempDir File dir) throws Exception
	{
		// File > Open points the stats cache at the recording it opens
		ValdeTor.readStatsFile(SyntheticRecording.write(dir, "opened", 1000));
		// The opened recording's stats are in place first, so the check below shows that the
		// stream does not take them over.
		assertTrue(FXThread.waitFor(() -> CacheStats.getInstance().isInitialised()));
		record();

		// the Statistics Grid's stats of the stream's first 200 records
		StreamSource live = Globals.chartWindowGardaNix.getStreamSource();
		SourceDataBufferList stats = FXThread.call(() -> new StatsDataView(live).groupedSourceDataBufferLists(0, 199)).get(0);
		// This finds the index of the 12v Voltage channel in the stream's channel list.
		int v12 = live.getDeviceChannels().indexOf(live.getDeviceChannels().getByGroupAndName("Voltage", "12v"));
		// 12v reads 12000 mV on every record, so the mean of records 0 to 199 is exactly 12000.
		assertEquals(12000.0, ((BufferDataStatsFull) stats.bufferList.get(v12).bufferDataStats).getMean());
	}

	// Two "$stop stream" sent at once: the first stops the recording, the second finds no stream running and starts none
	@Test
	void secondQuickStopFindsNoStreamRunning() throws Exception
	{
		QPSCommandHandler handler = new QPSCommandHandler();
		// The stream is started with the record toggle itself, without powering up first.
		FXThread.run(Globals.chartWindowGardaNix.getBtnStartStop().getButton()::fire);
		assertTrue(FXThread.waitFor(() -> running()));
		// The first stop replies OK and then the ">" prompt.
		assertEquals(List.of("OK", ">"), handler.execute("$stop stream").response);
		// The second stop finds no stream running and fails with the error text, followed by the
		// prompt.
		assertEquals(List.of("Fail: Command did not process correctly\r\nStream not running", ">"), handler.execute("$stop stream").response);
		assertTrue(FXThread.waitFor(() -> !running()));
		// Waiting 2 s shows that no stream starts up again after the second stop.
		Thread.sleep(2000);
		assertFalse(FXThread.call(() -> running()));
	}
}
