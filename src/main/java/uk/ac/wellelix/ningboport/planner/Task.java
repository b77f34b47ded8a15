/*
 * Holds one trip of a vehicle, planned and actual. Route.check fills the planned times, real-world
 * records fill the actual ones, and TaskUpdate moves currentStatus from PLANNED to STARTED or
 * FINISHED. Any task no longer PLANNED is frozen, and the optimizer leaves it in place. Ordering
 * for sorting is chosen globally through the static sortBy.
 */
package uk.ac.wellelix.ningboport.planner;

import java.util.Calendar;

/**
 * One trip of a vehicle carrying a commodity from its source to its destination.
 */
public class Task implements Comparable<Task>, Cloneable {

	public static enum sortingMethod {
		ACTUAL_STARTING_TIME, DEADLINE, AVAIL_TIME
	}

	public static enum taskStatus {
		PLANNED, STARTED, FINISHED
	}

	// the order used by compareTo, shared by every task
	public static sortingMethod sortBy = sortingMethod.ACTUAL_STARTING_TIME;

	public String driver;
	public String vehicleID;
	public Commodity cmdt;
	// a second container carried along with this task (action 2 in the record file), or null
	public Task gT;
	// 2 for a 40 foot container, 1 otherwise
	public int size;
	// planned times, set by Route.check()
	public Calendar startT;
	public Calendar finishT;
	// times recorded in the real world
	public Calendar actualStartT;
	public Calendar actualFinishT;
	public boolean emergent;
	/**
	 * Set by TaskUpdate from client reports; any value other than PLANNED freezes the task.
	 */
	public taskStatus currentStatus = taskStatus.PLANNED;

	// minutes of delay after this task, see Route.setRouteDelay
	private int lateness = 0;

	/**
	 * A task is frozen once it is started or finished: the planner leaves it in place.
	 */
	public boolean freezed() {
		return currentStatus != taskStatus.PLANNED;
	}

	public int getLateness() {
		return lateness;
	}

	public void setLateness(int lateness) {
		this.lateness = lateness;
	}

	@Override
	public int compareTo(Task other) {
		switch (sortBy) {
		case DEADLINE:
			// DEADLINE and AVAIL_TIME compare fields of the tasks' commodities, so tasks of the
			// same commodity compare equal.
			return cmdt.deadline.compareTo(other.cmdt.deadline);
		case AVAIL_TIME:
			return cmdt.availTime.compareTo(other.cmdt.availTime);
		default:
			// Any other setting compares actualStartT, so sorting this way needs recorded start
			// times.
			return actualStartT.compareTo(other.actualStartT);
		}
	}

	/**
	 * A copy of this task; the copy shares the commodity.
	 */
	@Override
	public Task clone() {
		try {
			// The copy is shallow: Calendars, gT and the commodity are shared, so changing a
			// Calendar of the copy in place also changes the original.
			return (Task) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
