package solteLor;

import ElraVio.ChartColorMap;

import belbeVel.ChLine;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Map;

import properties.AppProperties;

public class ColorThemesProperties
{


	/**
	 * Kept out of the XML as a field. The colorMap getter/setter pair is how the colours are
	 * bound.
	 */
	@XmlTransient
	public ChartColorMap chartColorMap	 = new ChartColorMap();
  	
  	public Map<String, ChLine> getColorMap() 
  	{
  	    return chartColorMap.getColorMap();
  	}

  	//
  	//	Used to load the color map
  	public void setColorMap(Map<String, ChLine> colorMap)
  	{
  		this.chartColorMap.setColorMap(colorMap);
  	}
  	
	//  Initialise a new color map when creating a new theme
	public void initColorMap()
	{
		// Replaces this object's map with whatever AppProperties returns, discarding the current
		// one.
		chartColorMap = AppProperties.getInstance().getColorMap();
	}

	public ChartColorMap getChartColorMap()
	{
		return chartColorMap;
	}

}
