/*
 * Builds a titled pane of controls for one signal channel and ties each control to device commands
 * made from the channel name. build() always adds an output voltage spinner, then optionally a
 * pulldown checkbox, a capacitance checkbox and an output limit spinner, each wrapped in a
 * SpinnerControl or CheckBoxControl that receives its poll and action command strings. When the
 * limit spinner exists, a listener keeps the voltage spinner's maximum equal to the limit. The
 * public setters and setOutputVoltage methods let callers move the spinners, optionally with
 * action sending switched off so only the display changes.
 */
package application.chartWindow.tabPanes.controls;

import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.validators.SignalVoltageTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import zenteRix.virtualDevice.VirtualDevice;

public class ChannelControl extends TitledPane {

	protected AnchorPane anchorPane;

	protected VBox anchorPaneVBox;

	protected Label outputVoltageLabel;

	protected SpinnerControl outputVoltageSpinner;

	protected CheckBoxControl outputPulldownCheckbox;

	protected CheckBoxControl outputCapacitaneCheckbox;

	protected Label outputLimitLabel;

	protected SpinnerControl outputLimitSpinner;

	private String channel;

	private String channelType;

	private String physicalChannel;

	private int nominalVoltage;

	private int maximumVoltage;

	private VirtualDevice virtualDevice;

	private TextFieldValidator outputVoltageTextFieldValidator;

	private TextFieldValidator outputLimitTextFieldValidator;

	/**
	 * Leaves every field unset and builds no controls, so calls that use the spinners or
	 * channelType will throw until those are set.
	 */
	public ChannelControl() {

	}

	public ChannelControl(VirtualDevice virtualDevice, String channel, String channelType, String physicalChannel, int opVoltageValue, boolean outputPullDown,
			boolean outputCapacitance, boolean outputVoltageLimit, int opLimitValue, int vBoxWidth, int vboxHeight, int tfWidths) {

		this.virtualDevice = virtualDevice;
		this.channel = channel;
		this.channelType = channelType;
		this.physicalChannel = physicalChannel;

		// Voltage and limit get separate validator instances, both checking millivolt text against
		// the device definition for this channel.
		outputVoltageTextFieldValidator = new SignalVoltageTextFieldValidator(virtualDevice.getXMLDeviceDefinition(), channel, "mV");
		outputLimitTextFieldValidator = new SignalVoltageTextFieldValidator(virtualDevice.getXMLDeviceDefinition(), channel, "mV");

		build(channel, channelType, opVoltageValue, outputPullDown, outputCapacitance, outputVoltageLimit, opLimitValue, vBoxWidth, vboxHeight, tfWidths);
	}

