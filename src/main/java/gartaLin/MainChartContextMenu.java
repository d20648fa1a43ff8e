/*
 * Builds a right-click menu for the main chart canvas with two items. Each item switches the
 * annotate toggle on, then creates an annotation or a comment at the record the canvas reports for
 * the popup. The canvas and the toggle are fetched once from the chart window controller when the
 * menu is constructed. show, hide and isShowing pass straight through to the JavaFX ContextMenu.
 */
package gartaLin;

import ElraVio.FXChart2d;

import application.ChartWindowController;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;

public class MainChartContextMenu
{
    private final FXChart2d mainChart2dCanvas;
    private final ToggleButton tbtnAnnotate;

    private final ContextMenu mainChart2dContextMenu;


    public MainChartContextMenu(ChartWindowController chartWindowController)
    {
        mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
        this.tbtnAnnotate = chartWindowController.gettbtnAnnotate();
        this.mainChart2dContextMenu = new ContextMenu();
        initMainChart2dCanvasContextMenus();
    }

    private void initMainChart2dCanvasContextMenus()
    {

        MenuItem newItem = new MenuItem("Add Annotation");
        newItem.setOnAction((ActionEvent e) ->
        {
            // The record number is read when the item is chosen, not when the menu is built, so it
            // follows the canvas's latest popup position.
            long recNo= mainChart2dCanvas.getPopupRecNo();
            // The toggle is selected before the create call, so listeners on its selected property
            // run before the annotation exists.
            tbtnAnnotate.selectedProperty().set(true);
            mainChart2dCanvas.createAnnotationAtRecord(recNo);
        });
        mainChart2dContextMenu.getItems().addAll(newItem);


        newItem = new MenuItem("Add Comment");
        newItem.setOnAction((ActionEvent e) ->
        {
            double pos = mainChart2dCanvas.getPopupX();
            long recNo= mainChart2dCanvas.getPopupRecNo();
            tbtnAnnotate.selectedProperty().set(true);
            mainChart2dCanvas.createCommentAtRecord(recNo);
        });
        mainChart2dContextMenu.getItems().addAll(newItem);


    }



    public boolean isShowing()
    {
        return mainChart2dContextMenu.isShowing();
    }

    public void show(Node anchor, double screenX, double screenY) {
        mainChart2dContextMenu.show(anchor, screenX, screenY);
    }

    public void hide()
    {
        mainChart2dContextMenu.hide();
    }
}
