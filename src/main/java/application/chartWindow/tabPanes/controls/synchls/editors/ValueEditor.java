/*
 * Contract for single-value parameter editors: an embeddable node, setting and reading a value,
 * and validation.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import javafx.scene.Node;

public interface ValueEditor
{
    String VALIDATION_ERROR_INPUT_STYLE = "validationErrorInput";
    Node getNode();
    void setCurrentValue(String value);
    String getOutputValue();
    boolean isValid();
    void doValidate();
}
