package IO;

import RenlaTra.CmdStruct;

import norroRen.DeviceCommandInterface;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Implements DeviceCommandInterface by reporting failures as text lines in cmd.response rather
 * than by throwing.
 */
public class QISIOServer implements DeviceCommandInterface {
	/**
	 * Default port used when a connection string gives none, and the port probed to detect a local
	 * QIS.
	 */
	public static int tcpPort = 9722;
	
	//========================================================================
	// This class contains the connection block (info of current QIS server). 
	// It polls the current server check connection status and force a device
	// list update periodically (every 1 seconds).The device list of the current 
	// server is stored here and can be accessed. Functions to send command to 
	// the server and query the QIS connection status are provided. The current
	// connection block can be accessed via getConnectionBlock().
	public QISIOServer() {
		// Each instance starts its own poll thread, named QPoll-N, which runs until close() sets
		// terminatePoll.
		createPoll();
	}
	
	private volatile QISServerConnectionBlock connectionBlock = null;
	
	public final ObservableList<String> oDeviceList = FXCollections.observableArrayList(); 	

	//Used to suppress the device monitor when needed 
	private volatile boolean pauseDevicePoll = false;
	
	//Used by the poll thread to terminate
	volatile boolean terminatePoll = false;
	//Used for naming the QPoll thread
	private static int threadNumber = 0;
	
	//Consumers will provide futures to this queue, polling thread will notify them when the connection
	//to the server has succeeded or failed.
	private final Queue<CompletableFuture<Boolean>> connectionTriggers = new ConcurrentLinkedQueue<>();
	
	//Code to create a polling thread to retry connection and force device list update.
	private void createPoll() {
		// Each pass sleeps first, so the first reconnect attempt happens about one second after
		// construction.
		Thread pollThread = new Thread(() -> {
			while(terminatePoll != true) {
				try {
					Thread.sleep(1000);
					if(getConnectionBlock() != null) {
						//FIXME What happens if we have bad server config, should we retry or not?
						if(getConnectionBlock().isConnected() == false) {
							// Retried on every pass while disconnected, so an unreachable server
							// is retried once a second.
							getConnectionBlock().connection.connect();
						}
						//Attempt to notify any consumers that the connection is established
						if(getConnectionBlock().isServerFound() && !connectionTriggers.isEmpty()) {
							// Waiters are released only once the server answered $help, which is
							// stricter than the isConnected check in getConnectedFuture.
							CompletableFuture<Boolean> future = connectionTriggers.poll();
							while(future != null) {
								future.complete(true);
								future = connectionTriggers.poll();
							}
						}
					}
					
					if(isPauseDevicePoll() == false && getConnectionBlock() != null) {
						if (refreshDeviceList()) {
							// ObservableList changes are made on the JavaFX application thread
							// because UI bindings observe this list.
							Platform.runLater(() -> {
								oDeviceList.clear();
								oDeviceList.addAll(getConnectionBlock().connection.deviceList);
							});
						}
					}
				} catch (InterruptedException e) {
					// An interrupt does not stop the loop; only terminatePoll does.
					e.printStackTrace();
				}
			}
			//Terminate any consumers that are still waiting on the connection to be established
			if(!connectionTriggers.isEmpty()) {
				// Waiters still queued at shutdown are completed with false so none of them block
				// forever.
				CompletableFuture<Boolean> future = connectionTriggers.poll();
				while(future != null) {
					future.complete(false);
					future = connectionTriggers.poll();
				}
			}
		}, "QPoll-" + threadNumber++);
		
		pollThread.start();
	}
	
	public CompletableFuture<Boolean> getConnectedFuture() {
		QISServerConnectionBlock currentConnection = getConnectionBlock();
		//Return a completed future if we are already connected to the server
		if(currentConnection != null && currentConnection.isConnected()) {
			return CompletableFuture.completedFuture(true);
		} else {
			//Otherwise add a new future to the queue which the poll thread completes with true
			//once the server is found, or with false when the thread is shutting down.
			CompletableFuture<Boolean> future = new CompletableFuture<>();
			connectionTriggers.offer(future);
			return future;
		}
	}
	
	//Close is called when the main application closes, do not attempt to continue polling the device
	//or reopen connections after this method is called
	public void close() {
		// The poll thread notices this after its current sleep and pass, so it may run up to about
		// one more second.
		terminatePoll = true;
		QISServerConnectionBlock currentConnection = getConnectionBlock();
		if(currentConnection != null && currentConnection.connection != null) {
			currentConnection.connection.forceClose();
		}
	}
	
