/*
 * Keeps one lazily created, non-modal status window that collects error, warning and information
 * messages and lists them newest first. Each public show method leads to show, which moves to the
 * FX thread, records the message through addAlertDetails and then uses DialogShowBehaviour to
 * decide whether to open the window. The observable userMessages list is the shared state: its
 * listeners swap the empty placeholder for the scroll pane and push error, warning and info flags
 * to registered HasMessagesListener callbacks. lastShownDate records when the window was last
 * opened or closed, and messages triggered at or after it get a NEW label the next time it opens.
 */
package application.userMessages;

import application.Globals;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import src.com.quarch.utils.javafx.JavaFXUtilities;

/**
 * Acts as the primary logging location for status messages
 */
public class UserMessageDialog {
	private static final Logger LOGGER = Logger.getLogger(UserMessageDialog.class.getName());

	/**
	 * UserMessage applies these style classes to each message's header label, and the has* queries
	 * compare against them ignoring case.
	 */
	public static final String ERROR_STYLE_CLASS = "error";
	public static final String WARNING_STYLE_CLASS = "warning";
	public static final String INFORMATION_STYLE_CLASS = "information";

	// The singleton instance
	private static UserMessageDialog INSTANCE = null;

	/**
	 * Updated on each open and each close; toggleNewMessageHighlight compares every message's
	 * trigger time against it.
	 */
	private Date lastShownDate;

	// Dialog GUI components
	private Stage stage;
	private UserMessageDialogController controller;
	/**
	 * Placeholder that sits at the top of topContainer while userMessages is empty.
	 */
	private final Label emptyListLabel = new Label("There are currently no status messages to deal with");
	/**
	 * Listeners on this list run on every add, remove or clear, including the placeholder toggle
	 * and every HasMessagesListener.
	 */
	private final ObservableList<UserMessage> userMessages = FXCollections.observableList(Collections.synchronizedList(new ArrayList<>()));
	/**
	 * Root node of the loaded layout; the placeholder container is inserted at index 0 of its
	 * children.
	 */
	private VBox topContainer;

	/**
	 * Constructor
	 */
	private UserMessageDialog() {
		// Starting at construction time means messages added before the first open still count as
		// new, because they are triggered at or after this time.
		lastShownDate = new Date();

		initializeUI();
	}

	private static synchronized boolean isInitialized() {
		return INSTANCE != null;
	}

	private static synchronized void initialize() {
		INSTANCE = new UserMessageDialog();
	}

	/**
	 * Builds the single instance on first use; construction loads the layout and creates the
	 * Stage.
	 */
	private static UserMessageDialog getInstance() {
		if (!isInitialized()) {
			initialize();
		}
		return INSTANCE;
	}

	//#region External access
	/* External access static methods */

	public static void showError(final String headerText, final String content) {
		// Defaults are to keep earlier identical messages and always open the window.
		showError(headerText, content, DuplicateBehaviour.RETAIN, DialogShowBehaviour.ALWAYS_SHOW);
	}

	public static void showError(final String headerText, final String content,
								 final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour dialogShowBehaviour) {
		// An empty map adds no extra action buttons to the message.
		showError(headerText, content, Collections.emptyMap(), duplicateBehaviour, dialogShowBehaviour);
	}

	public static void showError(
			final String headerText, final String content,
			final Map<String, EventHandler<ActionEvent>> additionalButtonActions,
			final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour dialogShowBehaviour) {
		show(headerText, content, ERROR_STYLE_CLASS, additionalButtonActions, duplicateBehaviour, dialogShowBehaviour);
	}

	public static void showWarning(final String headerText, final String content) {
		showWarning(headerText, content, DuplicateBehaviour.RETAIN, DialogShowBehaviour.ALWAYS_SHOW);
	}

	public static void showWarning(final String headerText, final String content,
								   final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour dialogShowBehaviour) {
		showWarning(headerText, content, Collections.emptyMap(), duplicateBehaviour, dialogShowBehaviour);
	}

