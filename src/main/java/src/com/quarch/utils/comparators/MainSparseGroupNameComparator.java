/*
 * Extends the group-name ordering using each group's data source type, looked up in a map, and
 * treats sparse-data groups apart from the rest. Two sparse groups sort alphabetically. Two
 * non-sparse groups use the inherited voltage, current, digital, power rule. A mixed pair goes
 * through compare_VADW_sparse.
 */
package src.com.quarch.utils.comparators;

import Channels.ChannelSourceType;

import java.util.Comparator;
import java.util.Map;

public class MainSparseGroupNameComparator extends GroupNameComparator implements Comparator<String>
{
	/**
	 * Keyed by group name, but lookups use the lowercased name, so only lowercase keys ever match.
	 */
	private Map<String, ChannelSourceType> groupSourceTypes;

	public MainSparseGroupNameComparator(Map<String, ChannelSourceType> groupSourceTypes)
	{
		this.groupSourceTypes = groupSourceTypes;
	}

	/**
	 * A group absent from the map counts as neither sparse nor mainstream.
	 */
	private boolean isSparseData(String group)
	{
		ChannelSourceType srcType = groupSourceTypes.get(group);
		if ( srcType == null )
		{
			return false;
		}

		return (srcType == ChannelSourceType.SPARSEDATA ? true : false);
	}

	private boolean isMainData(String group)
	{
		ChannelSourceType srcType = groupSourceTypes.get(group);
		if ( srcType == null )
		{
			return false;
		}

		return (srcType == ChannelSourceType.MAINSTREAM ? true : false);
	}

	@Override
	public int compare(String s1, String s2)
	{
		int result;
		String s1Lower = s1.toLowerCase();
		String s2Lower = s2.toLowerCase();

		if ( s1Lower.equals(s2Lower) )
		{
			result = 0;
		}
		else
		{
			boolean s1IsSpase = isSparseData(s1Lower);
			boolean s2IsSpase = isSparseData(s2Lower);
			if ( s1IsSpase && s2IsSpase )
			{
				result = s1Lower.compareTo(s2Lower);
			}
			else if ( !s1IsSpase && !s2IsSpase )
			{
				result = super.compare(s1Lower, s2Lower);
			}
			else
			{
				result = compare_VADW_sparse(s1Lower, s2Lower, s1IsSpase, s2IsSpase);
			}
		}

		return result;
	}

	/**
	 * Called only when exactly one name is sparse. Two of the four named groups keep their fixed
	 * order, and any of the four sorts before a sparse group. For example, "power" against sparse
	 * "temp" gives -1, and sparse "temp" against "voltage" gives 1. Any other non-sparse name
	 * against a sparse one returns 0.
	 */
	private int compare_VADW_sparse(String s1, String s2, boolean is_s1_sparse, boolean is_s2_sparse)
	{
		int result = 0;

		if ( s1.equals("voltage") && (s2.equals("current") || s2.equals("digital") || s2.equals("power") || is_s2_sparse) )
		{
			result = -1;
		}
		else if ( s1.equals("current") )
		{
			if ( s2.equals("voltage") )
			{
				result = 1;
			}
			else if ( s2.equals("digital") || s2.equals("power") || is_s2_sparse )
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
			else if ( s2.equals("power") || is_s2_sparse )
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
			else if ( is_s2_sparse )
			{
				result = -1;
			}
		}
		else if ( is_s1_sparse )
		{
			if ( s2.equals("voltage") || s2.equals("current") || s2.equals("digital") || s2.equals("power") )
			{
				result = 1;
			}
		}

		return result;
	}
}