	//Send a command to the server which returns connected devices (list details)
	public boolean refreshDeviceList() {
		boolean retVal = false;
		
		// Requires a connection block to be set; the poll thread checks for null before calling.
		if(getConnectionBlock().isConnected()) {
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$list details";
			getConnectionBlock().connection.executeCommand(cmd);
			// An empty reply is taken as no devices, and is reported as a change so the UI list is
			// cleared.
			if(cmd.response.isEmpty() == false) {
				retVal = getConnectionBlock().connection.responseToDeviceList(cmd.response);
			} else {
				getConnectionBlock().connection.clearDeviceList();
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	public void invalidateDeviceList() {
		getConnectionBlock().connection.invalidateDeviceList();
	}
	
	//Asks the connected QIS server to shut down
	public boolean shutdownQIS() {
		boolean retVal = false;
		
		if(getConnectionBlock().isConnected()) {
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$shutdown";
			getConnectionBlock().connection.executeCommand(cmd);
			// Any reply at all counts as the shutdown being accepted.
			if(cmd.response.isEmpty() == false) {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	//QISServerConnectionBlock will contain connection info of the specific
	//server we're attempting
	public void connect(QISServerConnectionBlock connectionBlock) {
		//Only connect if connection is valid and not already established 
		if(connectionBlock.isValid() && connectionBlock.isConnected() == false) {
			// The block lowercases the protocol when parsing, so "TCP::" also reaches this branch.
			if(connectionBlock.protocolStr.equals("tcp")){
				//Do not connect to localhost when no local QIS is holding the port
				connectionBlock.connection = new TCPConnectionNIO(this);
				// A bindable local port means no QIS is listening. The connection object stays
				// assigned, so the poll thread keeps retrying it every second.
				if(connectionBlock.isLocalHost() && connectionBlock.connection.isLocalQISPortAvailable()) {
					return;
				}
				connectionBlock.connection.connect();
				
				//Update the device list upon connection
				refreshDeviceList();
			} else if(connectionBlock.protocolStr.equals("rest")){
				//rest server communication can be added here
				connectREST();
			}
		}
	}
	
	//Return true if we have an active connection block and it is valid
	public boolean isConnected() {
		boolean retVal = false;
		if(getConnectionBlock() != null && getConnectionBlock().isValid() && getConnectionBlock().isConnected()) {
			retVal = true;
		}
		return retVal;
	}
	
	//Establish a connection using the specified address, port and timeout
	//and return the new connection block
	public QISServerConnectionBlock connectTCP(String address, String port, String timeout) {
		// Builds "tcp::address:port%timeout", for example "tcp::host:9722%5000". The block is
		// replaced before connecting, so the poll thread switches to it at once.
		setConnectionBlock(new QISServerConnectionBlock("tcp::" + address + ":" + port + "%" + timeout));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}
	
	public QISServerConnectionBlock connectREST(String address, String port, String timeout) {
		setConnectionBlock(new QISServerConnectionBlock("rest::" + address + ":" + port + "%" + timeout));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}
	
	//Establish a tcp connection using the specified connection
	//and return the new connection block.
	//Supports dns addressing for address name
	public QISServerConnectionBlock connectTCP(String connectionSpecifier) {
		setConnectionBlock(new QISServerConnectionBlock("tcp::" + connectionSpecifier));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}
	
	//Establish a rest connection using the specified connection
	//and return the new connection block.
	//Supports dns addressing for address name
	public QISServerConnectionBlock connectREST(String connectionSpecifier) {
		setConnectionBlock(new QISServerConnectionBlock("rest::" + connectionSpecifier));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}
	public QISServerConnectionBlock connect(String fullConnectionSpecifier) {
		setConnectionBlock(new QISServerConnectionBlock(fullConnectionSpecifier));
		connect(getConnectionBlock());
		return getConnectionBlock();
	}
	
	public boolean isPauseDevicePoll() {
		return pauseDevicePoll;
	}

	public void setPauseDevicePoll(boolean pauseDevicePoll) {
		this.pauseDevicePoll = pauseDevicePoll;
	}
	
	public void restartDeviceMonitor(){
		// With receivedListUpdate false, the next list reply is not stored as prevResponse, so
		// later refreshes keep reporting a change.
		getConnectionBlock().connection.receivedListUpdate = false;
		invalidateDeviceList();
		refreshDeviceList();
	}
	@Override
	public void executeCommand(CmdStruct cmd) {
		// Callers get a failure line instead of an exception when there is no usable connection.
		if(getConnectionBlock() == null || getConnectionBlock().isValid() == false) {
			cmd.response.add("Fail: No Valid QIS Connection Found");
			return;
		}
		
		if(getConnectionBlock().isConnected() == false) {
			cmd.response.add("Fail: No QIS Connection Found");
			return;
		}
		
		getConnectionBlock().connection.executeCommand(cmd);
	}
	
	public void connectREST() {
		//stub, rest connections are not implemented
	}
	/**
	 * @return the connectionBlock
	 */
	public QISServerConnectionBlock getConnectionBlock() {
		return connectionBlock;
	}
	
	/**
	 * @param connectionBlock the connectionBlock to set
	 */
	private void setConnectionBlock(QISServerConnectionBlock connectionBlock) {
		this.connectionBlock = connectionBlock;
	}
}
