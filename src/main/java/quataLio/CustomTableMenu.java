/*
 * Builds and manages a ControlsFX PopOver that lets the user show and hide a StatsGrid table's
 * columns through an accordion of three panes: a checkbox tree of columns, a list of group
 * checkboxes and a list of statistic checkboxes. The constructor builds the popover, and
 * attachTableMenu or addCustomTableMenu then takes over the table's built-in column-menu button;
 * both cast the table's skin, so they need the skin to be installed first. addColumn turns each
 * colon-separated key into a path in the tree and ties the leaf checkbox to the column's
 * visibility. The first time a group name (second segment) or statistic name (third segment)
 * appears, addColumn also creates a checkbox for it that pushes its selection into the matching
 * tree level. The popover is held in a static field, so forceClose and isShowing act on the one
 * built by the most recent instance.
 */
package quataLio;

import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import properties.AppProperties;
import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.StatsGridProperties;

/**
 * Handles creation and management of PopOver used to manage StatsGrid TreeView
 */
public class CustomTableMenu {

	// Dialog using this
	static PopOver popOver;

	// Table Column Selector TreeView
	final CheckBoxTreeItem<String> columnTreeViewRootItem = new CheckBoxTreeItem<String>("Columns");
	/**
	 * Root of the column tree; its children hold first key segments, their children second
	 * segments, and so on down to one leaf per column.
	 */
	final TreeView<String> columnTreeView = new TreeView<String>(columnTreeViewRootItem);

	final CheckBoxTreeItem<String> channelTreeViewRootItem = new CheckBoxTreeItem<String>("Channel");
	final TreeView<String> channelTreeView = new TreeView<String>(columnTreeViewRootItem);

	final TreeView<String> statsTreeView = new TreeView<String>(columnTreeViewRootItem);
	private TableView<?> baseTable;
	private boolean tableMenuAttached = false;

	private double headerHeight;

	private StatsGridProperties copyDefaultStatsGridProperties;

	private Map<String, ChannelProperties> channelPropertiesMap;

	private Node tableMenuButtonNode;

	/**
	 * Group checkboxes keyed by the second key segment; a map listener added in
	 * createAccordianContextPopOver mirrors every put and remove into the "By Channel" pane.
	 */
	private ObservableMap<String, CheckBox> groupMap = FXCollections.observableHashMap();
	/**
	 * Statistic checkboxes keyed by the third key segment, mirrored into the "By Statistic" pane
	 * the same way.
	 */
	private ObservableMap<String, CheckBox> topLevelStatisticsMap = FXCollections.observableHashMap();

	/**
	 * True selects the listener-based two-way sync in makeExplicitBidirectionalBind; false uses
	 * the library's bindBidirectional.
	 */
	private boolean useExplicitBidirectionalBinding = true;

	/**
	 * Properties keys of columns for which addColumn created non-leaf tree nodes, each stored
	 * once.
	 */
	private final ArrayList<String> channelNameList = new ArrayList<String>();

