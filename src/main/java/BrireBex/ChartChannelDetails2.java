/*
 * A chart-channel checkbox tree item that, when built from a channel record, shows a small square
 * button painted with its line's colour. Clicking the button opens a borderless colour-picker
 * popup beside it. Choosing a colour repaints the button, stores that colour as the line's normal
 * and highlight colour, and closes the popup. setColors must run before any click, since the popup
 * reads the line's current colour.
 */
package BrireBex;

import Channels.ChannelInfoRecord;

import belbeVel.ChLine;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.javafx.JavaFXUtilities;

public final class ChartChannelDetails2 extends CheckBoxTreeItem<String>
{
	protected ChLine chLine;
	protected HBox colourButtonHBox;
	protected Button colourButton;
	
	
	public ChartChannelDetails2(String name)
	{
		super(name);
		// Items built from a name alone get no colour button and no graphic.
		setGraphic(null);		
	}
	
	public ChartChannelDetails2(ChannelInfoRecord cir)
	{
		super(cir.getName());

		createColourButton();
		colourButtonHBox = new HBox();
		double hwSize = 20;
		colourButtonHBox.setMinSize(0, 0);
		colourButtonHBox.setMaxSize(hwSize, hwSize);
		colourButtonHBox.setPrefSize(hwSize, hwSize);
		colourButtonHBox.setPadding(new Insets(3, 0, 3, 3));
		colourButtonHBox.getChildren().add(colourButton);
		setGraphic(colourButtonHBox);
	}
	
	
	private void createColourButton()
	{
		colourButton = new Button();
		double hwSize = 17;
		colourButton.setMinSize(0, 0);
		colourButton.setMaxSize(hwSize, hwSize);
		colourButton.setPrefSize(hwSize, hwSize);
		
		colourButton.setOnAction(
				new EventHandler<ActionEvent>()
				{
					@Override
					public void handle(ActionEvent event)
					{
						// Each click builds a new popup stage rather than reusing one.
						ColourSelector colourSelector = new ColourSelector();
						colourSelector.show();
					}
				});		
	}
	
	public void setColors(ChLine lineDef)
	{
		chLine = lineDef;
		
		// The line's normal colour becomes a hex string for the button's CSS background.
		String colorHex = Utilities.rgb_2_hex(chLine.getNormalColor());
		colourButton.setStyle("-fx-background-color: " + colorHex);
	}
	
	
	class ColourSelector
	{
		private Stage stage;
		private ColorPicker colorPicker = new ColorPicker();
		
		public ColourSelector()
		{
			// The picker starts at the line's current colour, so chLine must already be set.
			colorPicker.setValue(chLine.getNormalColor());
			colorPicker.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent evt)
				{
					Color colourPickerColour = (Color)colorPicker.getValue();
					
					String colorHex = Utilities.rgb_2_hex(colourPickerColour);
					colourButton.setStyle("-fx-background-color: " + colorHex);
					
					// Normal and highlight colours get the same value, so a highlighted line keeps
					// the picked colour.
					chLine.setNormalColor(colourPickerColour);
					chLine.setHighlightColor(colourPickerColour);
					hide();
				}
			});

			// Close the popup once the picker loses focus
			colorPicker.focusedProperty().addListener((observable, oldValue, newValue) ->
			{
				if(!newValue)
				{
					hide();
				}
			});
			
			initialiseUI();
		}	

		private void initialiseUI()
		{
		    HBox hBox = new HBox(colorPicker);

		    hBox.setStyle("-fx-background-color:rgba(0,0,0,1);");
		    
		    Scene scene = new Scene(hBox, 100, 27);

		    stage = new Stage();

		    stage.initStyle(StageStyle.UNDECORATED);   
		    stage.setScene(scene);
		}	
		
		
		public void show()
		{
			// The stage is placed relative to the button's box, offset by 10 and 0, before it is
			// shown.
			JavaFXUtilities.positionNode(stage, colourButtonHBox, 10, 0);
			stage.show();
		}
		
		public void hide()
		{
			stage.hide();
		}
	}
	
}
