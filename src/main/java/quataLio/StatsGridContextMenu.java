/*
 * Builds a JavaFX context menu for the stats grid that holds a single "Between Times..." item;
 * choosing it asks the controller for its between-times object and shows it. The show, hide and
 * isShowing methods pass straight through to that one menu, and the previous-selection string is
 * only stored and returned here for callers to read and write.
 */
package quataLio;

import quataLio.betweenTimes.StatsGridBetweenTimes;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class StatsGridContextMenu {

  private StatsGridController statsGridController;

  private ContextMenu statsGridContextMenu;

  /**
   * Starts null and is kept on this object, so its value lasts from one showing of the menu to the
   * next.
   */
  private String statsGridBetweenTimesPreviousSelection = null;

  public StatsGridContextMenu(StatsGridController statsGridController) {
    this.statsGridController = statsGridController;

    statsGridContextMenu = new ContextMenu();

    // The ContextMenu is created on the line before this, so the item can be added to it here.
    initTimelineCanvasContextMenus();
  }

  private void initTimelineCanvasContextMenus() {
    MenuItem miBetweenTimes = new MenuItem("Between Times...");
    miBetweenTimes.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        selectStatsGridBetweenTimes();
      }
    });
    statsGridContextMenu.getItems().add(miBetweenTimes);
  }

  /**
   * The between-times object is fetched from the controller each time the item is chosen, so
   * whatever the controller returns at that moment is what gets shown.
   */
  private void selectStatsGridBetweenTimes() {
    StatsGridBetweenTimes statsGridBetweenTimes = statsGridController.getStatsGridBetweenTimes();
    statsGridBetweenTimes.show();
  }

  public ContextMenu getStatsGridContextMenu() {
    return statsGridContextMenu;
  }

  public boolean isShowing() {
    return statsGridContextMenu.isShowing();
  }

  /**
   * screenX and screenY are screen coordinates, and the anchor node ties the menu to that node's
   * window.
   */
  public void show(Node anchor, double screenX, double screenY) {
    statsGridContextMenu.show(anchor, screenX, screenY);
  }

  public void hide() {
    statsGridContextMenu.hide();
  }

  /**
   * @return the statsGridBetweenTimesPreviousSelection
   */
  public String getStatsGridBetweenTimesPreviousSelection() {
    return statsGridBetweenTimesPreviousSelection;
  }

  /**
   * @param statsGridBetweenTimesPreviousSelection the statsGridBetweenTimesPreviousSelection to set
   */
  public void setStatsGridBetweenTimesPreviousSelection(String statsGridBetweenTimesPreviousSelection) {
    this.statsGridBetweenTimesPreviousSelection = statsGridBetweenTimesPreviousSelection;
  }

}
