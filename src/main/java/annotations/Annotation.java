/*
 * Represents one comment or annotation anchored at a record number on the timeline, and is read
 * and written as XML by JAXB. Live state is kept in JavaFX properties so views can bind to it,
 * while the XML mapping goes through the annotated accessors; fields marked XmlTransient are
 * skipped. Title lines, addition text, user type and y position are delegated to the
 * AnnotationTextField. setText also increments a counter property so listeners are told of text
 * edits.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Class for Annotations
 */
public class Annotation
{   
    /**
     * Deletion, record numbers, text offset and the change counter are runtime-only and never
     * written to XML as fields.
     */
    @XmlTransient
    private BooleanProperty       deletedProperty       = new SimpleBooleanProperty(false);
    /**
     * -1 is the default when no record number is set; an end of -1 marks a single-point entry.
     */
    @XmlTransient
    private LongProperty          startRecordNumberProperty    = new SimpleLongProperty(-1);
    @XmlTransient
    private LongProperty          endRecordNumberProperty      = new SimpleLongProperty(-1);
    @XmlTransient
    public double                 textOffset            = 0.0;
    /**
     * Incremented on each setText, so listeners fire even when the new list has the same contents.
     */
    @XmlTransient
    private IntegerProperty       textChangedProperty   = new SimpleIntegerProperty(0);
    /**
     * Holds the text and display details; replaced wholesale by the constructor taking an
     * AnnotationTextField and by the XML setter.
     */
    private AnnotationTextField   ATF = new AnnotationTextField();
    private BooleanProperty       visibleProperty       = new SimpleBooleanProperty(true);  
    /**
     * Keeps the last list handed to setText; getText reads from ATF instead.
     */
    @XmlTransient
    private   List<String> text;  
    private ObjectProperty<AnnotationTypes> annotationTypeProperty = new SimpleObjectProperty<AnnotationTypes>();

    /**
     * Needed for JAXB unmarshalling; the record numbers stay at -1 and the type is ANNOTATION
     * until XML fills them in.
     */
    public Annotation()
    {
        this.setAnnotationType(AnnotationTypes.ANNOTATION);
    }
  
