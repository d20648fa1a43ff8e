/*
 * Shows one row per group with its name and the values at cursor 1 and cursor 2, under a fixed
 * "Groups" heading. The grid is built and formatted the same way as the per-group channel grid,
 * but rows are keyed by group name. setGroups rebuilds the rows, and the cursor setters update a
 * single cell by group name.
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
 * Class to display cursors group data
 *
 */

public class CursorsGroupsGrid extends CursorsGrid 
{
	/**
	 * Held by reference: rows are laid out from it only in buildGrid, but rowIndex scans it on
	 * every value update.
	 */
	private List<String> groups;
	
	/**
	 * constructor
	 */
	public CursorsGroupsGrid ()
	{
		// The no-argument form starts empty, so the grid has no rows until setGroups is called.
		groups = new ArrayList<String>();
		
		initialise ();

		gridPaneLabel = new Label ("Groups");
		
		gridPaneLabel.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
		gridPaneLabel.setTextFill(Color.color(1, 1, 1));	
	}
	
	/**
	 * constructor
	 */
	public CursorsGroupsGrid (List<String> groups)
	{
		this.groups = groups;
		
		initialise ();

		gridPaneLabel = new Label ("Groups");
		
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
		// Clearing before the loop lets setGroups replace every row; earlier values reset to
		// "---".
		gridPane.getChildren().clear();
		
		for (int row = 0 ; row < groups.size() ; row++)
		{
			String group = groups.get(row);
			
			Label name = new Label (group);
			name.setTextFill(Color.color(1, 1, 1));
			
			Label cursor1Value = new Label("---");
			cursor1Value.setTextFill(Color.color(1, 1, 1));
			
			Label cursor2Value = new Label("---");
			cursor2Value.setTextFill(Color.color(1, 1, 1));
			
			name.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			cursor1Value.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			cursor2Value.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
			
			// Columns 1 and 2 hold the cursor 1 and cursor 2 values, so the cursor number passed
			// to setChannelCursorValue is the column index.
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
		// Rebuilt with the group list so there is one fixed 22-pixel row constraint per group.
		rowConstraints.clear();
		
		int numRows = groups.size();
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
		
		// The three column shares sum to 100 percent of the width.
		col0.setPercentWidth(40);
		col1.setPercentWidth(30);
		col2.setPercentWidth(30);

		colConstraints.add(col0);
		colConstraints.add(col1);
		colConstraints.add(col2);
	}
	
	/**
	 * @return groups
	 */
	public List<String> getGroups() 
	{
		return groups;
	}
	
	/**
	 * @param groups
	 */
	public void setGroups(List<String> groups) 
	{
		// Replacing the list rebuilds the whole grid and discards the values on display.
		this.groups = groups;
		
		// update grid
		buildGrid();
	}
	
	/**
	 * @param groupName
	 * @param value
	 */
	public void setChannelCursor1Value (String groupName, double value)
	{
		// The argument is a group name, looked up among this grid's rows.
		setChannelCursorValue(1, groupName, value);
	}
	
	/**
	 * @param groupName
	 * @param value
	 */
	public void setChannelCursor2Value (String groupName, double value)
	{
		setChannelCursorValue(2, groupName, value);
	}
	
	/**
	 * set channel cursor value
	 */
	private void setChannelCursorValue (int cursor, String groupName, double value)
	{
		int rowIndex = rowIndex (groupName);
		if (rowIndex == -1)
		{
			// A group not in the list, or a missing cell, leaves the grid unchanged.
			return;
		}
		
		Node node = GridPaneUtilities.nodeAtRowColumn(gridPane, rowIndex, cursor);
		if (node == null)
		{
			return;
		}
		
		String valueToDisplay;
		
		// Non-finite values such as NaN print as "---"; finite ones use the configured number of
		// decimal places, e.g. precision 2 turns 3.14159 into "3.14".
		if (Double.isFinite(value))
		{
			int valuePrecision = AppProperties.getInstance().getDisplayValuePrecision();
			String valuePrecisionFormatStr = "%." + valuePrecision + "f";
			
			valueToDisplay = String.format (valuePrecisionFormatStr, value);
		}
		else
		{
			valueToDisplay = "---";
		}
		
		// Every grid cell is a Label from buildGrid, so the cast holds; font and colour are
		// reapplied on each update.
		Label label = (Label) node;
		label.setText(valueToDisplay);
		
		label.setFont(AppProperties.getInstance().getAppFonts().getFont("Statistics Grid"));
		label.setTextFill(Color.color(1, 1, 1));
	}
	
	/**
	 * find row index for given group name
	 */
	private int rowIndex (String groupName)
	{
		for (int i = 0 ; i < groups.size() ; i++)
		{
			// Case-insensitive, and the first match wins; e.g. groups "A" and "a" both resolve to
			// row 0.
			if (groups.get(i).equalsIgnoreCase(groupName))
			{
				return i;
			}
		}
		
		return -1;
	}
}
