/*
 * Checks that Utilities.array2IndexRanges splits 10 values into 4 ranges that run from index 0 to
 * index 9 and leave no index out.
 */
package src.com.quarch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import src.com.quarch.utils.pairs.IntIntPair;

// The timeline compresses n values into fewer screen columns through index ranges
class UtilitiesIndexRangesTest
{
	@Test
	void theRangesCoverEveryValueInOrder()
	{
		IntIntPair[] ranges = Utilities.array2IndexRanges(4, 10);

		assertEquals(0, ranges[0].getP());
		assertEquals(9, ranges[3].getQ());
		for (int j = 0; j < ranges.length; j++)
		{
			assertTrue(ranges[j].getP() <= ranges[j].getQ());
			// Each range starts no later than one past the previous range's end, so ranges may
			// touch or overlap but never skip an index.
			if (j > 0)
				assertTrue(ranges[j].getP() <= ranges[j - 1].getQ() + 1);
		}
	}
}
