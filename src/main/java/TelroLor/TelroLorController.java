package TelroLor;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import src.com.quarch.utils.javafx.JavaFXUtilities;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMainData;
import application.userMessages.UserMessageIndicatorButton;

import valdeTor.ValdeTor;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.FadeTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import properties.PreferencesWindow;

import src.com.quarch.utils.DebugUtil;

public class TelroLorController {

	public HBox		userMessageButtonContainer;
	@FXML
	private ToolBar toolBarTop;
	
	@FXML
	private Button btnRefresh;
	@FXML
	private ImageView imgRefresh;
	
	@FXML
	private Button btnUpdate;
	@FXML
	private ImageView imgUpdate;

    @FXML
    private Text textStatusBar;

    List<CommonConnectionTVEntry> tvEntryList = new LinkedList<CommonConnectionTVEntry>();
	/**
	 * The table shows this wrapper. Changes made through it notify the table, but changes made to
	 * tvEntryList directly do not.
	 */
	ObservableList<CommonConnectionTVEntry>	tvEntryListObv	= FXCollections.observableList(tvEntryList);
	
	// combo box options list for connection options
	// changed to be a set of possible connection options for current device, same as connections
	ObservableList<ConnectionOptions> conOptsList;
	
	@FXML
	private TableView<CommonConnectionTVEntry>					tvDeviceView;
	@FXML
	private TableColumn<CommonConnectionTVEntry, String>		tcSerial;
	@FXML
	private TableColumn<CommonConnectionTVEntry, String>		tcDescription;
	@FXML
	private TableColumn<CommonConnectionTVEntry, ConnectionOptions>		tcConnection;

	@FXML
	private MenuItem miOpenRecording;
	@FXML
	private MenuItem miPreferences;
	@FXML
	private MenuItem miExit;
	@FXML
	private MenuItem miAbout;
	
	// reference to main application screen
	Stage ourStage;
	
	Stage stage;

    private StringProperty statusBarScanningText = new SimpleStringProperty("");
    private Label lblPlaceHolderText = new Label();

	private ObservableList<String>	oDeviceList;
	
	// reference to the application data
	private TelroLorData ccsData;

