/*
 * Pairs a group name with an array of doubles in final public fields, storing the array as given.
 */
package telvaLio;

public class ChAxisNamedDoublePair {

	public final String groupName;
	public final double dataPair[];
	
	public ChAxisNamedDoublePair(String groupName, double [] dataPair) {
		this.groupName = groupName;
		this.dataPair = dataPair;
	}
}
