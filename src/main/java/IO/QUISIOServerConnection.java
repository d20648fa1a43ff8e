package IO;

import RenlaTra.CmdStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * The base implementations do nothing; the transport subclasses override them.
 */
public abstract class QUISIOServerConnection{
	protected List<String> deviceList = new ArrayList<>();
	public boolean receivedListUpdate = false;
	
	public List<String> getAttachedDeviceList() {
		List<String> retVal = null;
		
		synchronized (deviceList) {
			// Returns a copy taken under the lock so callers can iterate while the poll thread
			// updates the list.
			retVal = new ArrayList<>(deviceList);
		}
		
		return retVal;
	}
	//The previous response
	List<String> prevResponse = new ArrayList<String>();
	//converts and stores the device data from the specfied response
	//Returns true when list has been updated
	protected boolean responseToDeviceList(List<String> response) {
		boolean updateNeeded = false;
		int prevResponseIdx = 0;
		
		if(response.size() != 0){
			// Drops the trailing prompt line, and this changes the caller's list.
			response.remove(response.size()-1);	//Remove the > at the end of the list response data
		}
		//If we don't have a previous update, by default we need to perform an update
		//of the device list
		if(prevResponse.size() != 0) {
			for(String s : response) {
				if(prevResponseIdx >= prevResponse.size()) {
					updateNeeded = true;
				} else {
					updateNeeded = prevResponse.get(prevResponseIdx).equals(s) == false;
					prevResponseIdx++;
				}
				
				//Only scan through the lines in the response until we find a difference
				if(updateNeeded) {
					break;
				}
			}
			
			//If either of the lists were empty or differed in size we need to perform an update
			updateNeeded = updateNeeded ||prevResponseIdx != prevResponse.size();
		} else {
			updateNeeded = true;
		}
		
		if(updateNeeded) {
			//Update the previous response list
			prevResponse.clear();
			// prevResponse is kept only when receivedListUpdate is true; otherwise it stays empty
			// and every call reports an update.
			if(receivedListUpdate){
				prevResponse.addAll(response);
			}
			
			synchronized (deviceList) {
				deviceList.clear();
				for(String s : response) {
					// The device name is the text after ") ", e.g. "1) DEV-A" becomes "DEV-A".
					// Lines without it are skipped.
					int nameStart = s.indexOf(") ");
					if(nameStart != -1) {
						deviceList.add(s.substring(nameStart + 2));
					}
				}
			}
		}
		
		return updateNeeded;
	}
	public void clearDeviceList() {
		synchronized (deviceList) {
			deviceList.clear();
		}
	}
	public void invalidateDeviceList() {
		clearDeviceList();
		prevResponse.clear();
	}
	/**
	 * false means the base connection never skips a localhost connect.
	 */
	public boolean isLocalQISPortAvailable() {return false;}

	public void connect() {}
	public void forceClose() {}
	public void executeCommand(CmdStruct cmd) {}
	public void executeBulkDataCommand(CmdStruct cmd) {}
}
