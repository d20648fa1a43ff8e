/*
 * Builds the colour-theme preference pane: one ColorPicker row for each fixed chart element
 * present in the supplied ChartColorMap and for each "series" key, plus an alpha slider and
 * preview for dataBackground. Picker and slider edits write straight into the map's ChLine objects
 * and enable the save button through setColorChangeFlag, while incrementing the refresh counter
 * makes every control re-read its ChLine after a reset or theme load. Picking a theme in the combo
 * box copies colour and alpha from the map ColorThemes loaded into chartColorMap. initalise must
 * run after FXML injection and before any button or combo box handler exists.
 */
package appPreferences;

import ElraVio.ChartColorMap;

import solteLor.ColorThemes;

import belbeVel.ChLine;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.StageStyle;

import properties.AppProperties;

public class ThemesPrefsController {

	@FXML
	private GridPane gridPaneColorPane;
	
	@FXML
	protected Button btn_SaveNewTheme;
	@FXML
	private Button btnDefaultDark;

	@FXML
	private Button btnDefaultLight;

	@FXML
	public ComboBox<String> comboBox_Themes;

	public ChartColorMap chartColorMap;
	
	/**
	 * Snapshot filled by saveInitialValues with copies of AppProperties' colour map, so
	 * restoreInitialValues can write those values back later.
	 */
	private final ChartColorMap saveChartColorMap = new ChartColorMap();

	/**
	 * Used only as a change signal: each increment fires every listener registered in addSelector,
	 * and the listeners ignore the number itself.
	 */
	private final IntegerProperty refresh = new SimpleIntegerProperty(0);

	/**
	 * Holds "None" when a built-in default palette is active, otherwise the name of the theme last
	 * loaded or saved; static, so every instance shares it.
	 */
	public static String currentColorTheme = "";
	
	private String initialColorTheme = "";

	/**
	 * While true, initalise skips reloading the stored theme, so unsaved picker edits survive
	 * reopening the pane.
	 */
	public static boolean colourChangeFlag = false;
	
	public void refreshColorPickers() {
		refresh.set(refresh.get() + 1);
	}
	
	public void initalise(ChartColorMap colorMap) {
	
		this.chartColorMap = colorMap;
		
		// Fetched once because the dataBackground row also uses it as the backdrop of its alpha
		// preview.
		ChLine background = chartColorMap.get("background");

		int row = 0;

		addSelector(row++, chartColorMap.get("axis"), "axis");

		addSelector(row++, background, "background");

		addSelector(row++, chartColorMap.get("dataBackground"), "dataBackground", true, background);

		addSelector(row++, chartColorMap.get("grid"), "grid");

		addSelector(row++, chartColorMap.get("annotations"), "annotations");

		addSelector(row++, chartColorMap.get("comments"), "comments");

		// Sorting compares whole strings, so "series10" sorts before "series2".
		List<ColorEntry> series = new ArrayList<>();
		chartColorMap.keySet().stream().filter(s -> s.startsWith("series"))
			.forEach(key -> series.add(new ColorEntry(key, chartColorMap.get(key))));
		series.sort(Comparator.comparing(a -> a.key));

		// With six fixed rows, row is 6 here; the increments leave rows 6 to 8 blank as a gap, and
		// series rows start at row 9.
		row++;
		
		Label space1 = new Label(" ");
		gridPaneColorPane.add(space1, 3, row++);

		Label gap1 = new Label();
		gap1.setText(" ");
		gridPaneColorPane.add(gap1, 2, row);
		row++;
		
		for (ColorEntry ce : series) {
			
			Label label = new Label();
			// The label is bound before the alias is defaulted, so an empty alias still ends up
			// showing the key.
			label.textProperty().bind(ce.chLine.aliasProperty);
			gridPaneColorPane.add(label, 0, row);
						
			addSelector(row, ce.chLine, ce.key);

			if (ce.chLine.getAlias().isEmpty()) {
				ce.chLine.setAlias(ce.key);
			}
			row++;
		}
		
		Label nothing = new Label();
		nothing.setText(" ");
		gridPaneColorPane.add(nothing, 0, row);
		
		// Handlers must exist before loadThemeFromPropertiesXML selects a combo value, because
		// that selection's listener is what copies the theme's colours into chartColorMap.
		setWidgetFunctionality();
		
		if (!colourChangeFlag) {
			loadThemeFromPropertiesXML();
		}

	}
	
