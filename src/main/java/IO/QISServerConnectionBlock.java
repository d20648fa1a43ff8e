package IO;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Parsed form of "protocol::address:port%timeout" together with the live connection status flags.
 */
public class QISServerConnectionBlock {
	//----- Static Config Data
	//Prefix used when specifying connection information in preferences
	static final String addressPrefix = "::";
	static final String portPrefix = ":";
	static final String timeoutPrefix = "%";

	
	//Parts of the connection string provided upon creation.
	String protocolStr = null;
	String addressStr = null;
	String portStr = null;
	String timeoutStr = null;
	
	//This is the version of the inet address 
	InetAddress iAddress;
	/**
	 * -1 means the field was not given. TCPConnectionNIO replaces it with its defaults when
	 * opening the socket.
	 */
	int devicePort = -1;	//-1 represents not valid
	int deviceTimeout = -1; //-1 represents not valid
	
	//----- Server Status 
	//Connected to the server?
	private volatile boolean isConnected = false;
	//Does the server respond to 'help?'
	private volatile boolean isServerFound = false;
	//Did the address string parse correctly?
	private volatile boolean isValid = false;
	
	public QUISIOServerConnection connection; 

	public QISServerConnectionBlock(String connectionStr) {
		super();
		decodeConnectionString(connectionStr);
	}
	
	//Check if the connection is referencing itself or not
	public boolean isLocalHost() {
		try {
			InetAddress defaultAddr = InetAddress.getByName("localhost");
			
			// Matches only the one address that "localhost" resolves to.
			if(iAddress.equals(defaultAddr)) {
				return true;
			}
		} catch (UnknownHostException e) {
		}
		
		return false;
	}
	
	//Decode the expected connection string format here
	//Format: protocol::address:port%timeout
	
	public void decodeConnectionString(String connection) {
		int addressPrefixIdx = connection.indexOf(addressPrefix);
		// The port search starts after "::" so that the separator's own colons are not taken as
		// the port prefix. For "tcp::host:9722%3000" this gives 3, 9 and 14.
		int portPrefixIdx = connection.indexOf(portPrefix, addressPrefixIdx + addressPrefix.length());
		int timeoutPrefixIdx = connection.indexOf(timeoutPrefix);
		int firstPrefix, lastPrefix;
		int firstStart, lastStart;
		InetAddress inetAddress;
		
		//check the protocol prefix was valid
		if(addressPrefixIdx != -1) {
			// Lowercased so the protocol match is case-insensitive.
			protocolStr = connection.substring(0, addressPrefixIdx).toLowerCase();
			
			//No optional fields
			if(portPrefixIdx == -1 && timeoutPrefixIdx == -1) {
				addressStr = connection.substring(addressPrefixIdx + addressPrefix.length());
			} else {
				if(portPrefixIdx == -1) {
					// A missing field is set to MAX_VALUE so that min picks the field that is
					// present and max marks the other as absent.
					portPrefixIdx = Integer.MAX_VALUE;
				}
				
				if(timeoutPrefixIdx == -1) {
					timeoutPrefixIdx = Integer.MAX_VALUE;
				}
				
				//Store indexes of the first and last occurences of the optional fields
				firstPrefix = Integer.min(portPrefixIdx, timeoutPrefixIdx);
				lastPrefix = Integer.max(portPrefixIdx, timeoutPrefixIdx);
				
				//Extract the address based on optional fields, Note: Order of optional fields dosen't matter
				addressStr = connection.substring(addressPrefixIdx + addressPrefix.length(), firstPrefix);
				
				if(lastPrefix == Integer.MAX_VALUE) {
					// With only one optional field, that field runs to the end of the string.
					firstStart = connection.length();
				} else {
					firstStart = lastPrefix;
				}
				
				if(firstPrefix == portPrefixIdx) {
					portStr = connection.substring(portPrefixIdx + portPrefix.length(), firstStart);
				} else {
					timeoutStr = connection.substring(timeoutPrefixIdx + timeoutPrefix.length(), firstStart);
				}
				
				//Check if we have a second optional protocol address field extract below
				if(lastPrefix != Integer.MAX_VALUE) {
					if(lastPrefix == portPrefixIdx) {
						portStr = connection.substring(lastPrefix + portPrefix.length());
					} else {
						timeoutStr = connection.substring(lastPrefix + timeoutPrefix.length());
					}
				}
			}
			
			
			//Convert the address string to an inet address for quicker processing later
			try {
				// This may do a DNS lookup. A failed lookup or a non-numeric port or timeout
				// leaves isValid false, while the fields parsed so far stay set.
				inetAddress = InetAddress.getByName(addressStr);
				iAddress = inetAddress;

				if(portStr != null){
					devicePort = Integer.valueOf(portStr);
				}
				if(timeoutStr != null){
					deviceTimeout = Integer.valueOf(timeoutStr);
				}
				//This connection block is only valid for tcp and rest connections
				setValid(protocolStr.contentEquals("tcp") || protocolStr.contentEquals("rest"));
			} catch (NumberFormatException | UnknownHostException e) {
				 
			}
		} 
	}

	/**
	 * @return the isConnected
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * @param isConnected the isConnected to set
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * @return the isServerFound
	 */
	public boolean isServerFound() {
		return isServerFound;
	}

	/**
	 * @param isServerFound the isServerFound to set
	 */
	public void setServerFound(boolean isServerFound) {
		this.isServerFound = isServerFound;
	}

	/**
	 * @return the isValid
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * @param isValid the isValid to set
	 */
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
}
