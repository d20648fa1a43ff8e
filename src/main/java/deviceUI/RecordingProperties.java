/*
 * Builds and shows a non-resizable "Recording Properties" window for the recording behind a chart
 * window. It loads the layout from FXML and fills a two-column grid with label/value rows. The
 * constructor runs setup in a fixed order: load the stage and controller, set the grid
 * constraints, wire the Copy and Close buttons, then fill the grid. recordingInfoLines supplies
 * the rows: the recording folder path and size, fields read from the QPS file, per-group stream
 * index figures and per-channel custom data file figures. The grid and the clipboard text both
 * come from that method, so they list the same rows.
 */
package deviceUI;

import Channels.ChannelInfoRecord;

import FileIO.IndexedFileSet;
import FileIO.StreamFileSet;

import FileIndex.StreamFileIndex;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.QPSFile;

import dataSource.FileSource;
import dataSource.StreamSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.Utilities;

public class RecordingProperties {

	private ChartWindowController chartWindowController;

	private RecordingPropertiesController recordingPropertiesController;
	
	private Stage stage;

	public RecordingProperties(ChartWindowController chartWindowController) {		
		// The chart window controller is the starting point for every later lookup of the stream
		// source, so a null is rejected here, before any of those lookups run.
		this.chartWindowController = Objects.requireNonNull(chartWindowController, "chartWindowController must be non-null");
		// Order matters: initialise assigns recordingPropertiesController, and the three calls
		// after it all reach the grid and buttons through that field.
		initialise();
		initialiseGrid();
		addListeners();
		// The grid is filled once, here; show does not refresh it, while the Copy button re-reads
		// everything each time it is pressed.
		recordingPropertiesInfo();
	}

