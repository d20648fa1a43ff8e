/*
 * Holds one user-defined annotation type: its base type and two color strings. The setters are
 * marked as XML elements so JAXB can map BaseType, TypeColor and TypeTextColor to and from XML.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;

public class UserTypeObject
{
	private AnnotationTypes BaseType;
	private String TypeColor;
	private String TypeTextColor;


	/**
	 * All fields start null; JAXB needs this no-argument constructor to create the object before
	 * calling the setters.
	 */
	public UserTypeObject()
	{
		this.BaseType = null;
		this.TypeColor = null;
		this.TypeTextColor = null;
	}


	public AnnotationTypes getBaseType()
	{
		return this.BaseType;
	}

	@XmlElement(name = "BaseType")
	public void setBaseType(AnnotationTypes AnnoType)
	{
		this.BaseType = AnnoType;
	}


	public String getTypeColor()
	{
		return this.TypeColor;
	}

	@XmlElement(name = "TypeColor")
	public void setTypeColor(String TypeColor)
	{
		this.TypeColor = TypeColor;
	}


	public String getTypeTextColor()
	{
		return this.TypeTextColor;
	}

	@XmlElement(name = "TypeTextColor")
	public void setTypeTextColor(String TypeTextColor)
	{
		this.TypeTextColor = TypeTextColor;
	}




}
