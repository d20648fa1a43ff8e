/*
 * Builds the right-click menu shared by the annotation type view and the annotation list view,
 * offering Delete All, Lock All, Unlock All and Add actions. Each time the menu opens, a showing
 * handler scans the global annotation list. It enables the three bulk items only if at least one
 * annotation is not marked deleted. Delete All asks for confirmation before calling setDeleteAll
 * on the global annotations. Lock and unlock act on the annotations held by the main chart canvas
 * of the navigation's chart window controller. The object also stores a time-units selection
 * string through a getter and setter.
 */
package annotations;

import ElraVio.FXChart2d;

import application.ChartWindowController;
import application.Globals;

import lanmeLia.EcnAnnotation;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.WindowEvent;

public class AnnotationsTabPaneContextMenu
{
	/**
	 * Source of the chart window controller and of the two views the menu is attached to; it must
	 * be non-null because initialise reads it straight away.
	 */
	private AnnotationsNavigation annotationsNavigation;
	private ContextMenu contextMenu;
	private MenuItem deleteAllMenuItem;
	private MenuItem lockAllMenuItem;
	private MenuItem unlockAllMenuItem;
	private MenuItem addMenuItem;
	/**
	 * Null until setTimeUnitsPreviousSelection is called; this class only stores the value and
	 * never reads it itself.
	 */
	private String timeUnitsPreviousSelection;

	public AnnotationsTabPaneContextMenu(AnnotationsNavigation annotationsNavigation)
	{
		this.timeUnitsPreviousSelection = null;
		this.annotationsNavigation = annotationsNavigation;
		initialise();
	}

	/**
	 * Creates the items and wires each to its handler, then groups them with separators into bulk
	 * delete, lock/unlock and add. It registers the showing handler and finally attaches the menu
	 * to both views. The constructor sets annotationsNavigation before calling this, which the
	 * attach step relies on.
	 */
	private void initialise()
	{

		//Create menu items and assign to action methods
		this.deleteAllMenuItem = new MenuItem("Delete All");
		this.deleteAllMenuItem.setOnAction(this::deleteAllAnnotations);

		SeparatorMenuItem separator1= new SeparatorMenuItem();

		this.lockAllMenuItem = new MenuItem("Lock All");
		this.lockAllMenuItem.setOnAction(this::lockAllAnnotations);

		this.unlockAllMenuItem = new MenuItem("Unlock All");
		this.unlockAllMenuItem.setOnAction(this::unlockAllAnnotations);

		SeparatorMenuItem separator2= new SeparatorMenuItem();

		this.addMenuItem = new MenuItem("Add");
		this.addMenuItem.setOnAction(this::addAnnotation);

		//Assemble context menu
		this.contextMenu = new ContextMenu();
		this.contextMenu.getItems().addAll(new MenuItem[] {this.deleteAllMenuItem, separator1,
				this.lockAllMenuItem, this.unlockAllMenuItem, separator2,
				this.addMenuItem});



		// Recomputed on every opening so the enabled state follows deletions made since the last
		// time. Example: three annotations all flagged deleted leave isDisabled true and grey out
		// the three bulk items; if one is not deleted, the loop breaks there and they are enabled.
		// Add is never touched here, so it stays enabled.
		this.contextMenu.setOnShowing(new EventHandler<WindowEvent>()
		{
			@Override
			public void handle(WindowEvent event)
			{
				// When the global annotation container is null, the items keep whatever state they
				// had from the previous opening.
				if (!(Globals.annotations == null))
				{
					//Disable all if there are no undeleted annotations
					boolean isDisabled=true;
					if (!(Globals.annotations.getAnnotationList().isEmpty()))
					{
						for (Annotation annotation : Globals.annotations.getAnnotationList())
						{
							if (!(annotation.getDeletedProperty().get()))
							{
								isDisabled=false;
								break;
							}
						}
					}
					else
					{
						isDisabled= true;
					}


					deleteAllMenuItem.setDisable(isDisabled);
					lockAllMenuItem.setDisable(isDisabled);
					unlockAllMenuItem.setDisable(isDisabled);
				}
			}
		});

		setContextMenu();

	}

	/**
	 * showAndWait blocks until the dialog closes, and initOwner ties it to the primary stage. Only
	 * an explicit OK deletes; Cancel gives a different button, closing the dialog gives an empty
	 * Optional, and both leave the annotations untouched.
	 */
	private void deleteAllAnnotations(ActionEvent event)
	{
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Confirm Delete All Annotations");

		String userMessage = "Permanently delete all annotations?";


		alert.setContentText(userMessage);

		Optional<ButtonType> result = alert.showAndWait();


		if (result.isPresent() && (result.get()).equals(ButtonType.OK))
		{
			Globals.annotations.setDeleteAll();
		}
	}

	private void lockAllAnnotations(ActionEvent event)
	{
		lockUnlockAllAnnotations(true);
	}
	private void unlockAllAnnotations(ActionEvent event)
	{
		lockUnlockAllAnnotations(false);
	}


	/**
	 * Shared body for Lock All and Unlock All; the flag picks setToLocked or setToUnlocked for
	 * each annotation in the main chart's list. It works on the chart's own annotation objects,
	 * not on Globals.annotations, so the deleted flags checked when the menu opens play no part
	 * here.
	 */
	private void lockUnlockAllAnnotations(boolean lock)
	{
		ChartWindowController chartWindowController = this.annotationsNavigation.getChartWindowController();

		FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();

		//Get all annotations from main chart and set them to locked or unlocked
		CopyOnWriteArrayList<EcnAnnotation> encAnnotations = mainChart.getEncAnnotations();
		int numAnnotations = encAnnotations.size();

		for (int i = 0; i < numAnnotations; i++)
		{
			EcnAnnotation ecnAnnotation = encAnnotations.get(i);
			if (lock)
			{
				ecnAnnotation.setToLocked();
			}
			else
			{
				ecnAnnotation.setToUnlocked();
			}
		}
	}

	/**
	 * Opens a new add dialog on each click, handing it the chart window controller and this menu
	 * object.
	 */
	private void addAnnotation(ActionEvent event)
	{
		ChartWindowController chartWindowController = this.annotationsNavigation.getChartWindowController();

		AddAnnotationDialog addAnnoDialog = new AddAnnotationDialog(chartWindowController, this);
		addAnnoDialog.show();
	}

	public boolean isShowing()
	{
		return this.contextMenu.isShowing();
	}

	public void hide()
	{
		this.contextMenu.hide();
	}


	/**
	 * One ContextMenu instance is set on both views, so the same showing check and actions apply
	 * whichever view is right-clicked.
	 */
	public void setContextMenu()
	{
		this.annotationsNavigation.tvAnnoTypes.setContextMenu(this.contextMenu);
		this.annotationsNavigation.tvAnnotations.setContextMenu(this.contextMenu);

	}

	public String getTimeUnitsPreviousSelection()
	{
		return this.timeUnitsPreviousSelection;
	}

	public void setTimeUnitsPreviousSelection(String timeUnitsPreviousSelection)
	{
		this.timeUnitsPreviousSelection = timeUnitsPreviousSelection;
	}
}