	private void initialise() {
		URL url = getClass().getResource("RecordingPropertiesUI.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader();

		// A default class loader is set only when none exists yet, so FXML class lookups resolve
		// through this class's loader.
		if(FXMLLoader.getDefaultClassLoader()==null){
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		AnchorPane root;
		try {
			// The cast requires the FXML's top element to be an AnchorPane.
			root = (AnchorPane)fxmlLoader.load(url.openStream());
			Scene scene = new Scene(root);

			stage = new Stage();
			stage.setTitle("Recording Properties");
			// The icon path is resolved relative to the AboutDialog class's package.
			stage.getIcons().add(new Image(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
			stage.setScene(scene);
			stage.setResizable(false);
			// Making the primary stage the owner ties this window to the main application window.
			stage.initOwner(Globals.primaryStage);

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The controller instance comes from the FXML's controller declaration; its injected grid
		// and buttons are what every method below works with.
		recordingPropertiesController = (RecordingPropertiesController)fxmlLoader.getController();		
	}
	
	private void initialiseGrid() {
		// Any row constraints from the FXML are replaced by a single 25-pixel constraint, which
		// applies to row 0 only; later rows use default sizing.
		recordingPropertiesController.gpDevice.getRowConstraints().clear();
		recordingPropertiesController.gpDevice.getRowConstraints().add(new RowConstraints(25));

		recordingPropertiesController.gpDevice.getColumnConstraints().clear();
		
		// Splits the width 20/80 between the label column and the value column.
		ColumnConstraints col0Constrants = new ColumnConstraints();
		col0Constrants.setPercentWidth(20);		
		ColumnConstraints col1Constrants = new ColumnConstraints();
		col1Constrants.setPercentWidth(80);				
		
		recordingPropertiesController.gpDevice.getColumnConstraints().add(col0Constrants);
		recordingPropertiesController.gpDevice.getColumnConstraints().add(col1Constrants);
	}
	
	private void addListeners() {		
		recordingPropertiesController.btnCopy.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				copyToClipboard();
			}
		});
		
		recordingPropertiesController.btnClose.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				hide();
			}
		});
	}
	
	/**
	 * Returns two-element {label, value} rows in a fixed order: path, size, device, fixture,
	 * started, stopped, a spacer, an optional device-channel block, another spacer, then an
	 * optional custom-channel block. The QPS-derived values are read from disk on every call.
	 */
	private List<String[]> recordingInfoLines() {
		List<String[]> lines = new ArrayList<>();;
		String recordingPath = recordingPath();
		String sizeOnDisk = sizeOnDisk();
		String device = device();
		String fixture = fixture();
		String started = started();
		String stopped = stopped();
		
		// A null value becomes "" so that the grid and the copied text show a blank value, not the
		// word "null".
		if(device==null) {
			device = "";
		}
		
		if(fixture==null) {
			fixture = "";
		}
				
		if(started==null) {
			started = "";
		}
		
		if(stopped==null) {
			stopped = "";
		}
		
		String recPathLeftLabel = "Recording Path: ";
		String recPathRightLabel = recordingPath;
		String recPathLabels[] = {recPathLeftLabel, recPathRightLabel};
		lines.add(recPathLabels);
		

		String sizeOnDiskLeftLabel = "Size On Disk: ";
		String sizeOnDiskRightLabel = sizeOnDisk;
		String sizeOnDiskLabels[] = {sizeOnDiskLeftLabel, sizeOnDiskRightLabel};
		lines.add(sizeOnDiskLabels);
		

		String deviceLeftLabel = "Device: ";
		String deviceRightLabel = device;
		String deviceLabels[] = {deviceLeftLabel, deviceRightLabel};
		lines.add(deviceLabels);

		String fixtureLeftLabel = "Fixture: ";
		String fixtureRightLabel = fixture;
		String fixtureLabels[] = {fixtureLeftLabel, fixtureRightLabel};
		lines.add(fixtureLabels);
		
		String startedLeftLabel = "Started: ";
		String startedRightLabel = started;
		String startedLabels[] = {startedLeftLabel, startedRightLabel};
		lines.add(startedLabels);
		
		String stoppedLeftLabel = "Stopped: ";
		String stoppedRightLabel = stopped;
		String stoppedLabels[] = {stoppedLeftLabel, stoppedRightLabel};
		lines.add(stoppedLabels);
		
		// A row of single spaces acts as a blank spacer line in both the grid and the clipboard
		// text.
		lines.add(new String[] {" ", " "});

		// Only the text of these Labels is used; the Label objects themselves are never placed in
		// the grid.
		List<Label[]> deviceData = deviceData();

		// The header is added only when at least one indexed file set produced rows.
		if(!deviceData.isEmpty()) {
			
			String deviceDataHeaderLeftLabel = "Device Channels ";
			String deviceDataHeaderRightLabel = " ";
			String deviceDataHeaderLabels[] = {deviceDataHeaderLeftLabel, deviceDataHeaderRightLabel};
			lines.add(deviceDataHeaderLabels);			
			
			for(int i=0; i<deviceData.size(); i++) {
				Label labels[] = deviceData.get(i);
				lines.add(new String[] {labels[0].getText(), labels[1].getText()});
			}
		}

		// This spacer is added even when the device block is empty, so two spacer rows follow
		// "Stopped" in that case.
		lines.add(new String[] {" ", " "});
		
		List<Label[]> sparseData = sparseData();
		
		if(!sparseData.isEmpty()) {
			
			String sparseDataHeaderLeftLabel = "Custom Channels ";
			String sparseDataHeaderRightLabel = " ";
			String sparseDataHeaderLabels[] = {sparseDataHeaderLeftLabel, sparseDataHeaderRightLabel};
			lines.add(sparseDataHeaderLabels);			

			for(int i=0; i<sparseData.size(); i++) {
				Label labels[] = sparseData.get(i);
				lines.add(new String[] {labels[0].getText(), labels[1].getText()});				
			}			
		}
		
		return lines;
	}
	
	private void recordingPropertiesInfo() {

		// Clearing the children first keeps a second fill from stacking new labels on top of old
		// ones.
		recordingPropertiesController.gpDevice.getChildren().clear();

		List<String[]> recordingInfoLines = recordingInfoLines();

		int numRows = recordingPropertiesController.gpDevice.getRowConstraints().size();
		// There is one grid row per info line; for example, with no device or custom channels
		// there are six field rows plus two spacers, so eight rows.
		numRows = recordingInfoLines.size();

		for(int row=0; row<numRows; row++) {
			String lineLabels[] = recordingInfoLines.get(row);			
			// Each cell's text gets a leading space, which sets it off from the grid cell edge.
			Label label0 = new Label(" " +lineLabels[0]);
			Label label1 = new Label(" " + lineLabels[1]);

			recordingPropertiesController.gpDevice.add(label0, 0, row);
			recordingPropertiesController.gpDevice.add(label1, 1, row);				
		}
	}

	public void show() {
		stage.show();
	}

	public void hide() {
		stage.hide();
	}

	/**
	 * Follows the chart controller to its stream source, then to the read/write file source and
	 * its file set, and returns that set's full base directory. The size and QPS lookups all start
	 * from this path.
	 */
	private String recordingPath() {
		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;
		String recPath = streamFileSet.fullBaseDir;
		
		return recPath;
	}
	
	/**
	 * The total byte size of the recording directory is turned into a readable string by
	 * Utilities.readableFileSize.
	 */
	private String sizeOnDisk() {
		String recPath = recordingPath();
		File dir = new File(recPath);
		long recSizeBytes = Utilities.dirSizeBytes(dir);
		String readableFileSize = Utilities.readableFileSize(recSizeBytes, 3);		
		
		return readableFileSize;		
	}
	
	/**
	 * Each QPS field method follows the same steps: locate the QPS file in the recording
	 * directory, pick out the relevant line, then parse the value from it. recordingInfoLines
	 * treats a null result as an empty value.
	 */
	private String device() {
		String recPath = recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		String device = QPSFile.device(QPSFile.qpsFileDeviceLine(qpsFile));
		
		return device;
	}
	
	private String fixture() {
		String recPath = recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		String fixture = QPSFile.fixture(QPSFile.qpsFileFixtureLine(qpsFile));
		
		return fixture;
	}
	
	private String started() {
		String recPath = recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		String started = QPSFile.started(QPSFile.qpsFileStartedLine(qpsFile));
		
		return started;
	}
	
	private String stopped() {
		String recPath = recordingPath();
		File qpsFile = QPSFile.qpsFile(recPath);
		// The "stopped" value is parsed from the QPS file's saved line.
		String stopped = QPSFile.saved(QPSFile.qpsFileSavedLine(qpsFile));
		
		return stopped;
	}

	/**
	 * For each indexed file set, builds seven rows: a group-id heading, channel count, size on
	 * disk, record count, first record number, last record number and a spacer. The data directory
	 * is the index's directory path joined with the index file name.
	 */
	private List<Label[]> deviceData() {
		List<Label[]> infoLabels = new ArrayList<>();
		
		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet fileSet = fileSource.fileSet;
		
		List<IndexedFileSet> indexedFileSets = fileSet.getIndexedFileSets();
		
		for(int i=0; i<indexedFileSets.size(); i++) {
			
			IndexedFileSet indexedFileSet = indexedFileSets.get(i);
			String indexFileName = indexedFileSet.getIndexFileName();
			StreamFileIndex streamFileIndex = indexedFileSet.getStreamFileIndex();
			String dirPath = streamFileIndex.directoryPath;
			File file = new File(dirPath + File.separator + indexFileName);
			int deviceGroupId = streamFileIndex.getGroupId();
			// Every entry listed in the data directory counts as one channel.
			File dataFiles[] = file.listFiles();
			int numChannels = dataFiles.length;
			long dataDirSizeBytes = Utilities.dirSizeBytes(file);
			String readableFileSize = Utilities.readableFileSize(dataDirSizeBytes, 3);			
			Long numRecords = streamFileIndex.getNoRecords();
			long firstRecNo = streamFileIndex.getFirstRecordNumber();
			long lastRecNo = streamFileIndex.getLastRecordNumber();
			
			Label devGroupIdLeftLabel = new Label("Device Group Id " + deviceGroupId);
			Label devGroupIdRighttLabel = new Label(" ");
			
			Label devGroupLabels[] = {devGroupIdLeftLabel, devGroupIdRighttLabel};
			infoLabels.add(devGroupLabels);
			
			Label numChsLeftLabel = new Label("Number Of Channels: ");
			Label numChsRightLabel = new Label(String.valueOf(numChannels));			
			
			Label numChsLabels[] = {numChsLeftLabel, numChsRightLabel};
			infoLabels.add(numChsLabels);
			
			Label sizeLeftLabel = new Label("Size On Disk: ");
			Label sizeRightLabel = new Label(readableFileSize);
			
			Label sizeLabels[] = {sizeLeftLabel, sizeRightLabel};
			infoLabels.add(sizeLabels);
			
			Label noRecsLeftLabel = new Label("Number Of Records: ");
			// getIntegerInstance formats with the locale's digit grouping; for example, 1234567
			// becomes "1,234,567" in an English locale.
			Label noRecsRightLabel = new Label(NumberFormat.getIntegerInstance().format(numRecords));	
			
			Label noRecsLabels[] = {noRecsLeftLabel, noRecsRightLabel};
			infoLabels.add(noRecsLabels);
			
			Label firstRecNoLeftLabel = new Label("First Record Number: ");			
			Label firstRecNoRightLabel = new Label(NumberFormat.getIntegerInstance().format(firstRecNo));
			
			Label firstRecNoLabels[] = {firstRecNoLeftLabel, firstRecNoRightLabel};
			infoLabels.add(firstRecNoLabels);
			
			Label lastRecNoLeftLabel = new Label("Last Record Number: ");			
			Label lastRecNoRightLabel = new Label(NumberFormat.getIntegerInstance().format(lastRecNo));
			
			Label lastRecNoLabels[] = {lastRecNoLeftLabel, lastRecNoRightLabel};
			infoLabels.add(lastRecNoLabels);
			
			infoLabels.add(new Label[] {new Label(" "), new Label(" ")});
		}
		
		return infoLabels;
	}
	
	/**
	 * The custom channels come from the file source's own stream file index, not from the indexed
	 * file sets used by deviceData. Each channel yields four rows: name, size, record count and a
	 * spacer.
	 */
	private List<Label[]> sparseData() {
		List<Label[]> infoLabels = new ArrayList<>();

		StreamSource streamSource = chartWindowController.getStreamSource();
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileIndex streamFileIndex = fileSource.getStreamFileIndex();		
		List<SparseDataInFile> sparseDataList = streamFileIndex.getSparseDataList();		
		
		for(int i=0; i<sparseDataList.size(); i++) {
			
			SparseDataInFile sparseDataInFile = sparseDataList.get(i);
			ChannelInfoRecord cir = sparseDataInFile.getChannelInfoRecord();
			
			String baseDir = sparseDataInFile.getFileBaseDir();
			String fileName = sparseDataInFile.fileName();
			File file = new File(baseDir + File.separator + fileName);

			long fileSizeBytes = file.length();
			String readableFileSize = Utilities.readableFileSize(fileSizeBytes, 3);
			// The count treats the first 16 bytes as a header and each record as 16 bytes; a
			// 176-byte file gives (176-16)/16 = 10. A zero-length or missing file has length 0 and
			// gives (0-16)/16 = -1.
			long numRecords = (fileSizeBytes - 16) / 16;

			Label cirLeftLabel = new Label("Channel: ");
			// The channel is shown as its group, then " ~ ", then its name.
			Label cirRightLabel = new Label(cir.getGroup() + " ~ " + cir.name);
			
			Label cirLabels[] = {cirLeftLabel, cirRightLabel};
			infoLabels.add(cirLabels);
			
			Label sizeLeftLabel = new Label("Size On Disk: ");
			Label sizeRightLabel = new Label(readableFileSize);
			
			Label sizeLabels[] = {sizeLeftLabel, sizeRightLabel};
			infoLabels.add(sizeLabels);
			
			Label noRecsLeftLabel = new Label("Number Of Records: ");
			Label noRecsRightLabel = new Label(NumberFormat.getIntegerInstance().format(numRecords));	
			
			Label noRecsLabels[] = {noRecsLeftLabel, noRecsRightLabel};
			infoLabels.add(noRecsLabels);

			infoLabels.add(new Label[] {new Label(" "), new Label(" ")});
		}
		
		return infoLabels;
	}
		

	/**
	 * Builds plain text from a title line followed by each row. Each row's label is passed through
	 * Utilities.fixedLengthString with width 25, then the value is appended. The result is put on
	 * the system clipboard as a plain string.
	 */
	private void copyToClipboard() {
		
		List<String> lines = new ArrayList<>();		
		lines.add("Recording Properties\n\n");
		
		List<String[]> infoLines = recordingInfoLines();
		
		for(int i=0; i<infoLines.size(); i++) {
			
			String infoLine[] = infoLines.get(i);
			lines.add(Utilities.fixedLengthString(infoLine[0], 25, false));
			lines.add(infoLine[1]);
			
			// A newline goes between rows but not after the last one, so the copied text has no
			// trailing line break.
			if(i!=infoLines.size()-1) {
				lines.add("\n");
			}
		}		
		
		// Each piece already carries its own separators, so the pieces are joined with an empty
		// delimiter.
		String linesStr = String.join("", lines);
		
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(linesStr);
		clipboard.setContent(content);
	}
}
