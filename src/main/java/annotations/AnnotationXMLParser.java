package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * This class holds annotation properties read from XML.
 */

@XmlRootElement(name = "properties")
public class AnnotationXMLParser {

	/**
	 * The XML element names come from the setter annotations: text, extraText, color, textColor,
	 * yPos and userType.
	 */
	private String Text;

	private String AdditionalText;
	
	/**
	 * Each value stays null when its element is absent from the XML.
	 */
	private String userType = null;

	private String TextColor = null;

	private String AnnoColor = null;

	/**
	 * The position is kept exactly as read, as text; nothing here parses it as a number.
	 */
	private String yPos = null;

	/**
	 * Retrieve the main annotation text
	 * @return The main annotation text
	 */
	public String getText() {
		return Text;
	}
	
	/**
	 * Set the main annotation text
	 * @param text The main annotation text
	 */
	@XmlElement(name = "text")
	public void setText(String text) {
		Text = text;
	}
	
	/**
	 * get the text colour of the annotation
	 * @return the text colour
	 */
	public String getTextColor() {
		return TextColor;
	}
	
	/**
	 * set the text colour
	 * @param _textColor text colour in string data format
	 */
	@XmlElement(name = "textColor")
	public void setTextColour(String _textColor) {
		TextColor = _textColor;
	}
	
	/**
	 * gets the annotation colour of the annotation
	 * @return the annotation colour
	 */
	public String getAnnotationColor() {
		return AnnoColor;
	}
	
	/**
	 * Sets the annotation colour
	 * @param newAnnotationColor colour in string data format
	 */
	@XmlElement(name = "color")
	public void setAnnotationColor(String newAnnotationColor) {
		AnnoColor = newAnnotationColor;
	}
	
	/**
	 * Gets the additional annotation text
	 * @return The additional annotation text
	 */
	public String getAdditionalText(){
		return AdditionalText;
	}
	
	/**
	 * Set the Additional annotation text
	 * @param additionalText Additional annotation text
	 */
	@XmlElement(name = "extraText")
	public void setAdditionalText(String additionalText){
		AdditionalText = additionalText;
		
	}
	
	/**
	 * Gets the annotation text position
	 * @return The annotation text position 
	 */
	public String getyPos(){
		return yPos;
	}
	
	/**
	 * Set the annotation text position
	 * @param yPostion annotation text position
	 */
	@XmlElement(name = "yPos")
	public void setyPos(String yPostion){
		yPos = yPostion;
		
	}
	
	public String getUserType(){
		return userType;
	}
	
	@XmlElement(name = "userType")
	public void setUserType(String type){
		userType = type;
	}
}
