/*
 * Draws one legend entry: a coloured rectangle followed by the channel name, laid out in a
 * FlowPane inside an AnchorPane. The initializer binds the rectangle's fill to mKeyColour and the
 * text to mChannelName, so the setters change the display only through those properties. The
 * enabled flag starts true, and toggling it notifies listeners such as the ones GroupKeys adds.
 */
package BrireBex;

import belbeVel.ChFont;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class SeriesKey {
	private AnchorPane apContainer = new AnchorPane();
	private FlowPane fpKey = new FlowPane();
	private Rectangle keyColour = new Rectangle();
	private Text txtKeyText = new Text();
	
	private StringProperty mChannelName = new SimpleStringProperty();
	private StringProperty mChannelUnit = new SimpleStringProperty();
	private ObjectProperty<Color> mKeyColour = new SimpleObjectProperty<>();
	
	private BooleanProperty enabledProperty = new SimpleBooleanProperty(true);
	
	{
		fpKey.getChildren().addAll(keyColour, txtKeyText);
		apContainer.getChildren().add(fpKey);
		keyColour.fillProperty().bind(mKeyColour);
		txtKeyText.textProperty().bind(mChannelName);
	}
	
	
	public void setChannelName(String text)
    {
        mChannelName.set(text);
        // Wrap length equals the rectangle width plus the text width plus 2, so both stay on one
        // line; since the text is bound to the name, its bounds already show the new name, for
        // example 10 + 40 + 2 = 52.
        fpKey.setPrefWrapLength(keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2);
    }

    public void setUnit(String unit)
    {
        mChannelUnit.set(unit);
        fpKey.setPrefWrapLength(keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2);
    }
    
    public void setFont(ChFont newFont, FontWeight weight, FontPosture posture) {
         txtKeyText.setFont(Font.font(newFont.fontFamily, weight, posture, newFont.size));
    }
    
    public void setKeyColour(ObjectProperty<Color> opColor) {
    	// A bound JavaFX property cannot be set directly, so any earlier binding is removed before
    	// the new colour is applied and bound.
    	if(mKeyColour.isBound()) {
    		mKeyColour.unbind();
    	}
    	mKeyColour.set(opColor.get());
    	mKeyColour.bind(opColor);
    }
    
    public void setEnabled(Boolean keyEnabled) {
    	this.getEnabledProperty().set(keyEnabled);
    }
    
    public Boolean getEnabled() {
    	return this.getEnabledProperty().getValue();
    }
    
    public String getChannelName() {
    	return mChannelName.get();
    }
    
    public Node getNode() {
    	return this.apContainer;
    }
    
    /**
     * Flipping the flag fires the enabled property's listeners.
     */
    public void toggleEnabled() {
    	this.setEnabled( !this.getEnabled() );
    }

	public BooleanProperty getEnabledProperty() {
		return enabledProperty;
	}
	
    
}
