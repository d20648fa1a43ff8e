/*
 * Keeps the time-positioned annotations and comments for a recording in an AnnotationData object,
 * which holds the observable list, the sample period, the user-defined types and save metadata.
 * Entries are added directly, from a microsecond timestamp turned into a record number with the
 * sample period, or from a "<<...>>" XML snippet that is bracket-counted, schema-validated and
 * unmarshalled before its colours and text are applied. Deletion is only a flag: flagged entries
 * stay in the list until saveToFile strips them and marshals the data to XML. A JavaFX edit window
 * is built from FXML by the path constructor or on the first edit call, then reused. Filtered and
 * sorted views are all derived from the same live list.
 */
package annotations;

import application.Globals;

import belbeVel.ChLine;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

import src.com.quarch.utils.Utilities;

public class Annotations
{
	/**
	 * Joined straight onto fileBasePath with no separator added, so a base path of "data/" gives
	 * "data/annotations.xml".
	 */
	public static final String annotationFileName = "annotations.xml";

	private String fileBasePath = "";
	/**
	 * The field initializer takes AnnotationData.getInstance(); only the range constructor and
	 * clear() replace it with a fresh object.
	 */
	private AnnotationData annotationData = AnnotationData.getInstance();
	private Stage annotationEditWindow = null;
	private AnnotationEditController annotationEditController = null;
	/**
	 * Used only to turn colours parsed from XML snippets into stored strings.
	 */
	public ChLine chLine = new ChLine();

	public Annotations()
	{
	}

	// take a subset of basePoints and create a new filtered annotations object
	public Annotations(Annotations baseAnnos, long startRecNo, long endRecNo)
	{
		// A fresh data object, so the filtered copy has its own list; the Annotation objects added
		// below are the same instances as in baseAnnos, so changing one is seen by both.
		annotationData = new AnnotationData();
		this.fileBasePath = baseAnnos.fileBasePath;
		this.annotationData.setSamplePeriod_nS(baseAnnos.annotationData.getSamplePeriod_nS());
		this.annotationData.lastModified = baseAnnos.annotationData.lastModified;

		// Matching uses inclusive bounds on the start or end record number, as getInRange
		// describes.
		ArrayList<Annotation> annos = baseAnnos.getInRange(startRecNo, endRecNo);
		getObservableAnnotationList().addAll(annos);
	}

	public Annotations(String fileBasePath, long samplePeriod_nS)
	{
		this.fileBasePath = fileBasePath;
		annotationData.setSamplePeriod_nS(samplePeriod_nS);
		createEditor();
	}

	public void edit(Annotation ano)
	{
		// the live window's annotations before its first recording, and a range's copy, have no editor until one is asked for
		if (annotationEditController == null)
		{
			createEditor();
		}
		// If the window is already open, the controller is reset before the new annotation is
		// loaded, so values from the one being edited are not carried over.
		if (annotationEditWindow.isShowing())
		{
			annotationEditController.restoreInitialValues();
			annotationEditController.editAnnotation(ano);
		}
		else
		{
			annotationEditController.editAnnotation(ano);
			annotationEditWindow.show();
		}
	}

	public boolean isEditWindowShowing()
	{
		// The null check covers instances built by the default or range constructor before edit
		// has been called, which have no window yet.
		if (annotationEditWindow != null && annotationEditWindow.isShowing())
		{
			return true;
		}
		return false;
	}

	public boolean loadFromFile()
	{
		// The path-less overloads use fileBasePath, so a range copy reads and writes the same file
		// as the instance it was built from.
		return loadFromFile(fileBasePath + annotationFileName);
	}

	public boolean saveToFile()
	{
		return saveToFile(fileBasePath + annotationFileName);
	}

