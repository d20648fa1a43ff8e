/*
 * Holds the annotation set that JAXB maps to a dataAnnotations root: an observable list of
 * annotations inside an annotations element, the user types, a last-saved stamp, a sample period
 * and an XML version. JAXB builds objects through the factory method named in @XmlType.
 * getInstance lazily creates one shared object for the rest of the program.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import properties.AppProperties;

/**
 * This is the class data is stored in for XML unmarshalling.
 */

@XmlRootElement(name = "dataAnnotations")
@XmlType( factoryClass = MyParamsFactory.class, factoryMethod = "createMyParams")
public class AnnotationData {
	/**
	 * Volatile, so threads that skip the lock in getInstance see a fully built object.
	 */
	private static volatile AnnotationData instance;  
	
	public String lastModified;  //!< When the data was last saved
	
	@XmlElementWrapper(name="annotations")
	@XmlElement(name="annotation")
	public ObservableList<Annotation> observableAnnotationList = FXCollections.observableArrayList();
	
	private long samplePeriod_nS = 0;

	private double annotationXMLVersion;
	
	@XmlElement(name ="userType")
	public UserTypes userTypes = new UserTypes();
	
	/**
	 * Default constructor for JAXB
	 */
	public AnnotationData() {
	}
	
	/**
	 * Singleton pattern
	 */
	public static AnnotationData getInstance() {
		if (instance == null) {
			// The lock is on AppProperties.class. The repeated null check inside stops two racing
			// threads from each creating an object.
			synchronized (AppProperties.class) {
				if (instance == null) {
					instance = new AnnotationData();
				}
			}
		}
		return instance;
	}
	
	public double getAnnotationXMLVersion() {
		return annotationXMLVersion;
	}

	public void setAnnotationXMLVersion(double annotationXMLVersion) {
		this.annotationXMLVersion = annotationXMLVersion;
	}
	
	public long getSamplePeriod_nS() {
		return samplePeriod_nS;
	}

	protected void setSamplePeriod_nS(long samplePeriod_nS) {
		this.samplePeriod_nS = samplePeriod_nS;
	}
}
