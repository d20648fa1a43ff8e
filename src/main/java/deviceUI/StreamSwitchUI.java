/*
 * View for stream start and stop controls: an HBox, a start/stop button, an image and a status
 * text field, all injected by FXML. Both addToContainer methods have empty bodies, so adding the
 * view to a pane or toolbar does nothing.
 */
package deviceUI;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class StreamSwitchUI implements UIBaseIF
	{
    @FXML
    private HBox hboxStreamingControls;
    @FXML
    private Button btnStreamStartStop;
    @FXML
    private ImageView StartStream;
    @FXML
    private TextField tfStreamingStatus;

    
    @Override
	public void addToContainer(Pane container)
		{
		
		}


	@Override
	public void addToContainer(ToolBar toolBar)
		{
		
		}
	
	}
