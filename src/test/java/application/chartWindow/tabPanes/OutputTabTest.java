package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

import testSupport.FXThread;
import testSupport.LiveModule;

// The Output tab's power switch turns the module's outputs on, and a supply's output voltage set there reaches the module
class OutputTabTest extends LiveModule
{
	@Test
	void powerAndSupplyVoltageReachTheModule() throws Exception
	{
		OutputTabPane output = ChartWindowTabPaneController.outputTabPane(cwc.getVirtualDevice());
		// the power switch and its state, in the tab's first pane
		Node power = ((TitledPane) output.controller.anchorPaneVBox.getChildren().get(0)).getContent();
		// the switch turns the outputs on or off from the state its own poll read, shown at the next one-second UI update
		TextField status = (TextField) power.lookup("#tfOutputStatus");
		// The switch must not fire before its poll has read OFF, or it would act on no known
		// state.
		FXThread.waitFor(() -> "OFF".equals(status.getText()));
		// Waits past the one-second UI update, so the state the switch acts on is the OFF just
		// shown.
		Thread.sleep(1100);
		FXThread.run(() -> {
			((ToggleButton) power.lookup("#btnOutputOnOff")).fire();
			// 4800 mV on the 5v supply, read back below as "4800mV".
			output.getChannelControls().get("5v").getOutputVoltageSpinner().setValue(4800);
		});

		assertEquals("ON", LiveModule.reply("run:power?", "ON"));
		assertEquals("4800mV", LiveModule.reply("sig:5v:volt?", "4800mV"));
	}
}