	private QISIOServer qisIO;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@FXML
	protected void initialize() {

		toolBarTop.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
		
		// initialise some buttons on toolbar
		initButtons();

		initBoundsListeners();
		
		// turn-on triggers for menu option activity
		initMenus();
		
		// initialise the table view with columns and event handler etc.
		initTableView();
		
		// the following listener closes down the CommonConnection modal if a device has been connected to
		Globals.chartWindowGardaNix.getConnectedDeviceProperty().addListener(new ChangeListener<String>()
		{
			
			@Override
			public void changed(ObservableValue<? extends String> ov, String oldS, String newS)
			{
				// only react once a device has actually been set
				if (!newS.isEmpty())
				{
					// Polling pauses once a device is chosen, and initialise turns it back on each
					// time this screen opens. The window is closed through runLater so it happens
					// on the FX thread after the change has been handled.
					qisIO.setPauseDevicePoll(true);
					Platform.runLater(new Runnable()
					{
						
						@Override
						public void run()
						{
							closeStage();
						}
					});
				}
			}
		});
		
		// show the scanning state in the status bar, and report the scan as finished after a fixed delay
		statusBarScanningText.addListener(new ChangeListener<String>()
		{

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
			{
				textStatusBar.setText(newValue);
				// Matches the "Scanning for Devices..." text set in performDeviceScan.
				if( newValue.startsWith("Scanning for Devices"))
				{
					// A TimerTask runs off the FX thread, so the property is set back on the FX
					// thread. "Finished Scanning" goes through this listener again but does not
					// match the prefix, so no new timer starts.
					Timer scanningForDevicesTimer = new Timer();
					scanningForDevicesTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							JavaFXUtilities.runOnFxThread(new Runnable()
							{
							
								@Override
								public void run()
								{
									statusBarScanningText.set("Finished Scanning");
								}
							
							});
						}
					},8000);
					
				}

			}

		});
		
	}
	
	private void initButtons() {
		
		initButtons_refresh();
		initButtons_update();
		initButtons_userMessages();
	}

	// Initialise the user messages button
	private void initButtons_userMessages() {
		// The button comes from the user-message class and is placed in the container injected
		// with the FXML.
		UserMessageIndicatorButton um_button = UserMessageIndicatorButton.createCCSInstance();
		userMessageButtonContainer.getChildren().add(um_button.getNode());
	}

	private void initButtons_refresh() {
		
		btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
		btnRefresh.setTooltip(new Tooltip( "Refresh the List of Attached Modules"));
		
		// handle the button in terms of mouse styles
		// TODO: make this part of QuarchUIButton
		btnRefresh.setOnMouseEntered( new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent arg0) {
				btnRefresh.setStyle("-fx-background-color: rgb( 52, 179, 225 )");
			}
		});

		btnRefresh.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent arg0) {
				btnRefresh.setStyle("-fx-background-color: rgb( 22, 149, 195 )");				
			}
		});
		
		// if we get a mouse click, the button has been clicked
		btnRefresh.setOnMouseClicked( new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent arg0) {
				
				performDeviceScan();
			}
		});
	}

	private void performDeviceScan()
	{
		// The scan runs only with a live connection. Otherwise nothing is sent and the status text
		// stays as it is.
		if(qisIO != null && qisIO.getConnectionBlock().isConnected()) {
			// The cached device list is invalidated before "$scan" so that the scan's results
			// replace it.
			qisIO.getConnectionBlock().connection.invalidateDeviceList();

			CmdStruct cmd = new CmdStruct();
			cmd.command = "$scan";
		    
		    qisIO.getConnectionBlock().connection.executeCommand(cmd);
		    statusBarScanningText.set("Scanning for Devices...");
		}
	}
	
	private void initButtons_update() {
		btnUpdate.setStyle("-fx-background-color: rgb( 22, 149, 195 )");
		btnUpdate.setTooltip(new Tooltip( "Update QPS" ));
		// handle the button in terms of mouse styles
		// TODO: make this part of QuarchUIButton
		btnUpdate.setOnMouseEntered( new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				btnUpdate.setStyle("-fx-background-color: rgb( 52, 179, 225 )");
			}
		});
		
		btnUpdate.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				btnUpdate.setStyle("-fx-background-color: rgb( 22, 149, 195 )");				
			}
		});
		
		// Blinking animation
		FadeTransition ft = new FadeTransition(Duration.millis(1000), imgUpdate);
	    ft.setFromValue(1.0);
	    ft.setToValue(0.2);
	    ft.setCycleCount(Timeline.INDEFINITE);
	    ft.setAutoReverse(true);
	    // The fade loops between full and 20% opacity every second for as long as the button
	    // exists.
	    ft.play();
		
		// the update button is kept hidden
		btnUpdate.setVisible( false );
	}

	private void initBoundsListeners()
	{
		tvDeviceView.widthProperty().addListener(new ChangeListener<Number>()
		{
			
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number oldVal, Number newVal)
			{
				// The description column takes whatever width the other two columns leave, minus
				// 2. For example, a 600 px table with 150 px and 120 px columns gives 328 px.
				double descWidth = newVal.doubleValue() - tcSerial.getWidth() - tcConnection.getWidth() -2;				
				tcDescription.setPrefWidth( descWidth ); 
				
			}
		});
		tvDeviceView.heightProperty().addListener(new ChangeListener<Number>()
		{
			
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number oldVal, Number newVal)
			{
				// we have the height of the scene so if we use the height of all the rows we can tell if we need a scrollbar
				
			}
		});
	}
	
	private void initMenus() {

		miOpenRecording.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				// let's make sure that the data are cleared
				ccsData.recording = null;
				// Call the archive load function.  If this returns true, one of the streams has been loaded from an archive
				boolean streamLoaded = ValdeTor.selectValdeTor( stage );
				
				if( streamLoaded )
				{
					// The window closes only when a stream was loaded. The connection type is then
					// marked ARCHIVE.
					qpsMainData.getCCSData().setConnectionType( TelroLorData.ConnectionType.ARCHIVE);
					closeStage();
				}
			}

		});

		miPreferences.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				PreferencesWindow prefsWin = new PreferencesWindow();
				prefsWin.show();		}
		});

		miAbout.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				AboutDialog aboutDlg = new AboutDialog( miAbout );				
				aboutDlg.show();
			}
		});

		miExit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				// The flag is set before the window closes so that whoever opened the window can
				// tell an exit from an ordinary close.
				ccsData.exitRequested = true;
				closeStage();
			}
		});	
		
	}
	
	private void closeStage()
	{
		// get a handle to the stage
	   Stage ourStage = (Stage) tvDeviceView.getScene().getWindow();
	    // do what you have to do
	   ourStage.close();
	}

	private void initTableView() {
        
        
        // create a label for the empty content of the table view
        // we default to saying "Scanning for Devices" unless the deviceRaw list is actually populated

        lblPlaceHolderText.setText( "Scanning for Devices" );
		tvDeviceView.setPlaceholder(lblPlaceHolderText);
		
		// custom row factory so that a double click on a row connects to that device
        tvDeviceView.setRowFactory(tv -> {
            TableRow<CommonConnectionTVEntry> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a double click on a row that holds an item connects.
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    CommonConnectionTVEntry rowData = row.getItem();
                    // we need to extract the deviceRaw name from the class entry, since it should have the description and deviceRaw serial in it
                    // TODO: this is specific to our usb connection, which is irritating.  We shouldn't be passing around
                    //		data via strings and having to pick them apart later
                    String deviceRaw = rowData.getDeviceSpecifier(null);
                    
                    boolean hasStream;
                    
                    // The connection type is compared case-insensitively. Only TCP entries that
                    // lack a stream flag are queried again.
                    if( rowData.getConnection().equalsIgnoreCase("TCP"))
                    {
                    	// TCP connection to a device that doesn't respond with Stream:Yes - force the issue!
                    	if( ! rowData.isHasStream() )
                    	{
                    		// have to query the device...
                    		hasStream = forceHasStreamQuery( deviceRaw );
                    	}
                    	else
                    	{
                    		// device seems to have Stream already (default case)
                    		hasStream = true;
                    	}
                    }
                    else
                    {
                    	// for USB etc just use what we have
                    	hasStream = rowData.isHasStream();
                    }
                    
                    // With no stream support, the connected device is left unchanged and an
                    // information alert is shown instead.
                    if( hasStream )
                    {
                    	TelroLorData ccsData = qpsMainData.getCCSData();
                    	ccsData.setConnectionType( TelroLorData.ConnectionType.DEVICE);
                    	
                    	Globals.chartWindowGardaNix.setConnectedDevice("");
                    	// Setting an empty name first makes the property change even when the same
                    	// device is chosen twice in a row, so the listener in initialize always
                    	// fires. That listener ignores the empty value.
                    	Globals.chartWindowGardaNix.setConnectedDevice( deviceRaw );
                    }
                    else
                    {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("Information");
                        alert.setHeaderText(null);
                        alert.setContentText("Device "+deviceRaw+" Does Not Support Streaming");
                        alert.showAndWait();
                    }
                    
                }
            });        
            return row; 
        });
        
        
		// set up lambda for serial number field
        tcSerial.setCellValueFactory( 
                new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>,
                                             ObservableValue<String>>()
                {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cellData)
					{
						SimpleStringProperty obvStr =  new SimpleStringProperty(cellData.getValue().getSerialNo());
						return (ObservableValue<String>)obvStr;
					};
                });
        
        // make a custom cell callback so that it displays as we want
        tcSerial.setCellFactory(new tcSerialCallback(""));
 
        tcDescription.setCellValueFactory( 
                new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>,
                                             ObservableValue<String>>()
                {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cellData)
					{
						SimpleStringProperty obvStr =  new SimpleStringProperty(cellData.getValue().getDescription());
						return (ObservableValue<String>)obvStr;
					};
                });
        
        // make a custom cell callback so that it displays as we want
        tcDescription.setCellFactory(new tcDescriptionCallback(""));

        tcConnection.setCellValueFactory( 
                new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions>,
                                             ObservableValue<ConnectionOptions>>()
                {
					@Override
					public ObservableValue<ConnectionOptions> call(
							TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions> param)
					{
						CommonConnectionTVEntry entry = param.getValue();
			            // Get the actual ConnectionOption value from the entry
						ConnectionOptions cellValue = ConnectionOptions.getByCode( entry.getConnection());
						return new SimpleObjectProperty(cellValue);
					};
            });
        
        // create an observable list of connection options and set it as the combo box on the connection options table entry
        conOptsList = FXCollections.observableArrayList( ConnectionOptions.values());
        // hook up the connection column with a combo box cell
        tcConnection.setCellFactory(new tcConnectionCallback( conOptsList ));

        tvDeviceView.getSelectionModel().selectedItemProperty().addListener( 
        	    (obs, oldSelection, newSelection) ->
        	    {
	                if (newSelection != null) {
	                    CommonConnectionTVEntry selectedEntry = newSelection;
	                    // update our connection options list with new settings
	                    this.setConOptionsList( FXCollections.observableArrayList( selectedEntry.getConOptsList()));
	                    tcConnection.setCellFactory(new tcConnectionCallback( this.getConOptionsList() ));
	                }
                }
        );        
        tcConnection.setOnEditCommit((TableColumn.CellEditEvent<CommonConnectionTVEntry, ConnectionOptions> event) -> {
            TablePosition<CommonConnectionTVEntry, ConnectionOptions> pos = event.getTablePosition();
            ConnectionOptions newValue = event.getNewValue();
            int row = pos.getRow();
            CommonConnectionTVEntry entry = event.getTableView().getItems().get(row);
            // Only the option's code is stored on the entry, and getByCode turns it back into an
            // option when the cell value is built.
            entry.setConnection(newValue.getCode());
        });

        tvDeviceView.setItems( tvEntryListObv );
	}
	
	// Returns true or false depending on whether the device returned an indication that it supports streaming mode
	private boolean forceHasStreamQuery( String deviceRaw )
	{
		boolean retVal = false;
		
		CmdStruct cmdForceIdentify = new CmdStruct();
		cmdForceIdentify.command = deviceRaw + " *idn?";
		// The *idn? query goes to the device before the list is fetched, so the list can reflect
		// what the device reports. The loop below reads cmdUpdateList.response straight after the
		// next call returns.
		qisIO.getConnectionBlock().connection.executeCommand( cmdForceIdentify );
		
		// then check the list
		CmdStruct cmdUpdateList = new CmdStruct();
		cmdUpdateList.command = "$list details";
		qisIO.getConnectionBlock().connection.executeCommand( cmdUpdateList );

		// Now cmdUpdateList has the updated list of devices, start seeking the one we want
		for (String str : cmdUpdateList.response)
		{
			// Only the first response line that contains deviceRaw is checked. With no matching
			// line the result stays false.
			if( str.contains(deviceRaw ) )
			{
				int pos = str.indexOf("Stream:Yes");
				// Requires "Stream:Yes" to appear after the start of the line. For a line like
				// "<device> ... Stream:Yes" the index is above 0, so the result is true.
				retVal = (pos > 0);
				break;
			}
		}
		
		return retVal;
	}
	
	// getter/setter for current connection options list that is available on combo box
	private ObservableList<ConnectionOptions>  getConOptionsList()
	{
		return conOptsList;
	}
	
	private void setConOptionsList( ObservableList<ConnectionOptions> conOps )
	{
		conOptsList = conOps;
	}

	public Button getUpdateButton() {
		return btnUpdate;
	}

	/**
	 * The stage, data and server must be set before the scan, because the scan and the listeners
	 * use them.
	 */
	public void initialise(Stage stage, QISIOServer qisIO, TelroLorData ccsData) {
		
		this.stage = stage;
		this.ccsData = ccsData;
		// If the shared data has no placeholder text yet, it takes the label's default. Otherwise
		// the label shows the text already stored there, so the text survives when the screen is
		// reopened.
		if( ccsData.getPlaceHolderText().isEmpty() )
		{
			ccsData.setPlaceHolderText( lblPlaceHolderText.getText());
		}
		else
		{
			lblPlaceHolderText.setText( ccsData.getPlaceHolderText() );
		}
		// The bind must come after the setText calls above, because JavaFX throws when a bound
		// property is set directly.
		lblPlaceHolderText.textProperty().bind( (ObservableValue<String>)ccsData.getPlaceholderTextProperty() );
		
		// resume device polling while the connection screen is shown
		this.qisIO = qisIO;
		// Polling must be running again here, because choosing a device paused it.
		qisIO.setPauseDevicePoll( false );
		
	    // The table is filled only through this list's change events, and the scan below is what
	    // triggers them.
	    oDeviceList = qisIO.oDeviceList;

		performDeviceScan();
		
        oDeviceList.addListener( new ListChangeListener<String>()
        {
            @Override
            public void onChanged( ListChangeListener.Change<? extends String> c )
            {
                DebugUtil.debugMsgln("deviceRaw list change " + c.toString() );
            
                // Removals are handled before additions in each change. A device that is replaced
                // in one change is therefore taken out before it is added back.
                while( c.next() )
                {
                    if( c.wasPermutated() )
                    {
                        for (int i = c.getFrom(); i < c.getTo(); ++i )
                        {
                        	
                        }
                    }
                    else if( c.wasUpdated() ) {
                        // no op?
                    } else {
                        // Remove the no longer present devices from the table view
                        for( String remitem : c.getRemoved() ) 
                        {
                        	// use CommonConnectionTVEntry class to parse through the device string
                        	CommonConnectionTVEntry cctve = new CommonConnectionTVEntry( remitem );
                        	// Strings that do not parse into a valid entry are skipped for removal
                        	// and for addition alike.
                        	if( cctve.isValid() == false) continue; // not a good item
                        	
                            // idx counts the rows passed. It is used only when found is true, and
                            // it then points at the matching row.
                            int idx = 0;
                            boolean found = false;
                        	// see if there's an existing device
                        	for (CommonConnectionTVEntry fromList : tvEntryListObv )
                        	{	
                            	if( cctve.equals( fromList ))
                        		{
                        			found = true;
                        			// we're done
                        			break;
                        		}
                            	idx++;
                        	}
                            // if we couldn't find an entry in the TV list, we've got a mismatch - ignore the request for now
                            // we can eventually throw some exception data - perhaps a message to the user?
                            if( found )
                            {
                            	// removeConOption returns true when the entry has no connection
                            	// options left. Only then is the whole row dropped.
                            	boolean finalDeviceEntry = tvEntryListObv.get(idx).removeConOption( cctve.getConnection() );
                            	if( finalDeviceEntry )
                            	{
                            		// no connection options were left in this tableview entry, so we can remove it
                            		tvEntryListObv.remove(idx);
                            	}
                            		
                            }
                        }
                        // Add the new serial numbers to the connection options
                        for( String additem : c.getAddedSubList() ) 
                        {
                        	// use CommonConnectionTVEntry class to parse through the device string
                        	CommonConnectionTVEntry cctve = new CommonConnectionTVEntry( additem );
                        	if( cctve.isValid() == false) continue; // not a good item

                        	if( cctve.getConnection().equals("usb")) 
                        	{
                        		// try to strip out serial numbers that aren't displaying properly?  Maybe bad USB connections
                        	}	
                        	// Let's see if there's an existing device entry in the TableView
                            int idx = 0;
                            boolean found = false;
                        	// see if there's an existing device
                        	for (CommonConnectionTVEntry fromList : tvEntryListObv )
                        	{	

                        		if( cctve.equals( fromList ))
                        		{
                        			found = true;
                        			// we're done
                        			break;
                        		}
                            	idx++;
                        	}
                        	// Matching entries are merged, so one row can hold several connection
                        	// options for the same device.
                        	if(! found )
                        	{
                        		// didn't find an existing device entry, so add the new one as a fresh one
                        		tvEntryListObv.add(cctve);
                        	}
                        	else
                        	{
                        		// found an existing device entry, so now add this entry as an extra connection option
                        		tvEntryListObv.get(idx).addConOption(cctve);
                        	}
                        }
                    }
                }
            }            
        });
	}

	
	// table cell renderer class
	/*
	 * Each cell shows a ComboBox of the connection options for its device.
	 * Choosing an option stores its code on the row's entry, and pressing the
	 * ComboBox reloads the options available for that entry.
	 */
	class tcConnectionCallback implements
		Callback<TableColumn<CommonConnectionTVEntry, ConnectionOptions>, TableCell<CommonConnectionTVEntry, ConnectionOptions>> {
		private ObservableList<ConnectionOptions> connOptions;

		public tcConnectionCallback(ObservableList<ConnectionOptions> connOptions) {
			this.connOptions = connOptions;
		}

		@Override
		public TableCell<CommonConnectionTVEntry, ConnectionOptions>
			call( TableColumn<CommonConnectionTVEntry, ConnectionOptions> param) {
			// create a new ComboBox (for each cell)
			ComboBox<ConnectionOptions> combo = new ComboBox<>();
			// Populate the drop down with the connection options
			combo.getItems().addAll(connOptions);
			// updateItem overwrites this first selection with the row's value whenever the cell
			// shows an item.
			combo.getSelectionModel().selectFirst();
			
			// create a new TableCell, and add it to the new ComboBox above
			TableCell<CommonConnectionTVEntry, ConnectionOptions> cell = new TableCell<CommonConnectionTVEntry, ConnectionOptions>() {
				@Override
				protected void updateItem(ConnectionOptions cOptions, boolean empty) {
					super.updateItem(cOptions, empty);

					if (empty) {
						setGraphic(null);
					} else {
						// in turn set the combo box on the cell
						combo.setValue( cOptions );
						setGraphic(combo);
					}
				}
			};
			cell.setStyle("-fx-alignment: CENTER;");
			combo.setOnAction(e  -> {
				// The row is looked up by the cell's current index when the event fires, because a
				// cell can be reused for another row.
				CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get(cell.getIndex());
                ConnectionOptions selectedItem = combo.getSelectionModel().getSelectedItem();
                // we get here if user has selected a certain option in the combo box, and it's gone back up
                if( selectedItem != null )
                {
		            cellEntry.setConnection( selectedItem.getCode() );
                }
	        });
			// Pressing the combo reloads the choices from this row's own entry. The old selection
			// is kept only if that entry still offers it.
			combo.setOnMousePressed(e ->{
				ConnectionOptions selectedItem = combo.getSelectionModel().getSelectedItem();

				CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get(cell.getIndex());
				setConOptionsList( FXCollections.observableArrayList( cellEntry.getConOptsList() ));
				combo.getItems().clear();
				combo.getItems().addAll( getConOptionsList() );

				// only select item if it's something actually in the list
				if( selectedItem != null && cellEntry.getConOptsList().contains(selectedItem) )
				{
					combo.getSelectionModel().select( selectedItem );
				}

			});
			return cell;
		}
	}

	// table cell renderer class
	class tcDescriptionCallback implements
		Callback<TableColumn<CommonConnectionTVEntry, String>, TableCell<CommonConnectionTVEntry, String>> {
		private String cellDescription;

		public tcDescriptionCallback(String text ) {
			cellDescription = text;
		}

		public TableCell<CommonConnectionTVEntry, String>
			call( TableColumn<CommonConnectionTVEntry, String> param) {

			// create a new label to be shown inside of the tablecell
			final Label cellLabel = new Label(cellDescription);

			// create a new TableCell that shows the label above
			TableCell<CommonConnectionTVEntry, String> cell = new TableCell<CommonConnectionTVEntry, String>() {
				@Override
				protected void updateItem(String cellText, boolean empty) {
					super.updateItem(cellText, empty);

					if (empty) {
						setGraphic(null);
					} else {
						// in turn set the fixed label on the cell
						cellLabel.setText(cellText);
						setGraphic(cellLabel);
					}
				}
			};
			cell.setStyle("-fx-alignment: CENTER-LEFT;");
			return cell;
		}
	}

	// table cell renderer class
	class tcSerialCallback implements
		Callback<TableColumn<CommonConnectionTVEntry, String>, TableCell<CommonConnectionTVEntry, String>> {
		private String cellSerial;

		public tcSerialCallback(String text ) {
			this.cellSerial = text;
		}

		public TableCell<CommonConnectionTVEntry, String>
			call( TableColumn<CommonConnectionTVEntry, String> param) {

			// create a new label to be shown inside of the tablecell
			final Label cellLabel = new Label( cellSerial );

			// create a new TableCell that shows the label above
			TableCell<CommonConnectionTVEntry, String> cell = new TableCell<CommonConnectionTVEntry, String>() {
				@Override
				protected void updateItem(String cellText, boolean empty) {
					super.updateItem(cellText, empty);

					if (empty) {
						setGraphic(null);
					} else {
						// in turn set the fixed label on the cell
						cellLabel.setText(cellText);
						setGraphic(cellLabel);
					}
				}
			};
			cell.setStyle("-fx-alignment: CENTER-LEFT;");
	
			return cell;
		}
	}
}