	public static void showWarning(final String headerText, final String content, final Map<String, EventHandler<ActionEvent>> additionalButtonActions,
								   final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour dialogShowBehaviour) {
		// Same path as showError, differing only in the warning style class.
		show(headerText, content, WARNING_STYLE_CLASS, additionalButtonActions, duplicateBehaviour, dialogShowBehaviour);
	}

	public static void showInfo(final String headerText, final String content) {
		showInfo(headerText, content, DuplicateBehaviour.RETAIN, DialogShowBehaviour.ALWAYS_SHOW);
	}

	public static void showInfo(final String headerText, final String content,
								final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour dialogShowBehaviour) {
		showInfo(headerText, content, Collections.emptyMap(), duplicateBehaviour, dialogShowBehaviour);
	}

	public static void showInfo(final String headerText, final String content,
								final Map<String, EventHandler<ActionEvent>> additionalButtonActions,
								final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour dialogShowBehaviour) {
		// Same path as showError, differing only in the information style class.
		show(headerText, content, INFORMATION_STYLE_CLASS, additionalButtonActions, duplicateBehaviour, dialogShowBehaviour);
	}

	/**
	 * Shows the alert dialog if it already exists
	 */
	public static void showExisting() {
		// Opens the window without adding a message, even when the list is empty, which then shows
		// the placeholder.
		JavaFXUtilities.runOnFxThread(() -> getInstance().show());
	}

	private static void show(final String headerText, final String content, final String styleClass,
							 final Map<String, EventHandler<ActionEvent>> additionalButtonActions,
							 final DuplicateBehaviour duplicateBehaviour, final DialogShowBehaviour showBehaviour) {
		JavaFXUtilities.runOnFxThread(() -> {
			final UserMessageDialog instance = getInstance();
			// duplicate is true when any existing message had the same header, content and style
			// class, ignoring case, whether those were then replaced or kept.
			final boolean duplicate = instance.addAlertDetails(headerText, content, styleClass, additionalButtonActions, duplicateBehaviour);

			// For example, a repeated warning sent with SHOW_IF_NOT_DUPLICATE is recorded but
			// leaves the window closed; sent with ALWAYS_SHOW it opens the window.
			switch (showBehaviour) {
				case SHOW_IF_NOT_DUPLICATE:
					if (!duplicate) {
						instance.show();
					}
					break;
				case ALWAYS_SHOW:
					instance.show();
					break;
				// The message is still recorded, so the indicator listeners update even though the
				// window stays closed.
				case DO_NOT_SHOW:
				default:
					// Do nothing
			}
		});
	}
	//#endregion

