/*
 * Runs the preferences dialog. show() registers six preference pages, wraps each in a tree item
 * with its sub-items and attaches them under a hidden root, then opens a non-resizable window
 * owned by the main stage. Selecting a tree node swaps that page's pane into the right-hand area.
 * OK may first save the selected colour theme, then calls onOKPressed on every node depth first.
 * Cancel and the window's close button call onCancelPressed in the same way. The FXML loader
 * injects the annotated fields, so show() must run after loading.
 */
package properties;

import solteLor.ColorThemes;

import appPreferences.TelvaLioPrefs;
import appPreferences.DisplayPrefs;
import appPreferences.LoggingPrefs;
import appPreferences.NotificationsPrefs;
import appPreferences.RecordingPrefs;
import appPreferences.ThemesPrefs;
import appPreferences.ThemesPrefsController;

import application.Globals;

import jakarta.xml.bind.JAXBException;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class PreferencesWindowController {

    @FXML private SplitPane splitPane;
    @FXML private AnchorPane apLHS;
    @FXML private TreeView<PreferencesEditItem> tvOutline;
    @FXML private AnchorPane apRHS;
    @FXML private VBox vbRHS;
    @FXML private Pane bpPropertiesBorderPane;
    

    @FXML private HBox paneTop;
    @FXML private ToolBar tbPageHeader;
    @FXML private Label lblTitle;

    @FXML private Button btnOK;
    @FXML private Button btnCancel;
    
    private Stage preferencesWindow;
    /**
     * Holds the top-level tree items in the order they were registered; the PreferencesEditItem
     * overload of addPreferenceItem keeps their names unique.
     */
    private List<TreeItem<PreferencesEditItem>> preferencesList = new LinkedList<TreeItem<PreferencesEditItem>>();
    /**
     * The OK handler reads the selected theme name from this object and reads its static
     * colourChangeFlag to choose between the save paths.
     */
    private final ThemesPrefsController cPrefsController = new ThemesPrefsController();
    /**
     * Hidden parent of all pages. ok() and cancel() walk its children, so they need show() to have
     * built it first.
     */
    private TreeItem<PreferencesEditItem> root;
    
    
    public PreferencesWindowController() {
        clear();
    }

    private void clear() {
        preferencesList.clear();
    }

    private void initialise() {
        tvOutline.setRoot(root);
        tvOutline.setShowRoot(false);
        // A null selection, as when the root is replaced, is ignored, so the right-hand pane keeps
        // the last page shown.
        tvOutline.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                setUI(newValue);
            }
        });
       
      
        btnOK.setOnAction((ActionEvent event) -> {
                
                //If the colour changed and the selected theme already exists, ask the user
                //whether to override it; on YES the theme file is saved, then the
                //preferences are applied and this dialog box is closed
            if(ThemesPrefsController.colourChangeFlag) {
                
                if(ColorThemes.getInstance().checkThemeExists(cPrefsController.getSelectedColourTheme())) {
                    Alert alert = new Alert(AlertType.CONFIRMATION);
                    alert.setTitle("Confirmation Dialog");
                    alert.setHeaderText("Color Changed");
                    alert.setContentText("Would you like to override the current color theme?");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Only the OK button leads to a save. Choosing Cancel or closing the alert
                    // runs ok() without saving.
                    if (result.get() == ButtonType.OK){
                        //Save over the existing theme
                        try {
                            ColorThemes.getInstance().saveThemeToXMLPropFile(cPrefsController.getSelectedColourTheme());
                        } catch (JAXBException e) {
                            Alert errorAlert = new Alert(AlertType.INFORMATION);
                            errorAlert.setTitle("Error");
                            errorAlert.setHeaderText(null);
                            errorAlert.setContentText("Error Saving File: Please check permissions and valid file name characters");
                            errorAlert.showAndWait();
                            e.printStackTrace();
                            // Returning here keeps the dialog open and skips ok(), so no page's OK
                            // action runs after a failed save.
                            return;
                        }
                    } else {
                        ok(); //Select, cancel or close 
                    }
                } else {
                    ok(); //No theme Exists 
                }
            } else {
                //no colour change was made; save the selected theme unless it is "None"
                try {
                    if(!cPrefsController.getSelectedColourTheme().equalsIgnoreCase("None")) {
                        ColorThemes.getInstance().saveThemeToXMLPropFile(cPrefsController.getSelectedColourTheme());
                    }
                } catch (JAXBException e) {
                    Alert alert = new Alert(AlertType.INFORMATION);
                    alert.setTitle("Error");
                    alert.setHeaderText(null);
                    alert.setContentText("Error Saving File: Please check permissions and valid file name characters");
            
                    alert.showAndWait();
                    e.printStackTrace();
                    return;
                }
            }
            
                // Runs every page's OK action and hides the window.
                ok();
            
        });
        
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                cancel();
            }
        });
        
        
        // The right-hand side is taken to be the split pane's second item. Keeping vbRHS's
        // preferred and maximum width equal to that pane's width makes the page column follow the
        // divider.
        ObservableList<Node> spItems = splitPane.getItems();
        AnchorPane rhs = (AnchorPane)spItems.get(1);
        rhs.widthProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                vbRHS.setMaxWidth(newValue.doubleValue());
                vbRHS.setPrefWidth(newValue.doubleValue());
            }
        });

    }
    
    public void show(AnchorPane preferencesContent) {

        // Fresh page objects are built on each call. A page whose name matches one already in
        // preferencesList is not added again.
        DisplayPrefs displayPrefs = new DisplayPrefs();
        TelvaLioPrefs telvaLioPrefs = new TelvaLioPrefs();
        ThemesPrefs themesPrefs = new ThemesPrefs();
        RecordingPrefs recordingPrefs = new RecordingPrefs();
        LoggingPrefs loggingPrefs = new LoggingPrefs();
        NotificationsPrefs notificationsPrefs = new NotificationsPrefs();
        
        addPreferenceItem(displayPrefs);
        addPreferenceItem(telvaLioPrefs);
        addPreferenceItem(themesPrefs);
        addPreferenceItem(recordingPrefs);
        addPreferenceItem(loggingPrefs);
        addPreferenceItem(notificationsPrefs);

        // Handlers are wired before the tree is filled. setRoot(null) then clears any earlier tree
        // before the new root is built.
        initialise();
        tvOutline.setRoot(null);
        PreferencesEditItem pei = new testPreferencesEditItem();
        // The placeholder root is hidden by setShowRoot(false), so only its children appear in the
        // outline.
        root = new TreeItem<PreferencesEditItem>(pei);

        for (TreeItem<PreferencesEditItem> tpei : preferencesList) {
            // Each top-level page gets onBeforeShow before it is attached; child items are not
            // called here.
            tpei.getValue().onBeforeShow();
            root.getChildren().add(tpei);
        }
        tvOutline.setRoot(root);

        // The first registered page, DisplayPrefs, is displayed at first without being selected in
        // the tree.
        TreeItem<PreferencesEditItem> first = root.getChildren().get(0);

        if (first != null) {
            setUI(first);
        }

        preferencesWindow = new Stage();
        // Closing from the title bar runs every page's cancel action, as the Cancel button does;
        // the close itself hides the window.
        preferencesWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                fireCancelEvents();
            }
        });   
        preferencesWindow.setTitle("Preferences");
        preferencesWindow.getIcons().addAll(Globals.applicationIcons);
        
        preferencesWindow.setScene(new Scene(preferencesContent));
        // The main stage owns the window, but no modality is set, so the main window stays usable.
        preferencesWindow.initOwner(Globals.primaryStage);
        preferencesWindow.setResizable(false);
        preferencesWindow.show();
        preferencesWindow.toFront();
    }

    public void hide() {
        preferencesWindow.hide();
    }
    
    private void fireCancelEvents() {
        for (TreeItem<PreferencesEditItem> tpei : root.getChildren()) {
            fireCancelAction(tpei);
        }
    }

    public void cancel() {
        fireCancelEvents();
        hide();
    }
    
    public void ok() {
        for (TreeItem<PreferencesEditItem> tpei : root.getChildren()) {
            fireOkAction(tpei);
        }
        hide();
    }

    /**
     * Each parent is called before its children, depth first; fireOkAction visits nodes in the
     * same order.
     */
    protected void fireCancelAction(TreeItem<PreferencesEditItem> tpei) {
        tpei.getValue().onCancelPressed();
        for (TreeItem<PreferencesEditItem> tpeiChild : tpei.getChildren()) {
            fireCancelAction(tpeiChild);
        }
    }

    private void fireOkAction(TreeItem<PreferencesEditItem> tpei) {
        tpei.getValue().onOKPressed();
        for (TreeItem<PreferencesEditItem> tpeiChild : tpei.getChildren()) {
            fireOkAction(tpeiChild);
        }
    }

    /**
     * Reads the name and pane fields straight from the item; the header label shows the page name
     * and the page's pane replaces whatever was shown before.
     */
    private void setUI(TreeItem<PreferencesEditItem> tpei) {
        bpPropertiesBorderPane.getChildren().clear();
        lblTitle.setText(tpei.getValue().name);
        bpPropertiesBorderPane.getChildren().add(tpei.getValue().pane);
    }

    public void debugSetUI(AnchorPane pane) {
        bpPropertiesBorderPane.getChildren().clear();
        bpPropertiesBorderPane.getChildren().add(pane);
    }

    /**
     * Adds without any duplicate check; the PreferencesEditItem overload does the name check.
     */
    public void addPreferenceItem(TreeItem<PreferencesEditItem> tpei) {
        preferencesList.add(tpei);
    }

    /**
     * Looks the item up by name, so the stored tree item removed may be a different object with
     * the same name. Nothing happens when no name matches.
     */
    public void removePreferenceItem(TreeItem<PreferencesEditItem> tpei) {
        TreeItem<PreferencesEditItem> deleteMe = null;
        deleteMe = find(tpei.getValue());
        if (deleteMe != null) {
            preferencesList.remove(deleteMe);
        }
    }

    /**
     * Wraps the item and its subItems one level deep; a sub-item's own subItems are not added. For
     * example, a page with two subItems becomes a node with two leaf children.
     */
    public void addPreferenceItem(PreferencesEditItem pei) {
        TreeItem<PreferencesEditItem> found = find(pei);
        if (found == null) {
            // not found, add it.
            TreeItem<PreferencesEditItem> top = new TreeItem<PreferencesEditItem>(pei);
            if (!pei.subItems.isEmpty()) {
                for (PreferencesEditItem subItem : pei.subItems) {
                    top.getChildren().add(new TreeItem<PreferencesEditItem>(subItem));
                }
            }
            addPreferenceItem(top);
        }
    }
    
    /**
     * Returns the first listed item whose name equals pei.name exactly (case-sensitive), or null
     * when none does.
     */
    private TreeItem<PreferencesEditItem> find(PreferencesEditItem pei) {
        TreeItem<PreferencesEditItem> foundItem = null;
        for (TreeItem<PreferencesEditItem> item : preferencesList) {
            if (item.getValue().name.equals(pei.name)) {
                foundItem = item;
            break;
        }
        }
        return foundItem;
    }

    // create a dummy class here for onwards development and testing.
    class testPreferencesEditItem extends PreferencesEditItem {
        /**
         * Placeholder value for the hidden root, with an empty name, no pane and no-op hooks.
         */
        public testPreferencesEditItem() {
            super();
        }

        @Override
        public void saveInitialValues() {
            
        }

        @Override
        public void restoreInitialValues() {
            
        }

        @Override
        public void onBeforeShow() {
            
        }

        @Override
        public void onClose() {
            
        }
    }
    
}
