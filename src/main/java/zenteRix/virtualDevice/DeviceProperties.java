/*
 * Holds one snapshot of a device's polled state: the self-test reply and its full response lines,
 * whether the connection is still valid, and an interrupt string made of comma-separated tokens.
 * The poller builds a new instance for each event and hands it to listeners. The contains helpers
 * split the interrupt string on every call and match whole tokens exactly, so case and surrounding
 * spaces matter.
 */
package zenteRix.virtualDevice;

import java.util.Arrays;
import java.util.List;

 public class DeviceProperties
 {
   protected String interruptState;
   protected String testState;
   protected List<String> testStateResponse;
   protected boolean isValidConnection;

   /**
    * Default snapshot has an empty interrupt string, test state OK and a valid connection; the
    * response list stays null until set.
    */
   public DeviceProperties()
   {
     interruptState = "";
     testState = "OK";
     isValidConnection = true;
   }

   /**
    * Unlike the no-argument constructor, this leaves the test state and its response list null.
    */
   public DeviceProperties(String interruptState)
   {
     this.interruptState = interruptState;
     isValidConnection = true;
   }

   public String getTestState()
   {
     return this.testState;
   }

   public void setTestState(String testState)
   {
     this.testState = testState;
   }

   public List<String> getTestStateResponse()
   {
     return testStateResponse;
   }

   public void setTestStateResponse(List<String> testStateResponse)
   {
     this.testStateResponse = testStateResponse;
   }

   public String getInterruptState()
   {
     return interruptState;
   }

   public void setInterruptState(String interruptState)
   {
     this.interruptState = interruptState;
   }

   /**
    * Splits on each comma without trimming. An empty interrupt string gives one empty token, so
    * NONE, FIX_CHANGE and COMPLETE are all reported absent for it.
    */
   public String[] interruptStateTokens()
   {
     String[] interruptStateTokens = interruptState.split(",");
     return interruptStateTokens;
   }

   public boolean interruptStateContains(String state)
   { 
     return Arrays.asList(interruptStateTokens()).contains(state);
   }

   public boolean interruptStateContainsNONE()
   { 
     return Arrays.asList(interruptStateTokens()).contains("NONE");
   }

   public boolean interruptStateContainsFIX_CHANGE()
   {
     return Arrays.asList(interruptStateTokens()).contains("FIX_CHANGE");
   }
   
   public boolean interruptStateContainsCOMPLETE()
   {
     return Arrays.asList(interruptStateTokens()).contains("COMPLETE");
   }

   
   public boolean getIsValidConnection()
   {
	   return isValidConnection;
   }
   
   public void setIsValidConnection(boolean isValidConnection)
   {
	   this.isValidConnection = isValidConnection;
   }
 }
