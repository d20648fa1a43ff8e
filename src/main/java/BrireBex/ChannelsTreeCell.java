package BrireBex;

import javafx.scene.control.cell.CheckBoxTreeCell;

import properties.AppProperties;

/**
 * Cell of the channels tree: a check box cell in the channels tree font and colour.
 */
public class ChannelsTreeCell extends CheckBoxTreeCell<String> {

	private static final String DEFAULT_STYLE = "-fx-text-fill: -fx-quarch-color-001;";


	public ChannelsTreeCell() {
		super();
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);

		setFont(AppProperties.getInstance().getAppFonts().getFont("Channels Tree"));
		setStyle(DEFAULT_STYLE);
	}

}
