/*
 * Builds a non-resizable Device Properties window from DevicePropertiesUI.fxml, owned by the
 * application's primary stage, that lists name/value pairs from a virtual device's "*idn?" and
 * "fix:idn?" replies in a two-column grid. The constructor loads the FXML and stage, sizes the
 * grid, wires the Copy, Close and Refresh buttons, then fills the grid. Every fill and every copy
 * sends both commands again, and infoLines turns each raw reply into pairs by splitting each line
 * at its first colon. show and hide only toggle the stage.
 */
package deviceUI;

import RenlaTra.DeviceResponseObject;

import appBase.AboutDialog;

import application.Globals;
import application.chartWindow.tabPanes.ExecuteCommand;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.Utilities;

public class DeviceProperties {

    private VirtualDevice virtualDevice;
    /**
     * Set from the FXML loader at the end of initialise; every later step reads its grid and
     * buttons, so it must be loaded before anything else runs.
     */
    private DevicePropertiesController devicePropertiesController;
    private Stage stage;

    public DeviceProperties(VirtualDevice virtualDevice) {
        this.virtualDevice = virtualDevice;
        // Order matters: the grid and buttons exist only after initialise, and the grid's
        // constraints are set before the first fill so rows and columns get their sizes.
        initialise();
        initialiseGrid();
        addListeners();
        setInfoText_grid();
    }

