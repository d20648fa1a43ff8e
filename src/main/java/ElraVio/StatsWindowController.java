/*
 * Controller for a statistics window whose six grid panes hold voltage, current and power figures
 * in a 12v column and a shared 3v3/5v column. assign routes each chart series' channel record to
 * one label set of a SeriesStatisticsView, which is built over those grids on first use. setStats
 * hands over the grouped data buffers, and while the window is shown a timer runs updateStats to
 * copy each buffer's statistics into its channel record. init must run before show, hide,
 * isShowing or toFront, because those use the stage it stores.
 */
package ElraVio;

import Channels.ChannelInfoRecord;

import chartSeries.Chart2dSeries;

import valvaVel.SeriesStatisticsView;
import valvaVel.SeriesStatisticsViewNodes;

import dataSource.GroupedSourceDataBufferLists;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import properties.AppProperties;

import src.com.quarch.utils.javafx.QAnimationTimer;

public class StatsWindowController 
{
	@FXML private AnchorPane	mainPane;

	@FXML private GridPane gridMain;	
	
	@FXML private Label     lb5VLColumnHeader;	
	@FXML private GridPane  gridVolt12v;
	@FXML private GridPane  gridVolt5v;
	@FXML private GridPane  gridCurr12v;
	@FXML private GridPane  gridCurr5v;
	@FXML private GridPane  gridPow12v;
	@FXML private GridPane  gridPow5v;	
	
	/**
	 * Stays null until init, so show, hide, isShowing and toFront all fail before then.
	 */
	private Stage myStage	= null;
	
	/**
	 * Observable copy of the window's visibility, updated by show and hide.
	 */
	public 	BooleanProperty		isShowingProperty	= new SimpleBooleanProperty();
	
    /**
     * Built lazily by the first assign; clearAssignments clears and drops it, so the next assign
     * builds a fresh view over the same six grids.
     */
    private SeriesStatisticsView   	seriesStatisticsView	= null;

    /**
     * Stays null until the first show, which is why hide checks it before stopping.
     */
    private QAnimationTimer    	displayUpdateTimer;
    
    /**
     * Stays null until setStats; updateStats returns at once while it is null.
     */
    private GroupedSourceDataBufferLists dataBufferList;

	
	 public GridPane getVolt12v() {
		 return gridVolt12v;
	 }
	 
	 public GridPane getVolt5v() {
		 return gridVolt5v;
	 }
	 
	 public GridPane getCurr12v() {
		 return gridCurr12v;
	 }
	 
	 public GridPane getCurr5v() {
		 return gridCurr5v;
	 }
	 
	 public GridPane getPow12v() {
		 return gridPow12v;
	 }
	 
	 public GridPane getPow5v() {
		 return gridPow5v;	 }
						
	/*******************************************************************
	 * getPrefWidth
	 * 
	 * return the preferred width
	 *******************************************************************/
	public double getPrefWidth() 
	{
		// Takes the current local bounds of the root pane, so the value reflects the laid-out
		// size.
		return mainPane.getBoundsInLocal().getWidth();
	}
	
	
	/*******************************************************************
	 * init 
	 * 
	 * initialise this window
	 *******************************************************************/
	public void init(Stage statsWindow, boolean show)
	{
		myStage = statsWindow;

		// The window's first state is applied here, so init with show false still stops the timer
		// and sets the property to false.
		if(show)
			show();
		else
			hide();
	}
	
	
	/*******************************************************************
	 * isShowing
	 * 
	 * return true if the window is visible
	 *******************************************************************/
	public boolean isShowing()
	{
		return myStage.isShowing();
	}
	
	
	/*******************************************************************
	 * show
	 * 
	 * make the stats window visible and start the update timer...
	 *******************************************************************/
	public void show()
	{
		// Starts at 0.5 seconds; setStats may later change the interval to the application's
		// display update setting.
		displayUpdateTimer = new QAnimationTimer(0.5)
		{
			@Override
			public void handleUpdate(long nowNS) 
			{
				updateStats();
			}
		};
		displayUpdateTimer.start();		

		myStage.show();
		
		isShowingProperty.set(true);
	}
	
	
	/*******************************************************************
	 * hide
	 * 
	 * make the stats window not visible...
	 *******************************************************************/
	public void hide()
	{
		// The check covers a hide, for example from init, that comes before any show has created a
		// timer.
		if(displayUpdateTimer!=null)
			displayUpdateTimer.stop();

		isShowingProperty.set(false);
		myStage.hide();
	}

	
	/*******************************************************************
	 * toFront 
	 * 
	 * put in in front...
	 *******************************************************************/
	public void toFront()
	{
		myStage.toFront();
	}

	
	/*******************************************************************
	 * close 
	 * 
	 *******************************************************************/
	public void close()
	{
		// Closing only hides the window, so a later show can bring the same stage back.
		hide();
	}
	
