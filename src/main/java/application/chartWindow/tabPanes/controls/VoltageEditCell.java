/*
 * Edit cell for a voltage column that lets text through only as an optional leading minus followed
 * by digits, then, when checked, turns it into the plain integer form or rejects it.
 */
package application.chartWindow.tabPanes.controls;

import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

class VoltageEditCell<S, T> extends EditCell<S, T>
{
    public VoltageEditCell(StringConverter<T> converter) {
        super(converter);
    }

    /**
     * Example: "-12" passes; "1-2" fails at index 1, so the old text is restored and the bad
     * character reported. An empty string and a lone "-" both pass here, leaving isFullyValid to
     * reject them.
     */
    @Override
    public void testVetoTextChange(String oldValue, String newValue){

        boolean fisrtCharNegative = false;

        for (int i = 0; i < newValue.length(); i++)
        {
            if (!Character.isDigit(newValue.charAt(i)))
            {
                if ((i != 0) || (newValue.charAt(i) != '-'))
                {
                    setTextFieldText(oldValue);
                    notifyBadCharacter(false);
                    return;
                }
                else
                    fisrtCharNegative = true;
            }
        }

        setTextFieldText(newValue);
    }

    /**
     * Parsing and printing back normalises the text, for example "007" becomes "7" and "-0"
     * becomes "0"; empty text, "-" or a value outside int range such as "3000000000" throws,
     * keeping the text and reporting it as bad.
     */
    @Override
    public boolean isFullyValid(){

        int i;
        String value = getTextField().getText();

        try {
            i = Integer.parseInt(value);

            String str = Integer.toString(i);

            setTextFieldText(str);

            return true;

        } catch(Exception e) {
            setTextFieldText(value);
            notifyBadCharacter(false);
        }
        return false;
    }

    /**
     * DefaultStringConverter passes strings through unchanged, so the cell's value type is String.
     */
    public static <S> VoltageEditCell<S, String> createStringEditCell(){
        return new VoltageEditCell<S, String>(new DefaultStringConverter());
    }
}
