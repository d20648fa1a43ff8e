/*
 * Builds a small round "?" button with a wrapping tooltip. Text and visibility are kept in fields
 * and applied when createNode builds the button. After that, the setters also update the live
 * tooltip and button.
 */
package src.com.quarch.utils.javafx;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.shape.Circle;

public class LabelInCircle
{
	private final int radius;
	private String tooltipText;
	private Tooltip tooltip;
	private boolean visible = true;
	private Button button;

	public LabelInCircle(String tooltipText)
	{
		this(8, tooltipText);
	}

	public LabelInCircle(int radius, String tooltipText)
	{
		this.radius = radius;
		this.tooltipText = tooltipText;
	}

	private Circle createCircle()
	{
		Circle circle = new Circle(radius);
		circle.setStyle("-fx-fill: -fx-focus-color");

		circle.relocate(0.0, 0.0);

		return circle;
	}

	/**
	 * Each call builds a new tooltip and button and replaces the stored ones, so later setter
	 * calls affect only the most recently created node.
	 */
	public Node createNode()
	{
		Circle circle = createCircle();

		tooltip = new Tooltip(tooltipText);
		tooltip.setWrapText(true);

		button = new Button("?");
		button.setStyle("-fx-fill: -fx-focus-color");
		button.setShape(circle);
		button.setMinSize(2 * radius, 2 * radius);
		button.setMaxSize(2 * radius, 2 * radius);
		button.setTooltip(tooltip);
		button.setVisible(visible);

		// With the default radius of 8, the button is fixed at 16 by 16 pixels with a background
		// radius of 8.
		String size = String.valueOf(2 * radius);
		button.setStyle("-fx-background-radius: " + radius + "px;"
				+ " -fx-min-width: " + size + "px;"
				+ " -fx-min-height: " + size + "px;"
				+ " -fx-max-width: " + size + "px;"
				+ " -fx-max-height: " + size + "px;"
				+ " -fx-background-color: -fx-focus-color;"
				+ "-fx-background-insets: 0px;"
				+ " -fx-padding: 0px;");

		return button;
	}

	public void setTooltipText(String tooltipText)
	{
		this.tooltipText = tooltipText;
		if ( tooltip != null )
		{
			tooltip.setText(tooltipText);
		}
	}

	/**
	 * Also empties the stored text, so a later createNode starts with an empty tooltip.
	 */
	public void clearTooltipText()
	{
		tooltipText = "";
		if ( tooltip != null )
		{
			tooltip.setText("");
		}
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		if ( button != null )
		{
			button.setVisible(visible);
		}
	}

	public boolean isVisible()
	{
		return visible;
	}
}
