/*
 * Wraps one VirtualDevice with its DeviceConfiguration and the user actions on it. The constructor
 * creates the configuration and then registers two listeners, one on the device fixture and one on
 * the state poller's device properties. Both listeners lead to fixtureChange, which rebuilds the
 * configuration's channel groups. Each reset action asks for confirmation and sends a
 * CONFig:DEFault command. On success it returns the chart tabs to their default state; otherwise
 * it shows an error. deviceOrdering picks a channel list by device family.
 */
package deviceUI;

import RenlaTra.DeviceResponseObject;

import application.Globals;
import application.chartWindow.tabPanes.ChartWindowTabPaneController;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.userMessages.UserMessageDialog;

import fixtures.Fixture;
import fixtures.FixtureChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import zenteRix.virtualDevice.VChannel;
import zenteRix.virtualDevice.VConfiguredSupplyChannel;
import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.listeners.QChangeListener;

public class Device
{

	private VirtualDevice	virtualDevice;

	private DeviceConfiguration	initialConfig;

	public Device(VirtualDevice virtualDevice)
	{
		// The field must be set before addListeners, which reaches the device through
		// getVirtualDevice; the configuration is created first so a listener firing early finds it
		// non-null, though its group map stays null until build runs.
		this.virtualDevice = virtualDevice;
		initialConfig = new DeviceConfiguration(virtualDevice);
		addListeners();
	}

	private void addListeners()
	{
		Device.FixtureChangeHandler fixtureChangeHandler = new Device.FixtureChangeHandler();
		getVirtualDevice().getFixture().addListener(fixtureChangeHandler);
		Device.DevicePropertiesHandler devicePropertiesHandler = new Device.DevicePropertiesHandler();
		getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
	}

	private class FixtureChangeHandler implements QChangeListener<Fixture>
	{
		@Override
		public void changedSimple(Fixture fixChange)
		{
			fixtureChange(fixChange);
		}
	}

	/**
	 * Rebuilds the configuration only when the connection validity flips, not on every properties
	 * update.
	 */
	private class DevicePropertiesHandler implements QChangeListener<zenteRix.virtualDevice.DeviceProperties>
	{
		/**
		 * Starts false, so the first update reporting a valid connection triggers a rebuild, while
		 * updates that keep reporting an invalid connection do nothing.
		 */
		protected boolean isValidConnection;

		@Override
		public void changedSimple(zenteRix.virtualDevice.DeviceProperties devProps)
		{
			if(devProps.getIsValidConnection() != isValidConnection)
			{
				// the device connection state has changed
				deviceChange(devProps);
				// Recorded after the rebuild so the next update is compared with the state just
				// handled.
				isValidConnection = devProps.getIsValidConnection();
			}
		}
	}

	public VirtualDevice getVirtualDevice()
	{
		return virtualDevice;
	}

	public DeviceConfiguration getDeviceConfiguration()
	{
		return initialConfig;
	}

	/**
	 * Returns false only for a PAM_AC identity; every other device gets a Power group.
	 */
	public boolean addPower()
	{
		boolean addPower = true;
		if(virtualDevice.getIdentity().isPAM_AC())
		{
			addPower = false;
		}
		return addPower;
	}

	public void deviceProperties()
	{
		DeviceProperties deviceProperties = new DeviceProperties(virtualDevice);
		deviceProperties.show();
	}

	public void resetToDefaultState()
	{
		boolean proceed = showUserConfirmationDialog_default("Confirm Resetting of the Device to Default State");
		if(!proceed)
		{
			return;
		}

		// Runs only after the user chose YES; the tabs are reset only when the device reports
		// success, so a failed reset leaves the displayed settings untouched.
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "CONFig:DEFault STATE");

