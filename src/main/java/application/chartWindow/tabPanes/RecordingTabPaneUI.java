/*
 * Declares the controls of a recording tab on top of ChartWindowTabPaneController, with each @FXML
 * field filled by an FXMLLoader from the matching FXML. They fall into titled sections for
 * recording, record action, sample averaging, memory and record trigger. Inside those are a
 * pre-trigger spinner, maximum-recording-time inputs, and a trigger selector, type and state.
 * Neither addToContainer overload has a body, so placing this UI into a Pane or ToolBar adds
 * nothing.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class RecordingTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF
{
	protected Tab tabRecording;
	
	@FXML protected AnchorPane tabAnchorPane;
	@FXML protected ScrollPane scrollPane;
	
	@FXML protected VBox      anchorPaneVBox;

	@FXML protected TitledPane tpRecording;
	@FXML protected TitledPane tpRecordAction;
	@FXML protected VBox recordingVBox;

	@FXML protected TitledPane tpSampleAveraging;
	@FXML protected TitledPane tpMemory;
	@FXML protected TitledPane tpRecordTrigger;

	@FXML protected AnchorPane sampleAveragingAnchorPane;
	@FXML protected VBox       sampleAveragingVBox;

	/**
	 * Integer-valued spinner, paired with its own label.
	 */
	@FXML protected Spinner<Integer> preTriggerSpin;
	@FXML protected Label            preTriggerLabel;

	/**
	 * An on/off flag, a time typed as text and a unit choice: the same three inputs that
	 * RecordingDuration takes through its setters, with the text needing a numeric parse first.
	 */
	@FXML protected CheckBox  cbSetMaxRecordingTime;
	@FXML protected TextField tfRecordingTime;
	@FXML protected ChoiceBox<String> cbMaxRecordingTimeUnits;

	/**
	 * The trigger selector and type are plain String choices, and the state is a check box.
	 */
	@FXML protected ChoiceBox<String> recordTriggerSelectorCB;
	@FXML protected ChoiceBox<String> recordTriggerTypeCB;
	@FXML protected CheckBox recordTriggerStateCB;

	public RecordingTabPaneUI()
	{
		super();
	}
	
	public RecordingTabPaneUI( ChartWindowController chartWindowController)
	{
		super( chartWindowController);
	}
	
	public void addToContainer( Pane container)
	{
		
	}
	
	public void addToContainer( ToolBar toolBar)
	{
		
	}

}
