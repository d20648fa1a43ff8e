package application.chartWindow.tabPanes.controls;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * @brief Recording stream sampling specialization for single rate devices
 */
public class SingleRecordingStreamSampling extends RecordingStreamSampling 
{
	/**
	 * Constructor
	 * @param virtualDevice The device to interface with
	 */
	public SingleRecordingStreamSampling(VirtualDevice virtualDevice)
	{
		// Call the base constructor
		super(virtualDevice);
	}
	
	/**
	 * This will always be group 0
	 */
	@Override
	public int groupNumber()
	{
		// A single-rate device has one group, numbered 0.
		return 0;
	}
	
	/**
	 * Single rate has only one fixture...thats it
	 */
	@Override
	public int getNumberFixtureGroups()
	{
		return 1;
	}
	
	/**
	 * Single rate devices do not change their number of groups
	 */
	@Override
	public void setNumberFixtureGroups(int numFixtureGroups)
	{
		// Deliberately ignored, so getNumberFixtureGroups always stays 1.
		return;
	}
	
	/**
	 * Single rate devices are not multi-rate
	 */
	@Override
	public boolean isMultiRate()
	{
		return false;
	}
}
