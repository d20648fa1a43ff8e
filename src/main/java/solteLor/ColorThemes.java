/*
 * Keeps one shared set of chart colour theme data and uses JAXB to save or load it as one XML file
 * per theme name under AppProperties.themesDir. The singleton's constructor links the static
 * ColorThemesData to a ColorThemesProperties whose colour map comes from AppProperties. Saving
 * refreshes that map from AppProperties before marshalling and then records the theme name.
 * Loading replaces the static data with the file's contents.
 */
package solteLor;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;

import properties.AppProperties;

public class ColorThemes
{
//  =========================================================================================================================================
//  ==== START OF ColorThemes SINGLETON ==========================================================================
//  =========================================================================================================================================

	//	Use this to protect against multithreaded access
	private volatile static ColorThemes instance;
    private ColorThemesProperties colorThemesProperties;
    /**
     * Public and static, so it is shared by all callers; loadThemeFromXMLPropFile replaces it as a
     * whole.
     */
    public static ColorThemesData colorThemesData;
	
    private ColorThemes() 
	{					
		if (colorThemesData == null)	colorThemesData  = new ColorThemesData();
		if (colorThemesProperties == null) colorThemesProperties = new ColorThemesProperties();

		//  Store the new map
		colorThemesData.colorThemesProperties = colorThemesProperties;
		
		if (colorThemesProperties.getChartColorMap() == null)	colorThemesProperties.initColorMap();				
	}
	
	public static ColorThemes getInstance() 
	{
		// Double-checked locking. The volatile field makes the fully built instance visible to
		// other threads, and the local copy saves a second volatile read on the usual path.
		ColorThemes result = instance; 		
		if (result == null) 
		{
	        synchronized (ColorThemes.class) 
	        {
	            result = instance;
	            if (result == null)
	                instance = result = new ColorThemes();
	        }
	    }
	    return result;
	}

//  =========================================================================================================================================
//  ==== END OF ColorThemes SINGLETON
//  =========================================================================================================================================
    
	//
	//	METHODS
	//
	
	private static String propertyXMLFileFullPath(String _themeName)
	{
		// For example, theme "Dark" maps to themesDir/Dark.xml.
		return AppProperties.themesDir + "/" + _themeName + ".xml";
	}

	public Boolean checkThemeExists(String _themeName) 
	{
		String themeFile = AppProperties.themesDir + "/"  + _themeName + ".xml";
		File file = new File(themeFile);
	    return (file.exists());
	}
	
	public void saveThemeToXMLPropFile(String _themeName) throws JAXBException 
    {
		// An empty name returns without writing a file or changing the current theme.
		if (_themeName.equals(""))	return;
				
        //	Store the ChartColorMap in data, prior to marshalling
  		colorThemesData.setColorMap();

        JAXBContext jaxbContext = JAXBContext.newInstance(ColorThemesData.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);        
        jaxbMarshaller.marshal(colorThemesData, new File(propertyXMLFileFullPath(_themeName)));
                
     	//
     	//	Update Properties
     	//
     	AppProperties.getInstance().setColorTheme(_themeName);
        
    }

	public void loadThemeFromXMLPropFile(String _themeName) 
	{
		try 
        {
            File file = new File(propertyXMLFileFullPath(_themeName));
            // A missing file is only reported on standard output, and the current data stays as it
            // was. An unmarshalling failure also leaves it unchanged, because the assignment never
            // happens.
            if (file.exists())
            {
	            JAXBContext jaxbContext = JAXBContext.newInstance(ColorThemesData.class);
	            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	            colorThemesData = (ColorThemesData) jaxbUnmarshaller.unmarshal(file);
	            // Keeps the instance field on the same properties object as the newly loaded
	            // static data.
	            colorThemesProperties = colorThemesData.colorThemesProperties;
            }
            else
            	System.out.println ("File [" + file.getAbsolutePath() + "] not found");
        } catch (JAXBException e) 
        {
            e.printStackTrace();
        }
	}
	
	
}