	private void setWidgetFunctionality() {
			
		btnDefaultLight.setOnAction((event) -> {
			// "None" is selected before the reset, and the combo listener returns early for
			// "None", so the reset colours are not overwritten by a theme.
			comboBox_Themes.getSelectionModel().select("None");
			chartColorMap.resetLightThemeColors();
			refreshColorPickers();
			AppProperties.getInstance().setColorTheme("DefaultWhite");
			ThemesPrefsController.currentColorTheme = "None";
		});

		btnDefaultDark.setOnAction((event) -> {
			comboBox_Themes.getSelectionModel().select("None");
			chartColorMap.resetDefaultColors();
			refreshColorPickers();
			AppProperties.getInstance().setColorTheme("DefaultDark");
			ThemesPrefsController.currentColorTheme = "None";
		});

		btn_SaveNewTheme.setOnAction(event -> {
			saveNewTheme();
		});
		
		comboBox_Themes.valueProperty().addListener((observable, oldValue, newValue) -> {

		// Null arrives when the item list is cleared in saveNewTheme.
		if (newValue == null) return;
		if (newValue.equalsIgnoreCase("None")) return;
		ColorThemes.getInstance().loadThemeFromXMLPropFile(newValue);
			
		this.chartColorMap.keySet().stream()
				.filter(Objects::nonNull)
				.forEach(item -> {
					// Only normal colour and alpha are copied; the refresh listeners then set each
					// highlight colour from its picker.
					ChLine source = ColorThemes.getInstance().colorThemesData.colorThemesProperties.chartColorMap.get(item);
					ChLine target = chartColorMap.get(item);
					target.setNormalColor(source.getNormalColor());
					target.setAlpha(source.getAlpha());
				});
				
			// Refresh runs before the flag is cleared, since a slider moved by the refresh can set
			// the flag to true through its own listener.
			refreshColorPickers();
			currentColorTheme = newValue;
			setColorChangeFlag(false);
		});
	}
	
	/**
	 * Returns one theme name per file in themesDir whose name ends in ".xml" or ".XML", for
	 * filling the combo box.
	 */
	public ArrayList<String> getXMLThemes(){
		
		String themesDir = AppProperties.themesDir;
		File folder = new File(themesDir);
		ArrayList<String> newThemes = new ArrayList<String>();
		
		File[] listOfFiles = folder.listFiles();
		String filename;
		for (File listOfFile : listOfFiles) {
			filename = listOfFile.getName();
			if (filename.endsWith(".xml") || filename.endsWith(".XML") ) {
				newThemes.add(filename.replace(".xml", ""));
			}
		}
		
		return newThemes;
		
	}

	/**
	 * Returns true only when a name was entered and the save succeeded; a cancelled dialog or a
	 * JAXBException, after the alert is shown, gives false.
	 */
	public boolean saveNewTheme() {
		   TextInputDialog dialog = new TextInputDialog(null);
		    dialog.initStyle(StageStyle.UTILITY);
		    dialog.setTitle("Save Theme");
		    dialog.setHeaderText("New Theme");
		    dialog.setContentText("Enter a new Theme Name:");
	
		    // Traditional way to get the response value.
		    Optional<String> result = dialog.showAndWait();
		    if (result.isPresent()){

		    	try {
					ColorThemes.getInstance().saveThemeToXMLPropFile(result.get());
							
					ThemesPrefsController.currentColorTheme = result.get();
					AppProperties.getInstance().setColorTheme(result.get());
					
					// The snapshot captures the map and the theme name just set, and restoring
					// that same snapshot leaves AppProperties and currentColorTheme both on the
					// new name.
					saveInitialValues();
					restoreInitialValues();
					setColorChangeFlag(false);
					initialColorTheme = result.get();
					
					//	Update the combo box items
					try {
						// Any failure while rebuilding the list is ignored and the method still
						// returns true.
						this.comboBox_Themes.getItems().clear();
						this.comboBox_Themes
								.getSelectionModel()
								.select(AppProperties.getInstance().getColortheme());
						comboBox_Themes.getItems().addAll(getXMLThemes());
						
					} catch (Exception e) {}
					
					return true;
					
				} catch (JAXBException e1) {
					
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					
					alert.setTitle("Error");
					alert.setHeaderText(null);
					alert.setContentText("Error Saving File: Please check permissions and valid file name characters");
					
					alert.showAndWait();
					
					e1.printStackTrace();
				}
		    } else{
		    	return false;
		    }
		    return false;
		}
	
	/**
	 * Checks in order: a stored name with an existing theme file is loaded; otherwise
	 * "DefaultWhite" or "DefaultDark", compared ignoring case, reset the map; any other name, such
	 * as an unknown "Ocean", falls back to the dark palette and rewrites the stored name to
	 * "DefaultDark".
	 */
	private void loadThemeFromPropertiesXML() {
		
		String currentTheme = AppProperties.getInstance().getColortheme();	
		
		if (ColorThemes.getInstance().checkThemeExists(currentTheme)) {
			ColorThemes.getInstance().loadThemeFromXMLPropFile(currentTheme);
			// Selecting the name fires the combo listener, which copies the loaded colours into
			// chartColorMap.
			comboBox_Themes.getSelectionModel().select(currentTheme);
			refreshColorPickers();
			return;
		}
		else {
			if (currentTheme.equalsIgnoreCase("DefaultWhite")) {
			
				this.comboBox_Themes.getSelectionModel().select("None");
				ThemesPrefsController.currentColorTheme = "None";
				this.chartColorMap.resetLightThemeColors();
				refreshColorPickers();
				return;
			}
			else {
				if (currentTheme.equalsIgnoreCase("DefaultDark")) {
				
					this.comboBox_Themes.getSelectionModel().select("None");
					ThemesPrefsController.currentColorTheme = "None";
					this.chartColorMap.resetDefaultColors();
					refreshColorPickers();
					return;
				}
				else {
					AppProperties.getInstance().setColorTheme("DefaultDark");
								
					this.comboBox_Themes.getSelectionModel().select("None");
					ThemesPrefsController.currentColorTheme = "None";
					this.chartColorMap.resetDefaultColors();
					refreshColorPickers();
					return;
				}
			}
		}
	}
	