	public CustomTableMenu(TableView<?> tableView, double headerHeight) {
		copyDefaultSettings();

		this.baseTable = tableView;
		baseTable.setTableMenuButtonVisible(true);

		this.headerHeight = headerHeight;
		// Assigning the static field replaces the popover of any earlier instance.
		popOver = createAccordianContextPopOver(baseTable);

		// Checking or unchecking the root pushes the value three levels down: each first-level
		// child, its children and their children.
		columnTreeViewRootItem.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				for (TreeItem<String> cti : columnTreeViewRootItem.getChildren()) {
					((CheckBoxTreeItem<String>) cti).setSelected(newValue);
					clearChannels((CheckBoxTreeItem<String>) cti, newValue);
				}
			}
		});
	}

	private void copyDefaultSettings() {
		setCopyDefaultStatsGridProperties(new StatsGridProperties(AppProperties.getInstance().getStatsGridProperties()));

	}

	/**
	 * Sets the selection of every item one and two levels below cti; deeper items are not touched
	 * here.
	 */
	private void clearChannels(CheckBoxTreeItem<String> cti, Boolean newValue) {
		for (int i = 0; i < cti.getChildren().size(); i++) {
			CheckBoxTreeItem<String> channel = (CheckBoxTreeItem<String>) cti.getChildren().get(i);
			channel.setSelected(newValue);
			for (int j = 0; j < channel.getChildren().size(); j++) {
				CheckBoxTreeItem<String> attribute = (CheckBoxTreeItem<String>) channel.getChildren().get(j);
				attribute.setSelected(newValue);
			}

		}

	}

	/**
	 * Add Table Menu Button Functionality
	 * 
	 */
	public void attachTableMenu() {
		// Guard so that repeated calls do not resize the header again or reinstall the handler.
		if (tableMenuAttached) {
			return;
		}

		tableMenuAttached = true;

		@SuppressWarnings("restriction")
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) baseTable.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {
				TableHeaderRow tableHeaderRow = (TableHeaderRow) node;
				// Min, max and pref are all set so the header keeps exactly headerHeight.
				tableHeaderRow.setMaxHeight(headerHeight);
				tableHeaderRow.setMinHeight(headerHeight);
				tableHeaderRow.setPrefHeight(headerHeight);

				for (Node child : tableHeaderRow.getChildren()) {

					// The built-in column-menu button carries this style class; setting its
					// mouse-pressed handler replaces any handler set through the same property,
					// and consuming the event stops it from travelling further.
					if (child.getStyleClass().contains("show-hide-columns-button")) {

						tableMenuButtonNode = child;

						child.setOnMousePressed(event -> {
							// A press while the popover is open closes it, so the button toggles.
							if (popOver.isShowing()) {
								forceClose();
								return;
							}
							popOver.setAnchorY(0);
							popOver.show(baseTable);
							// Shown at the table, then moved 10 px right and up by half the table
							// height less the header height; for a 400 px table and a 30 px
							// header, Y moves by -200 + 30 = -170.
							popOver.setX(popOver.getX() + 10);
							popOver.setY(popOver.getY() - baseTable.getHeight() / 2 + headerHeight);
							event.consume();
						});
					}
				}

			}
		}
	}

	/**
	 * Add generic total table menu handler support
	 * 
	 * @param tableView
	 */
	public void addCustomTableMenu(TableView<?> tableView) {
		tableView.setTableMenuButtonVisible(true);
		setCustomContextMenu(tableView);
	}

	/**
	 * Add Table Menu Button Functionality
	 * 
	 * @param table
	 */
	@SuppressWarnings("restriction")
	private void setCustomContextMenu(TableView<?> table) {
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) table.getSkin();

		ObservableList<Node> children = tableSkin.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {

				TableHeaderRow tableHeaderRow = (TableHeaderRow) node;

				// Keeps the header at its current laid-out height instead of a fixed value.
				double defaultHeight = tableHeaderRow.getHeight();
				tableHeaderRow.setPrefHeight(defaultHeight);

				for (Node child : tableHeaderRow.getChildren()) {
					if (child.getStyleClass().contains("show-hide-columns-button")) {
						child.setOnMousePressed(event -> {
							if (popOver.isShowing()) {
								forceClose();
								return;
							}
							// The tree is rebuilt from the table's current columns on every open,
							// so it matches columns added or removed since.
							populateTree(table, columnTreeViewRootItem);
							popOver.setAnchorY(0);
							popOver.show(table);
							popOver.setY(popOver.getY() - table.getHeight() / 2);
							event.consume();
						});
					}
				}

			}

		}

	}

	public static void forceClose() {
		if (popOver != null && popOver.isShowing()) {
			popOver.hide();
		}
	}

	public static boolean isShowing() {
		return popOver.isShowing();
	}

	private void setTreeViewDefaults(TreeView<String> tv) {
		tv.setEditable(false);
		tv.setPadding(new Insets(10, 0, 0, 10));
		tv.setCellFactory(CheckBoxTreeCell.<String>forTreeView());
		tv.setShowRoot(true);

	}

	/**
	 * Builds the three titled panes in a single accordion, with the column tree open first;
	 * animations are off on the panes and on the popover.
	 */
	private PopOver createAccordianContextPopOver(TableView<?> table) {
		// Table Column Selector Pane
		columnTreeViewRootItem.setExpanded(true);
		// Selecting the root here fires the root listener, but at construction the root has no
		// children yet.
		columnTreeViewRootItem.setSelected(true);
		setTreeViewDefaults(columnTreeView);
		columnTreeView.setRoot(columnTreeViewRootItem);
		TitledPane columnPane = new TitledPane("By Column", columnTreeView);
		columnPane.setAnimated(false);

		// Group Pane
		VBox vbGroup = new VBox();

		// Each checkbox added to or removed from groupMap appears in or leaves vbGroup.
		groupMap.addListener(new MapChangeListener<String, CheckBox>() {
			@Override
			public void onChanged(MapChangeListener.Change<? extends String, ? extends CheckBox> change) {
				if (change.wasAdded())
					vbGroup.getChildren().add(change.getValueAdded());
				if (change.wasRemoved())
					vbGroup.getChildren().remove(change.getValueRemoved());
			}
		});

		TitledPane channelPane = new TitledPane("By Channel", vbGroup);
		channelPane.setAnimated(false);

		// Statistics Pane
		VBox vbStatistics = new VBox();
		topLevelStatisticsMap.addListener(new MapChangeListener<String, CheckBox>() {
			@Override
			public void onChanged(MapChangeListener.Change<? extends String, ? extends CheckBox> change) {
				if (change.wasAdded()) {
					CheckBox cb = change.getValueAdded();
					String keyStr = cb.getText();
					cb.selectedProperty().addListener(new ChangeListener<Boolean>() {

						@Override
						public void changed(ObservableValue<? extends Boolean> observable,
								Boolean oldValue, Boolean newValue) {
						}
					});
					vbStatistics.getChildren().add(cb);
				}
				if (change.wasRemoved())
					vbStatistics.getChildren().remove(change.getValueRemoved());
			}
		});

		TitledPane statisticPane = new TitledPane("By Statistic", vbStatistics);
		statisticPane.setAnimated(false);

		Accordion root = new Accordion();

		root.getPanes().addAll(columnPane, channelPane, statisticPane);
		root.setExpandedPane(columnPane);

		PopOver popOver = new PopOver(root);
		popOver.setAnimated(false);
		popOver.setHideOnEscape(true);
		popOver.setAutoHide(true);

		// Losing focus closes the popover, along with the auto-hide and Escape settings above.
		popOver.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// If focus is lost on the popover, close it
				if (!newValue) {
					CustomTableMenu.forceClose();
				}
			}
		});

		return popOver;
	}

	/**
	 * Populate PopOver Tree View with column header items
	 * 
	 * @param table
	 * @param treeViewRootItem
	 * @return the tree item of the last column processed, or null if there are no columns
	 */
	private CheckBoxTreeItem<String> populateTree(TableView<?> table, CheckBoxTreeItem<String> treeViewRootItem) {

		CheckBoxTreeItem<String> root = null;

		// Every column is expected to be a StatsGridTableColumn; the cast fails for any other
		// column type.
		treeViewRootItem.getChildren().clear();

		// Populate TreeView Root
		ObservableList<?> columns = table.getColumns();
		ListIterator<?> lit = columns.listIterator();

		while (lit.hasNext()) {
			StatsGridTableColumn<?, ?> tableColumn = (StatsGridTableColumn<?, ?>) lit.next();

			// Each key is split on ':' and walked from the root, reusing a child with equal text
			// and creating one otherwise; keys "A:B:x" and "A:B:y" share the nodes A and B and add
			// two leaves under B.
			String[] parts = tableColumn.getSaveKey().split(":");
			root = treeViewRootItem;

			for (String s : parts) {
				boolean found = false;
				for (TreeItem<String> ri : root.getChildren()) {

					if (ri.getValue().equals(s)) {
						root = (CheckBoxTreeItem<String>) ri;
						found = true;
						break;
					}
				}
				if (!found) {
					CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
					// A created node whose text equals the last segment is bound to the column's
					// visibility; nodes that were reused are not bound again.
					if (s.equals(parts[parts.length - 1])) {
						makeExplicitBidirectionalBind(checkBoxTreeItem.selectedProperty(), tableColumn.getVisibleProperty());
					}
					root.getChildren().add(checkBoxTreeItem);
					root = checkBoxTreeItem;
				}

			}

		}
		// The item for the last segment of the last column, or null when the table has no columns.
		return root;

	}

	private void makeExplicitBidirectionalBind(final BooleanProperty property1, final BooleanProperty property2) {
		if (useExplicitBidirectionalBinding) {
			// Each side copies changes to the other through conditionalSetValue, so a change made
			// on either side reaches the other without looping.
			property1.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					conditionalSetValue(property2, newValue);
				}
			});
			property2.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					conditionalSetValue(property1, newValue);
				}
			});
		} else {
			property1.bindBidirectional(property2);
		}
	}

	/**
	 * Only set a property if the value is different; this breaks the infinite
	 * loop of updates.
	 * 
	 * @param property
	 * @param value
	 */
	private void conditionalSetValue(BooleanProperty property, boolean value) {
		if (property.get() != value) {
			property.set(value);
		}
	}

	/**
	 * For a key such as "Ch:G:S", "G" becomes a group and "S" a statistic; keys with one segment
	 * join neither, and keys with two segments join only a group. Returns the tree item for the
	 * last segment.
	 */
	public CheckBoxTreeItem<String> addColumn(StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tableColumn,
			String key) {

		CheckBoxTreeItem<String> root = null;

		// Add to PopOver TreeView
		String[] parts = key.split(":");

		String lastPart = parts[parts.length - 1];

		boolean isGroupMember = false;
		boolean groupDefaultVisible = true;
		boolean isStatisticsMember = false;
		boolean statisticsDefaultVisible = true;
		String groupName = null;

		if (parts.length > 1) {
			groupName = parts[1];
			isGroupMember = true;
			// Creates the group checkbox on first sight and returns its current selection, so if
			// that group is unchecked, columns added later start hidden.
			groupDefaultVisible = updateGroupMap(groupName);
		}

		if (parts.length > 2) {
			String statsName = parts[2];
			isStatisticsMember = true;
			statisticsDefaultVisible = updateTopLevelStatisticsMap(statsName);
		}

		root = columnTreeViewRootItem;
		for (String s : parts) {

			boolean found = false;
			// Unlike populateTree, this search does not stop at the first match; if several
			// children have equal text, the last one is used.
			for (TreeItem<String> ri : root.getChildren()) {
				if (ri.getValue().equals(s)) {
					root = (CheckBoxTreeItem<String>) ri;
					found = true;
				}
			}

			if (!found) {
				tableColumn.getVisibleProperty().addListener(new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> debugTableColumn = tableColumn;

						if (newValue) {
							return;
						}
					}

				});

				CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
				// New tree items start selected; a leaf may be changed by the statistic and group
				// defaults below.
				checkBoxTreeItem.setSelected(true);

				if (s.equals(lastPart)) {
					if (isStatisticsMember) {
						// The statistic default is applied to both the column and the item before
						// binding, so the bind starts with both sides in agreement.
						tableColumn.visibleProperty().set(statisticsDefaultVisible);
						checkBoxTreeItem.selectedProperty().set(statisticsDefaultVisible);
					}
					makeExplicitBidirectionalBind(checkBoxTreeItem.selectedProperty(), tableColumn.getVisibleProperty());

					// Clearing the item after the bind also hides the column through the bind
					// listener.
					if (isGroupMember && !groupDefaultVisible) {
						checkBoxTreeItem.setSelected(false);
					}
				} else {
					// A newly created non-leaf node records this column's properties key, once per
					// distinct key.
					String propertiesKeyStr = tableColumn.getPropertiesKeyStr();
					if (!channelNameList.contains(propertiesKeyStr)) {
						channelNameList.add(propertiesKeyStr);
					}
				}

				root.getChildren().add(checkBoxTreeItem);
				root = checkBoxTreeItem;
			}

		}
		// The leaf item is what callers later pass to removeColumn.
		return root;
	}

	/**
	 * For a key already in the map, sets that checkbox's selection, which fires its listener and
	 * so updates the tree.
	 */
	private void addFieldToMap(ObservableMap<String, CheckBox> map, String keyStr, boolean isSelected) {

		if (!map.containsKey(keyStr)) {

			CheckBox cb = new CheckBox(keyStr);

			cb.setSelected(isSelected);

		} else {
			((CheckBox) map.get(keyStr)).setSelected(isSelected);
		}
	}

	/**
	 * Creates the statistic checkbox once, wired to select or clear matching tree items, and
	 * returns its current selection as the default for new columns.
	 */
	private boolean updateTopLevelStatisticsMap(String statsName) {
		CheckBox cb;

		if (!topLevelStatisticsMap.containsKey(statsName)) {
			cb = new CheckBox(statsName);
			cb.setSelected(true);
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Set statistic selection in the tree based on statistic name
					setSelectedTreeStatistic(statsName, newValue);
				}
			});
			topLevelStatisticsMap.put(statsName, cb);
		} else {
			cb = topLevelStatisticsMap.get(statsName);
		}

		return cb.isSelected();
	}

	/**
	 * Public entry for setting a group checkbox's selection by name.
	 */
	public void addFieldToGroupsMap(String keyStr, boolean isSelected) {
		addFieldToMap(groupMap, keyStr, isSelected);

	}

	private boolean updateGroupMap(String keyStr) {
		CheckBox cb;

		if (!groupMap.containsKey(keyStr)) {
			cb = new CheckBox(keyStr);
			cb.setSelected(true);
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Set channel for tree based on group selection
					setSelectedTreeChannel(keyStr, newValue);
				}
			});
			groupMap.put(keyStr, cb);
		} else {
			cb = groupMap.get(keyStr);
		}

		return cb.isSelected();
	}

	/**
	 * Statistic items sit three levels below the root; every item at that depth whose text equals
	 * keyStr is set, across all channels and groups.
	 */
	protected void setSelectedTreeStatistic(String keyStr, boolean newValue) {
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;

		for (TreeItem<String> rr : root.getChildren()) {
			for (TreeItem<String> rc : rr.getChildren()) {
				for (TreeItem<String> rs : rc.getChildren()) {
					if (rs.getValue().equals(keyStr)) {
						CheckBoxTreeItem<String> ri = (CheckBoxTreeItem<String>) rs;
						ri.setSelected(newValue);
					}
				}
			}
		}

	}

	/**
	 * Group items sit two levels below the root; every item at that depth whose text equals keyStr
	 * is set.
	 */
	protected void setSelectedTreeChannel(String keyStr, boolean newValue) {
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;

		for (TreeItem<String> rr : root.getChildren()) {
			for (TreeItem<String> rc : rr.getChildren()) {
				if (rc.getValue().equals(keyStr)) {
					CheckBoxTreeItem<String> ri = (CheckBoxTreeItem<String>) rc;
					ri.setSelected(newValue);
				}
			}
		}

	}

	/**
	 * Removes the leaf item, plus each ancestor that would be left empty, stopping at the root or
	 * at the first ancestor with other children. For "A:B:x" with no sibling under B but another
	 * child under A, x and B are removed and A stays.
	 */
	public void removeColumn(CheckBoxTreeItem<String> cti) {

		List<CheckBoxTreeItem<String>> nodes = new ArrayList<CheckBoxTreeItem<String>>();

		try {
			// Build List of nodes to be removed
			if (cti == null) {
				return;
			}

			// Add last level to remove list
			nodes.add(cti);

			// Remove the parent if this is the last child
			cti = (CheckBoxTreeItem<String>) cti.getParent();
			while (true) {
				if (cti == null || cti.equals(columnTreeViewRootItem)) {
					break;
				}
				if (cti.getChildren().size() <= 1) {
					nodes.add(cti);
				} else {
					break;
				}
				cti = (CheckBoxTreeItem<String>) cti.getParent();
			}

			// Remove tree nodes from column selector tree
			for (CheckBoxTreeItem<String> ci : nodes) {
				// Items are removed deepest first; each removed ancestor still has its own parent
				// when its turn comes.
				ci.getParent().getChildren().remove(ci);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Clearing the maps fires their listeners, which remove the checkboxes from both accordion
	 * panes.
	 */
	public void clear() {
		columnTreeViewRootItem.getChildren().clear();
		topLevelStatisticsMap.clear();
		groupMap.clear();
	}

	public StatsGridProperties getCopyDefaultStatsGridProperties() {
		return copyDefaultStatsGridProperties;
	}

	public void setCopyDefaultStatsGridProperties(StatsGridProperties copyDefaultStatsGridProperties) {
		this.copyDefaultStatsGridProperties = copyDefaultStatsGridProperties;
	}

	public Map<String, ChannelProperties> getChannelPropertiesMap() {
		return channelPropertiesMap;
	}

	public void setChannelPropertiesMap(Map<String, ChannelProperties> channelPropertiesMap) {
		this.channelPropertiesMap = channelPropertiesMap;
	}

	/**
	 * Sets the visible flag of the statistic named key in every channel that has one; needs
	 * channelPropertiesMap to have been set.
	 */
	private void setStatisticsVisibility(String key, Boolean newValue) {
		boolean visible = newValue;

		Map<String, ChannelProperties> pm = getChannelPropertiesMap();
		for (String cKey : pm.keySet()) {
			ChannelProperties cp = pm.get(cKey);
			Map<String, ChannelPropertyRecord> sm = cp.getStatistics();
			ChannelPropertyRecord sp = sm.get(key);
			if (sp != null) {
				sp.setVisible(visible);
			}
		}
	}

	/**
	 * True as soon as any channel has a statistic record under key; false when none does.
	 */
	private boolean isStatisticInChannelPropertyMap(String key) {
		Map<String, ChannelProperties> pm = getChannelPropertiesMap();
		for (String cKey : getChannelPropertiesMap().keySet()) {
			ChannelProperties cp = getChannelPropertiesMap().get(cKey);
			Map<String, ChannelPropertyRecord> sm = cp.getStatistics();
			ChannelPropertyRecord sp = sm.get(key);
			if (sp != null) {
				return true;
			}
		}
		return false;
	}

}
