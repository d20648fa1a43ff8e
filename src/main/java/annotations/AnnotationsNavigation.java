/*
 * Builds and maintains two checkbox trees in a side pane: one lists annotation types, with default
 * types first and user types after them in name order, and one lists annotations ordered by start
 * record number. The constructor adds both trees to the pane's first child and mirrors whatever
 * Annotations object the property holds. List listeners are re-attached whenever that property
 * gets a new value. Checkbox changes flow back to the model: annotation boxes are bound to each
 * annotation's visible property, and type boxes call the current Annotations' visibility setters.
 * Clicking an annotation publishes its start record number, and a right click opens an edit/delete
 * menu.
 */
package annotations;

import application.ChartWindowController;
import application.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import properties.AppProperties;
import properties.ControlFont;

import src.com.quarch.utils.javafx.TreeUtilities;
import src.com.quarch.utils.listeners.QChangeListener;

/**
 * Registers as a font listener so that a change to the app fonts reaches changedSimple.
 */
public class AnnotationsNavigation  implements QChangeListener<ControlFont>{

	private ChartWindowController chartWindowController;
	
	private final Pane pane;

	protected TitledPane tpAnnoTypes, tpAnnotations; 

	protected TreeView<String> tvAnnoTypes = new TreeView<> ();
	protected TreeView<Annotation> tvAnnotations = new TreeView<> ();
	
	/**
	 * Shared with the owner. The type-checkbox listeners read its current value at event time, not
	 * the value it held when they were made.
	 */
	private ObjectProperty<Annotations> annotationsProperty;
	private ChangeListener<Annotations> clAnnotations;
	
	/**
	 * These three references are replaced from each non-null Annotations loaded by
	 * addAnnotation(Annotations).
	 */
	protected ArrayList<String> defaultTypesList;
	protected ObservableList<String> userCommentTypesList;
	protected ObservableList<String> userAnnotationTypesList;
	
	/**
	 * Kept in fields so that the exact listener instances can be removed when the property becomes
	 * null.
	 */
	private ListChangeListener<Annotation> annotationsListener;
	private ListChangeListener<String> userCommentTypesListener;
	private ListChangeListener<String> userAnnotationTypesListener;
	private ObservableList<Annotation> annotationsList;
	
