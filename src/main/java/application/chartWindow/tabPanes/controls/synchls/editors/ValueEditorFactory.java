/*
 * Chooses a ValueEditor for a function parameter based on its type, compared after trimming and
 * lower-casing.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.validators.NameUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.validators.TimeUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.validators.ValueUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.xml.Parameter;

import src.com.quarch.utils.Utilities;

public class ValueEditorFactory
{
    private ValueEditorFactory()
    {

    }

    /**
     * The displayed name is the trimmed parameter name with its first letter capitalised, and the
     * description becomes the help text. Types match regardless of case and surrounding spaces, so
     * " TimeWindow" selects the time validator. magnitude gets a choice editor, while decimal and
     * int share the numeric validator. string and any unrecognised type get the name validator.
     * The dialog filters out types starting with "chan" before calling this.
     */
    public static ValueEditor createEditor(final Parameter parameter)
    {
        String parameterName = Utilities.capitaliseFirstLetter(parameter.getName().trim());
        String parameterType = parameter.getType().toLowerCase().trim();
        String helpText = parameter.getDescription();
        switch(parameterType)
        {
            case "magnitude":
                return new ChoiceValueEditor(parameterName, ChannelFunction::getPermittedMagnitudeEditorValues, "Auto", ChannelFunction::getMagnitudeEditorValue, helpText);
            case "timewindow":
                return new TextValueEditor(parameterName, new TimeUserInputValidator(), helpText);
            case "decimal":
            case "int":
                return new TextValueEditor(parameterName, new ValueUserInputValidator(), helpText);
            case "string":
            default:
                return new TextValueEditor(parameterName, new NameUserInputValidator(), helpText);
        }
    }
}
