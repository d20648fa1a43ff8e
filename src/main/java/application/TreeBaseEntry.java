package application;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

public class TreeBaseEntry
{
	public ChartWindow win = null;
	public ChartWindowPersistentData chartWindowPersistentData;
	public final ObjectProperty<Node> preferedIcon = new SimpleObjectProperty(null);

	// used as temp storage to hold an old icon, while an animated icon is in force.
	//
	private Node peviousIcon = null;
	
	public void
	shutdown()
	{
	}

	/**
	 * A non-null icon saves the current one and replaces it. Null restores the saved icon and
	 * clears it. Only one level is kept, so two non-null calls in a row lose the first original.
	 */
	public void setIcon(Node icon)
	{
		if (icon != null)
		{
			peviousIcon = preferedIcon.get();
			preferedIcon.set(icon);
		}
		else
		{
			preferedIcon.set(peviousIcon);
			peviousIcon = null;
		}
	}

	public Node getPreferedIcon()
	{
		return preferedIcon.get();
	}
}