	private void initializeUI() {
		final URL url = this.getClass().getResource("/application/userMessages/UserMessageDialogController.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();

		// Sets the loader's default class loader only when none has been set yet.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
			// Loads into topContainer, which the placeholder code below relies on.
			topContainer = fxmlLoader.load(url.openStream());
			Scene thisScene = new Scene(topContainer);
			thisScene.getStylesheets().add("/appBase/AppStyleSheet.css");
			thisScene.getStylesheets().add("/application/application.css");
			thisScene.getStylesheets().add("/application/ChartWindow.css");

			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Status Messages");
			stage.setScene(thisScene);
			// The window is owned by the primary stage; show uses the owner's position to pick a
			// screen.
			stage.initOwner(Globals.primaryStage);
			// Non-modal, so the other application windows stay usable while messages are open.
			stage.initModality(Modality.NONE);
			stage.setResizable(false);
			stage.setAlwaysOnTop(true);

			controller = (UserMessageDialogController)fxmlLoader.getController();
		} catch (IOException e) {
			// On a load failure the method logs and stops, so no handlers, placeholder or list
			// listener below are attached.
			LOGGER.severe("Failed to load layout for User Message Dialog");
			return;
		}

		// Closing from the title bar runs the same path as OK, so lastShownDate also advances
		// then.
		stage.setOnCloseRequest(event -> doOk());
		controller.okButton.setOnAction(event -> doOk());
		// Makes Enter trigger OK.
		controller.okButton.setDefaultButton(true);

		// Clear all button
		controller.dismissAllButton.setOnAction(event -> clearAll());

		final HBox emptyLabelContainer = new HBox(emptyListLabel);
		emptyLabelContainer.setAlignment(Pos.CENTER);
		emptyLabelContainer.setPadding(new Insets(20));

		emptyListLabel.setWrapText(true);
		emptyListLabel.getStyleClass().add("noMessageLabel");
		// The list starts empty, so the placeholder is present from the start.
		topContainer.getChildren().add(0, emptyLabelContainer);

		// The else-if branch only runs when the placeholder is absent, so the scroll pane is
		// hidden only on the change from some messages to none.
		userMessages.addListener((ListChangeListener<UserMessage>)c -> {
			final boolean hasMessages = !userMessages.isEmpty();
			final ObservableList<Node> children = topContainer.getChildren();
			if (hasMessages) {
				// Remove the empty label
				children.remove(emptyLabelContainer);
				// show the scrollpane
				controller.messageScrollPane.setVisible(true);
			} else if (!children.contains(emptyLabelContainer)){
				// add the empty message label
				children.add(0, emptyLabelContainer);
				// hide the scroll pane
				controller.messageScrollPane.setVisible(false);
			}
		});

		// The vertical scrollbar shows whatever the content height.
		controller.messageScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
	}

	/**
	 * Does nothing while the window is already showing, so repeated calls do not move it or bring
	 * it forward.
	 */
	private synchronized void show() {
		if (!stage.isShowing()) {
			// Show the new messages label if they are 'new' based on the new showing time
			toggleNewMessageHighlight();
			lastShownDate = new Date();

			final Window owner = stage.getOwner();
			// Moving onto the owner first makes centerOnScreen centre the window on the owner's
			// screen, since that method picks the screen from the window's current bounds.
			if ((owner != null) && owner.isShowing()) {
				// offset the position by the provided owner's location
				stage.setX(owner.getX());
				stage.setY(owner.getY());
			}

			stage.centerOnScreen();
			stage.show();
			stage.toFront();
		}
	}

	/**
	 * A message keeps or gains its NEW label when its trigger time equals or follows
	 * lastShownDate, and loses it otherwise.
	 */
	private void toggleNewMessageHighlight() {
		userMessages.forEach(userMessage -> userMessage.toggleNewMessageHighlight(lastShownDate));
	}

	/**
	 * Closes first and then stamps the time, so messages already seen are no longer new at the
	 * next open.
	 */
	private synchronized void doOk() {
		stage.close();

		// As the dialog is in a hidden state, we can update the lastShownDate
		lastShownDate = new Date();
	}

	//#region Message operations
	// Message operations
	private synchronized boolean addAlertDetails(final String headerText, final String content, final String styleClass,
												 final Map<String, EventHandler<ActionEvent>> additionalButtonActions,
												 final DuplicateBehaviour duplicateBehaviour) {

		// Handle duplicate messages
		final List<UserMessage> removeMessages =
				userMessages.stream()
						.filter(userMessage -> userMessage.hasSameMessage(headerText, content, styleClass))
						.collect(Collectors.toList());

		// With REPLACE, every matching message leaves both the display and the list; with RETAIN,
		// the matches stay and the new copy stacks above them.
		if (duplicateBehaviour == DuplicateBehaviour.REPLACE) {
			// remove any existing messages from both nodes and our list
			removeMessages.forEach(userMessage -> {
				controller.alertContainer.getChildren().remove(userMessage.getNode());
				userMessages.remove(userMessage);
			});
		}

		// Each message is stamped with the time it is added, not the time the caller raised it.
		final Date triggerDate = new Date();
		final UserMessage message = new UserMessage(triggerDate, headerText, content, styleClass, additionalButtonActions);
		final Node messageNode = message.getNode();
		VBox.setMargin(messageNode, new Insets(5));

		// Dismissing one message removes its node and list entry; dismissing the last one also
		// closes the window through doOk.
		message.setDismissAction(event -> {
			controller.alertContainer.getChildren().remove(messageNode);
			userMessages.remove(message);

			// If we have dismissed the last one, then close the dialog
			if (userMessages.isEmpty()) {
				doOk();
			}
		});

		// Add new messages to the front of the list
		controller.alertContainer.getChildren().add(0, messageNode);

		// The list is appended at the end while the node goes to the top, so the list runs oldest
		// first and the display runs newest first.
		userMessages.add(message);

		// Reports whether any match existed before this add, whatever the DuplicateBehaviour.
		return !removeMessages.isEmpty();
	}

