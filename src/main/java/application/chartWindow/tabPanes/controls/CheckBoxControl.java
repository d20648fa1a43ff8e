package application.chartWindow.tabPanes.controls;

import RenlaTra.CmdStruct;

import deviceUI.DeviceConnection;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

import properties.AppProperties;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.DebugUtil;

/** 
 * Functionality common to check boxes that control a device.
 * 
 * <p> When the check box state is modified then actions are performed to change the state of the device used.
 * <br> The text for the first state is specified by <code>actionCommandChecked</code>
 * <br> The text for the second state if specified by <code>actionCommandUnchecked</code>
 */
public class CheckBoxControl extends DeviceControl
{
	protected final DeviceConnection deviceConnection;
	/** The checkbox object */
	protected CheckBox checkbox;
	/** The command text used for the first checkbox state (checked/selected) */
	private String actionCommandChecked;
	/** The command text used for the second checkbox state (unchecked/unselected)*/
	private String actionCommandUnchecked;
	/** used to execute the device checkbox selected command */
	private CheckBoxControlAction action;
	/** used to handle the checkbox */
	private DataPollEntry actionHandler;
	
	/**
	 * CheckBoxControl() constructor.
	 * 
	 * @param virtualDevice - the virtualDevice object
	 * @param checkbox - the checkbox control 
	 * @param initialSelected - when <code>true</code> the checkbox is selected.
	 * @param actionCommandChecked - is the first checkbox state (checked/selected) command text
	 * @param actionCommandUnchecked - is the second checkbox state (unchecked/unselected) command text
	 */
	public CheckBoxControl
	( 	
			VirtualDevice virtualDevice, 
			CheckBox checkbox,
			boolean initialSelected,
			String actionCommandChecked,
			String actionCommandUnchecked
	)
	{
		super(virtualDevice);
		this.deviceConnection = virtualDevice.getDeviceConnection();
		this.checkbox = checkbox;
		// select the initial checkbox value
		this.checkbox.setSelected( initialSelected );
		this.actionCommandChecked = actionCommandChecked;
		this.actionCommandUnchecked = actionCommandUnchecked;
		init();
	}
	
	/**
	 * Retrieve the checkbox control
	 * 
	 * @return the checkbox control
	 */
	public CheckBox getCheckBox() 
	{ 
		return checkbox; 
	}
	
	/**
	 *  init() is called once the checkbox object and action commands have been set. 
	 */
	private void init() 
	{
		action = new CheckBoxControlAction(this);
		// create the poll entry for the checkbox action
		actionHandler = new DataPollEntry(action,false,null);
		checkbox.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) 
			{
				// The checkbox selected state is now...
				boolean isSelected = checkbox.isSelected();
				// set the requested command based on the select state i.e.
				// if isSelected = true = checkbox is selected so execute command item 1
				// if isSelected = false = checkbox is not selected so execute command item 2
				if ( isSelected )
					action.requestedValue.set(actionCommandChecked);
				else
					action.requestedValue.set(actionCommandUnchecked);
				// add actionHandler to be processed by the device polling mechanism
				deviceConnection.getDeviceDataPoll().addAsInteractive(actionHandler);
			}
		});
	}
	
	/////////////////////
	class CheckBoxControlAction implements DataPollEntry.DataPollEntryHandler
	{

		CmdStruct cmd = new CmdStruct();
		private CheckBoxControl checkBoxControl;
		
		/**
		 * An AtomicReference is used because the listener writes the command while the poll side
		 * reads it in executePoll.
		 */
		protected AtomicReference<String> requestedValue = new AtomicReference<String>(); 

		
		public CheckBoxControlAction(CheckBoxControl checkBoxControl)
		{
			this.checkBoxControl = checkBoxControl;
		}
		
		@Override
		public void executePoll(DeviceCommandInterface deviceCommandInterface)
		{
			cmd.command = deviceConnection.makeDeviceCmdString ( requestedValue.get() );
			// cmd is reused across polls, so the previous response is cleared. Otherwise old lines
			// would be logged as this command's reply.
			cmd.response.clear();
			deviceCommandInterface.executeCommand(cmd);
			
			// An empty response is logged as "no response" instead of reading index 0, which would
			// throw.
			String res = cmd.response.isEmpty() ? "no response" : cmd.response.get(0);
			String msg = "Cmd: " + cmd.command + ", Res: " + res;
			final String methodName="CheckBoxControlAction.executePoll()";
			DebugUtil.devDebugMsgln("CheckBoxControlAction.executePoll(); Cmd: " + cmd.command + ", Res: " + res);
			AppProperties.getInstance().getQPSLogger().logToDefault(checkBoxControl, methodName, Level.INFO, msg);
		}

		@Override
		public void executeGUIUpdate()
		{
		}

		@Override
		public IntegerProperty getGUIUpdateCompleteProperty()
		{
			return null;
		}
		
	}

}