    /**
     * setText runs before ATF is replaced, so it writes to the default field object, then the
     * given one takes over; the text is that object's own list either way, and the change counter
     * still rises by one.
     */
    public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, AnnotationTextField ATF)
    {
        this.setAnnotationType(annoType);
        this.setStartRecordNumber(startRecordNumber);
        this.setEndRecordNumber(endRecordNumber);
        this.setText(ATF.getAnnotationText());
        this.ATF = ATF;
    }
    
    public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, List<String> text)
    {
        this.setAnnotationType(annoType);
        this.setStartRecordNumber(startRecordNumber);
        this.setEndRecordNumber(endRecordNumber);
        this.setText(text);
    }

    public Annotation(AnnotationTypes annoType, long startRecordNumber, long endRecordNumber, String text)
    {
        this.setAnnotationType(annoType);
        this.setStartRecordNumber(startRecordNumber);
        this.setEndRecordNumber(endRecordNumber);
        this.setText(new ArrayList<String>());
        this.getText().add(text);
    }

    /**
     * Both ends are inclusive, e.g. start 10 with range [10, 20] is in range.
     */
    public boolean isStartInRange(long minXRecNo, long maxXRecNo)
    {
      long startRecNo = this.getStartRecordNumber();
      return ((startRecNo >= minXRecNo) && (startRecNo <= maxXRecNo));
    }
    
    @XmlElement(name="startRecordNumber")
    public long getStartRecordNumber()
    {
        return this.getStartRecordNumberProperty().get();
    }

    public void setStartRecordNumber(long startRecordNumber)
    {
        this.getStartRecordNumberProperty().set(startRecordNumber);
    }
    
    @XmlElement(name="endRecordNumber")
    public long getEndRecordNumber()
    {
        return this.getEndRecordNumberProperty().get();
    }

    public void setEndRecordNumber(long endRecordNumber)
    {
        this.getEndRecordNumberProperty().set(endRecordNumber);
    }

    @XmlTransient
    public LongProperty getStartRecordNumberProperty()
    {
        return startRecordNumberProperty;
    }
    
    @XmlTransient
    public LongProperty getEndRecordNumberProperty()
    {
        return endRecordNumberProperty;
    }

    @XmlTransient
    public boolean isDeleted()
    {
        return this.getDeletedProperty().get();
    }

    public void setDeleted(boolean deleted)
    {
        this.getDeletedProperty().set(deleted);
    }
    
    @XmlTransient
    public BooleanProperty getDeletedProperty()
    {
        return deletedProperty;
    }
    
    public AnnotationTextField getAnnotationTextField()
    {
        return ATF;
    }
    
    /**
     * The annotation sits on the setter, so JAXB reads the "ATF" element into a new object through
     * it.
     */
    @XmlElement (name = "ATF")
    public void setAnnotationTextField(AnnotationTextField newATFObject)
    {
        ATF = newATFObject;
    }
  
    public String getUserType()
    {
        return getAnnotationTextField().getUserType();
    }
    
    @XmlElement(name = "UserType")
    public void setUserType(String ofType)
    {
        getAnnotationTextField().setUserType(ofType);
    }
    
    @XmlElementWrapper (name = "text")
    @XmlElement (name = "line")
    public List<String> getLine()
    {
        if(this.getAnnotationTextField().getAnnotationText().isEmpty() )
        {
            return this.getAnnotationTextField().getAnnotationText();
        }
        else
        {
            return null;
        }
    }
    
    public List<String> getText()
    {
        return this.getAnnotationTextField().getAnnotationText();
    }
    
    @XmlTransient
    public void setText(List<String> text)
    {
        this.text = text;
        this.getAnnotationTextField().setAnnotationText(text);
        getTextChangedProperty().set(getTextChangedProperty().get() + 1);
    }
    
    public List<String> getAdditionText()
    {
        return this.getAnnotationTextField().getAdditionText();
    }
    
    @XmlTransient
    public void setAdditionText(List<String> _extraText)
    {
        this.getAnnotationTextField().setAdditionText(_extraText);
    }

    @XmlTransient
    public IntegerProperty getTextChangedProperty()
    {
        return textChangedProperty;
    }

    /**
     * Replacing the property object leaves any listeners or bindings attached to the old one.
     */
    public void setTextChangedProperty(IntegerProperty textChangedProperty)
    {
        this.textChangedProperty = textChangedProperty;
    }
    
    public AnnotationTypes getAnnotationType()
    {
        return this.getAnnotationTypeProperty().get();
    }
    
    @XmlElement (name = "Type")
    public void setAnnotationType(AnnotationTypes annotationType)
    {
        this.getAnnotationTypeProperty().set(annotationType);
    }

    @XmlTransient
    public ObjectProperty<AnnotationTypes> getAnnotationTypeProperty()
    {
        return annotationTypeProperty;
    }

    public void setAnnotationTypeProperty(ObjectProperty<AnnotationTypes> annotationTypeProperty)
    {
        this.annotationTypeProperty = annotationTypeProperty;
    }
    
    /**
     * Delegates to ATF, so the "yPos" element read by the setter ends up in the text field object.
     */
    public Double getyPosition()
    {
        return getAnnotationTextField().getyPosition();
    } 
    
    @XmlElement(name="yPos")
    public void setyPosition(Double yPosition)
    {
        this.getAnnotationTextField().setyPosition(yPosition);
    }
    
    @XmlTransient
    public BooleanProperty getVisibleProperty()
    {
        return visibleProperty;
    }
    
    public void setVisibleProperty(BooleanProperty visibleProperty)
    {
        this.visibleProperty = visibleProperty;
    }
    
    @XmlTransient
    public boolean isVisible()
    {
        return this.getVisibleProperty().get();
    }

    public void setVisible(boolean visible)
    {
        this.getVisibleProperty().set(visible);
    }
    
    /**
     * Label length limit: longer text is cut to 48 characters plus "...", e.g. a 60-character
     * title shows as 51 characters.
     */
    private int maxToStringLen = 50;
    /**
     * Shows the first non-empty text line, else the user type, else the type's own text, so list
     * views get a readable label even for blank annotations.
     */
    @Override
    public String toString()
    {       
        List<String> tl = getText();
        String txt = "";
        if((tl != null) && (tl.size() >= 1))
        {
            for(String annoTxt : tl)
            {
                if(annoTxt.isEmpty() == false)
                {
                    txt = annoTxt;
                    break;
                }
            }
        }
        if(txt.isEmpty())
        {
            txt = getUserType();
            if((txt == null) || txt.isEmpty())
            {
                txt = getAnnotationType().getText();
            }
        }
        
        if(txt.length() > maxToStringLen)
        {
            txt = txt.substring(0, maxToStringLen - 2) + "...";
        }
        return txt;
    }
}
