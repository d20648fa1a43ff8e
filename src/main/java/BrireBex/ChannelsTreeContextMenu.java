/*
 * Builds the channels tree's right-click menu and attaches it to the tree when constructed. The
 * menu owns one DragAndDropChannelTreeFileHandler for that tree, and other code reaches it through
 * the getter. update() keeps both items in step with the cell factory and the handler. It runs at
 * construction, on every showing, and after a reset.
 */
package BrireBex;

import application.configuration.Configuration;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * Right click menu of the channels tree: user (drag and drop) ordering on or off,
 * and back to the device's channel order.
 */
public final class ChannelsTreeContextMenu extends ContextMenu {
	private final ChartChannelsDetailView treeView;
	private final DragAndDropChannelTreeFileHandler dragAndDropChannelTreeFileHandler;

	private final CheckMenuItem miDragAndDrop;
	private final MenuItem miDeviceOrder;


	public ChannelsTreeContextMenu(ChartChannelsDetailView treeView) {
		super();
		this.treeView = treeView;
		this.dragAndDropChannelTreeFileHandler = new DragAndDropChannelTreeFileHandler(treeView);

		miDragAndDrop = new CheckMenuItem("Drag and Drop Ordering");
		miDragAndDrop.setOnAction(event -> {
			// The check item acts only when the tree's cell factory is the drag-and-drop one. With
			// any other factory, clicking it changes nothing but its own tick.
			if (treeView.getCellFactory() instanceof DragAndDropChannelsTreeCellFactory) {
				((DragAndDropChannelsTreeCellFactory) treeView.getCellFactory()).setDragAndDropEnabled(miDragAndDrop.isSelected());
			}
		});

		miDeviceOrder = new MenuItem("Reset to Device Ordering");
		miDeviceOrder.setOnAction(event -> {
			// The order matters: clear the handler, save the configuration, re-sort the tree, then
			// rebuild the digital series from the handler's items. The final update() disables the
			// reset item once the handler reports default ordering.
			dragAndDropChannelTreeFileHandler.clear();
			Configuration.getInstance().saveConfig();
			treeView.sortTree();
			treeView.updateDigitalChartSeries(dragAndDropChannelTreeFileHandler.getChannelsTreeItems());
			update();
		});

		getItems().addAll(miDragAndDrop, miDeviceOrder);

		// Re-reads the factory and handler each time the menu opens, not just at construction.
		setOnShowing(event -> update());

		treeView.setContextMenu(this);

		update();
	}

	public DragAndDropChannelTreeFileHandler getDragAndDropChannelTreeFileHandler() {
		return dragAndDropChannelTreeFileHandler;
	}

	public void update() {
		if (treeView.getCellFactory() instanceof DragAndDropChannelsTreeCellFactory) {
			miDragAndDrop.setSelected(((DragAndDropChannelsTreeCellFactory) treeView.getCellFactory()).isDragAndDropEnabled());
		}
		miDeviceOrder.setDisable(dragAndDropChannelTreeFileHandler.isDefaultOrdering());
	}

}
