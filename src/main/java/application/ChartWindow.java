/*
 * Hosts a chart view loaded from ChartWindow.fxml and styled by ChartWindow.css, and binds the
 * loaded controller to a data source. There are two constructors with the same loading steps. One
 * takes a file tree entry and clears liveData; the other takes a device tree entry and sets
 * liveData. Each hands its entry, with null for the other kind and any saved settings, to the
 * controller's linkSource. shutdown gathers the controller's disabled channel list and stats grid
 * properties into a ChartWindowPersistentData, then shuts the controller down, so a later window
 * can be given those settings back.
 */
package application;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class ChartWindow extends Pane {

    private FXMLLoader fxmlLoader;

    /**
     * Returning null leaves the platform's default user agent stylesheet in effect for this pane.
     */
    public String getUserAgentStylesheet() {
        String  stylesheet=null;
        return stylesheet;
    }

    private boolean liveData = false;

    public AnchorPane pane;

    TreeFileEntry treeFileEntry = null;
    public ChartWindow(TreeFileEntry tfe, ChartWindowPersistentData chartWindowPersistentData) {
        treeFileEntry = tfe;
        // -1 is Region.USE_COMPUTED_SIZE, so the minimum, maximum and preferred sizes are worked
        // out from the loaded content rather than fixed.
        this.setMinSize(-1, -1);
        this.setMaxSize(-1, -1);
        this.setPrefSize(-1, -1);
        this.setScaleX(1.0);
        this.setScaleY(1.0);
        pane = null;
        liveData = false;
        URL url = getClass().getResource("ChartWindow.fxml");
        try {
            fxmlLoader = new FXMLLoader();
            // The default class loader is set only when none is set yet, so an earlier setting is
            // kept.
            if(FXMLLoader.getDefaultClassLoader() == null)
                FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

            fxmlLoader.setLocation(url);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

            // The location set above lets relative references inside the FXML resolve against the
            // same URL that the stream is read from.
            pane = fxmlLoader.load(url.openStream());
            URL urlCSS = getClass().getResource("ChartWindow.css");
            getStylesheets().add(urlCSS.toExternalForm());

            getChildren().add(pane);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The device entry is passed as null, so the controller gets only the recorded file as its
        // source.
        chartWindowController = fxmlLoader.getController();
        getChartWindowController().linkSource(treeFileEntry, null, chartWindowPersistentData);
    }

    private TreeDeviceEntry treeDeviceEntry = null;
    public ChartWindow(TreeDeviceEntry tde, ChartWindowPersistentData chartWindowPersistentData) {
        treeDeviceEntry = tde;
        this.setMinSize(-1, -1);
        this.setMaxSize(-1, -1);
        this.setPrefSize(-1, -1);
        this.setScaleX(1.0);
        this.setScaleY(1.0);
        pane = null;
        liveData = true;
        URL url = getClass().getResource("ChartWindow.fxml");
        try {
            fxmlLoader = new FXMLLoader();
            if(FXMLLoader.getDefaultClassLoader() == null)
                FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());

            fxmlLoader.setLocation(url);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

            pane = fxmlLoader.load(url.openStream());
            URL urlCSS = getClass().getResource("ChartWindow.css");
            getStylesheets().add(urlCSS.toExternalForm());

            this.setMinHeight(this.getMinHeight());
            this.setMinWidth(this.getMinWidth());
            this.setPrefHeight(this.getPrefHeight());
            this.setPrefWidth(this.getPrefWidth());

            getChildren().add(pane);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        chartWindowController = fxmlLoader.getController();
        // The file entry is passed as null, so the controller is linked to the live device.
        getChartWindowController().linkSource(null, treeDeviceEntry, chartWindowPersistentData);
    }


    /**
     * The disabled list and stats grid properties are read before the controller's shutdown runs,
     * so they reflect its state as it stood while running.
     */
    public ChartWindowPersistentData shutdown() {
        ChartWindowPersistentData retVal = new ChartWindowPersistentData(((ChartWindowController) fxmlLoader.getController()).getDisabledList(), ((ChartWindowController) fxmlLoader.getController()).getStatsGridProperties());
        ((ChartWindowController) fxmlLoader.getController()).shutdown();
        return retVal;
    }
    
    private ChartWindowController chartWindowController;
    public ChartWindowController getChartWindowController() {
        return chartWindowController;
    }

}
