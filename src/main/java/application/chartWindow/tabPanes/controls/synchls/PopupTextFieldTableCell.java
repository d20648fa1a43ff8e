package application.chartWindow.tabPanes.controls.synchls;

import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Cell type whose instance produces the cell factories below; the cells they create share this
 * instance's table for the channel lookup in their hover popups.
 */
public class PopupTextFieldTableCell<S, T> extends TextFieldTableCell<S, T> {

	private final ChannelFunctionsTable channelFunctionsTable;
	
	public PopupTextFieldTableCell(ChannelFunctionsTable channelFunctionsTable) {
		super();
		this.channelFunctionsTable = channelFunctionsTable;
	}

	
    /**
     * Creates a cell factory for TextFieldTableCells that show a popup with their content on hover.
     * 
     * @return a {@link Callback} that can be inserted into the TableColumn cell factory property
     */
    public Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn2() {
    	// Identity converter, so cells show and commit the String values unchanged.
    	final DefaultStringConverter converter = new javafx.util.converter.DefaultStringConverter();
    	return forTableColumn2(converter);
    }
    /**
     * Creates a cell factory for TextFieldTableCells using the given converter.
     */
    public Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn2(
            final StringConverter<String> converter) {	
    	Callback<TableColumn<S,String>, TableCell<S,String>> cellFactory = (TableColumn<S, String> column) -> {
            TextFieldTableCell<S, String> result = new TextFieldTableCell<S, String>(converter);
            
            // Create a new Popup
            Popup popup = new Popup();
            // Auto-hide lets the popup also close on focus loss or Escape, not only on mouse exit.
            popup.setAutoHide(true);
            
            EventHandler<MouseEvent> hoverListener = event -> {

            	// Return if the cell is empty
            	String cellValue = result.getText();
            	// This check covers both enter and exit, so an empty cell neither shows nor hides
            	// the popup.
            	if (cellValue == null || cellValue.isEmpty()) {
            		return;
            	}

            	// If the cell contains the channel name and channel group, look up the command expression of the synthetic channel in the table
            	String[] splitSegments = cellValue.split(",");
            	// Only a value with exactly one comma is looked up; for example "CH1, Voltage" is
            	// looked up as ("CH1", "Voltage"). Any other value, or a pair with no matching
            	// row, is shown as it is.
            	if (splitSegments.length == 2) {
            		final String chName = splitSegments[0];
            		final String displayGrp = splitSegments[1];
            		
            		Optional<ChannelFunctionsTableRowEntry> rowFromNameAndGroup = channelFunctionsTable.getRowFromNameAndGroup(chName.trim(), displayGrp.trim());
            		if (rowFromNameAndGroup.isPresent()) {
            			cellValue = rowFromNameAndGroup.get().getCommandExpression();
            		}
            	}

            	// Create a new Label with the cell content as text
            	Label popupContent = new Label(cellValue);
            	popupContent.getStyleClass().add("tooltip");
            	// The same popup is reused on every hover of this cell, so old content must be
            	// removed or labels would pile up.
            	popup.getContent().clear();
            	popup.getContent().addAll(popupContent);

            	if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
            		popup.hide();
            	} else if (event.getEventType() == MouseEvent.MOUSE_ENTERED) {
            		// Shown 10 px right of the pointer so it does not cover it.
            		popup.show(result, event.getScreenX() + 10, event.getScreenY());
            	}
            };

            result.setOnMouseEntered(hoverListener);
            result.setOnMouseExited(hoverListener);

            return result;
        };

        return cellFactory;
    }
}
