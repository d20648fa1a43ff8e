package quataLio.betweenTimes;

import quataLio.DataRange;
import quataLio.RegionCellData;

import java.util.Comparator;

/**
 * Orders node entries by the following rules:-
 *    - Entries that are not user time ranges come first, ordered by start record number.
 *      With equal start record numbers the default start comes first, otherwise the
 *      entry with the larger unique ID comes first.
 *    - Entries that represent a user time range come last, ordered by start record number.
 *
 */
public class BetweenTimesNodeEntryComparator implements Comparator<DataRange.NodeEntry> {

  @Override
  public int compare(DataRange.NodeEntry o1, DataRange.NodeEntry o2) {
    int retVal;
    RegionCellData rcd1 = o1.rcd;
    RegionCellData rcd2 = o2.rcd;
    boolean is_rcd1_userTimeRange = rcd1.isUserTimeRange();
    boolean is_rcd2_userTimeRange = rcd2.isUserTimeRange();

    // User time ranges are placed after all other regions.
    if(!is_rcd1_userTimeRange && !is_rcd2_userTimeRange) {
      // Neither is a user region, so compare by start record
      retVal = Long.compare(o1.rcd.getRangeStartRecordNumber(), o2.rcd.getRangeStartRecordNumber());

      // When starts are equal, a default start goes first. Otherwise, including when both are
      // default starts, the larger thisUId goes first. For example, UIds 7 and 3 sort as 7 then 3.
      // Long.compare returns only -1, 0 or 1, so negating it cannot overflow.
      if(retVal == 0) {
        // These two regions have the same start record, so break the tie

        if(o1.rcd.isDefaultStart() && !o2.rcd.isDefaultStart()) {
          // Put the default start first
          retVal = -1;

        } else if(o2.rcd.isDefaultStart() && !o1.rcd.isDefaultStart()) {
          // Put o1 in a larger branch
          retVal = 1;

        } else {
          // Put the node with the larger unique ID first
          retVal = 0 - Long.compare(o1.thisUId, o2.thisUId);

        }

      }

    } else if(!is_rcd1_userTimeRange && is_rcd2_userTimeRange) {
      // o2 is a user time region, o1 is not
      retVal = -1;

    } else if(is_rcd1_userTimeRange && !is_rcd2_userTimeRange) {
      // o1 is a user time region, o2 is not
      retVal = 1;

    } else {
      // Both are user time regions. Sort them by their time.
      retVal = Long.compare(rcd1.getRangeStartRecordNumber(), rcd2.getRangeStartRecordNumber());
    }

    // Two user ranges with equal starts compare as 0, so their relative order is left to the sort.
    return retVal;
  }

}
