/*
 * Restricts what a JavaFX text control accepts by vetoing edits whose inserted text fails a
 * pattern. The boolean constructors pick a digits-only pattern that can also allow '.' characters
 * and a leading '-'. The String constructor uses the caller's pattern. Each constructor builds its
 * filter through one of the two applyFilter methods.
 */
package src.com.quarch.utils.javafx;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class AlphaNumericTextFormatter extends TextFormatter<String>
{
	public AlphaNumericTextFormatter()
	{
		super(applyFilter(null, false, true));
	}

	public AlphaNumericTextFormatter(boolean includeDecimalPoint)
	{
		super(applyFilter(null, includeDecimalPoint, true));
	}

	public AlphaNumericTextFormatter(boolean includeDecimalPoint, boolean positiveNumbersOnly)
	{
		super(applyFilter(null, includeDecimalPoint, positiveNumbersOnly));
	}

	public AlphaNumericTextFormatter(String regex)
	{
		super(applyFilter(null, regex));
	}

	private static UnaryOperator<TextFormatter.Change> applyFilter(UnaryOperator<TextFormatter.Change> filter,
	                                                               boolean includeDecimal, boolean positiveNumbersOnly)
	{
		// The pattern is tested on the text inserted by this one change, not on the resulting
		// field content. A deletion inserts "", which every built-in pattern accepts. Returning
		// null rejects the edit.
		return change ->
		{
			String regex;

			if ( positiveNumbersOnly && !includeDecimal )
			{
				regex = "[0-9]*";
			}
			else if ( positiveNumbersOnly && includeDecimal )
			{
				regex = "[\\.0123456789]*";
			}
			else if ( !positiveNumbersOnly && !includeDecimal )
			{
				regex = "-?[0-9]*";
			}
			else if ( !positiveNumbersOnly && includeDecimal )
			{
				regex = "-?[\\.0123456789]*";
			}
			else
			{
				regex = "-?[a-zA-Z0-9]*";
			}

			if ( change.getText().matches(regex) )
			{
				if ( filter != null )
				{
					filter.apply(change);
				}
				return change;
			}
			else
			{
				return null ;
			}
		};
	}

	private static UnaryOperator<TextFormatter.Change> applyFilter(UnaryOperator<TextFormatter.Change> filter, String regex)
	{
		// When the caller's pattern does not match "", deletions are rejected as well.
		return change ->
		{
			if ( change.getText().matches(regex) )
			{
				if ( filter != null )
				{
					filter.apply(change);
				}
				return change;
			}
			else
			{
				return null ;
			}
		};
	}
}