	private void build(String channel, String channelType, int opVoltageValue, boolean outputPullDown, boolean outputCapacitance, boolean outputVoltageLimit,
			int opLimitValue, int vBoxWidth, int vboxHeight, int tfWidths) {

		// Build ChannelePane TitlePane

		setAnimated(false);
		// For channel "a1" the title reads "A1 Channel Control".
		setText(channel.toUpperCase() + " Channel Control");

		anchorPane = new AnchorPane();
		anchorPane.setPrefHeight(120);
		anchorPane.setPrefWidth(300);
		setContent(anchorPane);

		anchorPaneVBox = new VBox();
		anchorPaneVBox.setPrefHeight(vboxHeight);
		anchorPaneVBox.setPrefWidth(vBoxWidth);
		anchorPaneVBox.setSpacing(5.0);
		anchorPaneVBox.setPadding(new Insets(0, 10, 0, -10));

		// This fixed 140 replaces the vboxHeight preference set above, so that argument has no
		// lasting effect on preferred height.
		anchorPaneVBox.setPrefHeight(140.0);

		outputVoltageLabel = new Label("Output Voltage (mV)");
		anchorPaneVBox.getChildren().add(outputVoltageLabel);

		Spinner<Integer> opVoltSpinner = new Spinner<Integer>();
		opVoltSpinner.setEditable(true);
		opVoltSpinner.setMaxWidth(tfWidths);
		opVoltSpinner.setPrefWidth(tfWidths);
		// Range is 0 to opLimitValue in steps of 100, starting at opVoltageValue; with a limit of
		// 5000 the arrows move 0, 100, ... 5000.
		opVoltSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, opLimitValue, opVoltageValue, 100));


		String pollCommand_Voltage = pollCommand_Voltage();
		String actionCommand_Voltage = actionCommand_Voltage();
		boolean isOPEditable = true;
		// Flags passed to SpinnerControl: editing and actions on, polling off.
		boolean isPollEnabled = false;
		boolean isActionEnabled = true;

		outputVoltageSpinner = new SpinnerControl(virtualDevice, opVoltSpinner, 0, opLimitValue, opVoltageValue, isOPEditable, outputVoltageTextFieldValidator,
				pollCommand_Voltage, actionCommand_Voltage, isPollEnabled, isActionEnabled);
		anchorPaneVBox.getChildren().add(outputVoltageSpinner.spinner);

		if (outputPullDown) {

			CheckBox pulldowncb = new CheckBox("Output Pulldown");
			String pollCommand_Pulldown = pollCommand_Pulldown();
			String actionCommand_Pulldown = actionCommand_Pulldown();
			boolean initiallySelected = false;

			//================= Get The Pulldown Channel Setting ==========================

			//CONFig:OUTput:1:PULLdown?
			DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, queryCommand_Pulldown());

			// Queries the device during build and uses the returned result right away; on a failed
			// query, or any reply other than "on" in any letter case, the box starts unchecked.
			if (devResObj.isSUCCESS) {

				String selectedChannel = devResObj.responseString;

				if (selectedChannel.equalsIgnoreCase("on")) {
					initiallySelected = true;
				}
			}

			outputPulldownCheckbox = new CheckBoxControl(virtualDevice, pulldowncb, initiallySelected, pollCommand_Pulldown, actionCommand_Pulldown);
			anchorPaneVBox.getChildren().add(outputPulldownCheckbox.checkbox);
		}

		if (outputCapacitance) {

			CheckBox capcb = new CheckBox("Output Capacitance");
			String pollCommand_Cap = pollCommand_Cap();
			String actionCommand_Cap = actionCommand_Cap();
			// Unlike pulldown, capacitance is not queried and the box always starts checked.
			outputCapacitaneCheckbox = new CheckBoxControl(virtualDevice, capcb, true, pollCommand_Cap, actionCommand_Cap);
			anchorPaneVBox.getChildren().add(outputCapacitaneCheckbox.checkbox);
		}

		if (outputVoltageLimit) {

			outputLimitLabel = new Label("Output Limit (mV)");
			anchorPaneVBox.getChildren().add(outputLimitLabel);

			Spinner<Integer> opLimitSpinner = new Spinner<Integer>();
			opLimitSpinner.setEditable(true);
			opLimitSpinner.setMaxWidth(tfWidths);
			opLimitSpinner.setPrefWidth(tfWidths);
			// The limit spinner starts at its own maximum, opLimitValue, with the same 0-based
			// range and step of 100.
			opLimitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, opLimitValue, opLimitValue, 100));

			String pollCommand_Limit = pollCommand_Limit();
			String actionCommand_Limit = actionCommand_Limit();
			boolean isLimitEditable = true;
			isPollEnabled = false;
			isActionEnabled = true;

			outputLimitSpinner = new SpinnerControl(virtualDevice, opLimitSpinner, 0, opLimitValue, opLimitValue, isLimitEditable, outputLimitTextFieldValidator,
					pollCommand_Limit, actionCommand_Limit, isPollEnabled, isActionEnabled);
			anchorPaneVBox.getChildren().add(outputLimitSpinner.spinner);



			// The listener is added only here because it needs the limit spinner, which exists
			// only when outputVoltageLimit is true.
			addListeners();
		}

		anchorPane.getChildren().add(anchorPaneVBox);

		AnchorPane.setRightAnchor(anchorPaneVBox, 10.0);
		AnchorPane.setLeftAnchor(anchorPaneVBox, 10.0);

	}


	private void addListeners() {

		outputLimitSpinner.spinner.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

				// Lowers the voltage first when it exceeds the new limit, then caps the voltage
				// maximum at the limit; for voltage 3300 and a new limit of 2500 the voltage
				// becomes 2500 and its max 2500, while raising the limit to 4000 only lifts the
				// max.
				int newLimitValue = newValue.intValue();
				int currentValue = outputVoltageSpinner.spinner.getValueFactory().getValue();
				if (currentValue > newLimitValue)
					((SpinnerValueFactory.IntegerSpinnerValueFactory)outputVoltageSpinner.spinner.getValueFactory()).setValue(newLimitValue);

				((SpinnerValueFactory.IntegerSpinnerValueFactory)outputVoltageSpinner.spinner.getValueFactory()).setMax(newLimitValue);

			}
		});
	}


	public String pollCommand_Voltage() {
		String ch = channel;
		// For channel "1" this gives "sig:1:volt?"; the action form below drops the question mark.
		String pollCommand_Voltage = "sig:" + ch + ":volt?";
		return pollCommand_Voltage;
	}

	private String actionCommand_Voltage() {
		String ch = channel;
		String actionCommand_Voltage = "sig:" + ch + ":volt";
		return actionCommand_Voltage;
	}

	private String pollCommand_Pulldown() {
		String ch = channel;
		// The pulldown and capacitance pairs hand CheckBoxControl an "on" string and an "off"
		// string, e.g. "CONFig:OUTput:1:PULLdown on" and "CONFig:OUTput:1:PULLdown off" for
		// channel "1".
		String pollCommand_Pulldown = "CONFig:OUTput:" + ch + ":PULLdown on";
		return pollCommand_Pulldown;
	}

	private String actionCommand_Pulldown() {
		String ch = channel;
		String actionCommand_Pulldown = "CONFig:OUTput:" + ch + ":PULLdown off";
		return actionCommand_Pulldown;
	}

	/**
	 * Query form used once during build to set the pulldown box's starting state.
	 */
	private String queryCommand_Pulldown() {
		String ch = channel;
		String actionCommand_Pulldown = "CONFig:OUTput:" + ch + ":PULLdown?";
		return actionCommand_Pulldown;
	}

	private String pollCommand_Cap() {
		String ch = channel;
		String pollCommand_Cap = "CONFig:OUTput:" + ch + ":CAPacitance on";
		return pollCommand_Cap;
	}

	private String actionCommand_Cap() {
		String ch = channel;
		String actionCommand_Cap = "CONFig:OUTput:" + ch + ":CAPacitance off";
		return actionCommand_Cap;
	}

	public String pollCommand_Limit() {
		String ch = channel;
		// Here the channel sits after LIMit, e.g. "CONFig:OUTput:LIMit:1:VOLTage?", unlike the
		// pulldown commands where it follows OUTput.
		String pollCommand_Limit = "CONFig:OUTput:LIMit:" + ch + ":VOLTage?";
		return pollCommand_Limit;
	}

	private String actionCommand_Limit() {
		String ch = channel;
		String actionCommand_Limit = "CONFig:OUTput:LIMit:" + ch + ":VOLTage";
		return actionCommand_Limit;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * Changing the channel after construction alters only commands built later; the title and
	 * controls made in build keep the strings they were given.
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public String getPhysicalChannel() {
		return physicalChannel;
	}

	public void setPhysicalChannel(String physicalChannel) {
		this.physicalChannel = physicalChannel;
	}

	public int getNominalVoltage() {
		return nominalVoltage;
	}

	public void setNominalVoltage(int nominalVoltage) {
		this.nominalVoltage = nominalVoltage;
	}

	public int getMaximumVoltage() {
		return maximumVoltage;
	}

	public void setMaximumVoltage(int maximumVoltage) {
		this.maximumVoltage = maximumVoltage;
	}

	/**
	 * nominalVoltage is set only through setNominalVoltage; before that it is 0, so this moves the
	 * spinner to 0.
	 */
	public void setOutputVoltageToNominal(boolean uiUpdateOnly) {
		setOutputVoltage(this.nominalVoltage, uiUpdateOnly);
	}

	public void setOutputVoltageToZero(boolean uiUpdateOnly) {
		setOutputVoltage(0, uiUpdateOnly);
	}

	/**
	 * Sets the limit spinner, not the voltage spinner, to maximumVoltage, which through the
	 * listener also sets the voltage spinner's max; throws when the pane was built without
	 * outputVoltageLimit.
	 */
	public void setOutputVoltageToMaximum(boolean uiUpdateOnly) {

		boolean isActionEnabledOld = this.outputLimitSpinner.isActionEnabled();
		// With uiUpdateOnly, action sending is switched off around the value change and the prior
		// flag put back afterwards, whatever it was.
		if (uiUpdateOnly) {
			outputLimitSpinner.setActionEnabled(false);
		}
		this.outputLimitSpinner.spinner.getValueFactory().setValue(maximumVoltage);
		if (uiUpdateOnly) {
			outputLimitSpinner.setActionEnabled(isActionEnabledOld);
		}
	}

	public void setOutputVoltage(int voltage, boolean uiUpdateOnly) {

		// Same save, disable and restore pattern as above, applied to the voltage spinner.
		boolean isActionEnabledOld = this.outputVoltageSpinner.isActionEnabled();
		if (uiUpdateOnly) {
			this.outputVoltageSpinner.setActionEnabled(false);
		}
		this.outputVoltageSpinner.spinner.getValueFactory().setValue(voltage);
		if (uiUpdateOnly) {
			this.outputVoltageSpinner.setActionEnabled(isActionEnabledOld);
		}
	}

	public int getOutputVoltage() {
		return this.outputVoltageSpinner.spinner.getValueFactory().getValue();
	}

	/**
	 * Throws when no limit spinner was built.
	 */
	public int getLimitVoltage() {
		return this.outputLimitSpinner.spinner.getValueFactory().getValue();
	}

	public boolean isPhysicalChannel() {
		// Exact, case-sensitive match; a null channelType throws.
		if (this.channelType.equals("Physical")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAlternateChannel() {
		if (this.channelType.equals("Alternate")) {
			return true;
		} else {
			return false;
		}
	}

	public SpinnerControl getOutputVoltageSpinner() {
		return this.outputVoltageSpinner;
	}

	public SpinnerControl getOutputLimitSpinner() {
		return this.outputLimitSpinner;
	}

	/**
	 * Null checks are needed because each checkbox exists only when its build flag was true.
	 */
	public void addToolTips() {
		if (outputPulldownCheckbox != null) {
			outputPulldownCheckbox.checkbox.setTooltip(new Tooltip("Enable output pulldown"));
		}
		if (outputCapacitaneCheckbox != null) {
			outputCapacitaneCheckbox.checkbox.setTooltip(new Tooltip("Enable output capacitance"));
		}
	}

	/**
	 * Both checkboxes are set selected here, even though pulldown began from the device's reported
	 * state during build; the limit is set after the voltage.
	 */
	public void setToDefaultState(int opVoltageValue, int opLimitValue) {
		outputVoltageSpinner.setValue(opVoltageValue);
		if (this.outputPulldownCheckbox != null) {
			outputPulldownCheckbox.getCheckBox().setSelected(true);
		}
		if (this.outputCapacitaneCheckbox != null) {
			outputCapacitaneCheckbox.getCheckBox().setSelected(true);
		}

		if (this.outputLimitSpinner != null) {
			this.outputLimitSpinner.setValue(opLimitValue);
		}
	}

}
