package application.userMessages;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;

/**
 * Button for displaying messages in the controller
 */
public class UserMessageIndicatorButton {
	private static final Logger LOGGER = Logger.getLogger(UserMessageIndicatorButton.class.getName());

	public static final String MESSAGE_ERROR = "messageError";
	public static final String MESSAGE_WARNING = "messageWarning";
	public static final String MESSAGE_INFO = "messageInfo";

	private UserMessageIndicatorButtonController controller;
	private AnchorPane pane = null;

	/**
	 * Constructor
	 */
	private UserMessageIndicatorButton() {
		// Each instance loads its own layout and registers another listener on the shared dialog.
		initializeUI();
	}

	private void initializeUI() {
		final URL url = this.getClass().getResource("/application/userMessages/UserMessageIndicatorButtonController.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();

		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
			// Load the FXML definitions into the Controller and the pane node
			pane = (AnchorPane)fxmlLoader.load(url.openStream());
			controller = (UserMessageIndicatorButtonController)fxmlLoader.getController();
		} catch (IOException e) {
			LOGGER.severe("Failed to load layout for User Message");
			return;
		}

		// Bind to the UserMessageDialog and listen for errors and warnings
		controller.showMessagesButton.setOnAction(event -> UserMessageDialog.showExisting());
		controller.showMessagesButton.setTooltip(new Tooltip("Show Messages"));
		controller.messagesIndicator.setOnMouseClicked(event -> UserMessageDialog.showExisting());
		// Sets the starting state from the messages already present, since the listener only
		// reacts to later changes.
		setIndicator(UserMessageDialog.hasErrors(), UserMessageDialog.hasWarnings(), UserMessageDialog.hasInfos());
		// May create the shared dialog, so the button must be built on the FX application thread.
		UserMessageDialog.addHasMessagesListener(this::setIndicator);
	}

	/**
	 * Sets the indicator colour
	 */
	private void setIndicator(final boolean hasErrors, final boolean hasWarnings, final boolean hasInfos) {
		final ObservableList<String> styleClass = controller.messagesIndicator.getStyleClass();
		// Clearing all three first keeps at most one severity class on the indicator.
		styleClass.removeAll(MESSAGE_ERROR, MESSAGE_WARNING, MESSAGE_INFO);

		// Errors take precedence over warnings, and warnings over infos. For example, one error
		// plus five infos shows the error colour.
		if (hasErrors) {
			styleClass.add(MESSAGE_ERROR);
		} else if (hasWarnings) {
			styleClass.add(MESSAGE_WARNING);
		} else if (hasInfos){
			styleClass.add(MESSAGE_INFO);
		}

		// Set this indicator to 'invisible' if no errors, warnings or infos
		boolean hasMessages = hasErrors || hasWarnings || hasInfos;
		// An invisible node receives no mouse clicks, so the indicator's click handler only works
		// while messages exist.
		controller.messagesIndicator.setVisible(hasMessages);
	}

	/**
	 * @return the display node
	 */
	public Node getNode() {
		return pane;
	}

	/**
	 * @return A {@link UserMessageIndicatorButton} that shows messages
	 */
	public static UserMessageIndicatorButton createInstance() {
		return new UserMessageIndicatorButton();
	}

	/**
	 * @return A {@link UserMessageIndicatorButton} that shows messages and has the CCS styling
	 */
	public static UserMessageIndicatorButton createCCSInstance() {
		final UserMessageIndicatorButton instance = UserMessageIndicatorButton.createInstance();
		final Button button = instance.controller.showMessagesButton;

		// Style class lists allow duplicates, so the hover handlers below swap classes and check
		// before adding.
		button.getStyleClass().add("showMessagesButtonCCSDefault");

		// Setup some mouse listeners so that we can dynamically change the style class of the button
		button.setOnMouseEntered(event -> {
			final ObservableList<String> styleClass = button.getStyleClass();
			styleClass.remove("showMessagesButtonCCSDefault");
			if (!styleClass.contains("showMessagesButtonCCSHover")) {
				styleClass.add("showMessagesButtonCCSHover");
			}
		});
		button.setOnMouseExited(event -> {
			final ObservableList<String> styleClass = button.getStyleClass();
			styleClass.remove("showMessagesButtonCCSHover");
			if (!styleClass.contains("showMessagesButtonCCSDefault")) {
				styleClass.add("showMessagesButtonCCSDefault");
			}
		});

		return instance;
	}
}
