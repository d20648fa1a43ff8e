package csvUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import application.ChartWindow;

import dataSource.DeviceChannels;
import dataSource.StreamSource;
import dataSource.SyntheticRecording;

import externalInterface.cmdparser.QPSCommandHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testSupport.ChartWindows;

// Export of a recording's records to CSV, through a recording written by the program's own writer
// (channel 0 holds i and channel 1 holds 1000 + i at record i, one record every 4uS), and with a user channel through $save csv
class CSVRecordExportTest
{
	@TempDir
	File tmp;

	private StreamSource streamSource;
	private CSVRecordExport export;

	@BeforeEach
	void openRecording() throws Exception
	{
		String path = SyntheticRecording.write(tmp, "rec", 12000);
		streamSource = new StreamSource(new DeviceChannels(), path);
		export = new CSVRecordExport(streamSource, streamSource.getDeviceChannels());
	}

	@AfterEach
	void closeRecording()
	{
		streamSource.shutdown();
	}

	private CSVOptions options(String fileName)
	{
		CSVOptions csvOptions = new CSVOptions();
		csvOptions.csvFile = new File(tmp, fileName);
		csvOptions.forceOneFile = true;
		return csvOptions;
	}

	@Test
	void usesTheDelimiterAndLineTerminatorOfTheOptions() throws Exception
	{
		CSVOptions csvOptions = options("semi.csv");
		csvOptions.delimiter = CSVDelimiters.SEMICOLON;
		csvOptions.lineTerminator = CSVLineTerminators.Lf;

		assertEquals("OK", export.toCSV(csvOptions, 5, 6));

		assertEquals("\"Time nS\";\"5V Current uA\";\"12V Current uA\"\n20000;5;1005\n24000;6;1006\n", Files.readString(new File(tmp, "semi.csv").toPath()));
	}

	@Test
	void splitsIntoIndexedFilesOfAtMostLinesPerFile() throws Exception
	{
		CSVOptions csvOptions = options("part.csv");
		csvOptions.forceOneFile = false;
		csvOptions.linesPerFile = 400;

		assertEquals("OK", export.toCSV(csvOptions, 0, 999));

		assertFalse(new File(tmp, "part.csv").exists());
		List<String> second = Files.readAllLines(new File(tmp, "part2.csv").toPath());
		List<String> third = Files.readAllLines(new File(tmp, "part3.csv").toPath());
		assertEquals(401, Files.readAllLines(new File(tmp, "part1.csv").toPath()).size());
		assertEquals("\"Time nS\",\"5V Current uA\",\"12V Current uA\"", second.get(0));
		assertEquals("1600000,400,1400", second.get(1));
		assertEquals(201, third.size());
		assertEquals("3996000,999,1999", third.get(200));
	}

	@Test
	void forceOneFileIgnoresLinesPerFile() throws Exception
	{
		CSVOptions csvOptions = options("one.csv");
		csvOptions.linesPerFile = 400;

		assertEquals("OK", export.toCSV(csvOptions, 0, 999));

		assertEquals(1001, Files.readAllLines(new File(tmp, "one.csv").toPath()).size());
	}

	@Test
	void leavesDisabledChannelsOut() throws Exception
	{
		streamSource.getDeviceChannels().get(0).setEnabled(false);

		assertEquals("OK", export.toCSV(options("enabled.csv"), 3, 3));

		assertEquals("\"Time nS\",\"12V Current uA\"\r\n12000,1003\r\n", Files.readString(new File(tmp, "enabled.csv").toPath()));
	}

	// $create channel and $log of Temp's values at 8uS and 16uS on a recording's window, then $save csv: the file's lines
	private List<String> saveCsvWithUserValues(String at8uS, String at16uS) throws Exception
	{
		ChartWindow win = ChartWindows.open(SyntheticRecording.write(tmp, "user", 1000));
		QPSCommandHandler handler = new QPSCommandHandler();
		File csv = new File(tmp, "user.csv");
		try
		{
			assertEquals("OK", handler.execute("$create channel Temp User C no").response.get(0));
			assertEquals("OK", handler.execute("$log Temp User e0D00:00:00.000008 " + at8uS).response.get(0));
			assertEquals("OK", handler.execute("$log Temp User e0D00:00:00.000016 " + at16uS).response.get(0));
			assertEquals("OK", handler.execute("$save csv " + csv + " -lALL -cyes -s,").response.get(0));
		}
		finally
		{
			ChartWindows.close(win);
		}
		return Files.readAllLines(csv.toPath());
	}

	// the user channel's values are on the rows of its group's records, as $read gives them
	@Test
	void saveCsvWritesTheUserChannelsValuesOnItsRecordsRows() throws Exception
	{
		List<String> lines = saveCsvWithUserValues("10", "20");

		assertEquals("\"Time nS\",\"5V Current uA\",\"12V Current uA\",\"Temp C\"", lines.get(0));
		assertEquals(List.of("8000,2,1002,10", "12000,3,1003,15", "16000,4,1004,20"), lines.subList(3, 6));
	}

	// a value with a fraction keeps it in the export, as the record rows hold it
	@Test
	void saveCsvKeepsTheFractionOfAValue() throws Exception
	{
		assertEquals(List.of("8000,2,1002,10.25", "12000,3,1003,15.5", "16000,4,1004,20.75"), saveCsvWithUserValues("10.25", "20.75").subList(3, 6));
	}
}
