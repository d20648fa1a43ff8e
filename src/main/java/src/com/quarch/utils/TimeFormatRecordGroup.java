/*
 * Owns a single TimeFormatRecordOptions object and gives it to each TimeFormatRecord it creates,
 * so a time base, axis mode, fraction digit or HH:MM:SS setting made through the group applies to
 * all of those records at once. Every other method forwards straight to that shared object.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public final class TimeFormatRecordGroup implements IFTimeFormatRecordOptions {
	
	private TimeFormatRecordOptions timeFormatRecordOptions;
	
	public TimeFormatRecordGroup()
	{
		this.timeFormatRecordOptions = new TimeFormatRecordOptions();
	}

	/**
	 * The group keeps no list of its records; each new record simply receives the same options
	 * reference.
	 */
	public TimeFormatRecord createTimeFormatRecord()
	{
		TimeFormatRecord tfrNew = new TimeFormatRecord(timeFormatRecordOptions);
		return tfrNew;
	}
	
	public void removeTimeFormatRecord(TimeFormatRecord tfr)
	{		
	}
	
	@Override
	public void setTimeBase_nS(long timeBase_nS) {
		timeFormatRecordOptions.setTimeBase_nS(timeBase_nS);
	}
	
	@Override
	public XAxisModes getxAxisMode() {
		return timeFormatRecordOptions.getxAxisMode();
	}

	@Override
	public void setxAxisMode(XAxisModes xAxisMode) {
		timeFormatRecordOptions.setxAxisMode(xAxisMode);		
	}

	@Override
	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return timeFormatRecordOptions.getxAxisModeProperty();
	}
	
	@Override
	public void setFractionDigits(int timePrecision) {
		timeFormatRecordOptions.setFractionDigits(timePrecision);
	}

	@Override
	public boolean isUseHHMMSS() {
		return timeFormatRecordOptions.isUseHHMMSS();
	}

	@Override
	public void setUseHHMMSS(boolean useHHMMSS) {
		timeFormatRecordOptions.setUseHHMMSS(useHHMMSS);		
	}

	@Override
	public BooleanProperty getUseHHMMSSProperty() {
		return timeFormatRecordOptions.getUseHHMMSSProperty();
	}
}
