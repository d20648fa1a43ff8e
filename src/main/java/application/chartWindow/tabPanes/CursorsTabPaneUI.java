/*
 * Lays out the Cursors tab of the chart window, whose anchor pane, scroll pane and VBox are
 * injected from FXML. initialiseAnchorPane attaches listeners to the anchor pane's width and
 * height, which call setWidth and setHeight. These copy each new value onto all three nodes, so
 * the scroll pane and VBox follow the anchor pane's size. The same method sets the VBox's padding
 * and spacing and gives all three nodes one background colour. Both addToContainer overrides do
 * nothing.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;

import deviceUI.UIBaseIF;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public final class CursorsTabPaneUI
    extends ChartWindowTabPaneController
    implements UIBaseIF {

    @FXML protected Tab tabCursors;
    @FXML protected AnchorPane tabAnchorPane;
    @FXML protected ScrollPane tabScrollPane;
    @FXML protected VBox anchorPaneVBox;


    public CursorsTabPaneUI() {}

    public CursorsTabPaneUI(ChartWindowController chartWindowController) {
        super(chartWindowController);
    }

    protected void initialiseAnchorPane() {
        AnchorPane ap = tabAnchorPane;
        // Shrinking the pane to 1x1 makes its next layout a real size change, so the listeners
        // added below fire and size the children.
        ap.resize(1.0, 1.0);
        // handle set width
        ap.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setWidth(newValue.doubleValue());
            }
        });
        // handle set height
        ap.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setHeight(newValue.doubleValue());
            }
        });
        anchorPaneVBox.setPadding(new Insets(5, 5, 0, 5));
        anchorPaneVBox.setSpacing(5);
        tabAnchorPane.setStyle("-fx-background-color : -fx-quarch-color-002;");
        tabScrollPane.setStyle("-fx-background-color : -fx-quarch-color-002;");
        anchorPaneVBox.setStyle("-fx-background-color : -fx-quarch-color-002;");
    }

    public void setWidth(double value) {
        tabAnchorPane.setPrefWidth(value);
        tabScrollPane.setPrefWidth(value);
        anchorPaneVBox.setPrefWidth(value);
    }

    public void setHeight(double value) {
        tabAnchorPane.setPrefHeight(value);
        tabScrollPane.setPrefHeight(value);
        // Height also sets the maximum, so the scroll pane and VBox cannot grow taller than the
        // anchor pane; width sets only the preferred size.
        tabScrollPane.setMaxHeight(value);
        anchorPaneVBox.setPrefHeight(value);
        anchorPaneVBox.setMaxHeight(value);
    }

    @Override
    public void addToContainer(Pane container) {}
    @Override
    public void addToContainer(ToolBar toolBar) {}
}
