/*
 * Declares the controls of a patterns tab on top of ChartWindowTabPaneController: the @FXML fields
 * are filled in by an FXMLLoader when this object is the controller for the matching FXML. The
 * controls cover pattern opacity, save and load, run and stop actions, repeat mode and count, and
 * trigger source and type. A PatternsTabPane reference is held alongside and passed in through
 * setPatternsTabPane. Neither addToContainer overload has a body, so calling one adds nothing to
 * the given Pane or ToolBar.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class PatternsTabPaneUI extends ChartWindowTabPaneController implements UIBaseIF
{
	protected Tab tabPatterns;
	
	@FXML protected AnchorPane tabAnchorPane;
	@FXML protected ScrollPane scrollPane;
	@FXML protected VBox      anchorPaneVBox;
	
	/**
	 * Public, unlike the other controls, so code outside this class hierarchy can read or bind the
	 * opacity value directly.
	 */
	@FXML public Slider patternOpacitySlider;
	@FXML protected Button     patternSaveBtn;
	@FXML protected Button     patternLoadBtn;
	
	@FXML protected CheckBox showRepeatsCB;
	@FXML protected CheckBox cbShowPattern;
	
	@FXML protected Button patternRunPatternBtn;
	@FXML protected ToggleButton patternStoppedBtn;

	@FXML protected Button patternStopNowBtn;
	@FXML protected Button patternStopAtEndBtn;

	@FXML protected ChoiceBox<String>  patternRepeatModeCB;
	@FXML protected Spinner<Integer> patternRepeatCountSpin;

	@FXML protected ChoiceBox<String>  patternTriggerSourceCB;
	@FXML protected ChoiceBox<String>  patternTriggerTypeCB;
	
	/**
	 * Plain reference with no ownership; it is null until setPatternsTabPane is called.
	 */
	protected PatternsTabPane patternsTabPane;
	
	public PatternsTabPaneUI()
	{
		super();
	}
	
	public PatternsTabPaneUI( ChartWindowController chartWindowController)
	{
		super( chartWindowController);
	}
	
	/**
	 * Returns null if setPatternsTabPane has not been called yet.
	 */
	public PatternsTabPane getPatternsTabPane()
	{
		return this.patternsTabPane;
	}
	
	public void setPatternsTabPane( PatternsTabPane patternsTabPane)
	{
		this.patternsTabPane = patternsTabPane;
	}
	
	public void addToContainer( Pane container)
	{
		
	}
	
	public void addToContainer( ToolBar toolBar)
	{
		
	}
		
}