	public void clearAssignments()
	{
		// The view is cleared before the reference is dropped, so its labels are reset and not
		// left with stale values.
		if(seriesStatisticsView!=null)
		{
			seriesStatisticsView.clear();
			seriesStatisticsView = null;
		}
		
	}
	
	
	/*******************************************************************
	 * assign 
	 * 
	 * assign a new series to the window
	 *******************************************************************/
	public void assign(Chart2dSeries cSer)
	{
		// Lazy creation means the grids are only wired up once a series is actually assigned.
		if(seriesStatisticsView==null)
			initSSView();
		
		// Groups are matched ignoring case, and a series whose group is not voltage, current or
		// power is left unassigned.
		if(cSer.getChanelInfoRecord().getGroup().equalsIgnoreCase("voltage"))
		{
			setVoltageGroup(cSer);
		}
		
		if(cSer.getChanelInfoRecord().getGroup().equalsIgnoreCase("current"))
		{
			setCurrentGroup(cSer);
		}
		
		if(cSer.getChanelInfoRecord().getGroup().equalsIgnoreCase("power"))
		{
			setPowerGroup(cSer);
		}
		
	}
	 

	private void initSSView() 
	{
		
		SeriesStatisticsViewNodes ssvn = new SeriesStatisticsViewNodes();

		ssvn.containerStatisticsTp12VVoltage = getVolt12v();
		ssvn.containerStatisticsTp5VVoltage = getVolt5v();
		ssvn.containerStatisticsTp12VCurrent = getCurr12v();
		ssvn.containerStatisticsTp5VCurrent = getCurr5v();
		ssvn.containerStatisticsTp12VPower = getPow12v();
		ssvn.containerStatisticsTp5VPower = getPow5v();
		
		seriesStatisticsView = new SeriesStatisticsView(ssvn);
		
	}

	/**
	 * Channels named 3v3 and 5v share the power5V labels and the one header label, which takes the
	 * channel name; a 3v3 channel sets the header to "3v3", and the last such series assigned
	 * wins. Only 12v goes to power12V, and it leaves the header unchanged; any other name is
	 * ignored.
	 */
	private void setPowerGroup(Chart2dSeries cSer) 
	{
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
			lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
		}
		
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
			lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
		}
		
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power12V);
		}
	}

	/**
	 * Same name mapping as for power, applied to the current5V and current12V label sets.
	 */
	private void setCurrentGroup(Chart2dSeries cSer) 
	{
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
			lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
		}
		
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
			lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
		}
		
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current12V);
		}
	}

	/**
	 * Same name mapping as for power, applied to the voltage5V and voltage12V label sets.
	 */
	private void setVoltageGroup(Chart2dSeries cSer) 
	{

		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
			lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
		}
		
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
			lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
		}
		
		if(cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v"))
		{
			cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage12V);
		}
	}

	
	/**
	 * Walks every buffer in every group and passes its bufferDataStats to the channel record that
	 * was given its labels in assign.
	 */
	private void updateStats()
	{
		
		if(dataBufferList == null)
			return;
		
		for(SourceDataBufferList sdbl : dataBufferList.getGroupedList())
		{
			for(SourceDataBuffer_double sdb : sdbl.bufferList)
			{
				ChannelInfoRecord cir = sdb.getChanelDefinition();
				
				cir.setStatsValues(sdb.bufferDataStats);
			}

		}
		
	}

	
	/**
	 * Stores the buffers, then rereads the display interval from the application properties. A
	 * running timer is changed only when the interval differs: with the timer at 0.5 and a setting
	 * of 1.0, the timer moves to 1.0, and a second call with 1.0 does nothing. With no timer yet,
	 * the next show still starts at 0.5.
	 */
	public void setStats(GroupedSourceDataBufferLists dataBufferList) 
	{
		this.dataBufferList = dataBufferList;
		
		//get latest update interval....
		double updateIntervalS = AppProperties.getInstance().getDisplayUpdateInterval();
		
		if(displayUpdateTimer != null)
			if(!displayUpdateTimer.isSameTimeInterval(updateIntervalS))
				displayUpdateTimer.setTimeInterval(updateIntervalS);
		
		
	}
	
}
