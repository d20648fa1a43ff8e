/*
 * Builds and manages the About window. The constructor loads the layout from About.fxml into a
 * fixed-size stage owned by the primary stage. It then wires the Details, OK and three hyperlink
 * handlers and fills the details text area once. That text combines the app name and version, the
 * manifest build time when running from a jar, path and Java properties, and a version reported by
 * the qpsMainData I/O object when one is present. Details toggles between a narrow collapsed width
 * and a wide one showing that text, and show and hide disable the opening menu item while the
 * window is visible.
 */
package appBase;

import RenlaTra.CmdStruct;

import application.Globals;
import application.qpsMain;
import application.qpsMainData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.stage.Stage;

import src.com.quarch.utils.Utilities;

public class AboutDialog
{
	/**
	 * May be null; updateMmenuItem checks for that before touching it.
	 */
	private MenuItem aboutMenuItem;
	private AboutController aboutController;
	private Stage aboutStage;
	/**
	 * Tracks whether the details pane is open; starts false and is flipped by the Details button.
	 */
	private boolean isExpanded;
	
	public AboutDialog(MenuItem aboutMenuItem)
	{
		this.isExpanded = false;
		this.aboutMenuItem = aboutMenuItem;
		// Order matters: initialise creates the controller and stage that addListeners,
		// setExpandedText and showExpanded use.
		initialise();
		addListeners();
		setExpandedText();
	}
	
