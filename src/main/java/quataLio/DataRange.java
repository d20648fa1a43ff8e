/*
 * Keeps an ordered list of region cells and derives each cell's end record number from the start
 * of the cell after it. add and remove wrap and unwrap RegionCellData in NodeEntry objects.
 * fullRefresh runs when setInitialised moves the flag from false to true, or when called directly.
 * It sorts the list, then picks one of two passes depending on whether every start record number
 * differs. The mutating methods synchronize on the DataRange, and the list itself is also a
 * synchronized wrapper.
 */
package quataLio;

import quataLio.betweenTimes.BetweenTimesNodeEntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import src.com.quarch.utils.Utilities;

public class DataRange
{
	/**
	 * Shared counter across all DataRange instances; each new NodeEntry takes the current value
	 * and advances it, giving creation order.
	 */
	static long uniqId = 0;
	
	
	private List<NodeEntry> nodeList = Collections.synchronizedList(new ArrayList<NodeEntry>());
	
	private boolean initialised = false;

	/**
	 * Orders entries by start record number. On a tie, a default-start cell goes first. Otherwise
	 * the entry with the larger uid, the newer one, goes first, so two distinct entries never
	 * compare equal.
	 */
	public class NodeEntryComparator implements Comparator<NodeEntry>
	{
		@Override
		public int compare(NodeEntry o1, NodeEntry o2)
		{
			int retVal;
			
			retVal = Long.compare(o1.rcd.getRangeStartRecordNumber(), o2.rcd.getRangeStartRecordNumber());
			if (retVal == 0)
			{
				if (o1.rcd.isDefaultStart() && !o2.rcd.isDefaultStart())
				{
					retVal=-1;
				}
				else if (o2.rcd.isDefaultStart() && !o1.rcd.isDefaultStart())
				{
					retVal = 1;
				}
				else
				{
					// giving a guaranteed unique order defined by creation ..
					retVal = 0 - Long.compare(o1.thisUId, o2.thisUId);
				}
			}
			
			return retVal;
		}
		
	}
	
	/**
	 * Pairs a cell with its creation uid so entries with equal start record numbers can still be
	 * ordered.
	 */
	public class NodeEntry
	{
		public long thisUId = uniqId++;
		
		// keep the rcd ..
		public RegionCellData rcd;
		
		// start rec no cached at creation, refreshed by updateFromRCD ..
		public long preservedStartRecNo;
		
		public NodeEntry(RegionCellData rcd)
		{
			this.rcd = rcd;
			preservedStartRecNo = rcd.getRangeStartRecordNumber();
		}
		
		public void updateFromRCD()
		{
			preservedStartRecNo = rcd.getRangeStartRecordNumber();;
		}
		
		
	}
	
	
	
	 public synchronized void add(RegionCellData rcd)
	{
		NodeEntry ne = new NodeEntry(rcd);
		
		nodeList.add(ne);
	}
	
	
	private synchronized void doRecNoChanged(RegionCellData rcd, NodeEntry ne)
	{
		ne.updateFromRCD();
	}
	
	
	
	/**
	 * Removes only the first entry whose cell equals the given one; does nothing if none matches.
	 */
	public synchronized void remove(RegionCellData rcd)
	{
		Iterator<NodeEntry> it = nodeList.iterator();
		
		NodeEntry neDelete = null;

		while (it.hasNext() == true)
		{
			NodeEntry ne = it.next();
			if (ne.rcd.equals(rcd) == true)
			{
				neDelete = ne;
				break;
			}
		}

		if (neDelete != null)
		{
			nodeList.remove(neDelete);
		}
		
	}
	
	private void refresh()
	{
		
	}
	
	public boolean isInitialised()
	{
		return initialised;
	}

	/**
	 * A full refresh happens only on the false-to-true transition; setting true again, or setting
	 * false, just stores the flag.
	 */
	public void setInitialised(boolean initialised)
	{
		boolean fullrefresh = (this.initialised == false && initialised == true);
		this.initialised = initialised;
		
		if (fullrefresh)
		{
			fullRefresh();
		}
	}