	/**
	 * Set to an annotation's start record number when its text is clicked. As a LongProperty it
	 * notifies listeners only when the number actually changes.
	 */
	public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0);
	
	private AnnotationsTabPaneContextMenu annotationsTabPaneContextMenu;

	/**
	 * Count of default types at the head of the type tree's root children. It is the index that
	 * separates default entries from user entries.
	 */
	private int defaultTypesCount=0;
	
	/**
	 * Precondition: the pane's first child must be a VBox. Any other node gives a
	 * ClassCastException, and an empty pane gives an IndexOutOfBoundsException.
	 */
	public AnnotationsNavigation(ChartWindowController chartWindowController, HBox pane, ObjectProperty<Annotations> annotations) {
		
		this.chartWindowController = chartWindowController;
		this.pane = pane;
		this.annotationsProperty = annotations;
		VBox vbox = (VBox) pane.getChildrenUnmodifiable().get(0);
		initTVTypes(tvAnnoTypes, "All");
		initTVAnnotations(tvAnnotations, "All");

		tpAnnoTypes = newPane("Annotation Types", tvAnnoTypes);
		tpAnnotations = newPane("Annotations", tvAnnotations);
		// A huge maximum height lets the annotations pane fill the space that the lower HBox gains
		// from Priority.ALWAYS.
		tpAnnotations.setMaxHeight(Integer.MAX_VALUE);
		
		HBox upperHBox = new HBox();
		HBox lowerHBox = new HBox();
		// The type list is capped at 200 pixels so the annotations list gets most of the height.
		upperHBox.setMaxHeight(200);
		
		upperHBox.getChildren().add(tpAnnoTypes);
		lowerHBox.getChildren().add(tpAnnotations);
		vbox.getChildren().add(upperHBox); 
		vbox.getChildren().add(lowerHBox);
		VBox.setVgrow(upperHBox,  Priority.SOMETIMES); 
		VBox.setVgrow(lowerHBox,  Priority.ALWAYS);
		
		annotationsTabPaneContextMenu = new AnnotationsTabPaneContextMenu(this);
		
//		In case the ChartWindow has just been created 
//		and a file with annotations has just been loaded
		if(annotations.get() != null) {
			// A property listener fires only on later changes, so an Annotations that is already
			// present must be loaded here.
			addAnnotation(annotations.get());
		}
		
		annotations.addListener(annotationsListener());
		
		// Font changes come back through changedSimple, which refreshes both trees.
		AppProperties.getInstance().getAppFonts().addListener(this);
	}
	/**
	 * Only additions are turned into tree items, each through addAnnotation. Removal of an
	 * annotation's tree item is driven by that annotation's deleted property. Each call creates a
	 * new listener and overwrites the stored reference.
	 */
	private ListChangeListener<Annotation> getNewAnnotationsListener() {
		
		annotationsListener = new ListChangeListener<Annotation>() {
	        @Override
	        public void onChanged(Change<? extends Annotation> c) {
	        	while (c.next()) {
	            if (c.wasPermutated()) {
	                for (int i = c.getFrom(); i < c.getTo(); ++i) {
	                    //permutate
	                }
		           } else if (c.wasUpdated()){
		                //update item
		           } else {
		               for (var additem : c.getAddedSubList()) {
		                   addAnnotation(additem);
		               }
		           }
	       		}
	        }
	    };
	    return annotationsListener;

	}
	/**
	 * For add or replace changes, removed types leave the tree before added types are inserted, so
	 * a replacement ends with only the new value. For example, replacing "Note" with "Fix" deletes
	 * the "Note" entry and then inserts "Fix" in sorted position among the user types.
	 */
	private ListChangeListener<String> getNewUserCommentTypesListener() {
		
		userCommentTypesListener = new ListChangeListener<String>() {
	        @Override
	        public void onChanged(Change<? extends String> c) {
	        	while (c.next()) {
	            if (c.wasPermutated()) {
	                for (int i = c.getFrom(); i < c.getTo(); ++i) {
	                     //permutate
	                }
		           } else if (c.wasUpdated()){
		                //update item
		           } else {
	                for (var remitem : c.getRemoved()) {
	                   removeUserType(remitem);
	        	   }
	        	   for (var additem : c.getAddedSubList()) {
	                   addUserType(additem);
	               }
	           }
	       		}
	        }
	    };
	    return userCommentTypesListener;

	}

	/**
	 * Uses the same handling as comment types but a separate instance, so that each list's
	 * listener can be removed on its own.
	 */
	private ListChangeListener<String> getNewUuerAnnotationTypesListener() {
		userAnnotationTypesListener = getNewUserCommentTypesListener();
	    return userAnnotationTypesListener;

	}
	/**
	 * A null value detaches the three list listeners and empties both trees but keeps their roots.
	 * The null check on the list skips this when nothing was ever loaded. A non-null value is
	 * loaded through addAnnotation.
	 */
	private ChangeListener<Annotations> annotationsListener() {
		
		 clAnnotations = new ChangeListener<Annotations>() {
			 @Override
		     public void changed(ObservableValue<? extends Annotations> observable, Annotations oldValue, Annotations newValue) {
				 
				 if(newValue == null) {
					 if(getAnnotationsList() != null) {
						 annotationsList.removeListener(annotationsListener);
						 userCommentTypesList.removeListener(userCommentTypesListener);
						 userAnnotationTypesList.removeListener(userAnnotationTypesListener);
						 tvAnnoTypes.getRoot().getChildren().clear();
						 tvAnnotations.getRoot().getChildren().clear();
					 }
				 }
				 else addAnnotation(newValue);
				}
			 
		 };
		 return clAnnotations;
	}

	/**
	 * Listeners are attached before the trees are filled. Default types must be added before user
	 * types, because sortedAddUserType and onTypeSelectionChange assume the defaults fill the
	 * first defaultTypesCount positions.
	 */
	private void addAnnotation(Annotations newValue) {
		defaultTypesList = newValue.getDefaultAnnotationTypes();
		userCommentTypesList = newValue.getUserCommentTypesList();
		userAnnotationTypesList = newValue.getUserAnnotationTypesList();
		
		annotationsList = newValue.getObservableAnnotationList();
		annotationsList.addListener(getNewAnnotationsListener());
		userCommentTypesList.addListener(getNewUserCommentTypesListener());
		userAnnotationTypesList.addListener(getNewUuerAnnotationTypesListener());
		
		setAnnotations(annotationsList);
		setDefaultTypes(defaultTypesList);
		setUserTypes(userCommentTypesList, userAnnotationTypesList);
		
	}

	/**
	 * Annotations already flagged as deleted are skipped, so the tree shows only live ones.
	 */
	protected void setAnnotations(ObservableList<Annotation> aList) {
		
		for(Annotation anno : aList) {
			if( ! anno.isDeleted()) addAnnotation(anno);			
		}

	}
	
	/**
	 * The final true makes the item independent, so checking it never cascades to the root. For
	 * that reason the selection listener below keeps the roots in step by hand.
	 */
	private void addAnnotation(Annotation anno) {

		final CheckBoxTreeItem<Annotation> cbi = new CheckBoxTreeItem<>(anno, null, anno.isVisible(), true);
		// Bidirectional: toggling the checkbox changes the annotation's visibility, and a model
		// change updates the checkbox.
		cbi.selectedProperty().bindBidirectional(anno.getVisibleProperty());
		
		// Only a change to true removes the item. Setting deleted back to false does not re-add
		// it.
		anno.getDeletedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue) 
					tvAnnotations.getRoot().getChildren().remove(cbi);
			}
			
		});

