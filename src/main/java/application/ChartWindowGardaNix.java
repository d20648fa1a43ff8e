/*
 * Keeps a chart window's recording and streaming state without JavaFX controls or a chart, for use
 * where no display exists. It holds a start/stop button and a status text field from gardaNix,
 * which send updates through a shared GUI update queue. It also holds an observable stream source
 * and a connected device string that it splits into a type part and a user part. createDataView
 * waits for the stream source to become valid before it makes a view. A one-count latch lets other
 * threads wait until GUI initialisation is marked complete. The controls are built while the queue
 * is still null, so setGuiUpdateQueue has to be called before they can post updates.
 */
package application;

import gardaNix.gardaNixBase;
import gardaNix.gardaNixButton;
import gardaNix.gardaNixTextField;
import gardaNix.gardaNixThreadUpdateCall;

import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/*
    Provide a limited non-javafx and non-chart implementation of stream recording and playback
    To use - create, connect to a datasoruce to create a streamsourceview,
    simulate start/stop and state



 */

public class ChartWindowGardaNix {

    private gardaNixButton btnStartStop;
    private gardaNixTextField tfStreamingStatus;


    /**
     * This stays null until setGuiUpdateQueue is called.
     */
    private ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQueue;
    /**
     * Every control in this list is pointed at the new queue each time setGuiUpdateQueue runs.
     */
    private List<gardaNixBase> controlList = new ArrayList<gardaNixBase>();

    private ObjectProperty<StreamSource> streamSourceProperty = new SimpleObjectProperty<StreamSource>();
    private StringProperty connectedDeviceProperty = new SimpleStringProperty();

    private String recordingPath = "";
    private String recordingName = "";
    private boolean externalStreamStart = false;
    /**
     * This is atomic so that one thread can raise the flag and another can read it.
     */
    public AtomicBoolean refreshNeeded = new AtomicBoolean(false);

    /**
     * The count of one means a single setGuiInitialiseComplete call releases every waiting thread.
     */
    private CountDownLatch guiInitialiseCompleteLatch = new CountDownLatch(1);

    public ChartWindowGardaNix() {
        // createControls replaces this null with a new button straight away.
        setBtnStartStop(null);
        createControls();
    }

    private void createControls() {
        setBtnStartStop(new gardaNixButton(getGuiUpdateQueue()));
        setTfStreamingStatus(new gardaNixTextField(getGuiUpdateQueue()));

        controlList.add(btnStartStop);
        controlList.add(tfStreamingStatus);
    }


    public ObjectProperty<StreamSource> getStreamSourceProperty() {
        return streamSourceProperty;
    }

    public void setRefreshNeeded() {
        refreshNeeded.set(true);
    }

    public gardaNixButton getBtnStartStop() {
        return btnStartStop;
    }

    private void setBtnStartStop(gardaNixButton bntStartStop) {
        this.btnStartStop = bntStartStop;
    }

    public gardaNixTextField getTfStreamingStatus() {
        return  tfStreamingStatus;
    }

    private void setTfStreamingStatus(gardaNixTextField tfStreamingStatus) {
        this.tfStreamingStatus = tfStreamingStatus;
    }

    public ConcurrentLinkedQueue<gardaNixThreadUpdateCall> getGuiUpdateQueue() {
        return guiUpdateQueue;
    }

    /**
     * The queue is swapped, then given to every registered control, so their later updates go to
     * the new queue.
     */
    public void setGuiUpdateQueue(ConcurrentLinkedQueue<gardaNixThreadUpdateCall> guiUpdateQueue) {
        if(this.guiUpdateQueue != null){
        }

        this.guiUpdateQueue = guiUpdateQueue;
        for(gardaNixBase c : controlList){
            c.setGuiUpdateQueue(this.guiUpdateQueue);
        }

    }






    // create a streamsourceview to enable access to a recording or as a one shot state
    public StreamSourceView createDataView() {
        StreamSourceView retVal = null;
        // There are 20 tries with a 100 ms sleep each, so the wait is about two seconds at most.
        // The loop ends early once the source reports that it is valid.
        int timeout = 20;
        boolean proceed = false;
        while(!proceed && timeout-->0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // If the sleep is interrupted, the trace is printed and the loop goes on with its
                // next try.
                e.printStackTrace();
            }
            if(getStreamSource() != null)
                proceed = getStreamSource().isValid();
        }