		if(devResObj.isOK)
		{
			resetTabs();
		}
		else
		{
			final String title = "Reset to Default State";
			final String headerText = "An error occurred resetting the device to its default state.";
			final String contentText = "Check the configuration and retry.";
			// The error text is shown through the application's message dialog.
			showErrorDialog(headerText, contentText);
		}
	}

	public void resetToFactoryState()
	{
		boolean proceed = showUserConfirmationDialog_factory("Confirm Resetting of the Device to Factory Settings");
		if(!proceed)
		{
			return;
		}

		// Same flow as the default reset, but the factory command is sent after the dialog that
		// also warns about LAN settings.
		DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "CONFig:DEFault FACTory");

		if(devResObj.isOK)
		{
			resetTabs();
		}
		else
		{
			final String title = "Reset to Factory State";
			final String headerText = "An error occurred resetting the device to its factory settings.";
			final String contentText = "Check the configuration and retry.";
			showErrorDialog(headerText, contentText);
		}
	}

	// reset all tabs to their default display state
	// Triggering
	// Recording
	// Patterns
	// Output
	private void resetTabs()
	{
		ChartWindowTabPaneController.outputTabPane(virtualDevice).setToDefaultState();
		ChartWindowTabPaneController.recordingTabPane(virtualDevice).setToDefaultState();
		// Only the patterns tab pane is null-checked; it is reset only when the controller returns
		// one for this device.
		PatternsTabPane patternsTabPane = ChartWindowTabPaneController.patternsTabPane(virtualDevice);
		if(patternsTabPane != null)
		{
			patternsTabPane.setToDefaultState();
		}
		ChartWindowTabPaneController.triggeringTabPane(virtualDevice).setToDefaultState();
	}

	/**
	 * Replaces the dialog's buttons with YES and NO and makes NO the default, so pressing Enter
	 * declines; returns true only when YES was clicked.
	 */
	private boolean showUserConfirmationDialog_default(String title)
	{
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle(title);
		alert.setHeaderText("Confirm the resetting of the device.");
		alert.setContentText("Are you sure you want to reset the device?");

		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

		Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
		yesButton.setDefaultButton(false);

		Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
		noButton.setDefaultButton(true);

		Optional<ButtonType> option = alert.showAndWait();
		return(ButtonType.YES.equals(option.get()));
	}

	/**
	 * Same as the default-state confirmation, with a second paragraph in the content text about
	 * LAN settings.
	 */
	private boolean showUserConfirmationDialog_factory(String title)
	{
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle(title);
		alert.setHeaderText("Confirm the resetting of the device.");
		String contextText = "Are you sure you want to reset the device?";
		contextText += "\n\nNote that resetting the device to factory settings may require the LAN settings to be reset.";
		alert.setContentText(contextText);

		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

		Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
		yesButton.setDefaultButton(false);

		Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
		noButton.setDefaultButton(true);

		Optional<ButtonType> option = alert.showAndWait();
		return(ButtonType.YES.equals(option.get()));
	}

	private void showErrorDialog(String headerText, String contentText)
	{
		UserMessageDialog.showError(headerText, contentText);
	}

	/**
	 * PPM is tested before PAM; a device that is neither gets null, not an empty list.
	 */
	public List<FixtureChannel> deviceOrdering()
	{
		List<FixtureChannel> fixtureChannels = null;
		if(virtualDevice.getIdentity().isPPM())
		{
			fixtureChannels = deviceOrdering_PPM();
		}
		else if(virtualDevice.getIdentity().isPAM())
		{
			fixtureChannels = deviceOrdering_PAM();
		}

		return fixtureChannels;
	}

	/**
	 * Builds new FixtureChannel objects, in the order of the configured supply channel list, with
	 * only the name set from each channel.
	 */
	private List<FixtureChannel> deviceOrdering_PPM()
	{
		List<FixtureChannel> fixtureChannels = new ArrayList<>();
		List<VConfiguredSupplyChannel> vConfiguredSupplyChannels = virtualDevice.getVSupply().getConfiguredChannelList();
		for(int i = 0; i < vConfiguredSupplyChannels.size(); ++i)
		{
			VConfiguredSupplyChannel vConfiguredSupplyChannel = vConfiguredSupplyChannels.get(i);
			VChannel vChannel = vConfiguredSupplyChannel.getvChannel();
			String name = vChannel.name;
			FixtureChannel fixtureChannel = new FixtureChannel();
			fixtureChannel.name = name;

			fixtureChannels.add(fixtureChannel);
		}
		return fixtureChannels;
	}

	/**
	 * Returns the list held by the fixture's channels object rather than building a new one.
	 */
	private List<FixtureChannel> deviceOrdering_PAM()
	{
		List<FixtureChannel> fixtureChannels = virtualDevice.getFixture().getFixtureChannels().getFixtureChannels();
		return fixtureChannels;
	}

	/**
	 * The properties argument is not used; the rebuild reads the device's current fixture.
	 */
	private void deviceChange(zenteRix.virtualDevice.DeviceProperties devProps)
	{
		Fixture fixChange = getVirtualDevice().getFixture();
		fixtureChange(fixChange);
	}

	/**
	 * The fixture argument is ignored; the configuration is always rebuilt with a Power group
	 * requested.
	 */
	public void fixtureChange(Fixture fixChange)
	{
		initialConfig.build(true);
	}

}
