/*
 * Polls one virtual device for its self-test and interrupt state and turns the replies into
 * events, sending DeviceProperties to device listeners and FixtureProperties to fixture listeners.
 * Construction registers an inner handler on the device connection's own DeviceDataPoll, which
 * then calls executePoll; each call sends *tst?, waits, then sends run:int?. The handler keeps the
 * last interrupt string and a flag for whether the connection was last seen as invalid. As a
 * result, a validity change fires only once, and interrupt events are held back until the
 * connection is valid again. stop() halts the device poll, and start() registers a fresh handler
 * only after a stop.
 */
package zenteRix.virtualDevice;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructUtilities;

import norroRen.DataPollEntry;
import norroRen.DeviceCommandInterface;
import norroRen.DeviceDataPoll;

import fixtures.FixtureProperties;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import src.com.quarch.utils.listeners.QChangeHandler;
import src.com.quarch.utils.listeners.QChangeListener;

 public class DeviceStatePoller
 {

   /**
    * The device connection's own poller; init() adds this class's entry to it and stop() halts it.
    */
   private DeviceDataPoll devDataPoll;
   private DataPollEntry deviceDataPollerHandler;
   private DeviceDataPoller deviceDataPoller;
   private VirtualDevice virtualDevice;
   private QChangeHandler<DeviceProperties> deviceRegisteredListeners;
   private QChangeHandler<FixtureProperties> fixtureRegisteredListeners;
   /**
    * Set by init() and cleared by stop(), so that start() registers a new entry only when none is
    * running.
    */
   private boolean pollRunning = false;

   public DeviceStatePoller(VirtualDevice virtualDevice)
   {
     this.virtualDevice = virtualDevice;
     this.deviceRegisteredListeners = new QChangeHandler<DeviceProperties>();
     this.fixtureRegisteredListeners = new QChangeHandler<FixtureProperties>();

     init();
   }

   /*******************************************************************************************/
   // Device State Poller
   /*******************************************************************************************/
   private void init()
   {
     devDataPoll = virtualDevice.getDeviceConnection().getDeviceDataPoll(); // each device has its own data poller
     
     // Setup interface to valid data poller
     deviceDataPoller = new DeviceDataPoller(virtualDevice);
     deviceDataPollerHandler = new DataPollEntry(deviceDataPoller, true, devDataPoll);  // the DDP handler executes commands when notified by the DDPH
     devDataPoll.addAsDataPoll(deviceDataPollerHandler); // Add data poll to poller
     pollRunning = true;
   }

   public void addDevicePropertiesListener(QChangeListener<DeviceProperties> cl)
   {
     deviceRegisteredListeners.addListener(cl);
   }
   
   public void addDeviceFixturePropertiesListener(QChangeListener<FixtureProperties> cl)
   {
     fixtureRegisteredListeners.addListener(cl);
   }

   /**
    * Re-running init() creates a new handler, so its invalid-connection flag and stored interrupt
    * state start over. Listeners added earlier are kept because they live on this outer object.
    */
   public void start()
   {
     if (!pollRunning)
       init();
   }

   /**
    * Stops the whole device poll, not only this entry, and then clears the flag so a later start()
    * registers again.
    */
   public void stop()
   {
     devDataPoll.stop(); // same as virtualDevice.getDeviceConnection().getDeviceDataPoll().stop()
     pollRunning = false;
   }

   //Data Poll handler Interface
   class DeviceDataPoller implements DataPollEntry.DataPollEntryHandler
   {
     private IntegerProperty guiUpdateCompleteProperty;
     private VirtualDevice virtualDevice;
     /**
      * Last interrupt reply. It is set to empty when run:int? fails, and left unchanged while the
      * connection is flagged invalid.
      */
     private AtomicReference<String> interruptState;
	 /**
	  * Carries validity across polls so that listeners hear of each change between valid and
	  * invalid only once.
	  */
	 private boolean deviceInvalidOrNoLongerValid = false;

     public DeviceDataPoller(VirtualDevice virtualDevice)
     {
       this.guiUpdateCompleteProperty = new SimpleIntegerProperty();
       this.interruptState = new AtomicReference<String>();
       this.virtualDevice = virtualDevice;
     }

	 // Executes commands to tell the device to do stuff
     @Override
     public void executePoll(DeviceCommandInterface deviceCommandInterface)
     {
		 
       //Get some data based on the state of the device.
       CmdStruct cmd_tst = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("*tst?"));

       deviceCommandInterface.executeCommand(cmd_tst); // Sends the command and adds the response into cmd_tst

       // This first snapshot is fired on every poll, whatever run:int? returns afterwards.
       DeviceProperties deviceProperties_tst = new DeviceProperties();

       // An empty reply leaves the test state empty, so the check below finds no invalid text and
       // the connection is reported valid.
       String testState = "";
       if (!cmd_tst.response.isEmpty())
         testState = cmd_tst.response.get(0);

       deviceProperties_tst.setTestState(testState);
       deviceProperties_tst.setTestStateResponse(cmd_tst.response);	
       
       if(testState.contains("Invalid or No Longer Valid"))
       {
    	   deviceProperties_tst.setIsValidConnection(false);
       }
       else
       {
    	   deviceProperties_tst.setIsValidConnection(true);
       }
       
       deviceRegisteredListeners.fire(deviceProperties_tst);

       try
       {
         // Waits 100 ms between the two queries. An interrupt during the wait is printed and the
         // poll continues.
         Thread.sleep(100);  
       }
       catch (InterruptedException e1)
       {
         e1.printStackTrace();
       }

       CmdStruct cmd_int = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("run:int?"));

       deviceCommandInterface.executeCommand(cmd_int);

       // run:int? must give a two-line success reply. Otherwise the stored interrupt state is
       // cleared, the validity flag is left as it was, and no further events fire this cycle.
       boolean ok = DataPollEntry.DataPollEntryHandler.isTwoLineResponseSuccess(cmd_int);
       if (ok == false)
       {
         // No usable interrupt state
         interruptState.set("");
         return;
       }

       String res = cmd_int.response.get(0); // Interrupt state, eg if it is in the Invalid Or No Longer Valid Connection state
       
       boolean isInvalid = false;
       
       if(res.contains("Invalid or No Longer Valid"))
       {
    	   isInvalid = true;
       }
       else
       {
    	   isInvalid = false;
       }

       //A state change on invalid connections
       if(isInvalid != deviceInvalidOrNoLongerValid)
       {
    	   // Example: with the flag false and a reply containing the invalid text, the flag
    	   // becomes true, one valid=false event goes to each listener set, and the poll ends.
    	   // Later polls return early below until a reply without that text flips the flag back
    	   // and fires valid=true.
    	   deviceInvalidOrNoLongerValid = isInvalid;	
    	   DeviceProperties deviceProperties = new DeviceProperties();

    	   deviceProperties.setTestState(testState);
    	   deviceProperties.setTestStateResponse(cmd_tst.response);	
    	   deviceProperties.setIsValidConnection(!isInvalid);
    	   deviceRegisteredListeners.fire(deviceProperties);
    	   
    	   // This fixture event carries only the connection validity, with no interrupt string.
    	   FixtureProperties fp = new FixtureProperties(virtualDevice);
    	   
    	   fp.setIsValidConnection(!isInvalid);
    	   fixtureRegisteredListeners.fire(fp);
    	   return;
       }
       
       //swallow any other state until fixed
       if(deviceInvalidOrNoLongerValid)
    	   return;
      
       // Reached only when validity is unchanged and the connection is valid.
       interruptState.set(cmd_int.response.get(0));

       //An interrupt has been configured.
       String[] interruptStateTokens = interruptState.get().split(",");
       // Tokens are upper-cased only for the NONE and FIX_CHANGE checks; listeners receive the
       // reply as the device sent it.
       for (int i = 0; i < interruptStateTokens.length; i++)
         interruptStateTokens[i] = interruptStateTokens[i].toUpperCase();

       // Only the first token is compared with NONE. For example, "none,fix_change" fires nothing,
       // while "FIX_CHANGE" fires a device event and then a fixture query.
       if (!interruptStateTokens[0].equals("NONE"))
       {
         DeviceProperties deviceProperties = new DeviceProperties();


         deviceProperties.setTestState(testState);
         deviceProperties.setTestStateResponse(cmd_tst.response);	
         // An interrupt is present...
         deviceProperties.setInterruptState(interruptState.get());

         deviceRegisteredListeners.fire(deviceProperties);

         
         // A fixture config interrupt is available.
         if (Arrays.asList(interruptStateTokens).contains("FIX_CHANGE"))
         { 
           // If fixture configuration has changed
           
           //Need to fire separate event for fixture connections.
           
           if (virtualDevice.getIdentity().isPPM())
           {
             //PPM
             CmdStruct cmd1 = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("conf:out:mode?"));
             deviceCommandInterface.executeCommand(cmd1);
  			// In the PPM branch, a FAIL reply to the mode query ends the poll with no fixture
  			// event.
  			boolean fail = CmdStructUtilities.isTwoLineResponseFAIL(cmd1.response);
  			if(fail)
  			   return;
  			String response = cmd1.response.get(0);
  			// Exact match. A DISABLED output mode is reported as an invalid fixture connection
  			// carrying the interrupt string; any other mode passes the interrupt string and the
  			// full run:int? response.
  			if(response.equals("DISABLED"))
  			{
  		           FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice);
  			  	   fixtureProperties.setIsValidConnection(false);
  			  	   fixtureProperties.setInterruptStates(interruptState.get());
  			       fixtureRegisteredListeners.fire(fixtureProperties);
  			}
  			else
  			{
  	           FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice, interruptState.get(), cmd_int.response);
  	           fixtureRegisteredListeners.fire(fixtureProperties);
  			}
          } 
           else
           {
             //
             //FULL Q
             //
             CmdStruct cmd1 = new CmdStruct(virtualDevice.getDeviceConnection().makeDeviceCmdString("fix:idn?"));
             deviceCommandInterface.executeCommand(cmd1);

             // Unlike the PPM branch, a FAIL reply here still fires a fixture event, marked
             // invalid.
             boolean fail = CmdStructUtilities.isTwoLineResponseFAIL(cmd1.response);
             if (fail)           // If fix:idn? returns FAIL
             { 
               // Set the fixture properties to represent the no-response state
               FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice);
    	       fixtureProperties.setIsValidConnection(false);
    	       fixtureProperties.setInterruptStates(interruptState.get());
    	       fixtureRegisteredListeners.fire(fixtureProperties);
           }
           else
           {
               // The fixture properties get the run:int? response, not the fix:idn? reply.
               FixtureProperties fixtureProperties = new FixtureProperties(virtualDevice, interruptState.get(), cmd_int.response);
               fixtureRegisteredListeners.fire(fixtureProperties);
            }
         }
        }
      }
    }

    /**
     * Hands the completion property to guiUpdateComplete; executePoll itself never touches that
     * property.
     */
    @Override
    public void executeGUIUpdate()
    {
      guiUpdateComplete(guiUpdateCompleteProperty);
    }

    @Override
    public IntegerProperty getGUIUpdateCompleteProperty()
    {
      return guiUpdateCompleteProperty;
    }
  }
}
