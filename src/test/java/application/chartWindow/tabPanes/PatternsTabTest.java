package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

import testSupport.FXThread;
import testSupport.LiveModule;

// A point added to a supply's pattern in the Patterns tab is in the module's pattern for that supply
class PatternsTabTest extends LiveModule
{
	@Test
	void addedPointReachesTheModule() throws Exception
	{
		PatternsTabPane patterns = ChartWindowTabPaneController.patternsTabPane(cwc.getVirtualDevice());
		// the 5V pattern's Add button
		FXThread.run(() -> ((Button) patterns.getPatternTables().getPatternTables().get("5v").getTiledPane().getContent().lookup(".button")).fire());

		// One point at index 0 with 1mS, 0mV and no interpolation; the dump lines are joined by
		// CRLF.
		String dump = "Pattern 5v: index, time, voltage, interpolate\r\n0, 1mS, 0mV, false";
		assertEquals(dump, LiveModule.reply("SIGnal:5v:PATtern:DUMP", dump));
	}
}
