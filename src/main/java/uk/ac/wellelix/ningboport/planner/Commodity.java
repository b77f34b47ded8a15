/*
 * Holds one shipment's time window, endpoints and container counts. Network sorts commodities into
 * per-period mandatory and optional lists from availTime and deadline, and a Task points at its
 * commodity through cmdt.
 */
package uk.ac.wellelix.ningboport.planner;

import java.util.Calendar;

/**
 * A commodity to be carried from its source port to its destination port, available from
 * availTime and due at deadline. small and large count its small and large containers.
 */
public class Commodity implements Identical<Commodity> {
	public String id;
	public Calendar availTime;
	public Calendar deadline;
	public Node src;
	public Node dest;
	public int small;
	public int large;

	public Commodity(String id, Calendar availTime, Calendar deadline, Node src, Node dest,
			int small, int large) {
		this.id = id;
		this.availTime = availTime;
		this.deadline = deadline;
		this.src = src;
		this.dest = dest;
		this.small = small;
		this.large = large;
	}

	/**
	 * Two commodities are geographically identical when they have the same source and the same
	 * destination.
	 */
	@Override
	public boolean geographicallyIdenticalTo(Commodity other) {
		// Compares nodes by reference, so the check holds only when both commodities point at the
		// same Node objects of one Network; distinct Node instances with equal ids count as
		// different.
		return src == other.src && dest == other.dest;
	}
}
