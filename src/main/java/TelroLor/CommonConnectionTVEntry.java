package TelroLor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * One row of the connection screen's device table: a module, by serial number, and the connections QIS offers for it.
 * Built from a line of QIS's "$list details" reply (the text after "N) "), e.g. "TCP::QTL1999-02-001 Port:9760 Stream:Yes":
 * the first token is the device name, <connection>::<serial>; the rest of the line describes it.
 */
public class CommonConnectionTVEntry
{
	private static final String nameSeparator = "::";
	private static final String streamField = "Stream:Yes";

	private boolean valid = false;
	private String connection = "";
	private String serialNo = "";
	private String description = "";
	private boolean hasStream = false;
	private List<ConnectionOptions> conOptsList = new ArrayList<ConnectionOptions>();

	public CommonConnectionTVEntry(String qisDeviceListLine)
	{
		String line = qisDeviceListLine.trim();
		String name = line;

		int pos = line.indexOf(" ");
		if (pos != -1)
		{
			name = line.substring(0, pos);
			description = line.substring(pos + 1).trim();
		}

		pos = name.indexOf(nameSeparator);
		if (pos > 0)
		{
			connection = name.substring(0, pos);
			serialNo = name.substring(pos + nameSeparator.length());

			ConnectionOptions conOpt = ConnectionOptions.getByCode(connection);
			if (conOpt != null && !serialNo.isEmpty() && !serialNo.contains(nameSeparator))
			{
				conOptsList.add(conOpt);
				valid = true;
			}
		}

		hasStream = line.contains(streamField);
	}

	public boolean isValid()
	{
		return valid;
	}

	// Code of the connection in use (the first one seen, or the one the user chose)
	public String getConnection()
	{
		return connection;
	}

	public void setConnection(String code)
	{
		connection = code;
	}

	public String getSerialNo()
	{
		return serialNo;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isHasStream()
	{
		return hasStream;
	}

	// The name QIS knows the device by, <connection>::<serial>; conOpt null means the connection in use
	public String getDeviceSpecifier(ConnectionOptions conOpt)
	{
		String conn = (conOpt == null) ? connection : conOpt.getCode();
		return conn + nameSeparator + serialNo;
	}

	public Collection<ConnectionOptions> getConOptsList()
	{
		return conOptsList;
	}

	// The same device seen through another connection
	public void addConOption(CommonConnectionTVEntry other)
	{
		for (ConnectionOptions conOpt : other.getConOptsList())
		{
			if (!conOptsList.contains(conOpt))
			{
				conOptsList.add(conOpt);
			}
		}
		hasStream = hasStream || other.isHasStream();
	}

	// Returns true when no connection is left for this device
	public boolean removeConOption(String code)
	{
		ConnectionOptions conOpt = ConnectionOptions.getByCode(code);
		conOptsList.remove(conOpt);

		if (!conOptsList.isEmpty() && (conOpt == ConnectionOptions.getByCode(connection)))
		{
			connection = conOptsList.get(0).getCode();
		}
		return conOptsList.isEmpty();
	}

	// Same device: same serial number, whatever the connection
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CommonConnectionTVEntry))
			return false;
		return serialNo.equalsIgnoreCase(((CommonConnectionTVEntry) obj).serialNo);
	}

	@Override
	public int hashCode()
	{
		return serialNo.toUpperCase().hashCode();
	}
}
