/*
 * Builds cells for the channel tree that let the user reorder it by drag and drop once it is
 * enabled. The tree has three kinds of item: the root, groups whose parent's value matches the
 * root's name, and channels below groups. dragDetected records the dragged item and its kind in
 * fields shared by every cell this factory made. dragOver checks the hovered target and marks an
 * accepted cell with a bottom border. dragDropped moves the item, rebuilds a flat list of the
 * tree, saves it to the "ChannelsTree" config and refreshes the context menu and digital chart
 * series. dragDone clears the border.
 */
package BrireBex;

import application.configuration.ChannelsTreeConfig;
import application.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import properties.AppProperties;
import properties.ControlFont;

import src.com.quarch.utils.javafx.ChannelsTreeItem;
import src.com.quarch.utils.javafx.TreeIterator;
import src.com.quarch.utils.listeners.QChangeListener;

public final class DragAndDropChannelsTreeCellFactory extends ChannelsTreeCellFactory implements QChangeListener<ControlFont>{
	private ChartChannelsDetailView treeView;
	private String treeViewRootName;
	/**
	 * Set when a drag starts and then read by the drag-over and drop handlers of every cell.
	 */
	private TreeItem<String> draggedItem;
	/**
	 * Value of the dragged item's parent; for a channel this is its group's name, and
	 * dragOver_channel allows targets only inside that group.
	 */
	private String draggedItemGroup;
	private boolean isDraggedItemGroup;
	private boolean isDraggedItemChannel;
	/**
	 * Cell currently showing DROP_HINT_STYLE; dragDone restores it to DEFAULT_STYLE.
	 */
	private TreeCell<String> dropZone;
	/**
	 * Starts false, so every drag handler returns at once until setDragAndDropEnabled(true) is
	 * called.
	 */
	private boolean dragAndDropEnabled;
	
	private final String DEFAULT_STYLE = "-fx-text-fill: -fx-quarch-color-001;";
	private final String DROP_HINT_STYLE = "-fx-text-fill: -fx-quarch-color-001; -fx-border-color: #039ED3; -fx-border-width: 0 0 2 0; -fx-padding: 3 3 1 3;";
	
	
	
	public DragAndDropChannelsTreeCellFactory(ChartChannelsDetailView treeView) {
		super();
		this.treeView = treeView;
		// The root name is captured once; isGroupItem compares parent values against this copy.
		this.treeViewRootName = (String) treeView.getRoot().getValue();
		this.dragAndDropEnabled = false;
		// Registers for application font changes; changedSimple refreshes the tree in response.
		AppProperties.getInstance().getAppFonts().addListener(this);
	}


	public boolean isDragAndDropEnabled() {
		return dragAndDropEnabled;
	}

	public void setDragAndDropEnabled(boolean dragAndDropEnabled) {
		this.dragAndDropEnabled = dragAndDropEnabled;
	}

	@Override
	public TreeCell<String> call(TreeView<String> param) {
		// Every handler delegates to this factory, so drag state lives here and not in the cell.
		TreeCell<String> treeCell = new ChannelsTreeCell();

		treeCell.setOnDragDetected( (MouseEvent event) -> {
			dragDetected(event, treeCell, treeView);    	
		});

		treeCell.setOnDragOver( (DragEvent event) -> {
			dragOver(event, treeCell, treeView);	
		});

		treeCell.setOnDragDropped( (DragEvent event) -> {
			dragDropped(event, treeCell, treeView);	
		});

		treeCell.setOnDragDone( (DragEvent event) -> {
			dragDone(event);
		});

		return treeCell;
	}

    private void dragDetected(MouseEvent event, TreeCell<String> treeCell, ChartChannelsDetailView treeView) {
    	if(!dragAndDropEnabled) {
    		return;
    	}
    	
        draggedItem = treeCell.getTreeItem();
        // Reset first so a group left over from an earlier drag is not kept.
        this.draggedItemGroup = null;
        // Empty cells have no tree item to drag
        if(null == this.draggedItem) {
        	return;
        }
        if(null != this.draggedItem.getParent()) {
        	this.draggedItemGroup = this.draggedItem.getParent().getValue();
        }
        
        // The root cannot be dragged: the method returns before consume and startDragAndDrop is
        // never called.
        boolean isRoot = this.isRootItem(this.draggedItem);
        if(isRoot) {
        	return;
        }
        
        this.isDraggedItemGroup = this.isGroupItem(this.draggedItem);
        this.isDraggedItemChannel = this.isChannelItem(this.draggedItem);
        
        if(this.isDraggedItemGroup) {
        	this.dragDetected_group(event, treeCell, treeView);
        }else if(this.isDraggedItemChannel) {
        	this.dragDetected_channel(event, treeCell, treeView);
        }
        
        event.consume();          
    }
    
