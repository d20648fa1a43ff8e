/*
 * Builds a JavaFX dialog that reports a stream device conflict. It shows the given error as the
 * header, or "Device already in use" by default, above a fixed explanation, and offers Take Over
 * and Cancel buttons. The result converter maps the pressed button back to a
 * StreamErrorDialogResponse by comparing the button's text with each constant's buttonText.
 */
package application.stream;

import java.util.Arrays;

import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

public class StreamHardwareErrorDialog extends Dialog<StreamHardwareErrorDialog.StreamErrorDialogResponse> {
	public StreamHardwareErrorDialog() {
		this("Device already in use");
	}

	public StreamHardwareErrorDialog(final String error) {

		final DialogPane dialogPane = getDialogPane();

		setTitle("Stream Error");
		setHeaderText(error);
		setContentText("The hardware device appears to already be in use. You can attempt to take over the device "
				+ "by halting any ongoing stream. This may have negative effects for another user of "
				+ "the device. ");

		dialogPane.getStyleClass().addAll("alert", "error");
		final ObservableList<ButtonType> buttonTypes = dialogPane.getButtonTypes();

		buttonTypes.add(new ButtonType(StreamErrorDialogResponse.ATTEMPT_TAKEOVER.buttonText, ButtonBar.ButtonData.OK_DONE));
		buttonTypes.add(new ButtonType(StreamErrorDialogResponse.CANCEL.buttonText, ButtonBar.ButtonData.CANCEL_CLOSE));

		// Matching goes by the button label, so the labels given to the two ButtonTypes above must
		// stay equal to the enum's buttonText values.
		setResultConverter(param -> StreamErrorDialogResponse.fromButtonText(param.getText()));
	}

	public enum StreamErrorDialogResponse {
		CANCEL("Cancel"), ATTEMPT_TAKEOVER("Take Over");

		private final String buttonText;

		StreamErrorDialogResponse(final String buttonText) {
			this.buttonText = buttonText;
		}

		/**
		 * Scans both constants and compares text exactly, so case matters; any text that matches
		 * neither constant falls back to CANCEL.
		 */
		private static StreamErrorDialogResponse fromButtonText(final String buttonText) {
			return Arrays.stream(StreamErrorDialogResponse.values())
					.filter(response -> response.buttonText.equals(buttonText))
					.findFirst()
					.orElse(CANCEL);
		}
	}
}