	private void initialise()
	{
		//Load the dialog from FXML
		URL url = getClass().getResource("About.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // Sets a class loader only when the loader has none, falling back to this class's loader
        // so the FXML can resolve its classes.
        if (fxmlLoader.getDefaultClassLoader() == null)
        {
            fxmlLoader.setDefaultClassLoader(getClass().getClassLoader());
        }

        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try
        {
            // Loads from the resource's stream; the location set above still lets the FXML resolve
            // references relative to it.
            AnchorPane root = fxmlLoader.load(url.openStream());
            
            //Size to content and freeze for now
            Scene scene = new Scene(root); 
            
           
            this.aboutStage = new Stage();   
            this.aboutStage.setTitle("About");
            
            //Set the icon at 16x16
            this.aboutStage.getIcons().add(new Image(this.getClass().getResourceAsStream("icons/QPS_16x16.png")));
            this.aboutStage.setScene(scene);
            // Not user-resizable, so width changes come only from showExpanded.
            this.aboutStage.setResizable(false);
            this.aboutStage.initOwner(Globals.primaryStage);
 
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return;
        }
        
        
        //Now get the controller and start collapsed
        this.aboutController = fxmlLoader.getController();
        // Starts collapsed because isExpanded is still false, which also sets the initial
        // 415-pixel width.
        showExpanded(false);
        
	}
	
	private void addListeners()
	{
		//Details button
		this.aboutController.btnDetails.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Flips the stored state first so showExpanded sees the new value.
				isExpanded=!isExpanded;
				showExpanded(isExpanded);
			}
		});
		
		//OK button
		this.aboutController.btnOK.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				hide();
			}
		});
		
		this.aboutController.hlEmail.setOnAction((final ActionEvent actionEvent) -> 
		{
			String receiver="support@vendor.example";
			String subject="Demo Analyzer App - Support";
			// The body leaves blank lines for the user's message, followed by the configuration
			// lines from aboutText.
			String body="Message:\r\n\n\nConfiguration:\r\n\n" + aboutText();
			Utilities.startEmail(receiver , subject, body);
		});
		
		this.aboutController.hlQuickStartGuide.setOnAction((final ActionEvent actionEvent) -> 
		{
			Utilities.startBrowser("https://vendor.example/file/quick-start-guide");
		});
		
		this.aboutController.hlUserManual.setOnAction((final ActionEvent actionEvent) -> 
		{
			Utilities.startBrowser("https://vendor.example/file/user-manual");
		});
		
		//Set hyperlink borders to none
		this.aboutController.hlEmail.setBorder(Border.EMPTY);
		this.aboutController.hlQuickStartGuide.setBorder(Border.EMPTY);
		this.aboutController.hlUserManual.setBorder(Border.EMPTY);
		
	}
	
	/**
	 * Returns the Build-Time main attribute from the jar manifest. It returns null when the main
	 * class is not loaded from a jar, when the attribute is absent, or when reading fails with an
	 * IOException.
	 */
	private String buildTime()
	{
		String buildTime = null;
		try
		{ 
			Class <qpsMain> cls = qpsMain.class; 
			String className = cls.getSimpleName() + ".class"; 
			String classPath = cls.getResource(className).toString(); 
			// A class resource inside a jar has a URL with the jar scheme, where '!' separates the
			// jar location from the entry path; any other URL means no jar manifest is read.
			if (!classPath.startsWith("jar")) 
			{
				// Class not from JAR 
				return null;
			} 
			
			//Get the main attributes, to pick out "Build-Time: "
			String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
			// manifestPath keeps everything up to and including '!', which names the jar itself,
			// so appending the manifest entry path gives a jar URL for that jar's manifest.
			URL manifestURL = new URL(manifestPath);
			
			//Use our manifest location to get main attributes entries
			InputStream iStream = manifestURL.openStream();
			Manifest manifest = new Manifest(iStream);
			Attributes mainAttributes = manifest.getMainAttributes();
			Set<Map.Entry<Object, Object>> mainAttributesEntrySet = mainAttributes.entrySet();
			
			Iterator<Map.Entry<Object, Object>> it = mainAttributesEntrySet.iterator();
			// Scans the main attributes and returns the value of the first key whose name text
			// equals Build-Time exactly.
			while (it.hasNext())
			{
				Map.Entry<Object, Object> entry = it.next();
				
				Object key = entry.getKey();
				Object value = entry.getValue();
				
				if (key != null && value != null)
				{
					
					if (key instanceof Attributes.Name)
					{
						Attributes.Name keyAttributeName = (Attributes.Name)key;
						String keyAttributeNameString = keyAttributeName.toString();
						
						if (keyAttributeNameString.equals("Build-Time"))
						{
							String valueString =(String)value;
							buildTime = valueString;
							return buildTime;
						}
					}
					
				}
			
			
			}
			
		}
		catch (IOException e)
		{
			return null;
		}
		
		return buildTime;
	}
	
	/**
	 * Builds the configuration block for the support email: a header line with app name, version
	 * and year comes first, then two empty strings and six property lines.
	 */
	private String aboutText()
	{
		List<String> aboutTextList = new ArrayList <String>();
		
		String appDir = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		// Only '%20' is turned back into spaces, so the path reads as it does on disk when it
		// contains spaces.
		appDir = appDir.replaceAll("%20", " ");
		
		aboutTextList.add("App Dir: "+appDir);
		aboutTextList.add("User Dir: "+System.getProperty("user.dir"));
		aboutTextList.add("User Home: "+System.getProperty("user.home"));
		aboutTextList.add("Java Home: "+System.getProperty("java.home"));
		aboutTextList.add("Java FX: "+ System.getProperties().get("javafx.runtime.version"));
		String fs = System.getProperty("file.separator");
		aboutTextList.add("File Separator: "+fs);
		
		List<String> aboutText = new ArrayList <String>();
		
		String text = AppVersion.getAppname()+" " + AppVersion.getQualifiedAppVersion() + " (C) Example Devices Ltd " + Calendar.getInstance().get(Calendar.YEAR);
		aboutText.add(text);
		aboutText.add("");
		aboutText.add("");
		
		if (!(aboutTextList.isEmpty()))
		{
			aboutText.addAll(aboutTextList);
		}
		
		
		
		String title = "";
		
		String aboutStr = "";
		
		// The first entry is stored as title and left out of the result; empty strings are
		// dropped, and each other line ends with CRLF. Example: header, two blanks and six
		// properties give six lines.
		for (String s : aboutText)
		{
			if (title.isEmpty())
			{
				title = s;
			}
			else
			{


				if (!s.isEmpty())
				{
					aboutStr = aboutStr + s + "\r\n";
				}
			}

		}
		
		return aboutStr;
	}
	
	/**
	 * Called once from the constructor, so the text, including the I/O version query, reflects the
	 * state at that moment.
	 */
	private void setExpandedText()
	{
		StringBuilder sb = new StringBuilder();  
		
		sb.append(AppVersion.getAppname() + "\n");
		sb.append(AppVersion.getQualifiedAppVersion() + "\n");
		
		//Get the year
		int year = Calendar.getInstance().get(Calendar.YEAR);
		sb.append("(C) Example Devices Ltd "+year + "\n");
		sb.append("\n");
		
		sb.append("- Application Properties - " + "\n");
		String buildTime = buildTime();
		if (buildTime != null)
		{
			sb.append("Build Time: " + buildTime + "\n");
		}
		
		String appLoc = getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
		appLoc = appLoc.replaceAll("%20", " ");
		// Also swaps '/' for the platform separator, unlike aboutText, so on Windows the path
		// shows backslashes.
		appLoc = appLoc.replace("/", System.getProperty("file.separator"));
		sb.append("App Dir: "+appLoc+ "\n");
		sb.append("User Dir: "+System.getProperty("user.dir")+ "\n");
		sb.append("User Home: "+System.getProperty("user.home")+ "\n");
		sb.append("Java Home: "+System.getProperty("java.home")+ "\n");
		sb.append("Java FX: "+System.getProperties().get("javafx.runtime.version")+ "\n");
		sb.append("File Separator: "+System.getProperty("file.separator")+ "\n");
		
		// The version query runs only when an I/O object exists. Its section is added only if the
		// response has exactly two lines, and the first line is shown as the version.
		if (qpsMainData.getQisIO() != null)
		{
			//Get QIS version
			CmdStruct cmdStruct = new CmdStruct("$version");
			qpsMainData.getQisIO().executeCommand(cmdStruct);
			
			List<String> cmdResponse = cmdStruct.response;
			if (cmdResponse.size()==2)
			{
				String qisVersion=cmdResponse.get(0);
				sb.append("\n");
				sb.append("- QIS Properties - " + "\n");
				sb.append("Version: "+qisVersion+ "\n");
			}
		}
		
		sb.append("\n");
		sb.append("- Java Properties - " + "\n");
		sb.append("Version: "+System.getProperty("java.version")+ "\n");
		sb.append("Vendor: "+System.getProperty("java.vendor")+ "\n");
		sb.append("Vendor URL: "+System.getProperty("java.vendor.url")+ "\n");
		sb.append("VM Name: "+System.getProperty("java.vm.name")+ "\n");
		sb.append("VM Vendor: "+System.getProperty("java.vm.vendor")+ "\n");
		sb.append("VM Specification Name: "+System.getProperty("java.vm.specification.name")+ "\n");
		sb.append("VM Specification Vendor: "+System.getProperty("java.vm.specification.vendor")+ "\n");
		sb.append("VM Specification Version: "+System.getProperty("java.vm.specification.version")+ "\n");
		
		
		String text = sb.toString();
		this.aboutController.textareaRHS.setText(text);
	}
	
	/**
	 * Expanded is 800 pixels wide with the text area and right split pane managed and visible.
	 * Collapsed is 415 wide with both unmanaged, so they take no layout space, and hidden.
	 */
	private void showExpanded(boolean expanded)
	{
		//Set width and textarea + splitpane to visible/managed if expanded
		if (isExpanded)
		{
			this.aboutStage.setWidth(800);
			this.aboutController.textareaRHS.setManaged(true);
			this.aboutController.splitpaneRHS.setManaged(true);
			this.aboutController.textareaRHS.setVisible(true);
			this.aboutController.splitpaneRHS.setVisible(true);
		}
		else
		{
			this.aboutStage.setWidth(415);
			this.aboutController.textareaRHS.setManaged(false);
			this.aboutController.splitpaneRHS.setManaged(false);
			this.aboutController.textareaRHS.setVisible(false);
			this.aboutController.splitpaneRHS.setVisible(false);
		}
	}
	
	public AboutController getAboutController()
	{
		return this.aboutController;
	}

	
	public Stage getAboutStage()
	{
		return this.aboutStage;
	}

	public  Button getOKButton()
	{
		return this.aboutController.btnOK;
	}
	
	
	/**
	 * The hidden handler re-enables the menu item however the window closes, including from its
	 * title bar; while the window is open the item stays disabled so its action cannot fire again.
	 */
	public void show()
	{
		this.aboutStage.setOnHidden(event -> updateMmenuItem(false));
		this.aboutStage.show();
		updateMmenuItem(true);
	}
	
	/**
	 * Re-enables the menu item directly; once show has run, its hidden handler also does so.
	 */
	public void hide()
	{
		this.aboutStage.hide();
		updateMmenuItem(false);
	}
	
	private void updateMmenuItem(boolean disable)
	{
		if (this.aboutMenuItem != null)
		{
			this.aboutMenuItem.setDisable(disable);
		}
	}
	
	
}
