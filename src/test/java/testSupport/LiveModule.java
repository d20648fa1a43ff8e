package testSupport;

import IO.QISIOServer;

import TelroLor.TelroLorData;

import appBase.IconsFX;

import application.ChartWindowController;
import application.Globals;
import application.qpsMainController;
import application.qpsMainData;
import application.qpsMainLaunch;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

// The QIS stand-in on a free port, and the program's main window showing the chart window of the stand-in's PPM-style module,
// opened as the connection screen's choice of the module opens it: the tests of a class extending this one share it, opened
// before the first and closed after the last
public abstract class LiveModule
{
	private static final String DEVICE = "TCP::QTL1999-02-001";

	private static Process qis;

	// the chart window opened before the class's tests
	protected static ChartWindowController cwc;

	@BeforeAll
	protected static void open() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			QISIOServer.tcpPort = free.getLocalPort();
		}
		qis = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/qis/QisStandIn.java", Integer.toString(QISIOServer.tcpPort))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		FXThread.start();
		FXThread.run(() -> {
			Globals.applicationIcons = IconsFX.getAppIcons();
			Globals.primaryStage = new Stage();
			Globals.hideCCS = true;
			qpsMainData.ccsData = new TelroLorData();
			qpsMainData.createQisIO();
			qpsMainData.initialise();
			FXMLLoader loader = new FXMLLoader(qpsMainLaunch.class.getResource("qpsMain.fxml"));
			// Whatever controller type the FXML asks for, a new qpsMainController is built and
			// kept in Globals, so the later steps can reach it.
			loader.setControllerFactory(type -> Globals.qpsMainController = new qpsMainController());
			Scene scene = new Scene(loader.load(), 1200, 800);
			scene.getStylesheets().addAll("/appBase/AppStyleSheet.css", "/application/application.css", "/application/ChartWindow.css");
			Globals.primaryStage.setScene(scene);
		});
		// This waits on the test thread, not the FX thread, so the FX thread stays free to run the
		// connection's callbacks.
		qpsMainData.qisIO.getConnectedFuture().get(60, TimeUnit.SECONDS);
		// the connection screen names the module, and the main window opens its chart window when the screen closes
		FXThread.run(() -> Globals.chartWindowGardaNix.setConnectedDevice(DEVICE));
		cwc = FXThread.call(() -> {
			Globals.qpsMainController.checkCCSData();
			return Globals.qpsMainController.getDeviceList().get(0).win.getChartWindowController();
		});
	}

	// The module's reply (without the prompt) to a command sent on a connection of the test's own, once it is the reply
	// expected or after 10 s
	public static String reply(String command, String expected) throws Exception
	{
		// A new connection per try. There are 51 tries with 50 pauses of 200 ms, which is about 10
		// s plus the round trips.
		for (int i = 0; ; i++)
		{
			String reply;
			try (Socket socket = new Socket("localhost", QISIOServer.tcpPort))
			{
				socket.getOutputStream().write((DEVICE + " " + command + "\r\n").getBytes(StandardCharsets.UTF_8));
				// Reads up to the first ">" prompt, and trim drops the trailing \r\n. A reply that
				// itself holds ">" is cut there, and a connection closed before any text makes
				// next() throw NoSuchElementException.
				reply = new Scanner(socket.getInputStream(), StandardCharsets.UTF_8).useDelimiter(">").next().trim();
			}
			if (reply.equals(expected) || (i == 50))
			{
				return reply;
			}
			Thread.sleep(200);
		}
	}

	@AfterAll
	protected static void close() throws Exception
	{
		FXThread.run(() -> {
			Globals.qpsMainController.getDevice().getVirtualDevice().shutdown();
			Globals.qpsMainController.getDeviceList().get(0).win.shutdown();
			Globals.primaryStage.close();
		});
		qpsMainData.qisIO.close();
		qis.destroy();
	}
}
