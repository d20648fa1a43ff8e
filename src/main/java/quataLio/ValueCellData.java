package quataLio;

import src.com.quarch.utils.UnitsFormatRecord;

/**
 * This class provides values for table cells, showing placeholders for
 * end-of-region cells and cells whose data has not been set.
 *
 */
public class ValueCellData extends CellDataBase {

  public static final String textStyle = "-fx-alignment: CENTER-RIGHT;";

  /** Set true if this cell is for a row that is the end of a region. These cells should
   * not have any values.
   */
  public boolean endCell = false;

  @Override
  public String getFormattedValueString() {
    // endCell is tested before notSet, so end-of-region rows show dashes even when no value has
    // been set.
    if(endCell)
      return "-----";
    else if(notSet)
      return "?";
    else
      return super.getFormattedValueString();
  }

  @Override
  public String getValueString(UnitsFormatRecord unitsFormatRecord) {
    if(endCell)
      return "-----";
    else if(notSet)
      return "?";
    else
      return super.getValueString(unitsFormatRecord);
  }

  @Override
  public void invalidateData() {
    // Only flags the cell. The stored value is kept but hidden behind "?".
    notSet = true;
  }

}
