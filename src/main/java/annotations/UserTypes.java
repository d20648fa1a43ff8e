/*
 * Keeps a JavaFX observable map of user-defined types keyed by name, plus two observable name
 * lists split by base type: one for annotation types and one for comment types. A listener
 * registered in the constructor updates the lists as entries are put into the map. Callers
 * therefore add types through the map, for example with addNewUserType, and read the lists for
 * display. The map is written as the userTypeObjects XML element, while both lists are excluded
 * from XML.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class UserTypes
{
	private ObservableMap <String, UserTypeObject> UserTypeObjects;

	/**
	 * Holds the keys of map entries whose base type is ANNOTATION, in the order they were put into
	 * the map.
	 */
	private ObservableList <String> annotationUserTypes;
	private ObservableList <String> commentUserTypes;



	public UserTypes()
	{
		this.UserTypeObjects = FXCollections.observableHashMap();

		//Names of the user types, split by base type
		this.annotationUserTypes = FXCollections.observableArrayList ();
		this.commentUserTypes = FXCollections.observableArrayList ();

		// Registered last so both lists already exist when the first change arrives.
		addUserTypeObjectsListener();
	}

	@XmlTransient
	public ObservableList <String> getAnnotationUserTypes()
	{
		return this.annotationUserTypes;
	}

	@XmlTransient
	public ObservableList <String> getCommentUserTypes()
	{
		return this.commentUserTypes;
	}


	public ObservableMap <String, UserTypeObject> getUserTypeObjects()
	{
		return this.UserTypeObjects;
	}

	@XmlElement(name = "userTypeObjects")
	public void setUserTypeObjects(ObservableMap <String, UserTypeObject> userTypeObjects)
	{
		this.UserTypeObjects = userTypeObjects;
	}



	/**
	 * Adds a listener that keeps the annotation and comment user type name lists in step with the user type map.
	 *
	 * @return true if the listener was added, false otherwise
	 */
	public boolean addUserTypeObjectsListener()
	{

		// The catch covers only registering the listener; exceptions thrown later inside the
		// lambda, when a change fires, are not caught here.
		try
		{
			((ObservableMap <String, UserTypeObject>) getUserTypeObjects()).addListener((MapChangeListener.Change<? extends String, ? extends UserTypeObject> change)->
			{

				// Any change that leaves the map empty resets both name lists.
				if (getUserTypeObjects().isEmpty() )
				{

					this.annotationUserTypes.clear();
					this.commentUserTypes.clear();
				}

				// A change with a null key stops after the empty check and adds nothing to either
				// list.
				if (change.getKey() == null)
				{
					return;
				}

				// The added value's base type picks the list; a null base type, or one that is
				// neither ANNOTATION nor COMMENT, lands in neither list.
				if (change.wasAdded())
				{
					//if annotation add to annotations ..
					if (change.getValueAdded().getBaseType() == AnnotationTypes.ANNOTATION)
					{
						((ObservableList<String>) this.annotationUserTypes).add(change.getKey());
					}

					//if comment add to comments
					if (change.getValueAdded().getBaseType() == AnnotationTypes.COMMENT)
					{
						((ObservableList<String>) this.commentUserTypes).add(change.getKey());
					}

				}

			});

			return true;
		}
		catch (Exception e)
		{

			return false;
		}
	}

	/**
	 * Returns the stored object for the name, or null when the name is not a key.
	 */
	public UserTypeObject getSpecificType(String userType)
	{
		if (getUserTypeObjects().containsKey(userType))
		{
			return getUserTypeObjects().get(userType);
		}
		return null;
	}

	public boolean isUserType(String userTypeName)
	{
		if (this.UserTypeObjects.containsKey(userTypeName))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Putting into the map fires the listener, which appends the name to the list that matches
	 * uto's base type.
	 */
	public void addNewUserType(String userTypeName, UserTypeObject uto)
	{
		this.UserTypeObjects.put(userTypeName, uto);
	}


}
