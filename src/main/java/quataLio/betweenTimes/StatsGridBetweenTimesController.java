/*
 * Holds the FXML-injected controls of the range selection dialog; StatsGridBetweenTimes reads and
 * writes these protected fields directly from the same package after loading.
 */
package quataLio.betweenTimes;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class StatsGridBetweenTimesController
{
    @FXML protected ChoiceBox<String> cbTimeFormat;
    @FXML protected Label labelMinTime;
    @FXML protected Label labelMaxTime;
    @FXML protected TextField tfStartTime;
    @FXML protected TextField tfEndTime;
    @FXML protected TextField tfText;
    @FXML protected Button btnAdd;
    @FXML protected Button btnClose;
}
