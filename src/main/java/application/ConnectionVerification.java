package application;

import TelroLor.TelroLorData;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import properties.AppProperties;

/**
 * A class to hold variables for use to verify that a connection is valid
 */
public class ConnectionVerification
{
	private boolean isValid;
	private List<String> deviceResponse;
	private Verification verification;
	
	public enum Verification 
	{
		OK, FAIL, PAST_FAIL, TIMEOUT, CONNECTION_ERROR		
	}
	
	/** Constructor */
	public ConnectionVerification()
	{
		isValid = false;
		deviceResponse = null;
	}

	/** Constructor */
	public ConnectionVerification(boolean isValid)
	{
		this.isValid = isValid;
		deviceResponse = null;
	}
	
	/** Constructor */
	public ConnectionVerification(boolean isValid, String responseMessage)
	{
		this.isValid = isValid;
		deviceResponse = new ArrayList<String>();
		deviceResponse.add(responseMessage);
	}
	
	public boolean isValid()
	{
		return isValid;
	}

	public void setValid(boolean isValid)
	{
		this.isValid = isValid;
	}

	public List<String> getDeviceResponse()
	{
		return deviceResponse;
	}

	public void setDeviceResponse(List<String> deviceResponse)
	{
		this.deviceResponse = deviceResponse;
	}

	/**
	 * Returns deviceResponse as a string, leaving out lines that start with ">"
	 */	
	public String getErrorMessage()
	{
		// A null or empty response gives "Unknown error". A response made only of ">" lines gives
		// an empty string. Each kept line ends with a newline.
		String errorMsg;
		
		errorMsg = "Unknown error";
		if (deviceResponse == null)
			return errorMsg;		
		if (deviceResponse.isEmpty())
			return errorMsg;
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < deviceResponse.size(); i++)
		{			
			String responseLine = deviceResponse.get(i);
			if (!responseLine.startsWith(">"))			
			{
				sb.append(deviceResponse.get(i));
				sb.append("\n");
			}
		}
		errorMsg = sb.toString();
		return errorMsg;
	}	
	
	public void setErrorMessage(String errorMsg)
	{
		deviceResponse = new ArrayList<String>();
		deviceResponse.add(errorMsg);
	}
	
	public Verification getVerification()
	{
		return verification;
	}
	
	/**
	 * Verify the connection to the device
	 */	
	public void verifyConnection()
	{
		// Both fields are reset before each check. ARCHIVE and a null type count as valid with OK.
		// Any other type leaves isValid false with verification OK.
		isValid = false;
		verification = Verification.OK;
		
		TelroLorData.ConnectionType connectionType = qpsMainData.getCCSData().getConnectionType();
		if (connectionType == TelroLorData.ConnectionType.ARCHIVE)
		{
			isValid = true;
		}
		else if (connectionType == TelroLorData.ConnectionType.DEVICE)
		{
			// Make a valid connection to a device
			if (qpsMainData.getQisIO().getConnectionBlock().isConnected())
			{
				executeCommand_tst();
			}
			else
			{
				isValid = false;
				verification = Verification.CONNECTION_ERROR;
				setErrorMessage("No connection");
			}
		}
		else if (connectionType == null)
		{
			// There was a failure during the connection sequence and null was passed back
			isValid = true;
		}
	}
	
	/** 
	 * Execute the *tst? command to check that the connection is valid
	 */
	private void executeCommand_tst()
	{
		String connectedDevice = Globals.chartWindowGardaNix.getConnectedDevice(); 
		String cmdStr = connectedDevice + " *tst?"; 

		CmdStruct cmdStruct  = new CmdStruct(cmdStr);
		qpsMainData.getQisIO().getConnectionBlock().connection.executeCommand(cmdStruct);
		
		// Analyse the response from the device		
		deviceResponse = cmdStruct.response;
		
		// isValid comes from the two-line check alone and is set independently of verification
		// below.
		if (CmdStructUtilities.isTwoLineResponseOK(cmdStruct))
		{
			isValid = true;
		}
		else
		{
			isValid = false;
		}

		// Convert the response to a relevant verification type
		String errorMsg = getErrorMessage();		
		// The first response line not starting with ">" decides the result. Text beginning with OK
		// gives OK only if the very first line is exactly "OK", otherwise PAST_FAIL. For example,
		// ["OK:x"] gives PAST_FAIL.
		if (errorMsg.startsWith("OK"))
		{
			if ( (!deviceResponse.isEmpty()) && (deviceResponse.get(0).equals("OK")))
			{
				verification = Verification.OK;
			}
			else
			{
				verification = Verification.PAST_FAIL;
			}
		}
		else if (errorMsg.contains("Connection Timeout"))
		{
			verification = Verification.TIMEOUT;
		}
		else
		{
			// With no response the stored message becomes "Connection Timeout", but verification
			// stays FAIL rather than TIMEOUT.
			if (errorMsg.contains("Unknown error"))
			{
				setErrorMessage("Connection Timeout");
			}
			verification = Verification.FAIL;
		}

		// Log the single command executed ...
		if ((cmdStruct.response != null) && (!cmdStruct.response.isEmpty()))
		{
			String logMsg = "ConnectionVerification; Cmd: " + cmdStruct.command + "; Res: " + cmdStruct.response.get(0); 
			// A second line of ">" is only the prompt and is not logged as a reason.
			if (cmdStruct.response.size() >= 2)
			{
				String response1 = cmdStruct.response.get(1);
				if (! response1.equals(">"))
				{
					logMsg = logMsg + ", reason: " + response1;				
				}
			}
			AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
		}
	}

	
	/** 
	 * Execute the *idn? command to check that the connection is valid
	 */
	@SuppressWarnings("unused")
	private void executeCommand_idn()
	{
		// Only isValid is updated here. verification and deviceResponse keep their previous
		// values.
		String connectedDevice = Globals.chartWindowGardaNix.getConnectedDevice(); 
		String cmdStr = connectedDevice + " *idn?"; 

		CmdStruct cmdStruct  = new CmdStruct(cmdStr);
		qpsMainData.getQisIO().getConnectionBlock().connection.executeCommand(cmdStruct);
		
		// Analyse the response from the device		
		if (CmdStructUtilities.isMultiLineResponse(cmdStruct))
		{
			isValid = true;
		}
		else
		{
			isValid = false;
		}
		
		// Log the single command executed ...
		if ((cmdStruct.response != null) && (!cmdStruct.response.isEmpty()))
		{
			String logMsg = "ConnectionVerification; Cmd: " + cmdStruct.command + "; Res: " + cmdStruct.response.get(0); 
			AppProperties.getInstance().getQPSLogger().logToDefault(Level.INFO, logMsg);
		}
	}	
}