	public synchronized void fullRefresh()
	{
		Collections.sort(nodeList, new BetweenTimesNodeEntryComparator());
		
		int numNodes = nodeList.size();
		long startRecNos[] = new long [numNodes];
		
		for (int i=0; i < numNodes; i++)
		{
			NodeEntry node = nodeList.get(i);
			startRecNos[i] = node.rcd.getRangeStartRecordNumber();
		}
		
		// Takes the single-pass route when no two cells share a start; otherwise duplicates are
		// first set aside so they cannot end up with an end before their own start.
		boolean uniqueStartRecNos = Utilities.isAllValuesDistinct(startRecNos);
		
		if (uniqueStartRecNos)
		{
			fullRefresh_unique_start_numbers(nodeList);
		}
		else
		{
			fullRefresh_not_unique_start_numbers();
		}
	}
	
	
	/**
	 * Walks neighbouring pairs in list order and sets each previous cell's end to the current
	 * cell's start minus one. For starts 0, 100 and 250, the ends become 99 and 249. The last cell
	 * walked keeps whatever end it had. An empty list returns at once.
	 */
	private synchronized void fullRefresh_unique_start_numbers(List<NodeEntry> nodeList)
	{
		Iterator<NodeEntry> it = nodeList.iterator();
		
		if (it.hasNext() == false)
		{
			return;
		}
		
		NodeEntry prev = it.next();
		NodeEntry curr = null;
		
		while (it.hasNext())
		{
			curr = it.next();
			
			// user time ranges are sorted last and keep the end they were given ..
			if (curr.rcd.isUserTimeRange())
			{
				break;
			}
			
			// set the end rec no of the prev to start rec no - 1 of the curr ..
			long currStartRecNo = curr.rcd.getRangeStartRecordNumber();
			long prevStartRecNo = currStartRecNo - 1;
			// Clamped so a following start of 0 gives an end of 0 rather than -1.
			prevStartRecNo = prevStartRecNo < 0 ? 0 : prevStartRecNo;
			
			prev.rcd.setRangeEndRecordNumber(prevStartRecNo);
			
			prev = curr;
		}
	}
	
	/**
	 * Keeps the first cell met for each start, in sorted order, and maps each later non-user cell
	 * with that start to it. Runs the unique pass on the kept cells, then copies start and end
	 * across. For starts 0, 100, 100 and 250, the second 100 gets start 100 and end 249.
	 */
	private synchronized void fullRefresh_not_unique_start_numbers()
	{
		Set<Long> startRecNos = new HashSet<Long>();
		List<NodeEntry> distinctNodes = new ArrayList<NodeEntry>();
		
		Map<NodeEntry, NodeEntry> notDistinctNodes = new HashMap<NodeEntry, NodeEntry>();
		
		
		// find nodes with non-unique start rec nos
		for (int i=0; i < nodeList.size(); i++)
		{
			NodeEntry node = nodeList.get(i);
			long startRecNo = node.rcd.getRangeStartRecordNumber();
			
			// User time ranges are always kept in the distinct list even when their start repeats.
			if (startRecNos.contains(startRecNo) && !node.rcd.isUserTimeRange())
			{
				// find the matching startRecNo in distinct nodes ..

				for (int j=0; j < distinctNodes.size(); j++)
				{
					NodeEntry distinctNode = distinctNodes.get(j);
					long distinctStartRecNo = distinctNode.rcd.getRangeStartRecordNumber();
					
					if (startRecNo == distinctStartRecNo)
					{
						notDistinctNodes.put(node, distinctNode);
						break;
					}
				}
			}
			else
			{
				startRecNos.add(startRecNo);
				distinctNodes.add(node);
			}
		}
		
		// now re-run refresh on distinct nodes only
		fullRefresh_unique_start_numbers(distinctNodes);
		
		// now apply the generated [start, end] values to the others
		
		Iterator<Map.Entry<NodeEntry, NodeEntry>> it = notDistinctNodes.entrySet().iterator();
		
		
		while (it.hasNext())
		{
			Map.Entry<NodeEntry, NodeEntry> entry = it.next();
			
			NodeEntry node = entry.getKey();
			NodeEntry associatedNode = entry.getValue();
			
			// setRangeStartRecordNumber only takes effect on default-end cells, so for other cells
			// only the end copy changes anything.
			node.rcd.setRangeStartRecordNumber(associatedNode.rcd.getRangeStartRecordNumber());
			node.rcd.setRangeEndRecordNumber(associatedNode.rcd.getRangeEndRecordNumber());
		}
		
		
	}
	
	/**
	 * Marks every cell's end as unset (-1) until the next refresh assigns it again.
	 */
	public synchronized void invalidateNodes()
	{
		Iterator<NodeEntry> it = nodeList.iterator();
		
		while (it.hasNext())
		{
			NodeEntry ne = it.next();
			
			ne.rcd.invalidate();
		}
	}
	
	
	public synchronized void clear()
	{
		nodeList.clear();
	}
	
}
