package application;

import ElraVio.FXChart2d;

import BrireBex.ChartChannelsDetailView;

import application.chartWindow.tabPanes.ChartWindowTabPaneController;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import properties.AppProperties;

import src.com.quarch.utils.Utilities;

/**
 * Captures parts of the chart window as images and writes them as PNG or another ImageIO format.
 * The target is either a file the user picks or a path built from an archive location.
 */
public final class Snapshot
{
	private ChartWindowController chartWindowController;

	public Snapshot(ChartWindowController chartWindowController)
	{
		this.chartWindowController = chartWindowController; 
	}

	public void
	takeSnapshot(Node snapNode, String fullArchivePath,  boolean userFileName)
	{
		// JavaFX requires Node.snapshot to run on the FX application thread. The null argument
		// makes it allocate a new image sized to the node.
		WritableImage image = snapNode.snapshot(new SnapshotParameters(), null);
			
		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();

		writeSnapshotImage(image, fullArchivePath, userFileName, imageFormatStr);
	}

	private void
	writeSnapshotImage(WritableImage image, String fullArchivePath, boolean userFileName, String imageFormatStr)
	{
		// Millisecond resolution keeps automatic file names distinct when several snapshots are
		// taken within the same second.
		String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());
		File selectedFile = null;

		// Get file
		if (userFileName == true)
		{
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot as...");

			fileChooser.setInitialDirectory(new File(fullArchivePath));

			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Image Files", "*." + imageFormatStr.toLowerCase());
			fileChooser.getExtensionFilters().add(extFilter);

			// Returns null if the user cancels the dialog, and then nothing is written.
			selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);
		}
		else
		{
			//
			// check fullArchivePath.
			// we may have been passed a fully built full path to package this window up with
			//
			Optional<String> ext = Utilities.extension(fullArchivePath);
			// A path that already has an extension is used as the target file. Otherwise it is
			// treated as a directory.
			if (ext.isPresent() == true)
			{
				selectedFile = new File(fullArchivePath);
			}
			else
			{
				// For example, a directory plus "png" gives <dir>/chartSnapShot<timestamp>.png.
				// The format string is used here as given, not lowercased.
				selectedFile = new File(fullArchivePath + AppProperties.fileSeparator + "chartSnapShot" + timeStamp + "." + imageFormatStr);
			}
		}

		if (selectedFile != null)
		{
			// Correct file extension (if needed)
			//
			if (selectedFile.getName().endsWith(".jpg") == false)
			{
				if (selectedFile.getName().endsWith(".png") == false)
				{
					Optional<String> ext = Utilities.extension(selectedFile.getName());
					// Any other extension is replaced, so "shot.bmp" becomes "shot.png" when the
					// format is "png".
					if (ext.isPresent() == true)
					{
						//
						// remove extension
						//
						String fileNameOnly = Utilities.filenameNoExtension(selectedFile.getName());

						// and replace with correct extension
						// and update file name
						//
						selectedFile = new File(selectedFile.getParent(), fileNameOnly + "." + imageFormatStr.toLowerCase());
					} 
					else if (selectedFile.getName().endsWith("." + imageFormatStr.toLowerCase()) == false)
					{
						// A name with no extension gets the format appended, so "shot" becomes
						// "shot.png".
						selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + imageFormatStr.toLowerCase());
					}
				}
			}

			try
			{
				// Only "png" (in any case) is written directly. Every other format goes through
				// the RGB copy below.
				if (imageFormatStr.toLowerCase().equals("png"))
				{
					// write to file - using PNG
					//
					ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, selectedFile);
				}
				else
				{
					//
					// JPG does not allow us to write ARGB coloured images.
					// So, we can not just pass the WriteableImage to the writer (leaves black background)
					//
					// Instead, the image is drawn into an RGB buffered image.
					// TYPE_INT_RGB is the highest "quality" you can set your BufferedImage to for JPG.
					//
        			BufferedImage imageRGB = new BufferedImage((int)image.getWidth(), (int)image.getHeight(), BufferedImage.TYPE_INT_RGB);
        			Graphics2D graphics = imageRGB.createGraphics();
        			// Drawing into a TYPE_INT_RGB image drops the alpha channel. Width and height
        			// are truncated to int.
        			graphics.drawImage(SwingFXUtils.fromFXImage(image, null), 0, 0, null);

        			// now we can write to the JPEG file, via ImageIO
    			    ImageIO.write(imageRGB, imageFormatStr, selectedFile);
				}

			}
			catch (IOException e1)
			{
				// Write errors are only printed, and the caller is not told that the save failed.
				e1.printStackTrace();
			}
		}
	}

	public void takeSnapshot_Channels_Key(String fullArchivePath,  boolean userFileName)
	{
		// before we can take this snapshot - we need the key (channels tab) to be in place
		// to ensure we capture the key.
		//
		select_deselect_channels_tab();
		
		ChartChannelsDetailView chartChannelsDetailView        = chartWindowController.getChartChannelsDetailView();
			
		// The key is captured only after the tab flip above has run.
		takeSnapshot(chartChannelsDetailView, fullArchivePath, userFileName);
	}

	public void takeSnapshot_Chart_Canvas(String fullArchivePath,  boolean userFileName)
	{
		FXChart2d mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
			
		takeSnapshot(mainChart2dCanvas, fullArchivePath, userFileName);
	}
	
	public void takeSnapshot_Chart(String fullArchivePath,  boolean userFileName)
	{
		Pane innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();		
		
		takeSnapshot(innerChartWinChartPane, fullArchivePath, userFileName);
	}

	public void takeSnapshot_Timeline(String fullArchivePath,  boolean userFileName)
	{
		Pane innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();		

		takeSnapshot(innerChartWinTimelinePane, fullArchivePath, userFileName);
	}

	public void takeSnapshot_Chart_Timeline(String fullArchivePath,  boolean userFileName)
	{
		SplitPane chartWinSplitPane = chartWindowController.getChartWinSplitPane();		
			
		takeSnapshot(chartWinSplitPane, fullArchivePath, userFileName);
	}

	public void takeSnapshot_Chart_Timeline_RhsTabs(String fullArchivePath,  boolean userFileName)
	{
		SplitPane spTabDividerRight = chartWindowController.getspTabDividerRight();		
			
		takeSnapshot(spTabDividerRight, fullArchivePath, userFileName);
	}

	public void takeSnapshot_Channels_RhsTab(String fullArchivePath,  boolean userFileName)
	{
		ChartChannelsDetailView chartChannelsDetailView = chartWindowController.getChartChannelsDetailView();		
		takeSnapshot(chartChannelsDetailView, fullArchivePath, userFileName);
	}

	public void takeSnapshot_Chart_Channels_Key(String fullArchivePath,  boolean userFileName)
	{
		// before we can take this snapshot - we need the key (channels tab) to be in place
		// to ensure we capture the key.
		//
		select_deselect_channels_tab();

		Pane innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
		ChartChannelsDetailView chartChannelsDetailView        = chartWindowController.getChartChannelsDetailView();
			
			
		// Both parts are captured after the tab flip, then placed side by side.
		WritableImage imageChart            = innerChartWinChartPane.snapshot(new SnapshotParameters(), null);
		WritableImage imageChannels = chartChannelsDetailView.snapshot(new SnapshotParameters(), null);

		WritableImage imageCombined = combineImages(imageChart, imageChannels);
		
		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();

		writeSnapshotImage(imageCombined, fullArchivePath, userFileName, imageFormatStr);
	}

	public void takeSnapshot_Timeline_Channels_Key(String fullArchivePath,  boolean userFileName)
	{
		// before we can take this snapshot - we need the key (channels tab) to be in place
		// to ensure we capture the key.
		//
		select_deselect_channels_tab();

		Pane innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();
		ChartChannelsDetailView chartChannelsDetailView        = chartWindowController.getChartChannelsDetailView();
			
		WritableImage imageTimeline         = innerChartWinTimelinePane.snapshot(new SnapshotParameters(), null);
		WritableImage imageChannels = chartChannelsDetailView.snapshot(new SnapshotParameters(), null);

		WritableImage imageCombined = combineImages(imageTimeline, imageChannels);
		
		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();

		writeSnapshotImage(imageCombined, fullArchivePath, userFileName, imageFormatStr);
	}

	public void takeSnapshot_Chart_Timeline_Channels_Key(String fullArchivePath,  boolean userFileName)
	{
		// before we can take this snapshot - we need the key (channels tab) to be in place
		// to ensure we capture the key.
		//
		select_deselect_channels_tab();

		SplitPane chartWinSplitPane = chartWindowController.getChartWinSplitPane();		
		ChartChannelsDetailView chartChannelsDetailView        = chartWindowController.getChartChannelsDetailView();

		WritableImage imageChartTimeline = chartWinSplitPane.snapshot(new SnapshotParameters(), null);
		WritableImage imageChannels            = chartChannelsDetailView.snapshot(new SnapshotParameters(), null);
		
		WritableImage imageCombined = combineImages(imageChartTimeline, imageChannels);
		
		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();

		writeSnapshotImage(imageCombined, fullArchivePath, userFileName, imageFormatStr);
	}
	
	private void
	select_deselect_channels_tab()
	{
		// This method is called to ensure the channels/key tab
		// is selected at least once, prior to taking the snapshot
		// This will ensure the key is 'created' and added to the chart prior to taking the 
		// snapshot.
		//
		// The tab is then immediately reverted back to the originally selected tab.
		//
		TabPane  tabPaneMainRight    = chartWindowController.gettabPaneMainRight();
		// This is the tab that gets reselected after the channels tab has been shown.
		Tab        selectedRHSTab        = tabPaneMainRight.getSelectionModel().getSelectedItem();
		
		String selectedTabId = selectedRHSTab.getId();
		// A selected tab without an id skips the flip entirely.
		if (selectedTabId != null)
		{
			if (selectedTabId.equals("tabChannelDetails") == false)
			{
				Tab channelsTab = ChartWindowTabPaneController.chanelDetailsTab(chartWindowController);
				if (channelsTab != null)
				{
					// Clearing first makes the following select register as a change.
					tabPaneMainRight.getSelectionModel().clearSelection();
					tabPaneMainRight.getSelectionModel().select(channelsTab);

					try
					{
						// Pauses the calling thread for 250 ms between showing the channels tab
						// and restoring the original one.
						Thread.sleep(250);
					} catch (InterruptedException exception)
					{
						exception.printStackTrace();
					}

					tabPaneMainRight.getSelectionModel().clearSelection();
					tabPaneMainRight.getSelectionModel().select(selectedRHSTab);
				}
			}
		}
	}

	/**
	 * Places image1 at the left and image2 to its right. Width is the sum of both widths and
	 * height is the larger height. For example, 800x600 and 200x700 give 1000x700.
	 */
	private WritableImage
	combineImages(WritableImage image1, WritableImage image2)
	{
		int image1W = (int)image1.getWidth();
		int image1H = (int)image1.getHeight();
		int image2W = (int)image2.getWidth();
		int image2H = (int)image2.getHeight();
		
		int imageCombinedW = image1W + image2W;
		int imageCombinedH = image1H;
		
		if (image2H > image1H)
			imageCombinedH = image2H;
	
		WritableImage imageCombined = new WritableImage(imageCombinedW, imageCombinedH);
		PixelWriter imageCombinedPixelWriter = imageCombined.getPixelWriter();
		
		for (int i = 0; i < image1W; i++)
		{
			for (int j = 0; j < image1H; j++)
			{
				// setArgb runs after setColor on the same pixel, so the ARGB value is what
				// remains.
				Color pixelColour = image1.getPixelReader().getColor(i, j);
				int argb = image1.getPixelReader().getArgb(i, j);
				imageCombinedPixelWriter.setColor(i, j, pixelColour);
				imageCombinedPixelWriter.setArgb(i, j, argb);
			}
		}

		for (int i = 0; i < image2W; i++)
		{
			for (int j = 0; j < image2H; j++)
			{
				Color pixelColour = image2.getPixelReader().getColor(i, j);
				int argb = image2.getPixelReader().getArgb(i, j);
				int imageCombined_i = image1W + i;
				int imageCombined_j = j;
				
				// This is always true, because imageCombinedH is at least image2H.
				if (imageCombined_j < imageCombinedH)
				{
					imageCombinedPixelWriter.setColor(imageCombined_i, imageCombined_j, pixelColour);
					imageCombinedPixelWriter.setArgb(imageCombined_i, imageCombined_j, argb);
				}
			}
		}

		return imageCombined;
	}

	/**
	 * Picks which parts to capture from words such as "chart", "timeline", "key" and "all".
	 * Unrecognised words are ignored.
	 */
	public void
	takeSnapshot(String fullArchivePath,  boolean userFileName, String[] wantComandLineSnapshot_params )
	{
		//
		// if the strings are missing, or explicitly say "all"
		// then just take the window as we see it.
		//
		boolean isAll = false;
		// A null or empty array, or the single word "all", captures chart, timeline and key
		// together.
		if (wantComandLineSnapshot_params == null || wantComandLineSnapshot_params.length == 0 || (wantComandLineSnapshot_params.length == 1 && wantComandLineSnapshot_params[0].equalsIgnoreCase("all")))
		{
			isAll = true;
		}

		boolean isChart    = false;
		boolean isTimeline = false;
		boolean isKey      = false;

		//
		// if we have command line params
		//
		if (wantComandLineSnapshot_params != null)
		{
			// Matching ignores case, and repeated words have no extra effect.
			for (int i = 0; i < wantComandLineSnapshot_params.length; i++)
			{
				if (wantComandLineSnapshot_params[i].equalsIgnoreCase("chart"))
				{
					isChart = true;
				}

				if (wantComandLineSnapshot_params[i].equalsIgnoreCase("timeline"))
				{
					isTimeline = true;
				}
				
				if (wantComandLineSnapshot_params[i].equalsIgnoreCase("key"))
				{
					isKey = true;
				}
			}
		}

		if (isAll == true)
		{
			takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
		}
		else if ((isChart == false) && (isTimeline == false) && (isKey == true))
		{
			takeSnapshot_Channels_Key(fullArchivePath, userFileName);
		}
		else if ((isChart == true) && (isTimeline == false) && (isKey == false))
		{
			takeSnapshot_Chart(fullArchivePath, userFileName);
		}
		else if ((isChart == false) && (isTimeline == true) && (isKey == false))
		{
			takeSnapshot_Timeline(fullArchivePath, userFileName);
		}
		else if ((isChart == true) && (isTimeline == false) && (isKey == true))
		{
			takeSnapshot_Chart_Channels_Key(fullArchivePath, userFileName);
		}
		else if ((isChart == false) && (isTimeline == true) && (isKey == true))
		{
			takeSnapshot_Timeline_Channels_Key(fullArchivePath, userFileName);
		}
		else if ((isChart == true) && (isTimeline == true) && (isKey == false))
		{
			takeSnapshot_Chart_Timeline(fullArchivePath, userFileName);
		}
		else
		{
			// This also covers all three flags set, and no recognised word at all. For example,
			// {"foo"} captures everything.
			takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
		}
	}
}
