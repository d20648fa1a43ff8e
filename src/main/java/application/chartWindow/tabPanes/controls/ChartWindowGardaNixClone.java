package application.chartWindow.tabPanes.controls;

import application.ChartWindowGardaNix;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * This class handles the tasks required for the Recording button and Recording Status box located in the chart window toolbar and 
 * main setup tab. This means exist to permit the two areas to run independantly yet stil appear to 
 * the user as if they were a single item.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class ChartWindowGardaNixClone 
{
	private HBox recordHBox;
	private ChartWindowGardaNix recordClone;
	private Image arrowImage;
	private Image stopImage;
	private ChartWindowGardaNix recordToolbar;
	
	/** When true, indicates that this clone's start/stop button has been recently clicked */
	private boolean thisStartStopBtnClicked;
	
	public ChartWindowGardaNixClone(ChartWindowGardaNix recordToolbar, RecordCloneSetup recordSetup)
	{
		this.recordToolbar = recordToolbar;	// toolbar used to monitor data being changed
		initialise(recordSetup);
	}
	
	// ------------------------------------------------------------------------
	private void initialise(RecordCloneSetup recordSetup)
	{
		
		// Create the cloned components
		recordClone = new ChartWindowGardaNix();
		
		// a click only fires the action: the toolbar button it fires toggles the bound selection, once
		ToggleButton thisStartStopBtn = new ToggleButton () {
			@Override
			public void fire() {
				if (!isDisabled()) {
					fireEvent(new ActionEvent());
				}
			}
		};
		TextField thisStatusTF = new TextField ();
		
		thisStatusTF.setDisable(true);
		thisStatusTF.setAlignment(Pos.CENTER);
		
		recordClone.getBtnStartStop().setButton(thisStartStopBtn);
		recordClone.getTfStreamingStatus().setTextField(thisStatusTF);
		
		// setup size and position
		thisStartStopBtn.setMinWidth(recordSetup.recordButtonWidth);
		thisStartStopBtn.setPrefWidth(recordSetup.recordButtonWidth);
		thisStartStopBtn.setMinHeight(recordSetup.recordButtonHeight);
		thisStartStopBtn.setPrefHeight(recordSetup.recordButtonHeight);
		
		thisStatusTF.setMinWidth(recordSetup.stateButtonWidth);
		thisStatusTF.setPrefWidth(recordSetup.stateButtonWidth);
		thisStatusTF.setMinHeight(recordSetup.stateButtonHeight);
		thisStatusTF.setPrefHeight(recordSetup.stateButtonHeight);
		
		// load the icons used for the start/stop button
		double imageWidth = 0.8 * recordSetup.recordButtonWidth;
		double imageHeight = 0.8 * recordSetup.recordButtonHeight;
		
		arrowImage = new Image(this.getClass().getResource("/application/icons/ic_play_arrow_black_18dp.png").toExternalForm(),imageWidth, imageHeight, true, true);
		stopImage = new Image(this.getClass().getResource("/application/icons/ic_stop_black_18dp.png").toExternalForm(),imageWidth, imageHeight, true, true);
		
		// set default image
		ImageView imageView = new ImageView(arrowImage);
		imageView.setFitHeight(20);
		imageView.setFitWidth(20);
		thisStartStopBtn.setGraphic(imageView);
		
		// add the controls to the hbox, which is then returned so that it can be added to the setup window
		recordHBox = new HBox ();
		recordHBox.setPrefWidth(150);
		recordHBox.setMaxWidth(150);
		recordHBox.setSpacing(5);
		recordHBox.getChildren().addAll(thisStartStopBtn, thisStatusTF);
		
		//----- Bind the clone start/stop button and status text field to the toolbar controls so
		// the two appear to function as one.
		
		// get the toolbar record start/stop button
		ToggleButton toolbarStartStopBtn = recordToolbar.getBtnStartStop().getButton(); 
		// get the toolbar state button
		TextField toolbarStatusTF = recordToolbar.getTfStreamingStatus().getTextField();
				
		// bind the clone and toolbar start/stop button for two way updating
		thisStartStopBtn.selectedProperty().bindBidirectional(toolbarStartStopBtn.selectedProperty());
		
		// bind the clone and toolbar button text for two way updating
		thisStartStopBtn.textProperty().bindBidirectional(toolbarStartStopBtn.textProperty());
		
		// When the start/stop button is pushed the toolbar record button is fired instead of
		// sending commands from this panel.
		
		thisStartStopBtn.setOnAction(actionEvent -> {
            // indicate that a user selected button event was raised	
			thisStartStopBtnClicked = true;
		
			// toggle the toolbar start/stop button as if the toolbar start/stop button was pressed
			// the toolbar button has state management and is external to this class
			toolbarStartStopBtn.fire(); 
			
			
			
        });

		thisStartStopBtn.styleProperty().bind(toolbarStartStopBtn.styleProperty());
		
		// bind the clone and toolbar status text field for two way updating
		thisStatusTF.textProperty().bindBidirectional(toolbarStatusTF.textProperty());
		
		// bind the clone and toolbar status text field bg colour
		thisStatusTF.styleProperty().bind(toolbarStatusTF.styleProperty());
		
		// If the start/stop button state changes then update the button image
		thisStartStopBtn.selectedProperty().addListener((ChangeListener)(observable, oldValue, newValue) 
		-> {
			// a change caused by clicking this clone's button only resets the click flag
			if (thisStartStopBtnClicked) 
			{
				// reset the user selected button state
				thisStartStopBtnClicked = false;
				return;
			}

				
			int state = getState();
				
			// the state has been changed from another source, so switch the image
			if ( state != 0 && state != 3 )
			{
				setState (0);
			}
			else
			{
				setState (2);
			}	
        });
		
	}
	
	/**
	 * Retrieve the <code>HBox</code> that has been created to contain the cloned start/stop
	 * button and status text field
	 * 
	 * @return the cloned start/stop button and status text field in a <code>HBox</code>
	 */
	public HBox getRecordHBox()
	{
		return recordHBox;
	}

	/**
	 * Retrieve the cloned start/sop button so that changes can be made to the start/stop button properties
	 * @return the cloned start/stop button
	 */
	public ToggleButton getToggleButton()
	{
		ToggleButton thisStartStopBtn = recordClone.getBtnStartStop().getButton();
		return thisStartStopBtn; 
	}
	
	/**
	 * Set the cloned start/stop button in the disable state.
	 * 
	 * @param disable - <code>true</code> when the button should be disabled
	 */
	public void setDisable(boolean disable)
	{
		ToggleButton thisStartStopBtn = recordClone.getBtnStartStop().getButton();
		thisStartStopBtn.setDisable(disable);
	}
	
	/**
	 * Retrieve the common state for the start/stop button and the status text field
	 * 
	 * @return the start/stop button and the status text field state
	 */
	public int getState()
	{
		int state = recordToolbar.getTfStreamingStatus().getState();
		return state;
	}
	
	/**
	 * Set the current state of the Recording button and Recording Status box
	 */
	public void setState()
	{
		// use the toolbar state to specify the state in this control
		int state = recordToolbar.getTfStreamingStatus().getState();
		setState ( state );
	}
	
	/**
	 * 
	 * Set the new state for the Recording button and Recording Status box
	 * 
	 * @param state - the new start/stop and status text field state
	 */
	public void setState ( int state)
	{
		// get the image for the new state
		Image image;
		if (state == 0)
		{
			// use the stop image for this state
			image = stopImage;
			

		}
		else if (state == 1)
		{
			image = arrowImage;

		}
		else if (state == 2)
		{
			image = arrowImage;

		}
		else if (state == 3)
		{
			// use the stop image for this state
			image = stopImage;
		}
		else
		{
			image = arrowImage;
		}
		
		ImageView iView = new ImageView ( image );
		iView.setFitHeight(20);
		iView.setFitWidth(20);
		ToggleButton thisStartStopBtn = recordClone.getBtnStartStop().getButton();
		thisStartStopBtn.setGraphic( iView );
	}

}
