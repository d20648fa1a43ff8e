/*
 * Synchronized holder for a lazily created command list. addCommand creates the list on first use.
 * cloneListAndNull copies the queued commands and clears the holder in one locked step, so a
 * command added concurrently lands either in the copy or in the next list.
 */
package gartaLin;

public class NavigationCommandsListWrapper {
	private NavigationCommandsList list = null;

	public synchronized NavigationCommandsList getList() {
		return list;
	}

	public synchronized void nullList() {
		list = null;
	}

	public synchronized void addCommand(EnumNavigationCommands cmd) {
		if(list == null) {
			list = new NavigationCommandsList();
		}
		list.add(cmd);
		
	}

	public synchronized boolean isEmpty() {
		if(list==null) {
			return true;
		}else {
			return list.isEmpty();
		}
	}
	
	public synchronized NavigationCommandsList cloneListAndNull() {
		// Gives null rather than an empty list when nothing has been queued since the last take.
		if(list ==null) {
			return null;
		}else {
			NavigationCommandsList newList = new NavigationCommandsList();
			for(EnumNavigationCommands edc : list.getList()) {
				newList.add(edc);
			}
			list = null;
			
			return newList;
		}
	}


}
