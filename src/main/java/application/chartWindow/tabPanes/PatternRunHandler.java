package application.chartWindow.tabPanes;

import RenlaTra.DeviceResponseObject;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;

import zenteRix.virtualDevice.DeviceProperties;

import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Wires the load, save, run and stop buttons of the pattern tab. While a pattern runs it polls the
 * device once a second until the device reports STOPPED.
 */
public class PatternRunHandler implements QChangeListener<DeviceProperties>
	{
	protected PatternsTabPane patternsTabPane;
	protected PatternsTabPaneUI controller;
	
	/**
	 * Single thread, so polling passes never overlap.
	 */
	private final ScheduledExecutorService scheduler	= Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> scheduledFuture;

	private String runningState;

	/*******************************************************
	 * CTOR
	 *******************************************************/
	public PatternRunHandler(PatternsTabPane patternsTabPane)
		{
		this.patternsTabPane = patternsTabPane;
		this.controller = patternsTabPane.controller;
		init();
		
		// add a listener from the device to find out when the device stopped running the pattern
		this.patternsTabPane.getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(this);
		}
	
	/*******************************************************
	 * initialise the gui
	 *******************************************************/
	private void init()
		{

		// make and init a patter file handler
		PatternFileIO patternFileIO = new PatternFileIO(this.patternsTabPane);

		// open a pattern from file
		this.controller.patternLoadBtn.setOnAction((ActionEvent e) -> { 
			// The device and display are updated only after a successful load. A cancelled or
			// failed load changes neither.
			if (patternFileIO.loadFromFile()) {
				this.patternsTabPane.patternTables.updateDevice();
				this.patternsTabPane.patternTables.updateDisplay();
			}
		 });

		// save a pattern to file
		this.controller.patternSaveBtn.setOnAction((ActionEvent e) -> {
			patternFileIO.saveToFile();
		});
		
		// The stopped/running button is only an indicator; disabling it keeps clicks from toggling
		// it.
		this.controller.patternStoppedBtn.setDisable(true);	// it is just a display
		
		this.controller.patternRunPatternBtn.setDisable(false);
		this.controller.patternRunPatternBtn.setOnAction((ActionEvent e) -> {
			// Run is disabled at once so a second run cannot start while one is active.
			this.controller.patternRunPatternBtn.setDisable(true);
			runButtonOn();
			this.controller.patternStopAtEndBtn.setDisable(false);	// enable the stop button
			this.controller.patternStopNowBtn.setDisable(false);	// enable the stop button
			runPattern();
			
			// start a background thread to check when the pattern has stopped
			this.runningState = "RUNNING";

			// Cancels any earlier poller so only one polls. cancel(false) lets a pass already in
			// progress finish.
			if (this.scheduledFuture != null)
				this.scheduledFuture.cancel(false);
			RunPatternThread runPatternThread = new RunPatternThread();
			this.scheduledFuture = scheduler.scheduleAtFixedRate(runPatternThread, 0, 1, TimeUnit.SECONDS);
			// The future is set after scheduling, and the first pass runs with zero delay, so
			// RunPatternThread must allow a null future.
			runPatternThread.future = this.scheduledFuture;
		});
	
		// make run button not running
		this.controller.patternStoppedBtn.setDisable(true);
		runButtonOff();
		
		/***********************
		//  Setup the Stop Now button
		 ***********************/
 		this.controller.patternStopNowBtn.setDisable(true);	
		this.controller.patternStopNowBtn.setOnAction( (ActionEvent finalAction) ->
			{
			boolean extMode = false;
			// In EXTERNAL mode the run and stop buttons are left as they are. The poller resets
			// them once the device reports STOPPED, and the external trigger is re-armed.
			if (this.controller.patternTriggerSourceCB.getValue().equals("EXTERNAL"))
				extMode = true;
			
			if (extMode)
				{
				this.controller.patternStoppedBtn.setDisable(false);
				stopPatternNow();
				this.patternsTabPane.cmdSetPatTriggerExt(true);
				}
			else
				{
				// show stopped and re-enable the run button
				runButtonOff();
				this.controller.patternRunPatternBtn.setDisable(false);
				this.controller.patternStopNowBtn.setDisable(true);	
				this.controller.patternStopAtEndBtn.setDisable(true);	// disable the stop button
	
				stopPatternNow();
				}
			}
		); // end of setOnAction
		
		/***********************
		// Setup the Stop At End button
		 ***********************/
		this.controller.patternStopAtEndBtn.setDisable(true); // not enabled until we start running
		this.controller.patternStopAtEndBtn.setOnAction( (ActionEvent event) ->
			{
			// set the run button as not running
			runButtonOff();
			this.controller.patternStopNowBtn.setDisable(true);	
			this.controller.patternStopAtEndBtn.setDisable(true);	// disable the stop button
			this.controller.patternRunPatternBtn.setDisable(false);

			// "end" lets the current cycle finish. The buttons already show stopped while the
			// device may still be running.
			stopPatternAtCycleEnd();
			
			this.patternsTabPane.cmdSetPatTriggerExt(true);
			}
		); // end of setOnAction
	
		} // end of init function
	

	
	//===================================================
	// run button methods
	//===================================================
	private void runButtonOff()
		{
		this.controller.patternStoppedBtn.setSelected(false);
		this.controller.patternStoppedBtn.setText("Stopped");
		this.controller.patternStoppedBtn.setStyle("-fx-background-color: red;-fx-text-fill: white;");
		}
	
	private void runButtonOn()
		{
		this.controller.patternStoppedBtn.setSelected(true);
		this.controller.patternStoppedBtn.setText("Running");
		this.controller.patternStoppedBtn.setStyle("-fx-background-color: green;-fx-text-fill: black;");
		}
	
	//===================================================
	// pattern cmd
	//===================================================
	private void runPattern()
		{
		//	start running the pattern
		if (this.controller.patternRepeatModeCB.getValue().equals("CYCLE"))
			{
			this.patternsTabPane.cmdRunPattern("cycle");	// set cycle
			}
		else if (this.controller.patternRepeatModeCB.getValue().equals("COUNT"))
			{
			String strCount = Integer.toString(this.controller.patternRepeatCountSpin.getValue());
			this.patternsTabPane.cmdRunPattern(strCount);		// set count
			}
		else if (this.controller.patternRepeatModeCB.getValue().equals("ONCE"))
			{
				this.patternsTabPane.cmdRunPattern("1");		// set once
			}
		}

	private void stopPatternNow()
		{
		this.patternsTabPane.cmdRunPattern("stop");		// stop the pattern now
		queryDevice();
		}

	private void stopPatternAtCycleEnd()
		{
		this.patternsTabPane.cmdRunPattern("end");		// let the pattern finish its current cycle then stop
		queryDevice();
		}
	
	/*******************************************************
	 * query voltage pattern from device
	 *
	 * Start thread to query the device to find out the current pattern that is running.
	 *******************************************************/
	protected void queryDevice(){
		// Runs on its own thread so device I/O does not block the FX thread.
		Thread t = new Thread( new QueryDeviceThread() );   
		t.start();
		}

	
	private class RunPatternThread implements Runnable {

		private volatile ScheduledFuture<?> future;

		@Override
		public void run()
			{
			// Runs on the scheduler thread. Only the exact reply "STOPPED" ends polling; any other
			// reply keeps it going.
			PatternRunHandler.this.runningState = PatternRunHandler.this.patternsTabPane.cmdGetRunPattern();
			if(PatternRunHandler.this.runningState.equals("STOPPED")){
				ScheduledFuture<?> ownFuture = this.future;
				if (ownFuture != null)
					ownFuture.cancel(false);
				// Button changes must happen on the FX thread, hence runLater.
				Platform.runLater(new Runnable() 
					{
				    @Override
					public void run() 
							{
				    		PatternRunHandler.this.runButtonOff();
							PatternRunHandler.this.controller.patternRunPatternBtn.setDisable(false);
							PatternRunHandler.this.controller.patternStopNowBtn.setDisable(true);	
							PatternRunHandler.this.controller.patternStopAtEndBtn.setDisable(true);	// disable the stop button

							// query the device to find out what pattern is currently loaded
							queryDevice();
				    	    }
					});
				}

			}

		}

	/**
	 * A Runnable that queries the voltages pattern set on th device
	 */
	private class QueryDeviceThread implements Runnable {

		@Override
		public void run() 
			{
			PatternRunHandler.this.patternsTabPane.patternTables.queryDevice();
			
            Set<String> channels = PatternRunHandler.this.patternsTabPane.patternTables.getPatternTables().keySet();
            for (Iterator<String> it = channels.iterator(); it.hasNext();) 
            	{
                String channel = it.next();
                
        		// One query per channel key, e.g. "sig:5v:volt?" for key "5v". A failed response
        		// leaves that channel's stored state unchanged.
        		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(PatternRunHandler.this.patternsTabPane.getVirtualDevice(), "sig:" + channel + ":volt?");
        		if (devResObj.isSUCCESS) 
        			{
        			int valueInt = devResObj.responseValueInt;
        			String value = Integer.toString(valueInt);
        			// Stores the value as text under the same query string used to fetch it.
        			PatternRunHandler.this.patternsTabPane.getVirtualDevice().getVirtualDeviceState().setDeviceStateProperty(PatternRunHandler.this.patternsTabPane, "sig:" + channel + ":volt?", value);
        			}
            	}
			}
		}

	
	//===================================================
	//  QChangeListener for changes in device state
	//===================================================
	@Override
	public void changedSimple(DeviceProperties deviceProperties){
		
		// a COMPLETE interrupt state is currently not acted on
		if(deviceProperties.interruptStateContainsCOMPLETE()) {
		}
		
	}
	
	} // end of class PatternRunHandler
