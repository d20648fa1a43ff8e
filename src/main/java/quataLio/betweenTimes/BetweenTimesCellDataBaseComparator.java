/*
 * Orders CellDataBase entries with non-user-time-range ones first, then user time ranges, each
 * group sorted by its own compareTo.
 */
package quataLio.betweenTimes;

import quataLio.CellDataBase;

import java.util.Comparator;

public class BetweenTimesCellDataBaseComparator implements Comparator<CellDataBase> {

  @Override
  public int compare(CellDataBase o1, CellDataBase o2) {

    // A null on either side counts as equal, so nulls get no fixed place in the order.
    if ( o1 == null || o2 == null)
      return 0;

    if( !o1.isUserTimeRange() && !o2.isUserTimeRange()) {
      return o1.compareTo(o2);

    } else if (!o1.isUserTimeRange() && o2.isUserTimeRange()) {
      return -1;

    } else if (o1.isUserTimeRange() && !o2.isUserTimeRange()) {
      return 1;

    } else {
      // Both are user time ranges
      return o1.compareTo(o2);
    }

  }

}
