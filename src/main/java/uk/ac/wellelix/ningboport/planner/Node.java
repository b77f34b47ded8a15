/*
 * Describes one network location. Network sets index when loading, loadTime and unloadTime feed
 * Network.getCommodityTimeConsumption, and printing a node shows its id.
 */
package uk.ac.wellelix.ningboport.planner;

/**
 * A port (or the depot) of the network.
 */
public class Node {
	public String id;
	// place of this node in Network.nodes, used to index the distance and time matrices
	public int index;
	// minutes to load a commodity here
	public int loadTime;
	// minutes to unload a commodity here
	public int unloadTime;

	public Node(String id, int loadTime, int unloadTime) {
		this.id = id;
		this.loadTime = loadTime;
		this.unloadTime = unloadTime;
	}

	@Override
	public String toString() {
		return id;
	}
}
