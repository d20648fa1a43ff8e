/*
 * JAXB root element "ThemeColors", wrapping one ColorThemesProperties. setColorMap reloads that
 * object's colour map from AppProperties before a save.
 */
package solteLor;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ThemeColors")
public class ColorThemesData
{
	//no need to provide getter/setter methods
	@XmlElement
	public ColorThemesProperties colorThemesProperties;
	
	public void setColorMap()
	{
		colorThemesProperties.initColorMap();
	}
	

}