	private void createEditor()
	{
		FXMLLoader fxmlLoader = new FXMLLoader();

		// A class loader is set only when none is set yet, so one already set elsewhere is left
		// alone.
		if (FXMLLoader.getDefaultClassLoader() == null)
		{
			FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}

		// The FXML resource is looked up relative to the AnnotationEdit class, so it must sit in
		// that class's package.
		URL url = new AnnotationEdit().getClass().getResource("annotationEdit.fxml");

		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		AnchorPane anchorPane;
		try
		{
			anchorPane = (AnchorPane) fxmlLoader.load(url.openStream());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// On an IOException the window and controller stay null.
			return;
		}

		annotationEditWindow = new Stage();
		annotationEditWindow.setTitle("Annotation Edit");
		annotationEditWindow.getIcons().addAll(Globals.applicationIcons);
		annotationEditWindow.setScene(new Scene(anchorPane));
		// Owned by the main stage and kept on top, so the editor stays above the chart it edits.
		annotationEditWindow.initOwner(Globals.primaryStage);
		annotationEditWindow.setAlwaysOnTop(true);

		annotationEditController = (AnnotationEditController) fxmlLoader.getController();
		// initialise receives the window so the controller can control the stage it lives in.
		annotationEditController.initialise(annotationEditWindow);
		return;
	}

	public boolean loadFromFile(String fullFilePath)
	{
		// Returns true only when the file exists and unmarshals without a JAXBException; a missing
		// file prints its absolute path and returns false.
		boolean retVal = false;
		try
		{
			File file = new File(fullFilePath);

			if (!file.exists())
			{
				System.out.println("File [" + file.getAbsolutePath() + "] not found");
			}
			else
			{
				JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				AnnotationData newAnnotationData = (AnnotationData) jaxbUnmarshaller.unmarshal(file);
				retVal = true;
			}
		}
		catch (JAXBException e)
		{
			retVal = false;
		}

		return retVal;
	}

