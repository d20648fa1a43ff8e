/*
 * Ordered, unsynchronized list of navigation commands that keeps duplicates. After setList, later
 * adds go into the list the caller supplied.
 */
package gartaLin;

import java.util.ArrayList;
import java.util.List;

public class NavigationCommandsList { 
	
	private List<EnumNavigationCommands> list = new ArrayList<EnumNavigationCommands>();

	public boolean isEmpty() {
		return getList().size()==0;
	}

	public List<EnumNavigationCommands> getList() {
		return list;
	}

	public void setList(List<EnumNavigationCommands> list) {
		this.list = list;
	}

	public void add(EnumNavigationCommands nc) {
		getList().add(nc);		
	}

}
