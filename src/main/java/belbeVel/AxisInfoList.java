/*
 * Fits a group of Y axes to one shared scale, so that their tick spacing and zero line can line up
 * when they are drawn side by side. Callers add one NiceScaleValues per axis and then call
 * harmonizeScales, which writes a scale factor, tick space, range and new min/max into each entry.
 * Axis entries collect in a list until clear is called; a null passed to add is ignored.
 */
package belbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class is used to harmonize (make Shared) YAxis Y Axis
 */
public class AxisInfoList
{	
	private final List<NiceScaleValues> sharedScaleValues = new ArrayList<>();

	public void add(NiceScaleValues nsv) {
		if (nsv != null) {
			sharedScaleValues.add(nsv);
		}
	}

	public void clear() {
		sharedScaleValues.clear();
	}

	/**
	 * If the list is empty, every allMatch check is true, so the raw branch runs over no entries
	 * and nothing changes.
	 */
	public void harmonizeScales() {
		//SHARED AXIS HARMONIZATION
		//confirm raw has been set correctly
		boolean useRaw = sharedScaleValues.stream().allMatch(scaleValues -> scaleValues.myNiceScale.isUseRawValues());
		//collapse to raw is ok
		useRaw = useRaw || sharedScaleValues.stream().allMatch(scaleValues -> scaleValues.sharedDataMax >= 0 && scaleValues.sharedDataMin >= 0);
		//collapse to raw is ok
		useRaw = useRaw || sharedScaleValues.stream().allMatch(scaleValues -> scaleValues.sharedDataMax <= 0 && scaleValues.sharedDataMin <= 0);

		// The raw path is taken when every axis already uses raw values, or when every axis lies
		// entirely on one side of zero, since then there is no zero line to align.
		if(useRaw) {
			//use raw values for this scale
			for (NiceScaleValues ssv : sharedScaleValues) {
				//scale data to O(1) values
				double min = ssv.sharedDataMin;
				double max = ssv.sharedDataMax;

				double divisor = NiceScale.calculateOrderOfMagnitudeScaleFactor(min, max);
				min /= divisor;
				max /= divisor;

				ssv.setScaleFactor(divisor);

				// No nice rounding is done here, so the range equals max minus min and the rescale
				// below leaves min and max almost unchanged. The initialRange check avoids
				// dividing by zero when min equals max.
				double tickSpace = (max - min) / 10;
				ssv.setTickSpace(tickSpace);

				ssv.setRange(tickSpace * 10); //calculated range

				double initialRange = (max - min);
				if (initialRange != 0) {
					max = max / initialRange * ssv.getRange();
					min = min / initialRange * ssv.getRange();
				}

				ssv.setnMax(max);
				ssv.setnMin(min);
			}
		}
		else {
			//identify shared zero ratio and size of range
			Set<Double> ratiosAbove = new HashSet<>();
			Set<Double> ratiosBelow = new HashSet<>();
			// Each axis gets the fraction of its span that lies above zero. For example, min -2
			// and max 8 give 8 / 10 = 0.8 above and 0.2 below.
			for (NiceScaleValues scaleValues : sharedScaleValues) {
				double max = scaleValues.sharedDataMax;
				double min = scaleValues.sharedDataMin;

				double ratioAboveZero = 0;
				double ratioBelowZero = 0;

				if (max == 0 && min == 0) {
					ratioAboveZero = 0;
					ratioBelowZero = 0;
				} else if (max > 0 && min < 0) {
					ratioAboveZero = max / (max - min);
					ratioBelowZero = 1 - ratioAboveZero;
				} else if (max > 0 && min >= 0) {
					ratioAboveZero = 1;
					ratioBelowZero = 0;
				} else if (max <= 0 && min < 0) {
					ratioAboveZero = 0;
					ratioBelowZero = 1;
				} else {
					ratioAboveZero = 1;
					ratioBelowZero = 0;
				}
				ratiosAbove.add(ratioAboveZero);
				ratiosBelow.add(ratioBelowZero);

				scaleValues.sharedRatio = ratioAboveZero;

			}
			double maxAboveRatio = ratiosAbove.stream().mapToDouble(Double::doubleValue).max().orElse(0);
			double maxBelowRatio = ratiosBelow.stream().mapToDouble(Double::doubleValue).max().orElse(0);

			// The largest above share and the largest below share are combined into one split. For
			// example, axes (-2, 8) and (-5, 5) give 0.8 and 0.5, so 0.8 / 1.3 = 0.615, which
			// rounds to 0.6.
			double actualAboveRatio = maxAboveRatio / (maxAboveRatio + maxBelowRatio);
			double roundedRatio = BigDecimal.valueOf(actualAboveRatio).setScale(1, RoundingMode.HALF_UP).doubleValue();
			// Keeping the ratio in the range 0.1 to 0.9 keeps both roundedRatio and 1 -
			// roundedRatio nonzero for the divisions below.
			roundedRatio = (roundedRatio >= 1) ? 0.9 : roundedRatio; //constrain to 0.9
			roundedRatio = (roundedRatio <= 0) ? 0.1 : roundedRatio; //constrain to 0.1

			//scale data to harmonised Y axes with shared ratio, same range
			for (NiceScaleValues scaleValues : sharedScaleValues) {
				double min = scaleValues.sharedDataMin;
				double max = scaleValues.sharedDataMax;

				// An axis whose own share above zero is at least the shared one keeps its max and
				// pushes its min down. The others keep their min and raise their max. With a ratio
				// of 0.6, the axis (-2, 8) gets min -8 * 0.4 / 0.6 = -5.33, and the axis (-5, 5)
				// gets max 5 * 0.6 / 0.4 = 7.5, so zero sits at 60% of the height on both.
				if (scaleValues.sharedRatio >= roundedRatio)
					min = -max * (((1 - roundedRatio)) / roundedRatio);
				else
					max = -min * (roundedRatio / ((1 - roundedRatio)));

				//scale data to O(1) values
				double divisor = NiceScale.calculateOrderOfMagnitudeScaleFactor(min, max);
				min /= divisor;
				max /= divisor;

				scaleValues.setScaleFactor(divisor);

				double tickSpace = (max - min) / 10;
				tickSpace = scaleValues.myNiceScale.generateNiceNumber(tickSpace, false);

				scaleValues.setTickSpace(tickSpace);

				scaleValues.setRange(tickSpace * 10); //calculated range

				double initialRange = (max - min);
				// Both ends are multiplied by the same factor, so the zero position set above is
				// kept while the span grows to ten of the rounded ticks.
				max = max / initialRange * scaleValues.getRange();
				min = min / initialRange * scaleValues.getRange();

				scaleValues.setnMax(max);
				scaleValues.setnMin(min);

			}
		}
	}
}
