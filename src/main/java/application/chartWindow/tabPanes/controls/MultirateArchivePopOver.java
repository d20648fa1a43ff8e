/*
 * Builds the multi-rate settings pop-over for a recorded stream file, where each group's sample
 * time is fixed by the file. The file set's sample-time map, keyed by delta time in nanoseconds,
 * yields one row per entry. Each row holds a collapsible list of that group's channels and a
 * read-only combo box showing the group's time. The same map fills the shared group sample-times
 * label with every time joined by " / ". The combo boxes are kept in row order for comboBoxes, and
 * the whole box becomes the content of a detachable PopOver that hides on Escape or on a click
 * elsewhere.
 */
package application.chartWindow.tabPanes.controls;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import dataSource.FileSource;
import dataSource.StreamSource;

import belbeVel.QFontMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.TimeUnit;
import src.com.quarch.utils.comparators.ChannelNameComparator;
import src.com.quarch.utils.comparators.ChannelNameOrdering;

public class MultirateArchivePopOver extends MultiratePopOver {

	private StreamSource streamSource;
	/**
	 * Maps delta time in nanoseconds to the channels sampled at that interval. It is read once in
	 * initialise, and row order follows this map's iteration order.
	 */
	private Map<Long, List<ChannelInfoRecord>> dtChannels;
	private VBox vbox;
	private List<ComboBox<String>> comboBoxes;
	
	public MultirateArchivePopOver(VirtualDevice virtualDevice, Button settingsButton, Label groupSampleTimesLabel, StreamSource streamSource) {
		super(virtualDevice, settingsButton, groupSampleTimesLabel);
		this.streamSource = streamSource;

		// This runs after the superclass constructor has received the settings button and label,
		// which buildUI reads through the inherited fields.
		initialise();
	}

	private void initialise() {
		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;
		dtChannels = streamFileSet.sampleTimeChannels();
		// The list must exist before buildUI, because each row built there adds its combo box to
		// it.
		comboBoxes = new ArrayList<ComboBox<String>>();
		buildUI();
	}

	private void buildUI() {
		vbox = new VBox();
		vbox.setSpacing(5);
		vbox.setPadding(new Insets(5, 10, 5, 10));
		List<HBox> groupHBoxes = groupHBoxes();
		//Add delta time channels
		for (int i = 0; i < groupHBoxes.size(); i++) {
			HBox groupHBox = groupHBoxes.get(i);
			vbox.getChildren().add(groupHBox);
		}
		
		buildGroupSampleTimesLabel();
		
        popOver = new PopOver(vbox);
        popOver.setTitle("Multi-Rate Sampling Settings");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.setAutoHide(true);

	}

	private List<HBox> groupHBoxes() {
		List<HBox> grpHBoxes = new ArrayList<HBox>(); 
		Iterator<Map.Entry<Long, List<ChannelInfoRecord>>> it = dtChannels.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<Long, List<ChannelInfoRecord>> entry = it.next();
        	long dt_nS = entry.getKey();
        	List<ChannelInfoRecord> channels = entry.getValue();
    		HBox groupHBox = groupHBox(dt_nS, channels);
    		grpHBoxes.add(groupHBox);
        }
		
		return grpHBoxes;
	}

	private HBox groupHBox(long dt_nS, List<ChannelInfoRecord> channels) {
		HBox groupHBox = new HBox();

		//Accordion showing channel names
		List<String> listViewItems = new ArrayList<String>();
		for (int i = 0; i < channels.size(); i++) {
			ChannelInfoRecord cir = channels.get(i);
			String chName = cir.name;
			String chGroup = cir.getGroup();
			// Each entry reads "name ~ group", and the list is then sorted with device channel
			// ordering, so row contents do not depend on record order.
			String label = chName + " ~ " + chGroup;
			listViewItems.add(label);
		}

		Collections.sort(listViewItems, new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING));

		
		Accordion accordion = new Accordion();
		
		//Make accordion title a human readable delta time
		String accordionTitle = "";
		// The same human-readable time serves as the titled pane heading ("Group " followed by the
		// time) and as the only item of the combo box.
		String tu = TimeUnit.timeHumanReadable(dt_nS, "nS");
		accordionTitle += "Group " + tu;
		
		//Create our list view
		ListView<String> listView = new ListView();
		for(int i = 0 ; i<listViewItems.size(); i++) {
			listView.getItems().add(listViewItems.get(i));
		}
		
		//Set list view width
		double listViewWidth = maxChannelNameWidth() + 100;
		listView.setPrefWidth(listViewWidth);
		listView.setMaxWidth(listViewWidth);

		// The height is bound rather than set, so it follows the button: three channels with a 20
		// pixel button give 60 pixels.
		listView.prefHeightProperty().bind(settingsButton.heightProperty().multiply(listViewItems.size())); // Try to set to the number of items in list * height of button

		Node accordionContent = listView;
		
		TitledPane titledPane = new TitledPane(accordionTitle, accordionContent);
		
		//Add the titled pane to the accordion
		accordion.getPanes().add(titledPane);
		
		groupHBox.getChildren().add(accordion);
		
		ComboBox<String> cbSampleTime = new ComboBox<String>();
		cbSampleTime.getItems().add(tu);
		cbSampleTime.setEditable(false);
		cbSampleTime.getSelectionModel().select(0);
		// With one item and no mouse input, the combo box displays the file's time without letting
		// it be changed.
		cbSampleTime.setMouseTransparent(true);
		groupHBox.getChildren().add(cbSampleTime);
		
		//Save the combo box
		comboBoxes.add(cbSampleTime);
		
		return groupHBox;  
	}

	/**
	 * Re-reads the sample-time map from the file set instead of using the dtChannels field; with
	 * two groups the text is the first time, " / ", then the second.
	 */
	private void buildGroupSampleTimesLabel() {
		String labelText = "";

		FileSource fileSource = streamSource.getRwFileSource();
		StreamFileSet streamFileSet = fileSource.fileSet;
		Map<Long, List<ChannelInfoRecord>> dtChannels = streamFileSet.sampleTimeChannels();

		Iterator<Map.Entry<Long, List<ChannelInfoRecord>>> it = dtChannels.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<Long, List<ChannelInfoRecord>> entry = it.next();
        	long dt_nS = entry.getKey();
    		String tu = TimeUnit.timeHumanReadable(dt_nS, "nS");
			// The separator goes before every time except the first, so a single group gives a
			// label with no separator.
			if (labelText.isEmpty() == false) {
				labelText += " / ";
			}
			labelText += tu;
        	
        }
        groupSampleTimesLabel.setText(labelText);
	}

	private double maxChannelNameWidth() {
		Font defaultFont = Font.getDefault();
		// Starts at the most negative double, so the first measured name always replaces it.
		double maxChNameStringWidth = -Double.MAX_VALUE;

		Iterator<Map.Entry<Long, List<ChannelInfoRecord>>> it = dtChannels.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<Long, List<ChannelInfoRecord>> entry = it.next();
        	List<ChannelInfoRecord> channels = entry.getValue();
    		for (int i = 0; i < channels.size(); i++) {
    			ChannelInfoRecord cir = channels.get(i);
    			String chName = cir.name;
    			// Only the channel name is measured, in the default font.
    			double stringWidth = QFontMetrics.computeStringWidth(defaultFont, chName);
    			maxChNameStringWidth = Math.max(maxChNameStringWidth, stringWidth);
    		}
        }

		return maxChNameStringWidth;
	}

	@Override
	public List<ComboBox<String>> comboBoxes() {
		return comboBoxes;
	}

}
