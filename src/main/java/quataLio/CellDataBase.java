package quataLio;

import java.util.Map;

import src.com.quarch.utils.UnitsFormatRecord;

/**
 * Base of the stats grid cells (RegionCellData, ValueCellData): a value, the row and
 * region cell it belongs to, and whether it is in a user selected time range.
 */
public abstract class CellDataBase implements Comparable<CellDataBase> {

	/** Set true until the value has been set (or after the data has been invalidated). */
	public boolean notSet = true;

	protected double value = 0;

	private Map<String, CellDataBase> parentRow = null;

	private RegionCellData parentRegionCell = null;

	private String refTitleText = "";

	private boolean userTimeRange = false;


	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
		notSet = false;
	}

	public String getFormattedValueString() {
		return String.valueOf(getValue());
	}

	public String getValueString(UnitsFormatRecord unitsFormatRecord) {
		// a column without metric prefixes has no format: its value is shown plain, as RegionCellData shows its times
		return unitsFormatRecord == null ? getFormattedValueString() : unitsFormatRecord.format(getValue());
	}

	public void invalidateData() {
		notSet = true;
	}

	@Override
	public int compareTo(CellDataBase other) {
		return Double.compare(getValue(), other.getValue());
	}

	public Map<String, CellDataBase> getParentRow() {
		return parentRow;
	}

	public void setParentRow(Map<String, CellDataBase> parentRow) {
		this.parentRow = parentRow;
	}

	public RegionCellData getParentRegionCell() {
		return parentRegionCell;
	}

	public void setParentRegionCell(RegionCellData parentRegionCell) {
		this.parentRegionCell = parentRegionCell;
	}

	public void setRefTitleText(String refTitleText) {
		this.refTitleText = refTitleText;
	}

	public boolean isUserTimeRange() {
		return userTimeRange;
	}

	public void setIsUserTimeRange(boolean userTimeRange) {
		this.userTimeRange = userTimeRange;
	}

}
