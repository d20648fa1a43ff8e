/*
 * Holds one legend group: a title text plus a FlowPane of series keys. addSeries gives each new
 * key the group's current font, appends its node and watches its enabled property, so any key
 * being toggled increments groupStateChangedProperty. That counter serves only as a change signal
 * for observers. setFont stores the font for keys added later and reapplies it to the existing
 * ones.
 */
package BrireBex;

import belbeVel.ChFont;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class GroupKeys {
    public List<SeriesKey> mKeys = new ArrayList<SeriesKey>();
	
    
    private ChFont mFont;
    private  FontWeight weight;
    private  FontPosture posture;

	private FlowPane mController = new FlowPane();
	private Text txtGroupTitle = new Text();
	
	/**
	 * The counter's value has no meaning of its own; only its changes matter to listeners.
	 */
	public IntegerProperty groupStateChangedProperty = new SimpleIntegerProperty();
	
	public void addSeries(SeriesKey newKey)
    {
        // setFont must run before the first addSeries, because the key reads fields from the font
        // it is given.
        newKey.setFont(mFont, weight, posture);
        mKeys.add(newKey);
        
        // Appending at the current size keeps keys in the order they were added.
        mController.getChildren().add(mController.getChildren().size(), newKey.getNode());
        
        ChangeListener<Boolean> enabledListener = new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				groupStateChangedProperty.set(groupStateChangedProperty.get()+1 );
				
			}
		
        };
        newKey.getEnabledProperty().addListener(enabledListener);
    }

    public void removeSeries(SeriesKey keyToRemove)
    {
        mKeys.remove(keyToRemove);
        mController.getChildren().remove(keyToRemove.getNode());
    }

    public void setText(String text)
    {
        txtGroupTitle.setText(text);
    }

    public void setFont(ChFont newFont, FontWeight weight, FontPosture posture)
    {
        this.mFont = newFont;
        this.weight = weight;
        this.posture = posture;
        txtGroupTitle.setFont(Font.font(newFont.fontFamily, weight, posture, newFont.size));
        for(SeriesKey key : mKeys)
        {
            key.setFont(newFont, weight, posture);
        }
    }

    public SeriesKey getSeriesKey(String keyName)
    {
        for(SeriesKey key : mKeys)
        {
            // Returns the first key whose name matches ignoring case, or null if none does.
            if(key.getChannelName().equalsIgnoreCase(keyName))
                return key;
        }
        return null;
    }

    public String getGroupName()
    {
        return txtGroupTitle.getText();
    }

    public Node getNode()
    {
        return mController;
    }

	
}
