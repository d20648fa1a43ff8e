package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * This gives any annotation a text box attached to it, and holds the user type of the annotation.
 */
public class AnnotationTextField {

		private List<String> annotationText = new ArrayList<String>();
		
		private String annoType = null;
		
		private List<String> extraText = new ArrayList<String>();
		/**
		 * This is the vertical position of this text box.
		 */
		private Double yPosition;
		
		public List<String> getAnnotationText() {
			return annotationText;
		}

		/**
		 * Stores the given list itself, including null.
		 */
		@XmlElement(name = "text")
		public void setAnnotationText(List<String> annotationText) {
			this.annotationText = annotationText;
		}
		
		
		public List<String> getAdditionText(){
			return extraText;
		}
		
		@XmlElement(name = "extraText")
		public void setAdditionText(List<String> additionText){
			// Always stores a fresh copy, and null becomes an empty list, so this field is never
			// null.
			extraText = new ArrayList<>();
			if(additionText != null){
			extraText.addAll(additionText);
			}
			
		}

		public Double getyPosition() {
			return yPosition;
		}

		@XmlTransient
		public void setyPosition(Double yPosition) {
			this.yPosition = yPosition;
		}
		
		public String getUserType(){
			return annoType;
		}
		
		/**
		 * Both the user type and the vertical position are transient, so they are not mapped to
		 * XML through this class.
		 */
		@XmlTransient
		public void setUserType(String type){
			annoType = type;
		}

}