	/**
	 * Empties the list and the display, then closes the window through doOk.
	 */
	private synchronized void clearAll() {
		userMessages.clear();
		controller.alertContainer.getChildren().clear();
		doOk();
	}
	//#endregion

	//#region Listener
	/** Listener API so that any other classes can be notified when a message is added or removed and so can update the no message labels */
	public static void addHasMessagesListener(final HasMessagesListener listener) {
		// Creates the instance if needed, so registering a listener also builds the window.
		final UserMessageDialog instance = getInstance();

		// Each list change recomputes all three flags over the whole list; registered listeners
		// are kept for the life of the instance.
		instance.userMessages.addListener((ListChangeListener<UserMessage>)change -> {
			listener.notifyHasMessages(hasErrors(instance.userMessages), hasWarnings(instance.userMessages), hasInfos(instance.userMessages));
		});
	}
	//#endregion

	//#region API
	public static boolean hasErrors() {
		return hasErrors(getInstance().userMessages);
	}
	/**
	 * True if any message's style class equals the error class, ignoring case; false for an empty
	 * list.
	 */
	private static boolean hasErrors(final ObservableList<UserMessage> userMessages) {
		return userMessages.stream().anyMatch(userMessage -> userMessage.getStyleClass().equalsIgnoreCase(ERROR_STYLE_CLASS));
	}
	public static boolean hasWarnings() {
		return hasWarnings(getInstance().userMessages);
	}
	private static boolean hasWarnings(final ObservableList<UserMessage> userMessages) {
		return userMessages.stream().anyMatch(userMessage -> userMessage.getStyleClass().equalsIgnoreCase(WARNING_STYLE_CLASS));
	}
	public static boolean hasInfos() {
		return hasInfos(getInstance().userMessages);
	}
	private static boolean hasInfos(final ObservableList<UserMessage> userMessages) {
		return userMessages.stream().anyMatch(userMessage -> userMessage.getStyleClass().equalsIgnoreCase(INFORMATION_STYLE_CLASS));
	}
	//#endregion

	public enum DuplicateBehaviour {
		// Replace existing duplicate messages
		REPLACE,
		// Retain existing duplicate messages
		RETAIN,
	}

	/**
	 * Controls whether recording a message also opens the window.
	 */
	public enum DialogShowBehaviour {
		/**
		 * Records the message only.
		 */
		DO_NOT_SHOW,
		/**
		 * Opens the window only when no matching message was already present.
		 */
		SHOW_IF_NOT_DUPLICATE,
		/** Show the dialog no matter what the triggered message was  */
		ALWAYS_SHOW
	}

	/**
	 * Interface used to notify any dependents when errors or warnings are added or removed
	 */
	public interface HasMessagesListener {
		/**
		 * Receives the current state of all three categories after every change, including
		 * dismissals and clear-all.
		 */
		void notifyHasMessages(boolean hasErrors, boolean hasWarnings, boolean hasInfos);
	}
}
