package IO;

import RenlaTra.CmdStruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

import src.com.quarch.utils.DebugUtil;

public class TCPConnectionNIO extends QUISIOServerConnection{
	public final QISIOServer qisioServer;
	
	/**
	 * A fair single-permit lock serialises text and bulk commands, which share one socket and the
	 * reused buffers.
	 */
	private Semaphore cmdLock = new Semaphore(1, true);
	
	//128 kb receive buffer
	private static int RecvBufferSize = 32 * 1024 * 4;
	
	private volatile SocketChannel iSocket;
	
	public TCPConnectionNIO(QISIOServer qisio) {
		qisioServer = qisio;
	}
	
	private boolean isHeldOpen = false;
	/**
	 * Milliseconds for bulk reads. In tcpReadNIO it is instead a count of 1 ms polls.
	 */
	private int ourTimeout = 4000;
	private final int ioSleep = 1;
	public class DeviceDataBuffer{
		public int len = 0; 		// number of bytes received
		public byte[] buffer;	// array to receive bytes

	}
	private DeviceDataBuffer tcpDataBuffer = null;
	
	//Looks for a port that is busy used by QIS by attempting to bind to it.
	//If the port is available, the bind will be successful and QIS is not present
	@Override
	public boolean isLocalQISPortAvailable() {
		// Reuse is off so the bind fails while another process holds the port. true means nothing
		// is listening there.
		try (ServerSocket serverSocket = new ServerSocket()) {
			serverSocket.setReuseAddress(false);
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), QISIOServer.tcpPort), 1);
            return true;
        } catch (Exception ex) {
            return false;
        }
	}
	
	//Create the connection to the server and establish connection
	// finally execute $help to assure a QIS server exists at the found location
	@Override
	public void connect(){
		try {
			openSocket();
			// Marked connected before $help. The server counts as found only when the reply has
			// more than 2 lines.
			qisioServer.getConnectionBlock().setConnected(true);
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$help";
			executeCommand(cmd);
			if(cmd.response != null && cmd.response.size()>2){
				qisioServer.getConnectionBlock().setServerFound(true);
			}

		} catch (IOException e) {
	
			// Only a failed socket open clears the connected flag; a failed $help leaves it set.
			qisioServer.getConnectionBlock().setConnected(false);
		}
	}
	/*
	 * holdOpen and forceClose control whether the socket is held open
	 * or allowed to close.
	 */
	public void holdOpen(){
		try {
			openSocket();
			isHeldOpen = true;
		} catch (IOException e) {
			isHeldOpen = false;
			e.printStackTrace();
		}
	}
	@Override
	public void forceClose(){
		try {
			isHeldOpen = false;
			// Cleared first because __closeSocket returns early while the socket is held open.
			__closeSocket();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private boolean socketIsOpen() {
		if (iSocket != null && iSocket.isConnected()){
			return true;
		}
		return false;
	}
	
	private void openSocket() throws IOException {
		int initialRetryCount = 4;
		int retryCount = initialRetryCount;
		boolean openFail = false;

		if(socketIsOpen()) {
			return;
		}
		
		// Four attempts, waiting 500, 1000, 1500 and 2000 ms, so opening can take about 5 s before
		// it fails.
		while(retryCount > 0) {
			try{
				retryCount--;
				openFail = true;
				
				DebugUtil.debugMsgln("Opening");
				
				// Missing port and timeout are written back into the block, and ourTimeout then
				// follows the block's value.
				if(qisioServer.getConnectionBlock().devicePort == -1) {
					qisioServer.getConnectionBlock().devicePort = QISIOServer.tcpPort;
				}
				if(qisioServer.getConnectionBlock().deviceTimeout == -1) {
					qisioServer.getConnectionBlock().deviceTimeout = ourTimeout;
				}
				ourTimeout = qisioServer.getConnectionBlock().deviceTimeout;
				//----- Create and initialise the device socket
				if(iSocket != null) {
					iSocket.close();
				}
				iSocket = SocketChannel.open();
				// Non-blocking, so connect() returns at once; finishConnect after the sleep either
				// completes the connection or throws.
				iSocket.configureBlocking(false);
				
				iSocket.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
				iSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
				iSocket.setOption(StandardSocketOptions.TCP_NODELAY, true); //Sets Nagle's algorithm for buffering .. TRUE == off

				iSocket.setOption(StandardSocketOptions.SO_RCVBUF, RecvBufferSize);
				
				//Connect the socket and wait, longer on each retry
				iSocket.connect(new InetSocketAddress(qisioServer.getConnectionBlock().iAddress, qisioServer.getConnectionBlock().devicePort));
				Thread.sleep((initialRetryCount - retryCount) * 500);
				if(iSocket.isConnectionPending()) {
					iSocket.finishConnect();
				}
				if(iSocket.isConnected()) {
					tcpDataBuffer = null; //We just opened the socket so clear the data buffer
					openFail = false;
					// -1 ends the retry loop and tells a successful open apart from running out of
					// attempts.
					retryCount = -1;
				}
			}catch (IOException e) {
				openFail = true;
			} catch (InterruptedException e) {
				openFail = true;
			}
		}

		if(openFail == true) {
			//----- Throw a time out error if we failed to open the TCP socket
			throw new IOException( "TCP: Socket Open Timeout");
		}
	}

	private void __closeSocket() throws IOException {
		
		//-----	Check we can close the socket. (Remote user may request IO operation)
		if (isHeldOpen) {
			return;
		}
		//----- Close the socket if we can
		DebugUtil.debugMsgln("Closing");
		if(iSocket!=null){
			iSocket.close();
		}
		iSocket = null;
		tcpDataBuffer = null; //If the socket is closed get rid of the tcp receive buffer as well
	}
	
	private void writeTCP(byte[] buff) throws IOException, NotYetConnectedException {
		ByteBuffer bBuffer = ByteBuffer.wrap(buff);
		// Assumes the socket is open; a null iSocket raises NullPointerException, which
		// executeCommand catches.
		iSocket.write(bBuffer);
	}
	private int tcpReadNIO(byte[] buff, int offset, int len) throws IOException {
		int bytesRead = -1;
		int msgBytes = -1;
		int timeout = ourTimeout;
		boolean haveAllData = false;
		boolean haveSomeData = false;

		// Each pass sleeps 1 ms, so a timeout of 4000 waits at least about 4 s with no data before
		// returning -1.
		while((haveAllData == false) && timeout-- > 0) {
			try {
				ByteBuffer bBuffer = ByteBuffer.wrap(buff, offset, len);
				Thread.sleep(1);
				msgBytes = iSocket.read(bBuffer);
				
				if (msgBytes > 0) {
					haveSomeData = true;
	
					offset += msgBytes;	//Increase offset based on data read
					len -= msgBytes;		//Reduce the length based on data read
					if(bytesRead < 0) {
						bytesRead = msgBytes;
					}
					else {
						bytesRead += msgBytes;
					}
					//Stop once the buffer is full
					if(len <= 0) {
						haveAllData = true;
					}
				} else {
					//Stop waiting for data if we have some and read 0 bytes in one go
					if(haveSomeData)
						{
						haveAllData = true;
					}
				}
			} catch (InterruptedException e) {
				
			}
		}
		
		return bytesRead;
	}
	private byte[] readTCP() throws IOException {
		int approxLen = 0;
		byte[] retVal = null;

    		approxLen = 4096;
		
			//Setup tcp data buffers for reading
			tcpDataBuffer = new DeviceDataBuffer();
			// A new zero-filled 4096-byte buffer is made on each call; longer replies are read in
			// several chunks.
			tcpDataBuffer.buffer = new byte[approxLen];
			
	    	//Read data trying to fill the entire buffer
			tcpDataBuffer.len = tcpReadNIO(tcpDataBuffer.buffer, 0, tcpDataBuffer.buffer.length);


			//Return the data if we read more than 0 bytes
			if(tcpDataBuffer.len == 0) {
				retVal = null;
			} else if(tcpDataBuffer.len < 0) {
				// Negative means nothing arrived before the timeout. doTextIO treats this
				// exception as the end of the reply.
				throw new IOException("Timeout");
			} else {
				retVal = tcpDataBuffer.buffer;
			}

		return retVal;
	}
	//Execute the incoming command
	@Override
	public void executeCommand(CmdStruct cmd){
		cmdLock.acquireUninterruptibly();
		try {
			if(socketIsOpen() == false) {
				openSocket();
			}
			
			if(socketIsOpen() == false) {
				DebugUtil.debugMsgln("Error: Failed to Open Socket");
				return;
			}
			//Try to send the command and wait for a response
			try {
				doTextIO(cmd);
				if(cmd.response.size() == 0) {
					DebugUtil.debugMsgln("Error: Send Packet 0 Length Response (" + cmd.command + ")");
					// Closing after an empty reply makes the next command reopen the socket.
					forceClose();
				}
			} catch(IOException e) {
				DebugUtil.debugMsgln("Error: Send Packet Fail (" + cmd.command + ")");
				forceClose();
			}
		} catch (IOException | NotYetConnectedException | NullPointerException e) {
			//Socket closed by us or by them, please try again
		} finally {
			cmdLock.release();
		}
		
	}
	@Override
	public void executeBulkDataCommand(CmdStruct cmd){
		cmdLock.acquireUninterruptibly();
		try {
			if(socketIsOpen() == false) {
				openSocket();
			}
			//Try to send the command and wait for a response
			try {
				doBStreamIO(cmd);
			} catch(IOException e) {
				DebugUtil.debugMsgln("Send Packet Fail (" + cmd.command + ")");
				// The failure is written as a text reply ending in the prompt, so text readers
				// still see a finished reply.
				cmd.addReplyStr("Send Packet Fail" + "\n\r");
				cmd.addReplyStr(">");
				forceClose();
			}
		} catch (IOException e) {
			//Socket closed by us or by them, please try again
			e.printStackTrace();
		} finally {
			cmdLock.release();
		}
	}

	final boolean copyBufferToDebugArray = false;
	
	//Send a bulk data command and store the binary response in cmd.bBuffer
	private void doBStreamIO(CmdStruct cmd) throws IOException {
		// Embedded CR/LF characters are stripped and a single CRLF is appended, so exactly one
		// command line is sent.
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		new ByteArrayOutputStream();
		
		writeTCP(command.getBytes());
		
		ByteBuffer bBuffer = readStreamBB();
		if(bBuffer != null) {
			bBuffer.rewind();
			// duplicate() shares content with readByteBuffer, which the next bulk command
			// overwrites, so the caller must use it before then.
			cmd.bBuffer = bBuffer.duplicate();
		} else {
			cmd.bArray = null;
		}		
	}
	
	private final int sizeofInt = 4;
	private byte[] returnBuffer = new byte[ RecvBufferSize ];
	private ByteBuffer readByteBuffer = ByteBuffer.allocateDirect(RecvBufferSize);

	private ByteBuffer readStreamBB() {
		int msgBytes = 0;
		int expectedData = 0;
		
		//Read the header (and expected data length) from the first 8 bytes
		readByteBuffer.clear();
		readByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		long timeoutMS = System.currentTimeMillis();

		try {
			while(msgBytes < (sizeofInt*2) && (System.currentTimeMillis() - timeoutMS < 2000)) {
				//Assumes the data starts at the beginning of the buffer
				msgBytes = msgBytes + iSocket.read(readByteBuffer);
			}
	
			if(msgBytes>0){
				timeoutMS = System.currentTimeMillis();
	
				// The header is read little-endian. A first int of 4 marks a striped block;
				// otherwise the second int, read big-endian, is the length.
				int firstInt = readByteBuffer.getInt(0);
				//A first int of 4 indicates a header block, otherwise the second
				//(big endian) int holds the expected data length
				if(firstInt != 4){
					readByteBuffer.order(ByteOrder.BIG_ENDIAN); //Swap the order for the next read in the readByteBuffer
					expectedData = readByteBuffer.getInt(4);
				}
				else
				{
					int headerSize = firstInt;
					int perStripe = readByteBuffer.getInt(4);
					int numStripes = readByteBuffer.getInt(8);
					readByteBuffer.getInt(12);
					// Stripe words are 4 bytes, plus a header of 4 ints. For example, 100 per
					// stripe and 8 stripes gives 3200 + 16 = 3216 bytes.
					expectedData = ((perStripe * numStripes) * 4)+ (headerSize * 4);
				}
	
				//Read the rest of the header and expected data
				if(msgBytes < expectedData) {
					readByteBuffer.limit(expectedData);
					
					while(msgBytes < expectedData && (System.currentTimeMillis() - timeoutMS < ourTimeout)) { 
						msgBytes = msgBytes + iSocket.read(readByteBuffer);
					}
				}
	
				while(msgBytes < expectedData && (System.currentTimeMillis() - timeoutMS < ourTimeout)){ 
					msgBytes = msgBytes + iSocket.read(readByteBuffer);
				}
			}
			// The limit is set to the bytes actually read, so the caller sees only received data.
			readByteBuffer.limit(msgBytes);
		} catch (Exception e) {
			msgBytes = 0;
		}
		
		if(msgBytes == 0) {
			return null;
		}
		
		return readByteBuffer;
	}	
	
	private StringBuilder textIOSB = new StringBuilder();
	private void doTextIO(CmdStruct cmd) throws IOException, NotYetConnectedException  {
		boolean haveData = false;
		
		//Fix the command before execution so that we have newline terminations as expected by the device
		String command = cmd.command.replaceAll("(\\r|\\n)", "") + "\r\n";
		//send the command
		writeTCP(command.getBytes());
		
		boolean replyDone = false;
		
		do{
			try {
				// The shared builder is safe to reuse only while cmdLock keeps a single command
				// running.
				textIOSB.setLength(0);
				//loop until the data ends with > (prompt from the device) or a line ending
				do {
					haveData = false;
					byte[] buf = readTCP();
					if(buf != null){
						haveData = true;
						int dataLen = buf.length;
						
						//Stop at the first 0 byte so trailing zeros are not added to the reply
						for(int i = 0; i < buf.length; i++) {
							// The buffer is zero-filled and its valid length is not passed in, so
							// the first 0 byte marks the end of the data.
							if(buf[i] == 0) {
								dataLen = i;
								break;
							}
						}
						String str = new String(buf, 0, dataLen);
						textIOSB.append(str);
						// A chunk group ends on a prompt or a line ending. The outer loop carries
						// on until a line starts with ">".
						if(str.endsWith(">")|| str.endsWith("\r\n"))
						{
							break;
						}
					}
				} while (true);
			} catch(IOException e) {
				// A read timeout ends the reply with whatever lines were already added.
				replyDone = true;
			}
			//break up the response into substrings per line
			if(replyDone == false && haveData == true) {
				String[] textStr = textIOSB.toString().split("\\r\\n|\\n|\\r");
				if(textStr.length == 0){
					replyDone = true;
					continue;
				}
				//add the sub strings into the reply (validate if not empty)
				for(String s : textStr) {
					// Blank lines before the first real line are skipped.
					if ((cmd.response.isEmpty() == true) && s.equals("")) {
						continue;
					}
					cmd.addReplyStr(s);
					
					// The prompt line is kept in the response; responseToDeviceList later removes
					// it.
					if(s.startsWith(">")) {
						replyDone = true;
						break;
					}
				}
			}
		} while(replyDone == false);
		
		return;
	}
}
