/*
 * Shows one group's channels as rows of name, cursor 1 value and cursor 2 value, under a label
 * with the group name. The constructors store the channel list and build the bordered grid, with
 * every value starting as "---", and setChannels rebuilds it. The cursor setters find a channel's
 * row by name and write the formatted value into column 1 or 2 of that row.
 */
package application.chartWindow.tabPanes;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

import properties.AppProperties;

import src.com.quarch.utils.javafx.GridPaneUtilities;

/**
 * Class for grid for channels in group
 */

public final class CursorsGroupChannelsGrid extends CursorsGrid
{
	private String group;
	
	/**
	 * Kept by reference; buildGrid lays rows out from it only when called, while rowIndex reads it
	 * on each lookup, so row positions follow the list order.
	 */
	private List<String> channels;

	
	/**
	 * constructor
	 */
	public CursorsGroupChannelsGrid (String group, List<String> channels)
	{
		this.group = group;
		this.channels = channels;
		
		initialise ();

		gridPaneLabel = new Label (group);
		
		gridPaneLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
		gridPaneLabel.setTextFill(Color.color(1, 1, 1));
	}
	
	/**
	 * constructor
	 */
	public CursorsGroupChannelsGrid (String group)
	{
		this.group = group;
		// This form starts with no channels, giving an empty grid until setChannels is called.
		this.channels = new ArrayList<String>();
		
		initialise ();

		gridPaneLabel = new Label (group);
		
		gridPaneLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
		gridPaneLabel.setTextFill(Color.color(1, 1, 1));
	}
	
	/**
	 * initialise
	 */
	private void initialise ()
	{
		// create grid pane to hold values
		gridPane = new GridPane();
		gridPane.setHgap(5);
		gridPane.setVgap(2);
		gridPane.setPadding(new Insets(2, 2, 2, 12));
		gridPane.setMaxWidth(gridPaneWidth);
		
		gridPane.setBorder (new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(2))));
		
		buildGrid();
	}
	
	/**
	 * build grid to display name and values
	 */
	private void buildGrid ()
	{
		// Clearing first lets a rebuild replace the old rows instead of adding to them; any values
		// already shown go back to "---".
		gridPane.getChildren().clear();
		
		for (int row = 0 ; row < channels.size() ; row++)
		{
			String channel = channels.get(row);
			
			Label name = new Label (channel);
			name.setTextFill(Color.color(1, 1, 1));
			
			Label cursor1Value = new Label("---");
			cursor1Value.setTextFill(Color.color(1, 1, 1));
			
			Label cursor2Value = new Label("---");
			cursor2Value.setTextFill(Color.color(1, 1, 1));
			
			name.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			cursor1Value.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			cursor2Value.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			
			// Column 0 holds the name and columns 1 and 2 the two cursor values, matching the
			// cursor number used by setChannelCursorValue.
			gridPane.add(name, 0, row);
			gridPane.add(cursor1Value, 1, row);
			gridPane.add(cursor2Value, 2, row);
		}
		
		// set row heights
		setRowConstraints(gridPane);

		// set column widths
		setColConstraints(gridPane);
	}
	
	/**
	 * set row constraints
	 */
	private void setRowConstraints(GridPane grid) 
	{
		ObservableList<RowConstraints> rowConstraints = grid.getRowConstraints();
		// Constraints are cleared and recreated so their count matches the channel count after
		// each rebuild; every row is fixed at 22 pixels.
		rowConstraints.clear();
		
		int numRows = channels.size();
		int rowH = 22;
		
		for (int i = 0; i < numRows; i++) 
		{
			RowConstraints rowConstraint = new RowConstraints();
			rowConstraint.setPrefHeight(rowH);
			rowConstraint.setMinHeight(rowH);
			rowConstraint.setMaxHeight(rowH);
			rowConstraints.add(rowConstraint);
		}
	}
	
	/**
	 * set column constraints
	 */
	private void setColConstraints (GridPane grid)
	{
		ObservableList<ColumnConstraints> colConstraints = grid.getColumnConstraints();
		colConstraints.clear();
		
		ColumnConstraints col0 = new ColumnConstraints();
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col2 = new ColumnConstraints();
		
		col0.setHgrow(Priority.ALWAYS);
		col1.setHgrow(Priority.ALWAYS);
		col2.setHgrow(Priority.ALWAYS);
		
		// The three shares total 100 percent, giving the name column the largest part.
		col0.setPercentWidth(40);
		col1.setPercentWidth(30);
		col2.setPercentWidth(30);

		colConstraints.add(col0);
		colConstraints.add(col1);
		colConstraints.add(col2);
	}
	
	/**
	 * @return group
	 */
	public String getGroup() 
	{
		return group;
	}
	
	/**
	 * @return channels
	 */
	public List<String> getChannels() 
	{
		return channels;
	}
	
	/**
	 * @param channels
	 */
	public void setChannels(List<String> channels) 
	{
		this.channels = channels;
		
		// update grid
		buildGrid();
	}
	
	/**
	 * find row index for given channel name
	 */
	private int rowIndex (String channelName)
	{
		for (int i = 0 ; i < channels.size() ; i++)
		{
			// Matching ignores case and takes the first hit, so two channels differing only in
			// case both map to the first row; -1 means not found.
			if (channels.get(i).equalsIgnoreCase(channelName))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * @param channelName
	 * @param value
	 */
	public void setChannelCursor1Value (String channelName, double value)
	{
		// The cursor number doubles as the grid column index.
		setChannelCursorValue(1, channelName, value);
	}
	
	/**
	 * @param channelName
	 * @param value
	 */
	public void setChannelCursor2Value (String channelName, double value)
	{
		setChannelCursorValue(2, channelName, value);
	}
	
	/**
	 * set channel cursor value
	 */
	private void setChannelCursorValue (int cursor, String channelName, double value)
	{
		int rowIndex = rowIndex (channelName);
		// Names not in the list, and cells with no node, are ignored silently.
		if (rowIndex == -1)
		{
			return;
		}
		
		Node node = GridPaneUtilities.nodeAtRowColumn(gridPane, rowIndex, cursor);
		if (node == null)
		{
			return;
		}
		
		String valueToDisplay;
		
		// NaN and infinite values show as "---" instead of a number.
		if (Double.isFinite(value))
		{
			int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
			// Precision is read from application settings on each call; with precision 3 the
			// format is "%.3f" and 1.23456 shows as "1.235", using the default locale's decimal
			// mark.
			String valuePrecisionFormatStr = "%." + valuePrecision + "f";
			
			valueToDisplay = String.format (valuePrecisionFormatStr, value);
		}
		else
		{
			valueToDisplay = "---";
		}
		
		// The cast holds because buildGrid puts only labels into the grid.
		Label label = (Label) node;
		label.setText(valueToDisplay);
		
		label.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
		label.setTextFill(Color.color(1, 1, 1));
	}
}
