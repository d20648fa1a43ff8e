/*
 * Compares group names ignoring case. The names voltage, current, digital and power come first, in
 * that fixed order, and every other name follows in alphabetical order.
 */
package src.com.quarch.utils.comparators;

import java.util.Comparator;

public class GroupNameComparator implements Comparator<String>
{
	@Override
	public int compare(String s1, String s2)
	{
		int result;
		// A null on either side compares equal to anything.
		if ( s1 == null || s2 == null )
		{
			result = 0;
		}
		else
		{
			String s1Lower = s1.toLowerCase();
			String s2Lower = s2.toLowerCase();

			if ( s1Lower.equals(s2Lower) )
			{
				result = 0;
			}
			else
			{
				// Both names are among the four, so their fixed rank decides.
				if ( isVADW(s1Lower, s2Lower) )
				{
					result = compare_VADW(s1Lower, s2Lower);
				}
				else if ( is_VADW(s1Lower) && !is_VADW(s2Lower) )
				{
					result = -1;
				}
				else if ( !is_VADW(s1Lower) && is_VADW(s2Lower) )
				{
					result = 1;
				}
				else
				{
					// Neither name is among the four, so lowercase alphabetical order applies; for
					// example, "temp" sorts before "usb".
					result = s1Lower.compareTo(s2Lower);
				}
			}
		}

		return result;
	}

	protected boolean isVADW(String s1, String s2)
	{
		return (is_VADW(s1) && is_VADW(s2));
	}

	/**
	 * Expects an already lowercased name, which is what compare passes in.
	 */
	protected boolean is_VADW(String s)
	{
		return (s.equals("voltage") || s.equals("current") || s.equals("digital") || s.equals("power"));
	}

	/**
	 * Returns -1 when s1 comes earlier in voltage, current, digital, power, 1 when it comes later,
	 * and 0 if either name is outside that set.
	 */
	protected int compare_VADW(String s1, String s2)
	{
		int result = 0;
		if ( s1.equals(s2) )
		{
			result = 0;
		}
		else if ( s1.equals("voltage") && (s2.equals("current") || s2.equals("digital") || s2.equals("power")) )
		{
			result = -1;
		}
		else if ( s1.equals("current") )
		{
			if ( s2.equals("voltage") )
			{
				result = 1;
			}
			else if ( s2.equals("digital") || s2.equals("power") )
			{
				result = -1;
			}
		}
		else if ( s1.equals("digital") )
		{
			if ( s2.equals("voltage") || s2.equals("current") )
			{
				result = 1;
			}
			else if ( s2.equals("power") )
			{
				result = -1;
			}
		}
		else if ( s1.equals("power") )
		{
			if ( s2.equals("voltage") || s2.equals("current") || s2.equals("digital") )
			{
				result = 1;
			}
		}

		return result;
	}
}