        // The source is read again after the wait. The result is null if there is no source or it
        // is still invalid.
        if(getStreamSource() != null) {
            if (getStreamSource().isValid()) {
                // Basic case, we have connection to a valid device which is supplying us with data
                retVal = getStreamSource().createView(0);
            }
        }
        return retVal;
    }


    /**
     * Stream Source attached to the control / window
     * This will take the data that we have
     */
    public StreamSource getStreamSource() {return streamSourceProperty.get();} ;

    public void setStreamSource(StreamSource streamSource) {
        streamSourceProperty.set(streamSource);

    }


    public String getConnectedDevice() {return connectedDeviceProperty.get();} ;

    // verbose device format with leading type or blank string for none
    private boolean nullDevice = true;
    private boolean validDevice = false;
    /**
     * connectedDevice must not be null. An empty string marks a null device and skips decoding, so
     * the user string and the valid flag keep their earlier values.
     */
    public void setConnectedDevice(String connectedDevice) {
        if(!connectedDevice.isEmpty()) {
            decodeDeviceString(connectedDevice);
            setNullDevice(false);
        }
        else {
            setNullDevice(true);
        }
        connectedDeviceProperty.set(connectedDevice);
    }

    /**
     * The string is split on "::" and accepted only if there are exactly two parts. For example,
     * "type::Sensor A" gives the user string "Sensor A" and counts as valid. "a::b::c" has three
     * parts and is invalid. "type::" has its trailing empty part dropped by split, which leaves
     * one part, so it is invalid.
     */
    private void decodeDeviceString(String connectedDevice) {
        setRawDeviceString(connectedDevice);
        //break into it's components so that we can split between the identifier type and the user component
        // split on ::
        String[] sa = connectedDevice.split("::");
        if(sa.length == 2){
            setUserDeviceString(sa[1]);
            setValidDevice(true);
        }
        else {
            setUserDeviceString("Bad Device String Format");
            setValidDevice(false);
        }
    }

    /**
     * Applies the same two-part rule as decodeDeviceString but changes no state.
     */
    public boolean isValidDeviceString(String deviceString) {
        // split on ::
        String[] sa = deviceString.split("::");
        if(sa.length == 2){
            return true;
        }
        else {
            return false;
        }
    }



    public StringProperty getConnectedDeviceProperty() {
        return connectedDeviceProperty;
    }

    public void setConnectedDeviceProperty(StringProperty connectedDeviceProperty) {
        this.connectedDeviceProperty = connectedDeviceProperty;
    }

    private String userDeviceString;
    public String getUserDeviceString() {
        return userDeviceString;
    }
    public void setUserDeviceString(String userDeviceString) {
        this.userDeviceString = userDeviceString;
    }


    private String rawDeviceString;
    public String getRawDeviceString() {
        return rawDeviceString;
    }

    public void setRawDeviceString(String rawDeviceString) {
        this.rawDeviceString = rawDeviceString;
    }

    public boolean isNullDevice() {
        return nullDevice;
    }

    private void setNullDevice(boolean nullDevice) {
        this.nullDevice = nullDevice;
    }

    public boolean isValidDevice() {
        return validDevice;
    }

    private void setValidDevice(boolean validDevice) {
        this.validDevice = validDevice;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    public void setRecordingPath(String recordingPath) {
        this.recordingPath = recordingPath;
    }


    public String getRecordingName() {
        return recordingName;
    }

    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    public boolean isExternalStreamStart() {
        return externalStreamStart;
    }

    public void setExternalStreamStart(boolean externalStreamStart) {
        this.externalStreamStart = externalStreamStart;
    }



    /**
     * This turns true once the count reaches zero. Any later countDown calls have no effect.
     */
    public boolean isGuiInitialiseComplete(){
        return guiInitialiseCompleteLatch.getCount() == 0;
    }

    public void setGuiInitialiseComplete(){
        guiInitialiseCompleteLatch.countDown();
    }

    /**
     * A caller that keeps this latch will not see the new latch that a later
     * resetGuiInitialiseComplete creates.
     */
    public CountDownLatch getGuiInitialiseCompleteLatch(){
        return guiInitialiseCompleteLatch;
    }

    /**
     * The latch is replaced only after it has been released. An unreleased latch is left alone, so
     * threads waiting on it are not stranded.
     */
    public void resetGuiInitialiseComplete(){
        if(isGuiInitialiseComplete()){
            guiInitialiseCompleteLatch = new CountDownLatch(1);
        }
    }

}
