/*
 * Tree entry for an archived recording found by directory path. The path becomes both alias and
 * tooltip, and ArchiveDeviceInfo is built from it; archiveListEntry is assigned from outside and
 * must be set before getDevice or isParent are used. Matching compares only the final name
 * components from getFileName(), never full paths.
 */
package application;

import norroRen.DeviceInfoBase;

import devices.ArchiveDeviceInfo;

import java.io.File;

public class TreeFileEntry extends TreeBaseEntry
{
	private File				file;
	public String 				alias = "";
	public String 				toolTipText;
	public boolean 				isOpen;
	public boolean 				isText;
	public ArchiveListEntry		archiveListEntry;
	public ArchiveDeviceInfo		deviceInfo;

	public TreeFileEntry(String directoryPath)
	{
		this.alias = directoryPath;
		this.toolTipText = alias;
		this.isOpen = false;
		this.isText = false;
		
		deviceInfo = new ArchiveDeviceInfo(directoryPath);
	}
	
	public String 
	getDevice()
	{
		// Returns the final name of the entry's parent, so archiveListEntry and its parent must
		// both be non-null.
		return archiveListEntry.parent.getFileName().toString();
	}

	public String 
	getArchiveName()
	{
		return alias;
	}

	/**
	 * Entries match when their own names are equal and their parents are both null or have equal
	 * names; for example a/x/rec1 and b/x/rec1 match.
	 */
	public boolean
	equals(ArchiveListEntry ale)
	{
		boolean retVal = false;

		if (archiveListEntry == null)
			return false;

		if (ale == null)
			return false;
		
		if (archiveListEntry.path.getFileName().equals(ale.path.getFileName()) == true)
		{
			if ((archiveListEntry.parent == null) && (ale.parent == null))
			{
				// both parent == null
				// so we have a match
				retVal = true;
			}
			else if (archiveListEntry.parent == null || ale.parent == null)
			{
				// one is null, and one isn't
				// not a match
				retVal = false;
			}
			else
			{
				if (archiveListEntry.parent.getFileName().equals(ale.parent.getFileName()))
				{
					// match
					retVal = true;
				}
				else
				{
					// fail
					retVal = false;
				}
			}
		}

		return retVal;
	}

	public boolean
	isParent(ArchiveListEntry ale)
	{
		boolean retVal = false;

		// True when this entry's name equals the name of ale's parent; ale.parent and
		// archiveListEntry must both be non-null.
		if (archiveListEntry.path.getFileName().equals(ale.parent.getFileName()) == true)
			retVal = true;

		return retVal;
	}


	public File getFile()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public DeviceInfoBase 
	getDeviceInfo()
	{
		return deviceInfo;
	}
}
