/*
 * These tests share one connection screen and one QISIOServer made once on the FX thread. Each
 * test writes device lines straight into the server's oDeviceList and reads the screen's device
 * table back through rows(). Before each test the list is emptied and the stage shown again, so no
 * rows carry over between tests.
 */
package TelroLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import IO.QISIOServer;

import appBase.IconsFX;

import application.Globals;
import application.qpsMainData;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testSupport.FXThread;

// The connection screen lists the modules in QIS's device list, one row per module, and choosing one names it for the chart window
class ConnectionScreenTest
{
	/**
	 * Both lines name the same serial number, one over TCP and one over USB, so together they must
	 * fold into a single row.
	 */
	private static final String TCP_LINE = "TCP::QTL1999-02-001 Port:9760 Stream:Yes";
	private static final String USB_LINE = "USB::QTL1999-02-001 Stream:Yes";

	private static QISIOServer qisIO;
	private static TelroLor_2 ccs;

	@BeforeAll
	static void openScreen() throws Exception
	{
		FXThread.start();

		// The icons and qpsMainData.ccsData are set before TelroLor_2 is made, because the screen
		// is handed that same data object.
		FXThread.run(() -> {
			Globals.applicationIcons = IconsFX.getAppIcons();
			qpsMainData.ccsData = new TelroLorData();
			// A QIS address nobody answers on, so the device list is only what the tests put in it
			qisIO = new QISIOServer();
			qisIO.connectTCP("localhost:1");
			ccs = new TelroLor_2(null, qisIO, qpsMainData.ccsData);
		});
	}

	@AfterAll
	static void closeScreen()
	{
		// Releases the connection that openScreen opened.
		qisIO.close();
	}

	@BeforeEach
	void showScreen() throws Exception
	{
		FXThread.run(() -> {
			// Emptied first, so each test starts from a table with no rows.
			qisIO.oDeviceList.clear();
			ccs.getStage().show();
		});
	}

	@SuppressWarnings("unchecked")
	private List<CommonConnectionTVEntry> rows()
	{
		// The table is found by its id "#tvDeviceView" in the shown scene, which is why showScreen
		// must have run first.
		return ((TableView<CommonConnectionTVEntry>) ccs.getStage().getScene().lookup("#tvDeviceView")).getItems();
	}

	@Test
	void listsTheModulesQisReports() throws Exception
	{
		// "not a device" is not a device line, so it must give no row.
		FXThread.run(() -> qisIO.oDeviceList.setAll(TCP_LINE, "not a device"));

		assertEquals(1, rows().size());
		assertEquals("QTL1999-02-001", rows().get(0).getSerialNo());
	}

	@Test
	void oneRowPerModuleUntilItsLastConnectionGoes() throws Exception
	{
		FXThread.run(() -> qisIO.oDeviceList.setAll(USB_LINE, TCP_LINE));
		assertEquals(1, rows().size());
		// The row keeps a connection option for each line, in the order the lines were given: USB,
		// then TCP.
		assertEquals(List.of(ConnectionOptions.USB, ConnectionOptions.TCP), List.copyOf(rows().get(0).getConOptsList()));

		// Removing the USB line leaves the row in place, now showing TCP as its connection.
		FXThread.run(() -> qisIO.oDeviceList.remove(USB_LINE));
		assertEquals(1, rows().size());
		assertEquals("TCP", rows().get(0).getConnection());

		FXThread.run(() -> qisIO.oDeviceList.clear());
		assertEquals(0, rows().size());
	}

	@Test
	void doubleClickConnectsTheModuleAndCloses() throws Exception
	{
		FXThread.run(() -> qisIO.oDeviceList.setAll(TCP_LINE));
		FXThread.run(() -> {
			ccs.getStage().getScene().getRoot().applyCss();
			ccs.getStage().getScene().getRoot().layout();
			// CSS and layout are applied first so that the table's row cells exist before
			// lookupAll searches for them.
			for (Node node : ccs.getStage().getScene().getRoot().lookupAll(".table-row-cell"))
			{
				TableRow<?> row = (TableRow<?>) node;
				// Only rows holding an entry get the event: a primary-button click with a click
				// count of 2.
				if (!row.isEmpty())
					row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
							false, false, false, false, true, false, false, true, false, false, null));
			}
		});
		// An empty task on the FX thread, queued behind anything the double-click posted there,
		// before the assertions run.
		FXThread.run(() -> { });

		// The connected device keeps the "TCP::" prefix, while the user string is the bare serial
		// number.
		assertEquals("TCP::QTL1999-02-001", Globals.chartWindowGardaNix.getConnectedDevice());
		assertEquals("QTL1999-02-001", Globals.chartWindowGardaNix.getUserDeviceString());
		assertEquals(TelroLorData.ConnectionType.DEVICE, qpsMainData.getCCSData().getConnectionType());
		assertFalse(ccs.isShowing());
	}
}
