/*
 * Builds a bordered three-column grid for one channel, with one row for each of Min, Max, Mean and
 * RMS. Each row holds a name label, a value label that starts as "---", and a units label, and the
 * channel name goes in a separate title label. Cells are reached through
 * GridPaneUtilities.nodeAtRowColumn and cast to Label. Setters find a row either by index or by a
 * case-insensitive lookup in propertyRowIndices, while getPropertyValue and getPropertyUnits
 * search the displayed name column instead.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import properties.AppProperties;

import src.com.quarch.utils.javafx.GridPaneUtilities;

public final class StatsChannelGrid
{
	private ChannelInfoRecord channelInfoRecord;
        	
	private Label gridPaneLabel;            // the formatted gridPaneTitle text
	
	private GridPane gridPane;               // the channel stats grid pane
		
	/**
	 * Keys are lowercased property names and values are grid rows. Setters lowercase their
	 * argument first, so "RMS" and "rms" both map to row 3.
	 */
	private Map<String,Integer> propertyRowIndices;
	
	public StatsChannelGrid( ChannelInfoRecord channelInfoRecord)
	{
		this.channelInfoRecord = channelInfoRecord;
		
		// The list order sets the row order built by initialise and must agree with the indices
		// put into propertyRowIndices.
		List<String> properties = new ArrayList<>();
		
		properties.add( "Min");
		properties.add( "Max");
		properties.add( "Mean");
		properties.add( "RMS");
		
		propertyRowIndices = new HashMap<>();
		
		propertyRowIndices.put( "Min".toLowerCase(),  0);
		propertyRowIndices.put( "Max".toLowerCase(),  1);
		propertyRowIndices.put( "Mean".toLowerCase(), 2);
		propertyRowIndices.put( "RMS".toLowerCase(),  3);

		initialise( properties);
		
		this.gridPaneLabel = new Label( channelInfoRecord.getName());
	}
	
	public boolean enabled()
	{
		return  this.channelInfoRecord.isEnabled();
	}
	
	/**
	 * <p>Method initialise</p>
	 *
	 * @param properties List<String>

	 */
	private void initialise( List<String> properties)
	{
		gridPane = new GridPane();
		
		gridPane.setHgap( 5);
		gridPane.setVgap( 2);
		
		// Left padding of 12 px, against 2 px on the other sides.
		gridPane.setPadding( new Insets( 2, 2, 2, 12));
		
		gridPane.setMaxWidth( 225);

		gridPane.setBorder( new Border( new BorderStroke( Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths( 2))));

		Label name, value, units;
		
		for ( int row = 0; row < properties.size(); ++row)
		{
			String property = properties.get( row);

			name = new Label( property);
			// Color.color(1, 1, 1) is white, the same for all three labels in a row.
			name.setTextFill( Color.color( 1, 1, 1));

			value = new Label( "---");
			value.setTextFill( Color.color( 1, 1, 1));
			
			units = new Label( "");
			units.setTextFill( Color.color( 1, 1, 1));
			
			name.setFont(  AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid"));
			value.setFont( AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid"));
			units.setFont( AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid"));
			
			// Columns are 0 for the name, 1 for the value and 2 for the units; the getters and
			// setters below rely on these numbers.
			gridPane.add( name,  0, row);
			gridPane.add( value, 1, row);
			gridPane.add( units, 2, row);
		}
	}
	
	public ChannelInfoRecord getChannelInfoRecord()
	{
		return this.channelInfoRecord;
	}
	
	public Label getGridPaneLabel()
	{
		return this.gridPaneLabel;
	}
	
	public GridPane getGridPane()
	{
		return this.gridPane;
	}
	
	/**
	 * Returns null for an empty or out-of-range cell. The cast assumes the cell holds a Label,
	 * which is true for every cell initialise creates.
	 */
	public String getProperty( int row, int col)
	{
		Node node = GridPaneUtilities.nodeAtRowColumn( gridPane, row, col);
		
		if ( node == null)
		{
			return null;
		}
		
		Label label = (Label) node;
		
		return label.getText();
	}
	
	public String getPropertyValue( String name)
	{
		// one grid row per property
		int numRows = this.propertyRowIndices.size();
		
		for ( int i = 0; i < numRows; ++i)
		{
			Node node = GridPaneUtilities.nodeAtRowColumn( this.gridPane, i, 0);
			
			Label label = (Label) node;
			
			String labelText = label.getText();

			// Matches the displayed name, not the map. For example, "mean" matches "Mean" in row 2
			// and returns the text in column 1. After setPropertyName renames a row, a search by
			// its old name no longer finds it.
			if ( labelText.equalsIgnoreCase( name) == true)
			{
				return	((Label) GridPaneUtilities.nodeAtRowColumn( this.gridPane, i, 1)).getText();
			}
		}
		
		// No row name matched.
		return null;
	}
	
	public String getPropertyUnits( String name)
	{
		// one grid row per property
		int numRows = this.propertyRowIndices.size();
		
		for ( int i = 0; i < numRows; ++i)
		{
			Node node = GridPaneUtilities.nodeAtRowColumn( this.gridPane, i, 0);
			Label label = (Label) node;
			
			String labelText = label.getText();

			if ( labelText.equalsIgnoreCase( name) == true)
			{
				return	((Label) GridPaneUtilities.nodeAtRowColumn( this.gridPane, i, 2)).getText();
			}
		}
		
		return null;
	}

	/**
	 * Ignores rows outside the grid. The font is reapplied on each write, so a changed "Statistics
	 * Grid" font reaches this cell.
	 */
	public void setPropertyName( String name, int row)
	{
		Node node = GridPaneUtilities.nodeAtRowColumn( gridPane, row, 0);

		if ( node == null)
		{
			return;
		}

		Label label = (Label) node;

		label.setText( name);

		label.setFont( AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid"));
	}

	public void setPropertyValue( String value, int row)
	{
		Node node = GridPaneUtilities.nodeAtRowColumn( gridPane, row, 1);

		if ( node == null)
		{
			return;
		}

		Label label = (Label) node;

		label.setText( value);

		label.setFont( AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid"));
	}

	public void setPropertyUnits( String units, int row)
	{
		Node node = GridPaneUtilities.nodeAtRowColumn( gridPane, row, 2);

		if ( node == null)
		{
			return;
		}

		Label label = (Label) node;

		label.setText( units);

		label.setFont( AppProperties.getInstance().getAppFonts().getFont( "Statistics Grid"));
	}

	/**
	 * The new text comes first and the property key second. An unknown key is ignored silently,
	 * and because lookup goes through the map, the row is found even after its displayed name has
	 * changed.
	 */
	public void setPropertyName( String value, String property)
	{
		Integer propertyRowIndex = propertyRowIndices.get( property.toLowerCase());
		
		if ( propertyRowIndex == null)
		{
			return;
		}
		
		setPropertyName( value, propertyRowIndex.intValue());
	}

	public void setPropertyValue( String value, String property)
	{
		Integer propertyRowIndex = propertyRowIndices.get( property.toLowerCase());
				
		if ( propertyRowIndex == null)
		{
			return;
		}
		
		setPropertyValue( value, propertyRowIndex.intValue());
	}
	
	public void setPropertyUnits( String units, String property)
	{
		Integer propertyRowIndex = propertyRowIndices.get( property.toLowerCase());
				
		if ( propertyRowIndex == null)
		{
			return;
		}
		
		setPropertyUnits( units, propertyRowIndex.intValue());
	}


}
