/*
 * Holds the formatting settings shared by time format records: the nanosecond time base, decimal
 * precision, separator flag, axis mode, HH:MM:SS flag and a NumberFormat. The axis mode and
 * HH:MM:SS flag are JavaFX properties that can be bound or observed directly. hasChangedProperty
 * counts changes made through setDiviser, setDecimalPrecision, setUseSeparator and setUseHHMMSS.
 * The setters for the time base, axis mode and number format, and setFractionDigits, leave that
 * counter alone.
 */
package src.com.quarch.utils;

import telvaLio.XAxisModes;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class TimeFormatRecordOptions {
	
	/**
	 * Its value has no meaning of its own; listeners react to it changing. It goes up only when
	 * the new value differs from the old one.
	 */
	private IntegerProperty hasChangedProperty = new SimpleIntegerProperty();
	
	/**
	 * Defaults to 1 ns per record, so time values equal record numbers until a base is set.
	 */
	private long timeBase_nS = 1;		//  time base for count (key even if it's count mode)
	private long diviser = 1;	// TODO: not currently used 

	private int decimalPrecision = 0;
	private boolean useSeparator = false;

	private ObjectProperty<XAxisModes> xAxisModeProperty = new SimpleObjectProperty<XAxisModes>();
	private BooleanProperty useHHMMSSProperty = new SimpleBooleanProperty();

	/**
	 * A default-locale NumberFormat, whose fraction digits are fixed by setFractionDigits.
	 */
	private NumberFormat timeNumberFormat = NumberFormat.getInstance();

	
	public static final String shortHHMMSS = "hms";

	public IntegerProperty getHasChangedProperty() {
		return hasChangedProperty;
	}

	
	private boolean hasChanged(long oldValue, long newValue)
	{
		return oldValue != newValue;
	}
	
	private boolean hasChanged(boolean oldValue, boolean newValue)
	{
		return oldValue != newValue;
	}
	
	private void notifyChange()
	{
		this.getHasChangedProperty().set(this.getHasChangedProperty().get() + 1);
	}
	
	
	public long getTimeBaseUS() {
		// Integer division truncates, so 1_500 ns reads back as 1 µs.
		return timeBase_nS / 1000L;
	}

	public void setTimeBaseUS(long timeBaseUS) {
		this.timeBase_nS = timeBaseUS * 1000L;
	}
	
	public long getTimeBase_nS() {
		return timeBase_nS;
	}

	public void setTimeBase_nS(long timeBase_nS) {
		
		this.timeBase_nS = timeBase_nS;
	}

	public long getDiviser() {
		return diviser;
	}

	public void setDiviser(long diviser) {
		boolean changed = hasChanged(this.diviser, diviser);
		this.diviser = diviser;
		if (changed)
			notifyChange();
	}

	public boolean isUseHHMMSS() {
		return getUseHHMMSSProperty().get();
	}

	public void setUseHHMMSS(boolean useHHMMSS) {
		// The old value is read before the set, so the comparison sees the previous state.
		boolean changed = hasChanged(this.getUseHHMMSSProperty().get(), useHHMMSS);
		this.getUseHHMMSSProperty().set(useHHMMSS);
		if (changed)
			notifyChange();
	}

	public BooleanProperty getUseHHMMSSProperty() {
		return useHHMMSSProperty;
	}

	/**
	 * Listeners or bindings attached to the replaced property object stay on that object.
	 */
	public void setUseHHMMSSProperty(BooleanProperty useHHMMSSProperty) {
		this.useHHMMSSProperty = useHHMMSSProperty;
	}

	public int getDecimalPrecision() {
		return decimalPrecision;
	}

	public void setDecimalPrecision(int decimalPrecision) {
		boolean changed = hasChanged(this.decimalPrecision, decimalPrecision);
		this.decimalPrecision = decimalPrecision;
		if (changed)
			notifyChange();
	}

	public boolean isUseSeparator() {
		return useSeparator;
	}

	public void setUseSeparator(boolean useseparator) {
		// useseparator name due to conflict
		boolean changed = hasChanged(this.useSeparator, useseparator);
		this.useSeparator = useseparator;
		if (changed)
			notifyChange();
	}

	public XAxisModes getxAxisMode() {
		return getxAxisModeProperty().get();
	}

	public void setxAxisMode(XAxisModes xAxisMode) {
		this.getxAxisModeProperty().set(xAxisMode);
	}

	public ObjectProperty<XAxisModes> getxAxisModeProperty() {
		return xAxisModeProperty;
	}

	
    public NumberFormat getTimeNumberFormat() {
		return timeNumberFormat ;
	}

	public void setTimeNumberFormat(NumberFormat timeNumberFormat) {
		this.timeNumberFormat = timeNumberFormat;
	}
	
	/**
	 * Writes the field directly, so the change counter does not move. Setting both the minimum and
	 * maximum fraction digits gives a fixed count, so with 2, the value 1.5 prints as "1.50".
	 */
	public void setFractionDigits(int decimalPrecision) {
		this.decimalPrecision = decimalPrecision;
		getTimeNumberFormat().setMinimumFractionDigits(decimalPrecision);
		getTimeNumberFormat().setMaximumFractionDigits(decimalPrecision);
	}

}
