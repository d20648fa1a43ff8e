/*
 * Turns a record number into display text, either as the bare number or scaled by a sample period
 * with a unit suffix chosen by the divider.
 */
package quataLio;

public class RecordNumberFormat
{
	private int divider = 0;
	
	
	public RecordNumberFormat(int divider)
	{
		this.divider = divider;
	}

	public int getDivider()
	{
		return divider;
	}

	public void setDivider(int divider)
	{
		this.divider = divider;
	}
	
	
	/**
	 * Cases 0 to 3 all print recNo times samplePeriod_nS and differ only in suffix; recNo 5 with
	 * period 20 gives "100ns" for 0.
	 */
	public String format(long recNo, long samplePeriod_nS)
	{
		switch(divider)
		{
		case -1: return Long.toString(recNo);
		case 0: return Long.toString(recNo * samplePeriod_nS)+"ns";
		case 1: return Long.toString(recNo * samplePeriod_nS)+"\u00B5s";
		case 2: return Long.toString(recNo * samplePeriod_nS)+"ms";
		case 3: return Long.toString(recNo * samplePeriod_nS)+"s";
		default: return "Bad number format";
		}
	}

	
	
}
