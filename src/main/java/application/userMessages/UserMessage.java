package application.userMessages;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

/**
 * Wrapper around a date, header text and content.
 */
class UserMessage {
	private static final Logger LOGGER = Logger.getLogger(UserMessage.class.getName());

	private final Date triggerDate;
	private final String headerText, content, styleClass;
	private final Map<String, EventHandler<ActionEvent>> additionalButtonActions;

	private UserMessageController controller;
	private Node pane = null;
	private Label messageNewLabel;

	/**
	 * Constructor
	 * @param triggerDate		The date and time at which this message was created. This shows up as a little label on the UI
	 * @param headerText		The bold message title that summarises what has happened
	 * @param content			The full content of the message corresponding to this error that gives some details with why it occurred and what might need to be done to fix it
	 * @param styleClass		The style class applied to the header label
	 * @param additionalButtonActions	Any actions that can be performed to directly fix the issue easily
	 */
	UserMessage(final Date triggerDate, final String headerText, final String content, final String styleClass,
				final Map<String, EventHandler<ActionEvent>> additionalButtonActions) {

		this.triggerDate = triggerDate;
		this.headerText = headerText;
		this.content = content;
		this.styleClass = styleClass;
		this.additionalButtonActions = additionalButtonActions;
		
		// Runs last because it reads every field assigned above.
		initializeUI();
	}

	/**
	 * Used to add any necessary dismiss events
	 */
	void setDismissAction(final EventHandler<ActionEvent> dismissAction) {
		// Replaces any handler set before; only one dismiss action is kept.
		controller.dismissButton.setOnAction(dismissAction);
	}

	private void initializeUI() {

		final URL url = this.getClass().getResource("/application/userMessages/UserMessageController.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();

		// The default class loader is static and shared by all loaders, so it is only set when
		// nothing else has set one.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
			// Load the FXML definitions into the Controller and the pane node

			pane = (Node)fxmlLoader.load(url.openStream());
			controller = (UserMessageController)fxmlLoader.getController();
		} catch (IOException e) {
			LOGGER.severe("Failed to load layout for User Message");
			// If loading fails, pane and controller stay null and none of the setup below runs.
			return;
		}

		controller.headerLabel.setText(headerText);
		controller.headerLabel.getStyleClass().add(styleClass);
		controller.contentLabel.setText(content);
		// Format the date before setting it
		final String formattedDate = DateFormat.getDateTimeInstance().format(triggerDate);
		controller.dateLabel.setText(formattedDate);
		controller.dismissButton.setTooltip(new Tooltip("Dismiss"));

		// Add the action buttons
		additionalButtonActions.forEach((key, value) -> {
			final Button button = new Button(key);
			button.setOnAction(value);
			controller.additionalButtonContainer.getChildren().add(button);
		});

		// Add the new message label
		messageNewLabel = new Label("NEW");
		VBox.setMargin(messageNewLabel, new Insets(5, 0 , 0, 10));
		messageNewLabel.getStyleClass().add("newMessageLabel");
		// Index 0 puts the NEW label above the rest of the message content.
		controller.innerContainer.getChildren().add(0, messageNewLabel);
	}

	void toggleNewMessageHighlight(final Date lastViewedDate) {
		// If this alert was triggered since the last time we viewed, then we show the 'New' message label
		final boolean highlight = triggerDate.compareTo(lastViewedDate) > -1;
		if (highlight) {
			// JavaFX rejects a node added twice to the same parent, hence the contains check.
			if (!controller.innerContainer.getChildren().contains(messageNewLabel)) {
				// add it to the inner container
				controller.innerContainer.getChildren().add(0, messageNewLabel);
			}
		} else {
			// remove it from the inner container
			controller.innerContainer.getChildren().remove(messageNewLabel);
		}
	}

	Node getNode() {
		return pane;
	}

	/**
	 * Checks if two messages are the same based on header, content and style class
	 * This ignores anything to do with additional buttons
	 */
	boolean hasSameMessage(final String headerText, final String content, final String styleClass) {
		// Case is ignored, so headers "Error" and "error" count as the same message.
		return this.headerText.equalsIgnoreCase(headerText)
				&& this.content.equalsIgnoreCase(content)
				&& this.styleClass.equalsIgnoreCase(styleClass);
	}

	public String getStyleClass() {
		return styleClass;
	}
}
