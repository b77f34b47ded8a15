/*
 * Neighbourhood moves for the route search. Each move copies both task lists, edits them in place,
 * and then calls checkChange, which runs Route.check and either keeps the edit or writes the
 * copies back. A trial with apply false therefore leaves each route's cost fields describing the
 * trial, which lets callers read the trial cost before deciding to apply it, as optimizeAllRoutes
 * does.
 */
package uk.ac.wellelix.ningboport.planner.algorithms;

import java.util.Vector;

import uk.ac.wellelix.ningboport.planner.Network;
import uk.ac.wellelix.ningboport.planner.Route;
import uk.ac.wellelix.ningboport.planner.Task;

/**
 * Neighbourhood operators on routes. Each operator changes the task lists of the routes it is
 * given and checks the changed routes. It returns true when every changed route is feasible.
 * With apply false the tasks are put back afterwards, while the route fields (emptyDistance,
 * softTimeWindowPenalty, lastRouteCheckError) keep the values of the trial; with apply true the
 * change stays.
 */
public class NFunc {
	private Network nw;

	public NFunc(Network nw) {
		this.nw = nw;
	}

	/**
	 * Exchange task i of r1 with task j of r2.
	 */
	public boolean swapTask(Route r1, int i, Route r2, int j, boolean apply) {
		// Copies are taken before any edit so checkChange can put the exact old order back.
		Vector<Task> old1 = new Vector<Task>(r1.taskSet);
		Vector<Task> old2 = new Vector<Task>(r2.taskSet);
		Task t = r1.taskSet.get(i);
		r1.taskSet.set(i, r2.taskSet.get(j));
		r2.taskSet.set(j, t);
		return checkChange(r1, old1, r2, old2, apply);
	}

	/**
	 * Take task i out of r1 and insert it at slot j of r2, a slot past the end appending it.
	 */
	public boolean moveTask(Route r1, int i, Route r2, int j, boolean apply) {
		Vector<Task> old1 = new Vector<Task>(r1.taskSet);
		Vector<Task> old2 = new Vector<Task>(r2.taskSet);
		Task t = r1.taskSet.remove(i);
		// The slot is clamped to the list end; for example, with three tasks left after the
		// removal, j of 5 inserts at index 3. With r1 and r2 the same route, j counts positions
		// after the removal.
		r2.taskSet.add(Math.min(j, r2.taskSet.size()), t);
		return checkChange(r1, old1, r2, old2, apply);
	}

	/**
	 * Exchange the tails of the routes: r1 from k on with r2 from l on.
	 */
	public boolean twoOpt(Route r1, int k, Route r2, int l, boolean apply) {
		// A k equal to r1's size makes r1's tail empty, so r2's tail is simply moved to the end of
		// r1.
		return cross(r1, k, r1.taskSet.size() - k, r2, l, r2.taskSet.size() - l, apply);
	}

	/**
	 * Exchange r1's length1 tasks from from1 with r2's length2 tasks from from2.
	 */
	public boolean cross(Route r1, int from1, int length1, Route r2, int from2, int length2,
			boolean apply) {
		Vector<Task> old1 = new Vector<Task>(r1.taskSet);
		Vector<Task> old2 = new Vector<Task>(r2.taskSet);
		// The slices are copied because the subList views become invalid once the lists are
		// changed below.
		Vector<Task> part1 = new Vector<Task>(r1.taskSet.subList(from1, from1 + length1));
		Vector<Task> part2 = new Vector<Task>(r2.taskSet.subList(from2, from2 + length2));
		r1.taskSet.subList(from1, from1 + length1).clear();
		r1.taskSet.addAll(from1, part2);
		r2.taskSet.subList(from2, from2 + length2).clear();
		r2.taskSet.addAll(from2, part1);
		return checkChange(r1, old1, r2, old2, apply);
	}

	/**
	 * Improves every route of every shift on its own by moving its tasks within it, frozen tasks
	 * left in place, while its empty distance with penalty drops and it stays feasible. Each
	 * route is left checked.
	 */
	public void optimizeAllRoutes() {
		for (int s = 0; s < nw.routesOfShifts.size(); s++) {
			Vector<Route> rs = nw.routesOfShifts.get(s);
			for (int r = 0; r < rs.size(); r++) {
				Route route = rs.get(r);
				// Captured once, which holds because moves within one route keep its length.
				int size = route.taskSet.size();
				boolean improved = true;
				while (improved) {
					improved = false;
					// Checks the current list so that cost is that of the order being improved on.
					route.check();
					double cost = route.emptyDistance + route.softTimeWindowPenalty;
					for (int i = 0; i < size && !improved; i++) {
						for (int j = 0; j < size && !improved; j++) {
							if (i == j || route.taskSet.get(i).freezed()
									|| route.taskSet.get(j).freezed()) {
								continue;
							}
							// Short-circuit order matters. The trial move fills the route fields
							// with the trial cost, the comparison reads them, and only a cheaper
							// feasible trial is applied for real. A success ends both loops and
							// restarts the scan, and because every accepted move strictly lowers
							// the cost, the loop ends.
							improved = moveTask(route, i, route, j, false)
									&& route.emptyDistance + route.softTimeWindowPenalty < cost
									&& moveTask(route, i, route, j, true);
						}
					}
				}
				// Needed because the last rejected trial left the fields describing that trial,
				// not the kept order.
				route.check();
			}
		}
	}

	/**
	 * Checks r1 and r2 (once where they are the same route) and puts their tasks back unless
	 * apply is set.
	 * 
	 * @return true when every changed route is feasible
	 */
	private boolean checkChange(Route r1, Vector<Task> old1, Route r2, Vector<Task> old2,
			boolean apply) {
		// A check() result above 0 counts as feasible.
		boolean feasible = r1.check() > 0;
		if (r2 != r1) {
			// r2 is checked even when r1 failed, so both routes' fields describe the trial.
			feasible = r2.check() > 0 && feasible;
		}
		if (!apply) {
			r2.taskSet.clear();
			r2.taskSet.addAll(old2);
			r1.taskSet.clear();
			r1.taskSet.addAll(old1);
		}
		return feasible;
	}
}
