/*
 * Public holder for one line's record range and summary statistics; fields start at -1 or NaN
 * until set.
 */
package src.com.quarch.utils.stats;

public class LineProperties {
	public String cirKey = null;
	
	public long startRecNo = -1;
	public long endRecNo = -1;
	
	public int binSize = -1;
	public long count = -1;
	public double min = Double.NaN;
	public double max = Double.NaN;
	public double mean = Double.NaN;
	public double rms = Double.NaN;
	public double sum = Double.NaN;
	public double sumSqs = Double.NaN;
	public double integral = Double.NaN;
}
