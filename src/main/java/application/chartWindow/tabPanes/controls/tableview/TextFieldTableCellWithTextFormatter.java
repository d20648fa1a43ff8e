/*
 * Shows its String item as text and, while editing, swaps in a TextField that converter fills from
 * the item and reads back on commit. forTableColumn returns a cell factory, so each cell of a
 * column gets its own instance. The TextField is made on the first edit and then reused by later
 * edits of the same cell.
 */
package application.chartWindow.tabPanes.controls.tableview;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;
import javafx.util.StringConverter;

import src.com.quarch.utils.javafx.AlphaNumericTextFormatter;

/**
 * A table cell edited through a TextField, like TextFieldTableCell, whose TextField
 * only accepts alphanumeric input (AlphaNumericTextFormatter)
 */
public class TextFieldTableCellWithTextFormatter<S> extends TableCell<S, String> {

	private final StringConverter<String> converter;
	private final boolean includeDecimal;
	private TextField textField;

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn(StringConverter<String> converter, boolean includeDecimal) {
		return column -> new TextFieldTableCellWithTextFormatter<S>(converter, includeDecimal);
	}

	public TextFieldTableCellWithTextFormatter(StringConverter<String> converter, boolean includeDecimal) {
		this.converter = converter;
		this.includeDecimal = includeDecimal;
		getStyleClass().add("text-field-table-cell");
	}

	@Override
	public void startEdit() {
		// The cell, its table and its column must all be editable; otherwise no edit starts and
		// the cell keeps showing text.
		if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
			return;
		}
		super.startEdit();
		// super.startEdit may decline the edit, so the field is shown only once the cell is really
		// editing.
		if (isEditing()) {
			if (textField == null) {
				textField = createTextField();
			}
			textField.setText(converter.toString(getItem()));
			setText(null);
			setGraphic(textField);
			textField.selectAll();
			textField.requestFocus();
		}
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(converter.toString(getItem()));
		setGraphic(null);
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// Empty rows show nothing. A row updated mid-edit keeps the TextField but loads the new
		// item into it, so the edit goes on with fresh text.
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (isEditing()) {
			if (textField != null) {
				textField.setText(converter.toString(item));
			}
			setText(null);
			setGraphic(textField);
		} else {
			setText(converter.toString(item));
			setGraphic(null);
		}
	}

	private TextField createTextField() {
		TextField field = new TextField();
		field.setTextFormatter(new AlphaNumericTextFormatter(includeDecimal));
		// enter commits, escape cancels
		field.setOnAction(event -> {
			// Enter converts the text back through converter before committing it.
			commitEdit(converter.fromString(field.getText()));
			event.consume();
		});
		field.setOnKeyReleased(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				cancelEdit();
				event.consume();
			}
		});
		return field;
	}
}
