/*
 * Controller for the stream stop dialog that lets the user choose whether a recording is deleted
 * or kept when the stream closes. FXMLLoader calls initialize after injecting the controls, and
 * the dialog then calls initialise with the shared data object. The two radio buttons share a
 * toggle group whose listener writes the choice straight into that object, and OK hides the
 * window, which ends the dialog's showAndWait.
 */
package application;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

public class StreamStopDialogController
{
	@FXML private Label			lblStreamState;
	@FXML private Label			lblRecordingLocation;
	@FXML private RadioButton	rbDeleteOnClose;
	@FXML private RadioButton	rbPreserveOnClose;
	@FXML private Button		btnOK;
	final ToggleGroup 			toggleGroup = new ToggleGroup();

	/**
	 * Null until initialise runs; the toggle listener does nothing while it is null.
	 */
	private volatile StreamStopDialogData streamStopDialogData = null;

	@FXML
	protected void initialize()
	{
		btnOK.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				((Node)event.getSource()).getScene().getWindow().hide();
			}
		});

		rbDeleteOnClose.setToggleGroup(toggleGroup);
		// Delete is the default choice, and it stays selected if initialise receives null.
		rbDeleteOnClose.setSelected(true);
		rbPreserveOnClose.setToggleGroup(toggleGroup);

		toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>()
		{
		    @Override
		    public void changed(ObservableValue<? extends Toggle> arg0, Toggle old_toggle, Toggle new_toggle)
		    {
		    	if (streamStopDialogData ==  null)
		    		return;
		    	
		        // Any toggle other than rbPreserveOnClose sets deleteOnClose to true, so the flag
		        // always matches the selected button.
		        if (toggleGroup.getSelectedToggle().equals(rbPreserveOnClose))
		        {
		        	streamStopDialogData.deleteOnClose = false;
		        }
		        else
		        {
		        	streamStopDialogData.deleteOnClose = true;
		        }
		    }
		});
	}
	
	public void
	initialise(StreamStopDialogData streamStopDialogData)
	{
		// Assigned before the buttons are set so that selecting rbPreserveOnClose below fires the
		// listener and writes false back into the same object.
		this.streamStopDialogData = streamStopDialogData;
		
		if (streamStopDialogData != null)
		{
			// A binding rather than a copy, so the label keeps following streamState while the
			// dialog is open.
			lblStreamState.textProperty().bind(streamStopDialogData.streamState);
			lblRecordingLocation.setText(streamStopDialogData.recordingLocation);
			
			if (streamStopDialogData.deleteOnClose == true)
			{
				rbDeleteOnClose.setSelected(true);
			}
			else
			{
				rbPreserveOnClose.setSelected(true);
			}
		}
	}
}
