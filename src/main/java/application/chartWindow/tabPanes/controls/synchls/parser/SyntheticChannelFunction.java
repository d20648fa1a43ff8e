/*
 * Holds a function name and its argument strings, which callers fill by direct field assignment.
 */
package application.chartWindow.tabPanes.controls.synchls.parser;

import java.util.ArrayList;
import java.util.List;

public class SyntheticChannelFunction {
    public String functionName;
    public List<String> functionArguments = new ArrayList<>();

    public SyntheticChannelFunction() {
    }

}