    private void initialise() {

        URL url = getClass().getResource("DevicePropertiesUI.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // A default class loader is filled in only when none is set, so one already chosen
        // elsewhere is kept.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            // The location set above is still used while loading from the opened stream, so
            // relative references inside the FXML resolve against that URL.
            final AnchorPane root = fxmlLoader.<AnchorPane>load(url.openStream());
            Scene scene = new Scene(root);
            stage = new Stage();
            stage.setTitle("Device Properties");
            stage.getIcons().add(new Image(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png")));
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initOwner(Globals.primaryStage);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        devicePropertiesController = (DevicePropertiesController) fxmlLoader.getController();
    }


    private void initialiseGrid() {


        devicePropertiesController.gpDevice.getRowConstraints().clear();
        // Only the first row gets an explicit fixed 25-pixel constraint; rows added later by
        // setInfoText_grid have none and take the grid's default sizing.
        devicePropertiesController.gpDevice.getRowConstraints().add(new RowConstraints(25));

        devicePropertiesController.gpDevice.getColumnConstraints().clear();
        ColumnConstraints col0Constrants = new ColumnConstraints();
        // Columns split 25 to 75 percent of the grid width, with names on the left and values on
        // the right.
        col0Constrants.setPercentWidth(25);
        ColumnConstraints col1Constrants = new ColumnConstraints();
        col1Constrants.setPercentWidth(75);

        devicePropertiesController.gpDevice.getColumnConstraints().add(col0Constrants);
        devicePropertiesController.gpDevice.getColumnConstraints().add(col1Constrants);

    }

    private void addListeners() {
        devicePropertiesController.btnCopy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                copyToClipboard();
            }
        });
        devicePropertiesController.btnClose.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                hide();
            }
        });

        // Refresh re-sends both queries and rebuilds every row; the grid is not updated otherwise.
        devicePropertiesController.btnRefresh.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                setInfoText_grid();
            }
        });
    }

    private List<String[]> deviceInfoLines() {
        // The query is sent on each call, so the grid and the copied text each reflect the
        // device's reply at that moment.
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "*idn?");
        List<String> response = devResObj.rawDeviceResponse;
        List<String[]> lines = infoLines(response);
        return lines;
    }

    private List<String[]> fixtureInfoLines() {
        DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, "fix:idn?");
        List<String> response = devResObj.rawDeviceResponse;
        List<String[]> lines = infoLines(response);
        return lines;
    }

    /**
     * This function takes a string list and splits each line into a name/value string pair for use with the
     * slimmed down properties window
     */
    private List<String[]> infoLines(List<String> response) {
        // Example: a reply of ["Name:  Alpha", "Id: 7", "OK"] gives pairs {"Name:", "Alpha"} and
        // {"Id:", "7"}; "OK" is the last entry and is skipped. An empty reply gives an empty list,
        // and so does a one-entry reply.
        List<String[]> lines = new ArrayList<String[]>();
        int numEntries = response.size();
        if (numEntries != 0) {
            for (int i = 0; i < numEntries - 1; i++) {                     // cycle through remaining response, last is not needed
                String line = response.get(i);
                // The marker line is kept whole as the name with an empty value, and anything
                // after it is ignored.
                if (line.contains("Invalid or No Longer Valid")) {          // nothing more to process here
                    String[] linePair = {line, ""};
                    lines.add(linePair);
                    return lines;
                }
                int colonIndex = line.indexOf(":");                     // handle error where no colon exists
                if (colonIndex != -1) {
                    int firstNonWSChar = -1;                                // find next non whitespace character
                    for (int j = colonIndex + 1; j < line.length(); j++) {
                        char ch = line.charAt(j);
                        if (!Character.isWhitespace(ch)) {
                            firstNonWSChar = j;
                            break;
                        }
                    }
                    // Lines with no colon, or with only whitespace after it, such as "Serial:   ",
                    // add no pair.
                    if (firstNonWSChar != -1) {
                        String left = line.substring(0, colonIndex + 1);   // leave colon in
                        String right = line.substring(firstNonWSChar);
                        String[] linePair = {left, right};
                        lines.add(linePair);
                    }
                }
            }
        }
        return lines;
    }

    private void setInfoText_grid() {
        // Clearing first stops a refresh from stacking new labels over the previous ones.
        devicePropertiesController.gpDevice.getChildren().clear();
        List<Label[]> infoLabels = new ArrayList<Label[]>();
        //--------------------------------
        // Device title label and empty label
        Label deviceHeaderLeftLabel = new Label(" Device");
        Label deviceHeaderRightLabel = new Label(" ");
        Label[] deviceHeaderLabels = {deviceHeaderLeftLabel, deviceHeaderRightLabel};
        infoLabels.add(deviceHeaderLabels);
        //--------------------------------
        // Get the list of *idn? strings
        List<String[]> infoLines = deviceInfoLines();
        for (String[] infoLine : infoLines) {
            Label leftLabel = new Label(" " + infoLine[0]);
            Label rightLabel = new Label(" " + infoLine[1]);
            Label[] lineLabels = {leftLabel, rightLabel};
            infoLabels.add(lineLabels);
        }
        //--------------------------------
        //Next blank line
        infoLabels.add(new Label[]{new Label(" "), new Label(" ")});
        //--------------------------------
        // Get the list of fix:idn? strings for the fixture
        List<String[]> fixtureLines = fixtureInfoLines();
        //--------------------------------
        // Fixture title label and empty label
        Label fixtureHeaderLeftLabel = new Label(" Fixture");
        Label fixtureHeaderRightLabel = new Label(" ");
        Label[] fixtureHeaderLabels = {fixtureHeaderLeftLabel, fixtureHeaderRightLabel};
        infoLabels.add(fixtureHeaderLabels);
        for (String[] infoLine : fixtureLines) {
            Label leftLabel = new Label(" " + infoLine[0]);
            Label rightLabel = new Label(" " + infoLine[1]);
            Label[] lineLabels = {leftLabel, rightLabel};
            infoLabels.add(lineLabels);
        }
        // The first loop covers the rows that have constraints, one after initialiseGrid, and the
        // second covers the rest, so together they place every entry of infoLabels at its list
        // position as the row index. infoLabels always holds at least the two headers and the
        // blank line, so get(row) stays in range while there is one constraint.
        int numRows = devicePropertiesController.gpDevice.getRowConstraints().size();
        for (int row = 0; row < numRows; row++) {
            Label[] lineLabels = infoLabels.get(row);
            devicePropertiesController.gpDevice.add(lineLabels[0], 0, row);
            devicePropertiesController.gpDevice.add(lineLabels[1], 1, row);
        }
        for (int row = numRows; row < infoLabels.size(); row++) {
            Label[] lineLabels = infoLabels.get(row);
            devicePropertiesController.gpDevice.add(lineLabels[0], 0, row);
            devicePropertiesController.gpDevice.add(lineLabels[1], 1, row);
        }
    }

    private void copyToClipboard() {
        List<String> lines = new ArrayList<String>();
        lines.add("Device Properties\n\n");
        lines.add("Device\n");
        List<String[]> infoLines = deviceInfoLines();
        // A newline goes between pairs but not after the last, so the two newlines that follow end
        // the last line and leave one blank line before the Fixture heading.
        for (int i = 0; i < infoLines.size(); i++) {
            String[] infoLine = infoLines.get(i);
            lines.add(Utilities.fixedLengthString(infoLine[0], 15, false));
            lines.add(infoLine[1]);
            if (i != infoLines.size() - 1) {
                lines.add("\n");
            }

        }
        lines.add("\n");
        lines.add("\n");
        lines.add("Fixture\n");
        List<String[]> fixtureLines = fixtureInfoLines();
        for (int i = 0; i < fixtureLines.size(); i++) {
            String[] fixtureLine = fixtureLines.get(i);
            lines.add(Utilities.fixedLengthString(fixtureLine[0], 15, false));
            lines.add(fixtureLine[1]);
            if (i != fixtureLines.size() - 1) {
                lines.add("\n");
            }
        }
        // Joining with an empty separator leaves the embedded newlines as the only line breaks;
        // the result replaces the system clipboard content as plain text.
        String linesStr = String.join("", lines);
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(linesStr);
        clipboard.setContent(content);
    }

    public void show() {
        // The stage is built once and reused: hide keeps the window and its rows, and show
        // redisplays them without re-querying.
        stage.show();
    }

    public void hide() {
        stage.hide();
    }

}