    /**
     * If the button is missing the exception is swallowed, but the finally block still records the
     * flag.
     */
    public void setColorChangeFlag(boolean flag) {
    		try { 
    			btn_SaveNewTheme.setDisable(!flag);
   		} catch (Exception e) { return; } finally {
    			this.colourChangeFlag = flag;
   		}
    }
    
    public String getSelectedColourTheme() {
    		return currentColorTheme;
    }
	
	/**
	 * Pairs a series key with its ChLine so the series rows can be sorted by key.
	 */
	static class ColorEntry {
		public ColorEntry(String key, ChLine chLine) {
			this.key = key;
			this.chLine = chLine;
		}
		public String key;
		public ChLine chLine;
	}

	private void addSelector(int row, ChLine chl, String controlId) {
		addSelector(row, chl, controlId, false, null);
	}

	/**
	 * A null ChLine adds no controls, yet the caller still advances the row, leaving it blank.
	 * Layout columns are picker 2, alpha label 4, slider 6, preview 8.
	 */
	private void addSelector(int row, ChLine chl, String controlId, boolean showAlphaControl, ChLine background) {
		
		if (chl == null) return;

		ColorPicker cp = new ColorPicker(chl.getNormalColor());
		cp.setId("cp" + controlId);
		cp.setOnAction(event -> {
			chl.setNormalColor(cp.getValue());
			// The highlight colour is kept equal to the normal colour whenever the user picks one.
			chl.setHighlightColor(cp.getValue());
			setColorChangeFlag(true);
		});
		refresh.addListener((observable, oldValue, newValue) -> {
			cp.setValue(chl.getNormalColor());
			chl.setHighlightColor(cp.getValue());
		});
		gridPaneColorPane.add(cp, 2, row);

		if (showAlphaControl) {
			
			double alpha = chl.getAlpha();

			// The 12-pixel foreground square sits on an 18-pixel square that follows the
			// background element's colour, showing the chosen alpha against it.
			Rectangle previewBackground = new Rectangle(18, 18);
			if (background != null) {
				previewBackground.setFill(background.getNormalColor());
				background.getNormalColorProperty().addListener((observable, oldValue, newValue) -> {
					previewBackground.setFill(newValue);
				});
			} else {
				previewBackground.setFill(Color.BLACK);
			}

			Rectangle previewForeground = new Rectangle(12, 12);
			previewForeground.setFill(chl.getNormalColor());
			previewForeground.setOpacity(alpha);
			chl.getNormalColorProperty().addListener((observable, oldValue, newValue) -> {
				previewForeground.setFill(newValue);
			});
			StackPane previewPane = new StackPane(previewBackground, previewForeground);
			gridPaneColorPane.add(previewPane, 8, row);
			
			Label alphaLabel = new Label("Alpha");
			gridPaneColorPane.add(alphaLabel, 4, row);

			Slider alphaPicker = new Slider(0.0, 1.0, alpha);
			alphaPicker.setId("ap" + controlId);
			alphaPicker.setBlockIncrement(0.1);
			alphaPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
				chl.setAlpha(newValue.doubleValue());
				previewForeground.setOpacity(newValue.doubleValue());
				setColorChangeFlag(true);
			});
			// Moving the slider here fires its value listener, which writes alpha back to the
			// ChLine and sets the change flag.
			refresh.addListener((observable, oldValue, newValue) -> alphaPicker.setValue(chl.getAlpha()));
			gridPaneColorPane.add(alphaPicker, 6, row);
		}
	}
	
	public void saveInitialValues() {
		// Cleared first so keys that are gone from AppProperties do not linger in the snapshot.
		saveChartColorMap.clear();
		for (String key : AppProperties.getInstance().getColorMap().keySet()) {
			ChLine chl = new ChLine();
			AppProperties.getInstance().getColorMap().get(key).copyTo(chl);
			saveChartColorMap.put(key, chl);
		}
		initialColorTheme = AppProperties.getInstance().getColortheme();
	}
	
	/**
	 * Existing entries are updated in place, so controls bound to those ChLine objects see the
	 * restored values; a missing key receives the snapshot's own object rather than a copy.
	 */
	public void restoreInitialValues() {
		ChartColorMap appPropsColorMap = AppProperties.getInstance().getColorMap();
		for (String key : saveChartColorMap.keySet()) {
			if (appPropsColorMap.containsKey(key)) {
				saveChartColorMap.get(key).copyTo(appPropsColorMap.get(key));
			} else {
				appPropsColorMap.put(key, saveChartColorMap.get(key));
			}
		}
	    AppProperties.getInstance().setColorTheme(initialColorTheme);
	    currentColorTheme = initialColorTheme;
	}
}
