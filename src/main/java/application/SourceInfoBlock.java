/*
 * Plain holder that groups a server connection with a recording and two device name strings; the
 * constructor sets every field, and all four stay public and writable.
 */
package application;

import IO.QISIOServer;

public class SourceInfoBlock
{
	public String recording = null;
	public String deviceUser = null;
	public String deviceRaw = null;
	public QISIOServer qisIO = null;

	public SourceInfoBlock(QISIOServer qisIO, String recording, String deviceUser, String deviceRaw)
	{
		this.recording = recording;
		this.deviceUser = deviceUser;
		this.deviceRaw = deviceRaw;
		this.qisIO = qisIO;
	}

}
