/*
 * Builds a header row for a tab, with the title on the left and an info circle carrying the
 * tooltip text near the right edge. Each titleHBox call creates new nodes, so one instance can
 * produce several independent headers.
 */
package application.chartWindow.tabPanes;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import src.com.quarch.utils.javafx.LabelInCircle;

public class TabTitleBox {
	
	private String titleText;
	private String tooltipText;
	
	public TabTitleBox(String titleText, String tooltipText) {
		this.titleText = titleText;
		this.tooltipText = tooltipText;
	}
	
	public HBox titleHBox() {
		HBox titleHBox = new HBox();
		titleHBox.setPadding(new Insets(3, 5, 3, 5));
		titleHBox.setSpacing(5);
		titleHBox.setStyle("-fx-background-color: -fx-body-color");
		titleHBox.setAlignment(Pos.CENTER_LEFT);
		Label titleLabel = new Label(titleText);
		titleLabel.setTextFill(Color.BLACK);
		Pane leftSpacer = new Pane();
		// This growing spacer pushes the info circle toward the right edge.
		HBox.setHgrow(leftSpacer, Priority.SOMETIMES);
		LabelInCircle labelInCircle = new LabelInCircle(tooltipText);
		Node node = labelInCircle.createNode();
		Pane rightSpacer = new Pane();
		// Min, pref and max are all fixed at 10, so the gap after the circle stays the same on
		// resize.
		int rightSpacerWidth = 10;
		rightSpacer.setPrefWidth(rightSpacerWidth);
		rightSpacer.setMinWidth(rightSpacerWidth);
		rightSpacer.setMaxWidth(rightSpacerWidth);
		titleHBox.getChildren().add(titleLabel);
		titleHBox.getChildren().add(leftSpacer);
		titleHBox.getChildren().add(node);
		titleHBox.getChildren().add(rightSpacer);
		return titleHBox;
	}
		
}
