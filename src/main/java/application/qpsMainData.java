package application;

import TelroLor.TelroLorData;

import IO.QISIOServer;

// Data shared by the start-up, the main window and the scripting server: the connection screen's data,
// the parsed command line and the connection to the instrument server (QIS)
public class qpsMainData
{
	public static TelroLorData ccsData;
	public static CommandLineArgs cmdLineArgs;
	public static QISIOServer qisIO;
	public static boolean weStartedQis = false;

	public static TelroLorData getCCSData()
	{
		return ccsData;
	}

	public static QISIOServer getQisIO()
	{
		return qisIO;
	}

	public static void createQisIO()
	{
		qisIO = new QISIOServer();
	}

	// Connect to the local QIS on its default port (QISIOServer.tcpPort) and timeout; the poll thread retries until it answers
	public static void initialise()
	{
		qisIO.connectTCP("localhost");
	}
}