//	force treeview refresh when text has changed in annotation
		anno.getTextChangedProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				tvAnnotations.refresh();	
			}
			
		});
		
		// The item is moved only when its new start number breaks the order with its neighbours.
		// Missing neighbours take the sentinel bounds, so they never force a move. Example:
		// between siblings 100 and 300, a change to 250 keeps the item in place. A change to 50
		// removes it and re-inserts it before 100.
		anno.getStartRecordNumberProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

				TreeItem<Annotation>prev = cbi.previousSibling();
				TreeItem<Annotation>next = cbi.nextSibling();
				long thisRecNo = cbi.getValue().getStartRecordNumber();
				long prevRecNo = Long.MIN_VALUE + 1;
				long nextRecNo = Long.MAX_VALUE;
				if(prev != null) prevRecNo = prev.getValue().getStartRecordNumber(); 
				if(next != null) nextRecNo = next.getValue().getStartRecordNumber();
				
				if(thisRecNo < prevRecNo || thisRecNo > nextRecNo) {

					tvAnnotations.getRoot().getChildren().remove(cbi);
					sortedAddAnnotation(cbi);
				}		
			}
		});
		// Because the items are independent, each root is checked when all its children are
		// checked and unchecked when none are. In every other case the root is left as it is. Both
		// trees' roots are re-evaluated on every annotation toggle.
		cbi.selectedProperty().addListener((observable, oldValue, newValue) -> {
			final CheckBoxTreeItem<String> annoTypeRoot = (CheckBoxTreeItem<String>) (tvAnnoTypes.getRoot());
			final CheckBoxTreeItem<Annotation> annoRoot = (CheckBoxTreeItem<Annotation>) (tvAnnotations.getRoot());
		
			if(TreeUtilities.isAllChildrenSelected(annoTypeRoot )) annoTypeRoot.setSelected(true);
			if(TreeUtilities.isAllChildrenSelected(annoRoot )) annoRoot.setSelected(true);
			if(TreeUtilities.isAllChildrenDeSelected(annoTypeRoot )) annoTypeRoot.setSelected(false);
			if(TreeUtilities.isAllChildrenDeSelected(annoRoot )) annoRoot.setSelected(false);
			
		    });
		sortedAddAnnotation(cbi);
	}
	
	/**
	 * Linear insert before the first item whose start is strictly greater. Equal start numbers
	 * therefore keep their insertion order: inserting 20 into [10,20,20,30] lands at index 3. With
	 * no greater item, it goes at the end.
	 */
	private void sortedAddAnnotation(CheckBoxTreeItem<Annotation> cbi) {

		int idx = 0;
		boolean added = false;
		if(tvAnnotations.getRoot().getChildren().size() == 0) {
			tvAnnotations.getRoot().getChildren().add(cbi);
			return;
		}
		for(TreeItem<Annotation> ti :tvAnnotations.getRoot().getChildren()) {
			if(ti.getValue().getStartRecordNumber() > cbi.getValue().getStartRecordNumber()) {
				tvAnnotations.getRoot().getChildren().add(idx, cbi);
				added = true;
				break;
			}
			idx++;
		}
		if( ! added)
			tvAnnotations.getRoot().getChildren().add(cbi);
	}

	/**
	 * Defaults are appended in list order, all checked. The count is overwritten on each load.
	 */
	protected void setDefaultTypes(ArrayList<String> defList) {
		
		defaultTypesCount = defList.size();
		for( String typeStr : defList) {
			final CheckBoxTreeItem<String> cbi = new CheckBoxTreeItem<>(typeStr, null, true, true);
			cbi.selectedProperty().addListener(onTypeSelectionChange(cbi));
			tvAnnoTypes.getRoot().getChildren().add(cbi);
		}
	}
	/**
	 * A type's position tells which setter applies: an index below defaultTypesCount means a
	 * default type, and any later index means a user type.
	 */
	private ChangeListener<Boolean> onTypeSelectionChange(CheckBoxTreeItem<String> cbi) {

		ChangeListener<Boolean> retVal = 
	            new ChangeListener<Boolean>() {
	                @Override
	                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
	                	int index = cbi.getParent().getChildren().indexOf(cbi);
	                	if(index < defaultTypesCount) 
	                		annotationsProperty.get().setVisibleDefaultTypes((String) cbi.getValue(), newValue);
	                	else 
	                		annotationsProperty.get().setVisibleUserTypes(cbi.getValue(), newValue);
	                }
	            };
		return retVal;
	}
	/**
	 * Either list may be null and is then skipped. Comment types are added before annotation
	 * types.
	 */
	private void setUserTypes(ObservableList<String> commentList, ObservableList<String> annotationList) {

		if(commentList!= null) setUserTypesFromList(commentList);
			
		if(annotationList != null) setUserTypesFromList(annotationList);
	
	}

	private void setUserTypesFromList(ObservableList<String> commentList) {
		for( String str : commentList) {
			addUserType(str);
		}
	}
	/**
	 * A new user type starts checked and independent, then goes through the sorted insert.
	 */
	private void addUserType(String str) { 
		final CheckBoxTreeItem<String> cbi = new CheckBoxTreeItem<>(str, null, true, true);
		cbi.selectedProperty().addListener(onTypeSelectionChange(cbi));
		sortedAddUserType(cbi);
		
	}
	/**
	 * Removes every root child with equal text, including a default type that has the same name.
	 */
	private void removeUserType(String text) {
		ObservableList<TreeItem<String>> children = tvAnnoTypes.getRoot().getChildren();
		children.removeIf(ti -> ti.getValue().equals(text));
	}
	
	/**
	 * When only default types are present, the item is appended directly. Otherwise it is appended
	 * only if no entry anywhere in the tree has the same text. The user section is then re-sorted
	 * by case-sensitive String.compareTo. Example: with 3 defaults and users [b, d], adding c
	 * gives [b, c, d] at indices 3 to 5.
	 */
	private void sortedAddUserType(CheckBoxTreeItem<String> cbi) {
		
		ObservableList<TreeItem<String>> rootChildren = tvAnnoTypes.getRoot().getChildren();

		if(rootChildren.size() == defaultTypesCount) {
			rootChildren.add(cbi);
			return;
		}
			
		boolean alreadyUserType = false;
		for(TreeItem<String> ti :rootChildren) {
			if(ti.getValue().equals(cbi.getValue())) { 
				alreadyUserType = true;
				break;
			}
		}

		if( ! alreadyUserType)
			rootChildren.add(cbi);

		Comparator<TreeItem<String>> comparator =  (item1, item2) -> item1.getValue().compareTo(item2.getValue());

		// The sublist is copied first, because it is a view that would be invalidated by the
		// remove on the next line.
		ArrayList<TreeItem<String>> userItems = new ArrayList<>(rootChildren.subList(defaultTypesCount, rootChildren.size()));
		userItems.sort(comparator);
		rootChildren.remove(defaultTypesCount, rootChildren.size());
		rootChildren.addAll(userItems);
		tvAnnoTypes.refresh();
	}

	private void initTVAnnotations(TreeView<Annotation> tv, String rootText) {

		// The root holds a placeholder Annotation whose text is rootText. It is shown because
		// setShowRoot is true.
		Annotation dummy = new Annotation();
		dummy.setText(Arrays.asList(rootText));
		final CheckBoxTreeItem<Annotation> root = new CheckBoxTreeItem<>(dummy);
		root.setSelected(true);
		root.setExpanded(true);
		tv.setRoot(root);
		tv.setShowRoot(true);
		tv.setStyle("-fx-background-color : -fx-quarch-color-002;");
		tv.getStyleClass().add("quarch-tree-view-01");
		tv.setCellFactory(new Callback<TreeView<Annotation>, TreeCell<Annotation>>() {
			@Override
			public TreeCell<Annotation> call(TreeView<Annotation> param) {
				final TreeCell<Annotation> cell = new CheckBoxTreeCell<>() {
					@Override
					public void updateItem(Annotation item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setGraphic(null);
							setText(null);
							setBackground(null);
						}
						else {
							if( ! (getTreeItem() instanceof CheckBoxTreeItem<? extends Annotation>)) {
								setGraphic(null);
							}
							else 
								if(getTreeItem() instanceof CheckBoxTreeItem<?>) {
									setStyle("-fx-text-fill: -fx-quarch-color-001;");
								}
						}
						// The font is fetched on every update, so a refresh after a font change is
						// enough to apply the new font.
						setFont(AppProperties.getInstance().getAppFonts().getFont("Annotations"));
					}
				};
				cell.setOnMouseClicked(e -> {

					int clickCount = e.getClickCount();
					MouseButton mouseButton = e.getButton();
				 	
				 	// Only a single secondary click on a non-empty cell opens the item menu. The
				 	// root is excluded.
				 	if(clickCount == 1 && mouseButton.equals(MouseButton.SECONDARY ) && ! cell.isEmpty()) {
				 		TreeItem<Annotation>treeItem = cell.getTreeItem();
				 		if( ! TreeUtilities.isRoot(treeItem)) {
					 		Annotation annotationSelected = treeItem.getValue();
					 		handleMouseClicked_treeitem(e, treeItem, annotationSelected);
				 		}
				 		return;
				 	}
					
					
				});

				return cell;
			}

		});
		EventHandler<MouseEvent> mouseEventHandle = event -> handleMouseClicked_tree(event);
		// This tree-wide handler gets every click, including right clicks on cells, and handles
		// the record-number selection.
		tv.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEventHandle); 
		
	}



	/**
	 * Only clicks that hit text, or a cell with text, count. The record number comes from the
	 * selection model rather than the clicked cell, so this relies on the click having already
	 * updated the selection.
	 */
	private void handleMouseClicked_tree(MouseEvent event) {

		final Node node = event.getPickResult().getIntersectedNode();
		if (node == null) {
			return ;
		}
		
		if ((node instanceof Text ||  (node instanceof TreeCell<?> && ((TreeCell<?>)node).getText() != null))) {

			final TreeItem<Annotation> selectedItem = tvAnnotations.getSelectionModel().getSelectedItem();
			if ( selectedItem == null) {
				return;
			}
			final Annotation anno = selectedItem.getValue();
			userSelectedRecordNumber.set(anno.getStartRecordNumber());
		}
	}

	/**
	 * A new menu is built for each right click and installed as the tree's context menu. When it
	 * hides, the tab pane context menu object is asked to set its menu again. Delete only sets the
	 * deleted flag, and the listener added in addAnnotation then removes the tree item.
	 */
	private void handleMouseClicked_treeitem(MouseEvent event, TreeItem<Annotation> treeItem, Annotation annotationSelected) {

		ContextMenu contextMenu = new ContextMenu();
		MenuItem editMenuItem = new MenuItem("Edit Annotation  ");
		editMenuItem.setOnAction((ActionEvent actionEvent) -> {
			Globals.annotations.edit(annotationSelected);
		});

		MenuItem deleteMenuItem = new MenuItem("Delete");
		deleteMenuItem.setOnAction((ActionEvent actionEvent) -> {
			annotationSelected.setDeleted(true);
		});

		contextMenu.getItems().addAll(editMenuItem, deleteMenuItem);
		contextMenu.setOnHidden(new EventHandler<>() {
	        @Override
	        public void handle(WindowEvent e) {
	    		annotationsTabPaneContextMenu.setContextMenu();
	        }
	    });
		
		tvAnnotations.setContextMenu(contextMenu);
	    final Node srcNode = (Node) event.getSource();
		// The click position is local to the cell that raised the event, so it is converted to
		// screen coordinates for ContextMenu.show.
		Point2D screenPt = srcNode.localToScreen(event.getX(), event.getY());
	    contextMenu.show(srcNode, screenPt.getX(), screenPt.getY());
		

	}

	/**
	 * Builds the type tree with a checked, expanded string root. Its cells set their text from the
	 * item explicitly.
	 */
	private void initTVTypes(TreeView<String> tv, String rootText) {

		final CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>(rootText);
		root.setSelected(true);
		root.setExpanded(true);
		tv.setRoot(root);
		tv.setShowRoot(true);
		tv.setStyle("-fx-background-color : -fx-quarch-color-002;");
		tv.getStyleClass().add("quarch-tree-view-01");
		tv.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
			@Override
			public TreeCell<String> call(TreeView<String> param) {
				return new CheckBoxTreeCell<>() {
					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setGraphic(null);
							setText(null);
							setBackground(null);
						}
						else {
							if( ! (getTreeItem() instanceof CheckBoxTreeItem<? extends String>)) { 
								setGraphic(null);
							}
							else 
								if(getTreeItem() instanceof CheckBoxTreeItem<?>) {
									setStyle("-fx-text-fill: -fx-quarch-color-001;");
									setText(item);
								}
						}
						setFont(AppProperties.getInstance().getAppFonts().getFont("Annotations"));
					}
				};
			}

		});
	}
	
	/**
	 * The width is bound to the outer pane, so both titled panes resize with it. Animation is off.
	 */
	private TitledPane newPane(String title, TreeView<?> tv) {

		TitledPane retVal = new TitledPane();
		retVal.setText(title);
		retVal.prefWidthProperty().bind(pane.widthProperty());
		retVal.setContent(tv);
		retVal.setAnimated(false);
		return retVal;
	}

	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}
	protected ObservableList<Annotation> getAnnotationsList() {
		return annotationsList;
	}

	protected void setAnnotationsList(ObservableList<Annotation> annotationsList) {
		this.annotationsList = annotationsList;
	}
	/**
	 * A refresh re-runs updateItem on the visible cells, which picks up the new "Annotations"
	 * font.
	 */
	@Override
	public void changedSimple(ControlFont t) {
		tvAnnoTypes.refresh();
		tvAnnotations.refresh();
	}

}
