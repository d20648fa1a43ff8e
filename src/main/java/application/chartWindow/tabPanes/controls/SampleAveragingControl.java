package application.chartWindow.tabPanes.controls;

import application.ChartWindowController;

import javafx.scene.layout.VBox;

import zenteRix.virtualDevice.VirtualDevice;

/**
 * 
 * @brief Owns a sampling object and a set of controls in a virtical box located in another class 
 */
public abstract class SampleAveragingControl 
{
	/**
	 * Concrete subclasses supply the UI and the per-group lookups. This base class holds the
	 * shared state.
	 */
	protected VirtualDevice virtualDevice;
	
	protected ChartWindowController chartWindowController;
	protected VBox sampleAveragingVBox;
	/**
	 * Null until setRecordingStreamSampling is called. SampleAveragingComboBox reads it during
	 * construction, so it must be set before the combo boxes are built.
	 */
	protected RecordingStreamSampling streamSampling;
	protected boolean isRecording;
	
	/**
	 * Constructor 
	 */
	public SampleAveragingControl(VirtualDevice virtualDevice, ChartWindowController chartWindowController
								, VBox sampleAveragingVBox)
	{
		this.virtualDevice = virtualDevice;
		this.chartWindowController = chartWindowController;
		this.sampleAveragingVBox = sampleAveragingVBox;
		
		// Starts as not recording; only setRecording changes it.
		isRecording = false;
	}
	
	/**
	 * Get the Recording Stream Sampling object associated with the class
	 * This is the non-GUI element that manages all sampling data
	 */
	public RecordingStreamSampling getRecordingStreamSampling()
	{
		return streamSampling;
	}
	
	/**
	 * Set the Recording Stream Sampling object associated with the class
	 */
	public void setRecordingStreamSampling(RecordingStreamSampling streamSampling)
	{
		this.streamSampling = streamSampling;
	}
	
	/**
	 * Get whether the system is recording or not
	 */
	public boolean isRecording()
	{
		return isRecording;
	}
	
	/**
	 * Set whether the system is recording or not
	 * 
	 * @param isRecording Are we recording or not?
	 */
	public void setRecording(boolean isRecording)
	{
		this.isRecording = isRecording;
	}
	
	/**
	 * Enable/Disable all user elements for sample averaging
	 */
	public abstract void setDisable(boolean disable);
	
	/**
	 * Build the combo boxes and connect them to their settings
	 */
	public abstract void buildUI();
	
	/**
	 * Get the Single Sample Averaging Control for this class
	 * @param groupNumber The group number, only used for 
	 * multi-rate. For single rate, this can be anything 
	 * @return The single sample averaging control
	 */
	public abstract SingleSampleAveragingControl singleSampleAveragingControl(int groupNumber);
	
	/**
	 * Get the single sample averaging control's combo box
	 * @param groupNumber The group number, only used for 
	 * multi-rate. For single rate, this can be anything 
	 * @return The single sample averaging control
	 */
	public abstract SampleAveragingComboBox sampleAveragingComboBox(int groupNumber);

	/**
	 * Set the current mode to it's default value
	 * @param groupNumber The group number, only used for 
	 * multi-rate. For single rate, this can be anything 
	 */
	public abstract void setToDefault(int groupNumber);
}
