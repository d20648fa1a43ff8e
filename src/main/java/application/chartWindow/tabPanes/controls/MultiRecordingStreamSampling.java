/*
 * Supplies the sample timing for one fixture group of a multi-rate device. Construction looks up
 * that group's base rate and seeds a SampleAveraging with the matching sample period in
 * microseconds. clampTime later raises any requested time shorter than one sample period of the
 * group up to that period, then formats it. The group number is fixed at construction and reported
 * by groupNumber, and isMultiRate always reports true. The group count is only stored, through its
 * setter, for callers to read back.
 */
package application.chartWindow.tabPanes.controls;

import fixtures.Fixture;
import fixtures.FixtureGroup;
import fixtures.FixtureGroups;

import java.util.Iterator;
import java.util.Queue;

import javafx.util.Pair;

import zenteRix.virtualDevice.VirtualDevice;

import src.com.quarch.utils.UnitConverter;

public class MultiRecordingStreamSampling extends RecordingStreamSampling {

	private int grpNumber;
	private int numFixtureGroups;
	
	public MultiRecordingStreamSampling(VirtualDevice virtualDevice, int grpNumber) {
		super(virtualDevice);
		this.grpNumber = grpNumber;
		initialise();
	}

	/**
	 * If the device has no group with this number, the method returns before assigning
	 * sampleAveraging, so the field keeps whatever value it already had.
	 */
	private void initialise() {
	    Fixture fixture = virtualDevice.getFixture();
	    FixtureGroups fixtureGroups = fixture.getFixtureGroups();
	    FixtureGroup fixtureGroup = fixtureGroups.getFixtureGroup(grpNumber);
	    if (fixtureGroup == null) {
	    	return;
	    }
	    int baseRate = fixtureGroup.baseRate();
		sampleAveraging = new SampleAveraging(baseRate);
		// The period in microseconds is a million divided by the rate: a base rate of 1000 gives
		// 1000 µs, and 250000 gives 4 µs.
		double sampleRateUS = 1.0 / baseRate;
		sampleRateUS *= 1000000;
	    sampleAveraging.setSampleTimeUS(sampleRateUS);
	}
	
	@Override
	public String clampTime(String time, String units, boolean appendUnits) {
		double timeClamped = 0.0;
		
		int sampleAve = -1;
		int sampleBase = -1;
		int sampleExp = -1;
		
        // The group's settings are read on every call rather than cached, so later changes to the
        // fixture group are seen here; the first group whose number matches is used.
        Queue<FixtureGroup> fixtureGroups = virtualDevice.getFixture().getFixtureGroups().getFixtureGroups();
        Iterator<FixtureGroup> it = fixtureGroups.iterator();
        while (it.hasNext()) {
        	FixtureGroup fixtureGroup = it.next();
        	int fixtureGroupNumber = fixtureGroup.getNumber();
        	if (fixtureGroupNumber == grpNumber) {
        		sampleAve = fixtureGroup.getSampleAveraging();
        		sampleBase = fixtureGroup.getSampleBase();
        		sampleExp = fixtureGroup.getSampleExponent();
        		break;
        	}
        }

        // With no matching group, or a group reporting a base of -1, the period computed in
        // initialise is used instead.
        if (sampleBase == -1) {
    		double baseRateUS = sampleAveraging.getSampleTimeUS();
    		UnitConverter tu = new UnitConverter(units);
    		Pair<Double, UnitConverter.Unit> hw4uS = tu.convertToBaseUnits(baseRateUS, UnitConverter.Unit.uS);
    		double timehw4uS = hw4uS.getKey();
    		
    		double timeDouble = Double.parseDouble(time);
    		if (timeDouble < timehw4uS) {
    			timeClamped = timehw4uS;
    		}
    		else { 
    			timeClamped = timeDouble;
    		}
    		
        }
        else {
        	// The group rate is the base times ten to the exponent: base 5 with exponent 3 gives
        	// 5000, so the period is 1e6 / 5000 = 200 µs.
        	double multipler = (int) Math.pow(10.0, (double)sampleExp);
        	sampleBase = (int)(sampleBase * multipler);
       		double t = 1.0 / sampleBase;
        	t *= 1000000.0;
        	double baseRateUS = t;
    		UnitConverter tu = new UnitConverter(units);
    		// The key of the returned pair is compared directly with the time the caller supplied
    		// in its own units.
    		Pair<Double, UnitConverter.Unit> hw4uS = tu.convertToBaseUnits(baseRateUS, UnitConverter.Unit.uS);
    		double timehw4uS = hw4uS.getKey();
    		
    		// Only a lower bound is applied: a time below one sample period becomes that period,
    		// and anything else passes through unchanged. A non-numeric time makes
    		// Double.parseDouble throw NumberFormatException.
    		double timeDouble = Double.parseDouble(time);
    		if (timeDouble < timehw4uS) {
    			timeClamped = timehw4uS;
    		}
    		else { 
    			timeClamped = timeDouble;
    		}
        	
        }


		// Units are appended with no separator between the formatted value and the unit text.
		String timeClampedStr = sampleAveraging.format(timeClamped);
		if (appendUnits) {
			timeClampedStr += units;
		}
		
		return timeClampedStr;
	}
	
	@Override
	public int groupNumber() {
		return grpNumber;
	}

	@Override
	public int getNumberFixtureGroups() {
		return numFixtureGroups;
	}

	@Override
	public void setNumberFixtureGroups(int numFixtureGroups) {
		this.numFixtureGroups = numFixtureGroups;
	}

	@Override
	public boolean isMultiRate() {
		return true;
	}

}
