/*
 * Snapshots the network's plan so the search can compare candidate plans and roll back to a better
 * one. The constructor copies every route's task list, re-checks each route to sum its cost and
 * counts the assigned tasks. restore writes the copied lists back and rebuilds Network.takenTasks,
 * so the same tasks are waiting again.
 */
package uk.ac.wellelix.ningboport.planner;

import java.util.Vector;

/**
 * A snapshot of the whole plan: the task list of every route of every shift, and the tasks left
 * unassigned, with the score the plan had then.
 */
public class Solution {
	private Network nw;
	// per shift, per route, a copy of the route's task list
	private Vector<Vector<Vector<Task>>> routeTasks = new Vector<Vector<Vector<Task>>>();
	/**
	 * Both the otherTasks passed in and the network's waiting tasks at snapshot time.
	 */
	private Vector<Task> unassigned = new Vector<Task>();
	// tasks in routes, a task with gT counting two
	private int taskCount = 0;
	// total emptyDistance + softTimeWindowPenalty of the routes
	private double cost = 0;

	public Solution(Network nw, Vector<Task> otherTasks) {
		this.nw = nw;
		unassigned.addAll(otherTasks);
		// getWaitingTasks must run before the routes are copied only in the sense that both read
		// the same moment; any change to the network between them would make the snapshot
		// inconsistent.
		unassigned.addAll(nw.getWaitingTasks());

		for (int i = 0; i < nw.routesOfShifts.size(); i++) {
			Vector<Route> rs = nw.routesOfShifts.get(i);
			Vector<Vector<Task>> shift = new Vector<Vector<Task>>();
			routeTasks.add(shift);
			for (int j = 0; j < rs.size(); j++) {
				Route r = rs.get(j);
				// Only the lists are copied; the Task objects are shared, so task fields changed
				// later are not rolled back by restore.
				shift.add(new Vector<Task>(r.taskSet));
				r.check();
				cost += r.emptyDistance + r.softTimeWindowPenalty;
				for (int k = 0; k < r.taskSet.size(); k++) {
					// For example, a route of three tasks of which one has a gT counts 4.
					taskCount += r.taskSet.get(k).gT == null ? 1 : 2;
				}
			}
		}
	}

	/**
	 * More tasks in routes wins, then less empty distance with penalty.
	 */
	public boolean betterThan(Solution other) {
		if (taskCount != other.taskCount) {
			return taskCount > other.taskCount;
		}
		// Equal counts and equal cost give false in both directions, so a tie never replaces the
		// stored best.
		return cost < other.cost;
	}

	/**
	 * Puts the network back to this snapshot: the task list of every route, and the unassigned
	 * tasks waiting to be taken again.
	 */
	public void restore() {
		for (int i = 0; i < routeTasks.size(); i++) {
			Vector<Route> rs = nw.routesOfShifts.get(i);
			for (int j = 0; j < rs.size(); j++) {
				rs.get(j).taskSet.clear();
				rs.get(j).taskSet.addAll(routeTasks.get(i).get(j));
			}
		}
		// tasks taken out but neither in a route nor unassigned here stay taken out
		nw.takenTasks.clear();
		// Example: with tasks A, B and C waiting after the lists are restored and only B
		// unassigned in the snapshot, A and C become taken again and only B is waiting.
		Vector<Task> taken = nw.getWaitingTasks();
		taken.removeAll(unassigned);
		nw.takenTasks.addAll(taken);
	}
}