	private void dragDetected_group(MouseEvent event, TreeCell<String> treeCell, ChartChannelsDetailView treeView) {
		String itemValue = draggedItem.getValue();
		// A group drag carries only its own name; dragDropped checks only that some string is
		// present and takes the item to move from draggedItem.
		String clipboardString = itemValue; 
		
        Dragboard db = treeCell.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString);
        db.setContent(content);
        db.setDragView(treeCell.snapshot(null, null));
	}
    
	private void dragDetected_channel(MouseEvent event, TreeCell<String> treeCell, ChartChannelsDetailView treeView) {
		String itemValue = draggedItem.getValue();
		// A channel drag carries group and channel joined by a dash, for example group "Power" and
		// channel "Vin" give "Power-Vin".
		String clipboardString = draggedItemGroup+"-"+itemValue; 
		
        Dragboard db = treeCell.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString);
        db.setContent(content);
        db.setDragView(treeCell.snapshot(null, null));
	}
	
    
    private void dragOver(DragEvent event, TreeCell<String> treeCell, ChartChannelsDetailView treeView) {
    	if(!dragAndDropEnabled) {
    		return;
    	}
    	
        if (!event.getDragboard().hasString()) {
        	this.dragDone(event);
            return;
        }

        TreeItem<String> thisItem = treeCell.getTreeItem();
        if(null==thisItem) {
        	this.dragDone(event);
        	return;
        }

        // Rejected when no item was recorded or the hovered cell holds the dragged item itself.
        if (draggedItem==null ||  thisItem == draggedItem ) {
        	this.dragDone(event);
            return;
        }
    	
        boolean isRoot = this.isRootItem(thisItem);
        
        // Channels may not land on the root; groups may, and a group dropped on the root becomes
        // its first child.
        if(isRoot && this.isDraggedItemChannel) {
        	this.dragDone(event);
            return;
        }
        
        boolean isValidDragOver = false;
        if (this.isDraggedItemGroup) {
            isValidDragOver = this.dragOver_group(event, treeCell, treeView);
        } else if (isDraggedItemChannel) {
            isValidDragOver = this.dragOver_channel(event, treeCell, treeView);
        }
        
        if(!isValidDragOver) {
        	this.dragDone(event);
            return;
        }
        
        event.acceptTransferModes(TransferMode.MOVE);
    	// The highlight moves only when the hovered cell changes; dragDone restores the previous
    	// drop zone before the new cell gets the hint style.
    	if (!Objects.equals(dropZone, treeCell)) {
    		this.dragDone(event);
            dropZone = treeCell;
            dropZone.setStyle(DROP_HINT_STYLE);
        }

        event.consume();
    }
    
    /**
     * A group may be dropped on the root or on any group, never on a channel.
     */
    private boolean dragOver_group(DragEvent event, TreeCell<String> treeCell, ChartChannelsDetailView treeView) {
    	boolean validDragOver = true;
    	
        TreeItem<String> thisItem = treeCell.getTreeItem();
        TreeItem<String> thisItemParent =  thisItem.getParent();
        
        if(null!=thisItemParent) {
	        boolean isChannel = this.isChannelItem(thisItem); 
	        if (isChannel) {
	        	this.dragDone(event);
	            validDragOver =  false;
	            return validDragOver;
	        }
        }
        
         
        return validDragOver;
    	
    }
    
    private boolean dragOver_channel(DragEvent event, TreeCell<String> treeCell, ChartChannelsDetailView treeView) {
    	boolean validDragOver = true;
    	
        TreeItem<String> thisItem = treeCell.getTreeItem();
        TreeItem<String> thisItemParent =  thisItem.getParent();
        
        if(null!=thisItemParent) {
	        boolean isGroup = this.isGroupItem(thisItem); 
	        // Dropping on a group is allowed only if it is the channel's own group.
	        if (isGroup) {
	        	String thisItemGroup = thisItem.getValue();
	        	if(!thisItemGroup.equals(draggedItemGroup)) {
	            	this.dragDone(event);
	            	validDragOver = false;
	            	return validDragOver;
	        	}
	        }else {
	        	// Dropping on a channel is allowed only if that channel shares the dragged
	        	// channel's group; dragging from group "A" onto a channel in "B" is rejected.
	        	String thisItemGroup = thisItemParent.getValue();
	        	if(!thisItemGroup.equals(draggedItemGroup)) {
	            	this.dragDone(event);
	            	validDragOver = false;
	            	return validDragOver;
	        	}	        	
	        }
        }

        
        return validDragOver;
    	
    }

    /**
     * Two placements: dropping on the dragged item's own parent puts it first there; any other
     * target puts it right after the target among the target's siblings.
     */
    private void dragDropped(DragEvent event, TreeCell<String> treeCell,ChartChannelsDetailView treeView) {
    	if(!dragAndDropEnabled) {
    		return;
    	}
    	
        if (!event.getDragboard().hasString()) {
            return;
        }
        TreeItem<String> thisItem = treeCell.getTreeItem();
        TreeItem<String> droppedItemParent = draggedItem.getParent();

        // Removal happens before indexOf, so the index is taken from the list without the dragged
        // item: with children [a, b, c], dropping c on a gives [a, b], index 0, insert at 1,
        // result [a, c, b].
        droppedItemParent.getChildren().remove(draggedItem);
        if (Objects.equals(droppedItemParent, thisItem)) {
        	thisItem.getChildren().add(0, draggedItem);
        	treeView.getSelectionModel().select(draggedItem);
        } else {
            int indexInParent = thisItem.getParent().getChildren().indexOf(thisItem);
           thisItem.getParent().getChildren().add(indexInParent + 1, draggedItem);
        }
        
        treeView.getSelectionModel().select(draggedItem);
        event.setDropCompleted(true);
        
        // The rebuilt list replaces the stored ordering and is saved at once, and the same list
        // then drives the context menu and digital series updates.
        List<ChannelsTreeItem> channelsTreeItems = this.buildChannelsTreeItems();
        ChannelsTreeConfig channelsTreeConfig =(ChannelsTreeConfig) Configuration.getInstance().getConfig("ChannelsTree");
        channelsTreeConfig.setChannelsTreeItems(channelsTreeItems);
        Configuration.getInstance().saveConfig();
        
    	treeView.getChannelsTreeContextMenu().update();
    	treeView.updateDigitalChartSeries(channelsTreeItems);
        
        event.consume();
    }


	/**
	 * Serves both as the drag-done handler and as the reset step in every rejection path of
	 * dragOver; dropZone keeps pointing at the last cell it styled.
	 */
	private void dragDone(DragEvent event) {
		if(!dragAndDropEnabled) {
    		return;
    	}
    	
		if (null!=dropZone) {			
			dropZone.setStyle(DEFAULT_STYLE);
		}
		event.consume();
	}

	
	/**
	 * Any item without a parent counts as the root.
	 */
	private boolean isRootItem(TreeItem<String> treeItem) {
        if(null==treeItem.getParent()) {  
        	return true;
        }
        
        return false;
	}
	
	/**
	 * A group is any item whose parent's value equals the root name, ignoring case.
	 */
	private boolean isGroupItem(TreeItem<String> treeItem) {
		if( this.isRootItem(treeItem) ) return false;
		
		String parentValue = (String) treeItem.getParent().getValue();
		if(parentValue.equalsIgnoreCase(treeViewRootName)) return true;
		
		return false;
	}
	
	/**
	 * Everything that is neither root nor group counts as a channel, whatever its depth.
	 */
	private boolean isChannelItem(TreeItem<String> treeItem) {
		if( this.isRootItem(treeItem) ) return false;
		if( this.isGroupItem(treeItem) ) return false;
		
		return true;
	}
	
	
	/**
	 * Walks the tree from the root with TreeIterator and emits one type and name entry per visited
	 * item, in the order the iterator yields them.
	 */
	private List<ChannelsTreeItem> buildChannelsTreeItems(){
		List<ChannelsTreeItem> channelsTreeItems = new ArrayList<>();
		
		TreeIterator<String> it = new TreeIterator<>(treeView.getRoot(), true);
		while (it.hasNext()) {
			TreeItem<String> treeItem = it.next();
			TreeItem<String> treeItemParent = treeItem.getParent();
			String itemValue = treeItem.getValue();
			
			boolean isRoot = false;
			boolean isGroup = false; 
			boolean isChannel = false;
			String type = "";
			String name = itemValue;
			
	        if(null==treeItemParent) {
	        	isRoot = true;
	        	type = "root";
	        }
			// The group test here is a case-sensitive match against the root's current value.
			if( treeItemParent !=null && ((String)treeItemParent.getValue()).equals(treeView.getRoot().getValue()) ) {
				isGroup = true;
				type = "group";
			}
			
			if(!isRoot && !isGroup) {
				isChannel = true;
				type = "channel";
			}
			
			ChannelsTreeItem channelsTreeItem = new ChannelsTreeItem(type, name);
			channelsTreeItems.add(channelsTreeItem);
		}
		
		return channelsTreeItems;
	}

	@Override
	public void changedSimple(ControlFont t) {
		// Any application font change refreshes the tree view so its cells are drawn again.
		treeView.refresh();
	}

	
}
