/*
 * Contract for saving all recordings while exposing whether saving is currently possible.
 */
package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface SaveAsInterface {
	void saveAllData();		//Save all recordings
	ReadOnlyBooleanProperty canSave();
}
