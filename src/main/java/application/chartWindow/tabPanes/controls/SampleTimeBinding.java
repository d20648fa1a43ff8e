package application.chartWindow.tabPanes.controls;

import javafx.scene.control.ComboBox;

/**
 * Binds sample times from the time tab and toolbar combo boxes
 */
public class SampleTimeBinding 
{
	private SampleAveragingComboBox tabSampleAveragingComboBox;
	private SampleAveragingComboBox toolarSampleAveragingComboBox;
	
	/**
	 * Constructor
	 * @param tabSampleAveragingComboBox The time tab sample averaging control
	 * @param toolarSampleAveragingComboBox The toolbar sample averaging control
	 */
	public SampleTimeBinding(SampleAveragingComboBox tabSampleAveragingComboBox
			, SampleAveragingComboBox toolarSampleAveragingComboBox)
	{
		this.tabSampleAveragingComboBox = tabSampleAveragingComboBox;
		this.toolarSampleAveragingComboBox = toolarSampleAveragingComboBox;
	}
	
	/**
	 * Bind the two existing sample times together
	 */
	public void bind()
	{
		// Get one of the combo boxes
		ComboBox<String> tabCombo = tabSampleAveragingComboBox.getComboBox();
		// bindBidirectional first copies the toolbar box's selection model and editor text into
		// the tab box, so the toolbar's current values win.
		ComboBox<String> toolbarCombo = toolarSampleAveragingComboBox.getComboBox();

		// Bind the properties
		tabCombo.selectionModelProperty().bindBidirectional(toolbarCombo.selectionModelProperty());
		// With the text bound, an edit in either box also fires the other box's text listener and
		// converter.
		tabCombo.getEditor().textProperty().bindBidirectional(toolbarCombo.getEditor().textProperty());
	}
	
	/**
	 * Unbind the two existing sample times combo boxes together
	 */
	public void unbind()
	{
		// Get one of the combo boxes
		ComboBox<String> tabCombo = tabSampleAveragingComboBox.getComboBox();
		ComboBox<String> toolbarCombo = toolarSampleAveragingComboBox.getComboBox();

		// Unbind the properties
		tabCombo.selectionModelProperty().unbindBidirectional(toolbarCombo.selectionModelProperty());
		// Must name the same property pairs as bind(), or the link stays in place.
		tabCombo.getEditor().textProperty().unbindBidirectional(toolbarCombo.getEditor().textProperty());
	}
}