	public boolean saveToFile(String fullFilePath)
	{
		boolean retVal = false;
		try
		{
			// Flagged entries are removed from the live list itself before marshalling, so
			// anything holding the list sees them disappear after a save.
			prepareForSave();
			// get today's date
			Date date = new Date();
			// Gives a timestamp such as "2000-01-31 13:05:09" in lastModified.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// initialize stuff for JAXB marshalling
			annotationData.lastModified = sdf.format(date);
			annotationData.setAnnotationXMLVersion(1.0);
			JAXBContext jaxbContext = JAXBContext.newInstance(annotationData.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(annotationData, new File(fullFilePath));
			retVal = true;
		}
		catch (JAXBException e)
		{
			// Only JAXBException is caught; a failure leaves the flagged entries already removed
			// and lastModified already updated.
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	private void prepareForSave()
	{
		if (annotationData.observableAnnotationList.size() <= 0)
		{
			return;
		}

		// Note : we step backwards as we have to check every line - deleting a line will shift all the down one
		for (int i = annotationData.observableAnnotationList.size() - 1; i >= 0; i--)
		{
			if (annotationData.observableAnnotationList.get(i).isDeleted() == true)
			{
				annotationData.observableAnnotationList.remove(i);
			}
		}
	}

	public ArrayList<Annotation> getInRange(long minXRecNo, long maxXRecNo)
	{
		// Both bounds are inclusive. With a range of 100 to 200, an entry with start 50 and end
		// 150 is picked up by the end test, and one with start 200 and end -1 by the start test.
		ArrayList<Annotation> retVal = new ArrayList<>();

		// pick up any annotations that fall within requested range
		for (Annotation ano : this.annotationData.observableAnnotationList)
		{
			// annotation starts within range
			if ((ano.getStartRecordNumber() >= minXRecNo) && (ano.getStartRecordNumber() <= maxXRecNo))
			{
				retVal.add(ano);
			}
			// annotation ends within range
			else if ((ano.getEndRecordNumber() >= minXRecNo) && (ano.getEndRecordNumber() <= maxXRecNo))
			{
				retVal.add(ano);
			}
		}

		return retVal;
	}

	public ObservableList<Annotation> getAnnotationList()
	{
		return annotationData.observableAnnotationList;
	}

	public ObservableList<Annotation> getAnnotationList(boolean includeComments)
	{
		// With includeComments true this is the live backing list itself, not a copy, so changes
		// to it go straight into the saved data.
		ObservableList<Annotation> retList = annotationData.observableAnnotationList;

		if (includeComments == false)
		{
			// The filtered result is a snapshot: entries added to the backing list later do not
			// appear in it.
			ObservableList<Annotation> temp = FXCollections.observableArrayList();

			for (Annotation a : retList)
			{
				AnnotationTypes annoType = a.getAnnotationType();
				if (annoType.name() == "ANNOTATION")
				{
					temp.add(a);
				}
			}
			retList = temp;
		}

		return retList;
	}

	public ObservableList<Annotation> getCommentList()
	{
		// Like the filtered annotation list, this is a new snapshot list built on each call.
		ObservableList<Annotation> retList = FXCollections.observableArrayList();
		for (Annotation a : this.annotationData.observableAnnotationList)
		{
			AnnotationTypes annoType = a.getAnnotationType();
			if (annoType == AnnotationTypes.COMMENT)
			{
				retList.add(a);
			}
		}

		return retList;
	}

	public ObservableList<Annotation> getObservableAnnotationList()
	{
		return annotationData.observableAnnotationList;
	}

	/**
	 * Orders by start record number only, ascending; entries with equal starts compare as equal,
	 * so their relative order is not fixed by this comparator.
	 */
	class SortedListComparator implements Comparator<Annotation>
	{
		@Override
		public int compare(Annotation o1, Annotation o2)
		{
			return Long.compare(o1.getStartRecordNumber(), o2.getStartRecordNumber());
		}
	}

	public SortedList<Annotation> getSortedAnnotationList()
	{
		// A SortedList is a live view of its source, so this one follows additions and removals in
		// the backing list.
		SortedList<Annotation> sl = new SortedList<>(getAnnotationList(), new SortedListComparator());
		return sl;
	}

	public SortedList<Annotation> getSortedAnnotationList(boolean includeComments)
	{
		// When comments are excluded, the source is the filtered snapshot, so this sorted view
		// does not follow later changes.
		SortedList<Annotation> sl = new SortedList<>(getAnnotationList(includeComments), new SortedListComparator());
		return sl;
	}

	public ArrayList<String> getDefaultAnnotationTypes()
	{
		ArrayList<String> retVal = new ArrayList<String>();

		// Names come from each enum constant's getText(), in declaration order.
		for (AnnotationTypes type : AnnotationTypes.values())
		{
			retVal.add(type.getText());
		}

		return retVal;
	}

	public ObservableList<String> getUserAnnotationTypesList()
	{
		return annotationData.userTypes.getAnnotationUserTypes();
	}

	public ObservableList<String> getUserCommentTypesList()
	{
		return annotationData.userTypes.getCommentUserTypes();
	}

	public void add(Annotation ano)
	{
		getObservableAnnotationList().add(ano);
	}

	// precondition: time is in us, samplePeriod is in ns
	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> list)
	{
		// Integer division truncates, e.g. 2500 us with a 250000 ns period gives 2,500,000 /
		// 250,000 = record 10; a zero period throws ArithmeticException. An end record of -1 is
		// passed.
		long recNo = timeUS * 1000 / this.annotationData.getSamplePeriod_nS();

		Annotation ano = new Annotation(annoType, recNo, -1, list);
		add(ano);
	}

	// precondition: time is in us, samplePeriod is in ns
	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> text, List<String> extraText,
			int yPosition, String type, String colour, String textColour)
	{
		// yPosition is taken as a percentage, so 40 becomes 0.4.
		double yPositionNormalised = (double) yPosition / 100.00;

		Color textColourRGB = Utilities.hex_2_rgb(textColour);
		// A text colour that hex_2_rgb cannot turn into a Color falls back to red for ANNOTATION
		// and yellow for every other type.
		if (textColourRGB == null)
		{
			if (annoType == AnnotationTypes.ANNOTATION)
			{
				textColourRGB = Color.RED;
			}
			else
			{
				textColourRGB = Color.YELLOW;
			}
		}

		// Components are 0.0 to 1.0 doubles followed by full opacity, so red is stored as "1.0 0.0
		// 0.0 1.0".
		String textColourStr = textColourRGB.getRed() + " " + textColourRGB.getGreen() + " " + textColourRGB.getBlue()
				+ " " + 1.00;

		long recNo = timeUS * 1000 / this.annotationData.getSamplePeriod_nS();

		AnnotationTextField ATF = new AnnotationTextField();
		ATF.setAnnotationText(text);
		ATF.setAdditionText(extraText);
		ATF.setyPosition(yPositionNormalised);
		ATF.setUserType(type);

		UserTypeObject userTypeObject = new UserTypeObject();
		userTypeObject.setBaseType(annoType);
		Color colourRGB = Utilities.hex_2_rgb(colour);
		// The marker colour falls back to the resolved text colour, so a bad colour string makes
		// the marker match its text.
		if (colourRGB == null)
		{
			colourRGB = textColourRGB;
		}
		userTypeObject.setTypeColor(colourRGB.getRed() + " " + colourRGB.getGreen() + " " + colourRGB.getBlue()
				+ " " + 1.00);
		userTypeObject.setTypeTextColor(textColourStr);
		// The user type is registered again on every call, even when the name already exists.
		this.annotationData.userTypes.addNewUserType(type, userTypeObject);

		Annotation ano = new Annotation(annoType, recNo, -1, ATF);
		add(ano);
	}

	public void clear()
	{
		getObservableAnnotationList().clear();
		// The old list is emptied before the data object is swapped, so lists and sorted views
		// handed out earlier are left empty rather than holding stale entries. No sample period is
		// copied into the fresh data object.
		annotationData = new AnnotationData();
	}

	public long recNoToTimeOffset(long recNo)
	{
		// Bodge
		return recNo * this.annotationData.getSamplePeriod_nS();
	}

	public long getSamplePeriod_nS()
	{
		return this.annotationData.getSamplePeriod_nS();
	}

	/**
	 * 
	 * @param annoType
	 * @param timeUS
	 * @param list
	 * @return Always returns null on success, returns error string on failure
	 */
	public String addAtXml(AnnotationTypes annoType, long timeUS, List<String> list)
	{
		// The snippet must arrive as one string after joining, e.g. "<<text>hi</text>>".
		String xmlString = String.join("", list);

		if (!(xmlString.startsWith("<<") && (xmlString.endsWith(">>"))))
		{
			return "Fail: Invalid start or end XML, requires '<<' '>>' ";
		}

		// Every "<<" and ">>" is replaced, not just the outer pair, so the example becomes
		// "<properties><text>hi</text></properties>", which is the root element the later checks
		// expect.
		xmlString = xmlString.replace("<<", "<properties><"); 
		xmlString = xmlString.replace(">>", "></properties>");

		// The checks run in this order: bracket counts first, then the XSD, then unmarshalling,
		// and each returns its own failure message.
		String xmlError = reportXMLErrors(xmlString);
		if (xmlError != null)
		{
			return xmlError;
		}

		String xsdError = validateXSD(xmlString);
		if (xsdError != null)
		{
			return parseXSDErrors(xsdError);
		}

		AnnotationXMLParser parsedXML = null;

		try
		{

			JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationXMLParser.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			StringReader reader = new StringReader(xmlString);
			parsedXML = (AnnotationXMLParser) jaxbUnmarshaller.unmarshal(reader);
		}

		catch (JAXBException e)
		{
			e.printStackTrace();
		}

		// User-type colours are applied before the annotation is created, so a colour failure
		// returns before anything is added to the list.
		String userTypeColorError = setUserTypeColors(parsedXML, annoType);
		if (userTypeColorError != null)
		{
			return userTypeColorError;
		}

		String atfSetError = passATFToAnnotation(annoType, timeUS, parsedXML);
		if (atfSetError != null)
		{
			return atfSetError;
		}

		return null;
	}

	// Basic checking - does it have the correct number of opening and closing tags
	private String reportXMLErrors(String inputXML)
	{
		// Counts are differences in length after removing each character; doubles are used so an
		// odd '<' count halves to a fraction and fails the equality test below.
		double numOfOpenAngleBrackets = inputXML.length() - inputXML.replace("<", "").length();
		double numOfCloseAngleBrackets = inputXML.length() - inputXML.replace(">", "").length();

		// Replacing the two characters "</" with one "s" shortens the string by one per closing
		// tag, so the difference is the closing-tag count.
		double numOfCloseTags = inputXML.length() - inputXML.replace("</", "s").length();

		// Each element has one opening and one closing tag, each with one '<'.
		// "<properties><text>hi</text></properties>" has 4 of '<' and 2 closing tags, so 4/2 = 2
		// passes. A self-closing element such as "<a/>" adds a '<' but no "</", so it is reported
		// as a missing end element.
		if (numOfOpenAngleBrackets / 2 != numOfCloseTags)
		{
			if (numOfOpenAngleBrackets / 2 < numOfCloseTags)
			{
				return "Fail: Missing an opening xml element";
			}
			else
				return "Fail: Missing an end xml element";
		}

		if (numOfOpenAngleBrackets != numOfCloseAngleBrackets)
		{
			if (numOfOpenAngleBrackets > numOfCloseAngleBrackets)
			{
				return "Fail: Too many open xml tags";
			}

			else
				return "Fail: Too many closing xml tags";
		}

		return null;
	}

	private String validateXSD(String xmlString)
	{
		try
		{
			StreamSource sSource = new StreamSource(new StringReader(xmlString));
			// The schema is read from a resource in this class's package on every call.
			URL schemaUrl = this.getClass().getResource("AnnotationsXMLSchema.xsd");

			SchemaFactory sFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Schema schema = sFactory.newSchema(schemaUrl);

			Validator validator = schema.newValidator();
			validator.validate(sSource);
		}

		catch (SAXException e)
		{
			// Returns the parser's message unchanged; parseXSDErrors later turns it into a
			// friendlier text.
			return e.getLocalizedMessage().toString();
		}

		catch (IOException e)
		{

			return e.getLocalizedMessage().toString();
		}

		return null;
	}

	private String parseXSDErrors(String ErrorIn)
	{

		// The error code is the text before the first colon of the validator message.
		String errorType = ErrorIn.substring(0, ErrorIn.indexOf(":"));
		String splitMyString[] = null;
		// Splitting on single quotes puts quoted parts at odd indices. A message of the form
		// "code: ... element 'foo'. One of '{bar}' is expected." gives [1] = "foo" and [3] =
		// "{bar}".
		splitMyString = ErrorIn.split("'");

		switch (errorType)
		{
		case "cvc-complex-type.2.4.a":
			return "Fail: Invalid / over-used XML element '" + splitMyString[1] + "'. Valid Elements are: "
					+ splitMyString[3];

		case "cvc-minInclusive-valid":
			return "Fail: Value of '" + splitMyString[1] + "' is lower than set minimum " + splitMyString[3];

		case "cvc-maxInclusive-valid":
			return "Fail: Value of '" + splitMyString[1] + "' is higher than set maximum " + splitMyString[3];

		case "cvc-datatype-valid.1.2.1":
			return "Fail: Value '" + splitMyString[1] + "' is not a valid value for type " + splitMyString[3];

		case "cvc-enumeration-valid":
			return "Fail: Value '" + splitMyString[1] + "' is not a valid enum entry. Valid values are: "
					+ splitMyString[3];

		case "cvc-minLength-valid":
			// Here the type name is taken from the eighth quote-split piece, with its last
			// character dropped.
			return "Fail: Type '" + splitMyString[7].substring(0, splitMyString[7].length() - 1)
					+ "' does not allow empty values";

		}

		// Unrecognised codes return the raw message with a "New Error" prefix and no "Fail:"
		// prefix.
		return "New Error" + ErrorIn;
	}

	private String setUserTypeColors(AnnotationXMLParser parsedXML, AnnotationTypes annoType)
	{
		String TextColor = parsedXML.getTextColor();

		if (TextColor != null)
		{
			try
			{
				// Color.web accepts the colour forms JavaFX parses, such as named colours and hex;
				// anything it rejects gives a failure message.
				Color color = Color.web(TextColor);
				TextColor = chLine.colorToString(color);
			}
			catch (Exception e)
			{
				return "Fail: Invalid text color";
			}
		}

		String AnnoColor = parsedXML.getAnnotationColor();
		if (AnnoColor != null)
		{
			try
			{
				Color color = Color.web(AnnoColor);
				AnnoColor = chLine.colorToString(color);
			}

			catch (Exception e)
			{
				return "Fail: Invalid annotation color";
			}
		}

		// Colours can only be attached through a named user type, so colours with no userType are
		// rejected.
		if (parsedXML.getUserType() == null)
		{
			if (AnnoColor != null || TextColor != null)
			{
				return "Fail: UserType required for color Specifications";
			}
		}

		else
		{
			// A name already registered cannot be given new colours; using an existing name with
			// no colours passes through.
			if (annotationData.userTypes.getUserTypeObjects().containsKey(parsedXML.getUserType()))
			{
				if (AnnoColor != null || TextColor != null)
				{
					return "Fail: UserType already exists - Cannot overwrite";
				}
			}

			if (this.annotationData.userTypes.getSpecificType(parsedXML.getUserType()) != null
					&& this.annotationData.userTypes.getSpecificType(parsedXML.getUserType()).getBaseType() == annoType)
			{
				if (TextColor != null)
				{
					this.annotationData.userTypes.getSpecificType(parsedXML.getUserType()).setTypeTextColor(TextColor);
				}
				if (AnnoColor != null)
				{
					this.annotationData.userTypes.getSpecificType(parsedXML.getUserType()).setTypeColor(AnnoColor);
				}
			}
			
			else
			{
				// Reached when the name has no type for this base type; it is registered with
				// whichever colours were given, and either may be null.
				UserTypeObject uTypeObject = new UserTypeObject();
				uTypeObject.setTypeTextColor(TextColor);
				uTypeObject.setTypeColor(AnnoColor);
				uTypeObject.setBaseType(annoType);
				this.annotationData.userTypes.addNewUserType(parsedXML.getUserType(), uTypeObject);
			}
		}
		return null;
	}

	private String passATFToAnnotation(AnnotationTypes annoType, long timeUS, AnnotationXMLParser parsedXML)
	{
		long recNo = 0;
		// The guard leaves record 0 when the time or the sample period is zero, so this path
		// cannot divide by zero.
		if (timeUS != 0 && this.annotationData.getSamplePeriod_nS() != 0)
		{
			recNo = timeUS * 1000 / this.annotationData.getSamplePeriod_nS();
		}

		AnnotationTextField atf = new AnnotationTextField();

		if (parsedXML.getText() != null && !parsedXML.getText().isEmpty())
		{
			// The regex matches a literal backslash followed by 'n', so text typed as "a\nb" with
			// those two characters becomes the lines "a" and "b".
			List<String> textLines = Arrays.asList(parsedXML.getText().split("\\\\n"));
			atf.setAnnotationText(textLines);
		}

		if (parsedXML.getAdditionalText() != null && !parsedXML.getAdditionalText().isEmpty())
		{
			String[] lines = parsedXML.getAdditionalText().substring(0, parsedXML.getAdditionalText().length())
					.split("\\\\n");

			List<String> anoText = new ArrayList<>(Arrays.asList(lines));

			atf.setAdditionText(anoText);
		}

		if (parsedXML.getUserType() != null)
		{
			atf.setUserType(parsedXML.getUserType());
		}

		if (parsedXML.getyPos() != null)
		{
			// yPos is a percentage turned into a fraction, so 25 becomes 0.25.
			Double userSetYPos = Double.valueOf(parsedXML.getyPos());
			userSetYPos = userSetYPos / 100.00;
			atf.setyPosition(userSetYPos);
		}

		Annotation ano = new Annotation(annoType, recNo, -1, atf);
		add(ano);
		// Always returns null; failures are caught earlier in addAtXml.
		return null;
	}

	public void setVisibleDefaultTypes(String text, boolean value)
	{

		for (Annotation anno : this.getAnnotationList())
		{
			// getByText is looked up once per entry; text that matches no default type changes
			// nothing unless it maps to an annotation's type.
			if (anno.getAnnotationType() == AnnotationTypes.getByText(text))
			{
				anno.setVisible(value);
			}
		}
	}

	public void setVisibleUserTypes(String text, boolean value)
	{
		for (Annotation anno : this.getAnnotationList())
		{
			// Comparing from the text side means entries with no user type never match.
			if (text.equals(anno.getUserType()))
			{
				anno.setVisible(value);
			}
		}
	}

	public void setDeleteAll()
	{
		for (int i = 0; i < this.annotationData.observableAnnotationList.size(); i++)
		{
			// Entries are only flagged here; they stay in the list, and are still shown by views,
			// until the next save removes them.
			this.annotationData.observableAnnotationList.get(i).setDeleted(true);
		}
	}
}
