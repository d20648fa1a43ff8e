/*
 * Editable table cell that shows its item as text and switches to a TextField while editing,
 * converting both ways with a StringConverter. Edits commit on Enter or focus loss and cancel on
 * Escape. Subclasses can set validateOnCommit and override isFullyValid and testVetoTextChange.
 * With validation on, invalid text blocks both the commit and Tab and starts TimerMethod, an
 * AnimationTimer that flashes the field red twice and then leaves it red or white.
 */
package application.chartWindow.tabPanes.controls;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

public class EditCell<S, T> extends TableCell<S, T> {

	private final TextField textField = new TextField();

	private final StringConverter<T> converter;
	private EditCell<S, T>.TimerMethod alertTimer = new TimerMethod();
	protected boolean validateOnCommit = false;
	/**
	 * True only while a focus-loss commit runs, so a failed validation then leaves the field red
	 * after the flash.
	 */
	private boolean persistHighlight;

	public EditCell(StringConverter<T> converter) {
		this.converter = converter;
		// Keeps the displayed text in step with the item even when the cell is not editing; a null
		// item shows no text.
		itemProperty().addListener((obx, oldItem, newItem) -> {
			if (newItem == null) {
				setText(null);
			} else {
				setText(converter.toString(newItem));
			}
		});
		// The graphic is set once; editing only switches the content display between text and
		// graphic.
		setGraphic(getTextField());
		setContentDisplay(ContentDisplay.TEXT_ONLY);
		getTextField().setOnAction(evt -> commitEdit(converter.fromString(getTextField().getText())));
		getTextField().focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
			if (isNowFocused) {
				// On focus gain, invalid text flashes and ends white; valid text only clears the
				// persist flag, so any flash still running also ends white.
				if (validateOnCommit) {
					if (!isFullyValid()) {
						notifyBadCharacter(false);
					} else {
						alertTimer.setPersistHighlight(false);
					}
				}
			} else {
				persistHighlight = true;
				commitEdit(converter.fromString(getTextField().getText()));
				persistHighlight = false;
			}
		});

		getTextField().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				testVetoTextChange(oldValue, newValue);
			}
		});
		getTextField().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			KeyCode code = event.getCode();
			if (code == KeyCode.ESCAPE) {
				// Resets the field to the item's text and consumes the key so the table does not
				// also handle Escape.
				getTextField().setText(converter.toString(getItem()));
				cancelEdit();
				event.consume();
			} else if (code == KeyCode.TAB) {
				if (validateOnCommit) {
					// Consuming Tab when the text is invalid keeps the key from moving on past
					// this cell.
					if (!isFullyValid()) {
						notifyBadCharacter(false);
						event.consume();
						return;
					}
				}
			}
		});

	}

	/**
	 * Empty hook that subclasses override to react to each text change.
	 */
	public void testVetoTextChange(String oldValue, String newValue) {
	}

	/**
	 * The base class accepts all text; this is consulted only when validateOnCommit is true.
	 */
	public boolean isFullyValid() {
		return true;
	}

	public static final StringConverter<String> IDENTITY_CONVERTER = new StringConverter<String>() {

		@Override
		public String toString(String object) {
			return object;
		}

		@Override
		public String fromString(String string) {
			return string;
		}

	};

	public static <S> EditCell<S, String> createStringEditCell() {
		return new EditCell<>(IDENTITY_CONVERTER);
	}

	public @Override void startEdit() {
		super.startEdit();
		getTextField().setText(converter.toString(getItem()));
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		getTextField().requestFocus();
		// Clears any red left by an earlier failed commit before the new edit starts.
		alertTimer.setPersistHighlight(false);
		highlightOff();
	}

	public @Override void cancelEdit() {
		super.cancelEdit();
		setContentDisplay(ContentDisplay.TEXT_ONLY);
	}

	public @Override void commitEdit(T item) {
		// A failed check returns before super.commitEdit, so the cell stays in editing mode and
		// nothing is committed.
		if (validateOnCommit) {
			if (!isFullyValid()) {
				notifyBadCharacter(persistHighlight);
				return;
			}
		}
		// JavaFX's TableCell.commitEdit does nothing once the cell has stopped editing, so in that
		// case a changed value is sent to the column's commit handlers by firing the event
		// directly.
		if (!isEditing() && !item.equals(getItem())) {
			TableView<S> table = getTableView();
			if (table != null) {
				TableColumn<S, T> column = getTableColumn();
				TableColumn.CellEditEvent<S, T> event = new TableColumn.CellEditEvent<>(table, new TablePosition<S, T>(table, getIndex(), column),
						TableColumn.editCommitEvent(), item);
				Event.fireEvent(column, event);
			}
		}
		super.commitEdit(item);

		setContentDisplay(ContentDisplay.TEXT_ONLY);
	}

	/**
	 * Adds a listener instead of replacing one, so each call adds another listener.
	 */
	public void setinvalidateChangeListener(ChangeListener<String> changeListener) {
		getTextField().textProperty().addListener(changeListener);
	}

	public void setTextFieldText(String value) {
		getTextField().setText(value);
	}

	private void highlightOff() {
		getTextField().setStyle("-fx-control-inner-background: white; -fx-text-fill: black;");
	}

	private void highlightOn() {
		getTextField().setStyle("-fx-control-inner-background: red; -fx-text-fill: white;");
	}

	private class TimerMethod extends AnimationTimer {

		private long startTime;
		private boolean running;
		private boolean persistHighlight = false;

		@Override
		public void handle(long now) {
			// Uses wall-clock milliseconds rather than the frame time now. Counting from
			// startTimer: 0–99 ms white, 100–199 red, 200–299 white, 300–399 red; after that the
			// colour is set by persistHighlight and the timer stops.
			long deltaTime = System.currentTimeMillis() - startTime;
			if (deltaTime < 100) {
				effectOn(false);
			} else if (deltaTime < 200) {
				effectOn(true);
			} else if (deltaTime < 300) {
				effectOn(false);
			} else if (deltaTime < 400) {
				effectOn(true);
			} else {
				effectOn(isPersistHighlight());
				stop();
				running = false;
			}
		}

		private void effectOn(boolean on) {
			if (on) {
				highlightOn();
			} else {
				highlightOff();
			}
		}

		public void startTimer(boolean persistHighlight) {
			setPersistHighlight(persistHighlight);
			startTime = System.currentTimeMillis();
			// A call during a flash only resets startTime, so the sequence starts over instead of
			// a second timer starting.
			if (!running) {
				running = true;
				start();
			}
		}

		protected boolean isPersistHighlight() {
			return persistHighlight;
		}

		protected void setPersistHighlight(boolean persistHighlight) {
			this.persistHighlight = persistHighlight;
		}

	}

	protected void notifyBadCharacter(boolean persistHighlight) {
		alertTimer.startTimer(persistHighlight);
	}

	TextField getTextField() {
		return textField;
	}

}
