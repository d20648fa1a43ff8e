/*
 * Loads the ChannelValuesUI2 layout from FXML during construction and passes its controller the
 * chart channels view and device channels; the public methods then forward to or return that
 * controller. If loading throws IOException, the trace is printed and the controller remains null.
 */
package BrireBex;

import Channels.ChannelInfoRecord;

import dataSource.DeviceChannels;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

public class ChannelValues {
	
    private ChannelValuesUI2 controller = null;
 
    private ChartChannelsDetailView chartChannelsDetailView;

    public ChannelValues(ChartChannelsDetailView chartChannelsDetailView, DeviceChannels deviceChannels) {
    	this.chartChannelsDetailView = chartChannelsDetailView;
        initialise(deviceChannels);
    }

    private void initialise(DeviceChannels deviceChannels) {
        // Resolved relative to the ChannelValuesUI2 class's package, so the FXML file must sit
        // beside that class.
        URL url = ChannelValuesUI2.class.getResource("ChannelValuesUI2.fxml");
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            // Sets the default class loader only when none is set, leaving an existing one in
            // place.
            if (FXMLLoader.getDefaultClassLoader() == null)
        		FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
            // The location lets relative references inside the FXML resolve even though the
            // content is read from a stream.
            fxmlLoader.setLocation(url);       
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            fxmlLoader.load(url.openStream());

            controller = (ChannelValuesUI2) fxmlLoader.getController();

            //Give the controller the chart channels view and the device channels
            controller.initBasicGUI(chartChannelsDetailView, deviceChannels);
        	
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


	public Node getMainUI() {
		return controller.getMainUI();
	}


	public ChannelValuesUI2 getChannelValuesUI() {
		return controller;
	}


	public void clear() {
		controller.clear();
	}


	public void drawGrid(DeviceChannels deviceChannels) {
		controller.drawGrid(deviceChannels);
	}


	public void updateChannelMap(List<ChannelInfoRecord> cirs, boolean added) {
		controller.updateChannelMap(cirs, added);
	}

}
