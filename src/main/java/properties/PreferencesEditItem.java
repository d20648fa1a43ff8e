/*
 * Base type for one page of the preferences dialog. Each page carries the name shown in the
 * outline tree, the pane shown for it and optional child pages. The window controller calls
 * onBeforeShow before display, then onOKPressed or onCancelPressed on every page when the dialog
 * closes.
 */
package properties;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.layout.AnchorPane;

public abstract class PreferencesEditItem {
    protected String name = "";
    protected AnchorPane pane = null;
    /**
     * Subclasses fill this list, and the controller turns each entry into a child tree node one
     * level below this page.
     */
    protected List<PreferencesEditItem> subItems = new LinkedList<PreferencesEditItem>();
    
    public PreferencesEditItem() {
        subItems.clear();
    }

    @Override
    public String toString() {
        return this.name;
    }

    public abstract void saveInitialValues();
    public abstract void restoreInitialValues();

    public void onOKPressed() {
    }

    /**
     * By default a cancel puts back the values that saveInitialValues recorded.
     */
    public void onCancelPressed() {
        restoreInitialValues();
    }

    public AnchorPane getEditPane() {
        return this.pane;
    }
    
    public void setEditPane(AnchorPane pane) {
        this.pane = pane;
    }

    public abstract void onBeforeShow();
    public abstract void onClose();

}
