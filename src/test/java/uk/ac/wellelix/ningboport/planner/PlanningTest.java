/*
 * Tests the VNS search and what it rests on: the NFunc operators, Solution snapshots and the
 * period task sets Network hands out. Whole runs are judged by assertPlanned. It requires that the
 * waiting tasks plus every route's tasks equal the network's task set with no duplicates, and that
 * every non-empty route checks feasible. Private parts of VNS are reached through the reflection
 * helpers set and call. These go by name only, so renaming a private field or method breaks the
 * tests at run time, not at compile time.
 */
package uk.ac.wellelix.ningboport.planner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.ac.wellelix.ningboport.planner.Fixtures.network;
import static uk.ac.wellelix.ningboport.planner.Fixtures.networkWithRecords;
import static uk.ac.wellelix.ningboport.planner.Fixtures.route;
import static uk.ac.wellelix.ningboport.planner.Fixtures.task;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

import uk.ac.wellelix.ningboport.planner.algorithms.NFunc;
import uk.ac.wellelix.ningboport.planner.algorithms.VNS;

/**
 * The variable neighbourhood search and what it rests on: the neighbourhood operators, saved
 * solutions and the tasks the network hands out per period.
 */
public class PlanningTest {

	/** Every task is in exactly one route or waits unassigned, and every route is feasible. */
	private void assertPlanned(Network nw) {
		// Route tasks are appended to the vector of waiting tasks, so a task that is both waiting
		// and routed shows up as an extra element.
		Vector<Task> seen = nw.getWaitingTasks();
		int inRoutes = 0;
		for (Vector<Route> rs : nw.routesOfShifts) {
			for (Route r : rs) {
				if (!r.taskSet.isEmpty()) {
					// A check result above 0 means feasible (1 or 3); 0 and -1 are the failures.
					assertTrue(r.check() > 0);
				}
				inRoutes += r.taskSet.size();
				seen.addAll(r.taskSet);
			}
		}
		// More than half the tasks must end up routed, so a plan that leaves everything waiting
		// cannot pass.
		assertTrue(inRoutes > nw.taskSet.size() / 2);
		// Equal size together with equal sets means no task is counted twice.
		assertEquals(nw.taskSet.size(), seen.size());
		assertEquals(new HashSet<Task>(nw.taskSet), new HashSet<Task>(seen));
	}

	@Test
	public void runPlansEachTaskOnce() throws Exception {
		Network nw = networkWithRecords();
		new VNS(nw).run(1, 3, 1, true, false);
		assertPlanned(nw);
	}

	@Test
	public void runWithoutSearchLeavesTasksWaiting() throws Exception {
		Network nw = networkWithRecords();
		// the shake base is above the maximum shake count, so no shift is searched
		new VNS(nw).run(1, 1, 2, false, false);
		assertEquals(new HashSet<Task>(nw.taskSet), new HashSet<Task>(nw.getWaitingTasks()));
	}

	/** Sets a private field of the search. */
	private static void set(VNS vns, String name, Object value) throws Exception {
		Field f = VNS.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(vns, value);
	}

	/** Calls a private method of the search. */
	private static Object call(VNS vns, String name, Object... args) throws Exception {
		// Takes the first declared method with this name, so overloads are not told apart by their
		// argument types.
		for (Method m : VNS.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(vns, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void tabuListDropsItsOldestWhenFull() throws Exception {
		Network nw = network();
		VNS vns = new VNS(nw);
		set(vns, "tabuEnabled", true);
		// the length has grown by one at a local optimum that was no better than the best
		set(vns, "tabuLength", 8);
		Vector<Task> tasks = new Vector<Task>();
		for (int i = 0; i < 8; i++) {
			// Deadlines 10:00 to 17:00 give each task a distinct commodity ID.
			tasks.add(task(nw, "BLCT", "CSCT", "08:00", "1" + i + ":00"));
			call(vns, "addToTabu", tasks.get(i));
			assertTrue((Boolean) call(vns, "isTabu", tasks.get(i)));
		}
		// the oldest goes first
		assertFalse((Boolean) call(vns, "isTabu", tasks.get(0)));
	}

	@Test
	public void insertFromUnassignedTakesTheBestSlot() throws Exception {
		Network nw = network();
		Task a = task(nw, "BLCT", "CSCT", "08:00", "19:00");
		Task b = task(nw, "MSCT", "DXCT", "08:00", "19:00");
		Task x = task(nw, "CSCT", "MSCT", "08:00", "19:00");
		Route r = route(nw, a, b);
		VNS vns = new VNS(nw);
		set(vns, "currentShift", new Vector<Route>(asList(r)));
		// each slot is feasible; between a and b there is no empty leg, at the end there are two
		assertTrue((Boolean) call(vns, "insertFromUnassigned", new Vector<Task>(asList(x)), false));
		// x fits between a and b: a ends at CSCT, where x starts, and x ends at MSCT, where b
		// starts, so no empty leg is added.
		assertEquals(asList(a, x, b), r.taskSet);
	}

	@Test
	public void run2PlansEachTaskOnce() throws Exception {
		Network nw = networkWithRecords();
		new VNS(nw).run2(1, 3, 1, false, true);
		assertPlanned(nw);
	}

	@Test
	public void periodTasksAreHandedOutOnce() throws Exception {
		Network nw = networkWithRecords();
		Vector<Task> m0 = nw.getPeriodTaskSet(0, true);
		Vector<Task> m1 = nw.getPeriodTaskSet(1, true);
		Vector<Task> o0 = nw.getPeriodTaskSet(0, false);
		// The sample records give six tasks that are mandatory in the first shift.
		assertEquals(6, m0.size());
		// C012 is optional in the first shift, but already taken as mandatory in the second
		Task t012 = nw.getTasksForCommodity(nw.getCommodityById("C012")).get(0);
		assertTrue(m1.contains(t012));
		assertFalse(o0.contains(t012));
		// Handing out a period's tasks removes them from the pool, so a second request for the
		// same set is empty.
		assertTrue(nw.getPeriodTaskSet(0, true).isEmpty());

		// Returning the tasks puts them back, and the next request hands out the same set again.
		nw.returnPeriodTasks(m0);
		assertEquals(new HashSet<Task>(m0), new HashSet<Task>(nw.getPeriodTaskSet(0, true)));
	}

	@Test
	public void operatorsTryAndApplyFeasibleChanges() throws Exception {
		Network nw = network();
		Task a = task(nw, "BLCT", "CSCT", "08:00", "23:00");
		Task b = task(nw, "CSCT", "MSCT", "08:00", "23:00");
		Task c = task(nw, "DXCT", "BLCT", "08:00", "23:00");
		Task d = task(nw, "MSCT", "DXCT", "08:00", "23:00");
		Route r1 = route(nw, a, b);
		Route r2 = route(nw, c, d);
		NFunc f = new NFunc(nw);

		// the trial leaves the tasks, but the distances of the swapped route: 7 + 18.1 + 7
		assertTrue(f.swapTask(r1, 1, r2, 0, false));
		assertEquals(32.1, r1.emptyDistance, 1e-9);
		assertEquals(asList(a, b), r1.taskSet);
		assertEquals(asList(c, d), r2.taskSet);

		assertTrue(f.swapTask(r1, 1, r2, 0, true));
		assertEquals(asList(a, c), r1.taskSet);
		assertEquals(asList(b, d), r2.taskSet);
		// The target index may equal the target's size, which appends; within one route it counts
		// positions before removal, so moving b from 0 to 3 gives d, a, b.
		assertTrue(f.moveTask(r1, 0, r2, 2, true));
		assertEquals(asList(b, d, a), r2.taskSet);
		assertTrue(f.moveTask(r2, 0, r2, 3, true));
		assertEquals(asList(d, a, b), r2.taskSet);
		// twoOpt exchanges the tails after the given positions: r1 = [c] keeps c and takes a, b
		// from r2 = [d, a, b], while r2 keeps d and takes r1's empty tail.
		assertTrue(f.twoOpt(r1, 1, r2, 1, true));
		assertEquals(asList(c, a, b), r1.taskSet);
		assertEquals(asList(d), r2.taskSet);
		// cross exchanges the half-open segments [0,2) of r1 and [0,1) of r2, so c, a trades
		// places with d.
		assertTrue(f.cross(r1, 0, 2, r2, 0, 1, true));
		assertEquals(asList(d, b), r1.taskSet);
		assertEquals(asList(c, a), r2.taskSet);
	}

	@Test
	public void operatorsReportInfeasibleChanges() throws Exception {
		Network nw = network();
		Task urgent = task(nw, "BLCT", "CSCT", "08:00", "09:00");
		Task other = task(nw, "DXCT", "MSCT", "08:00", "23:00");
		Route r1 = route(nw, urgent);
		Route r2 = route(nw, other);
		NFunc f = new NFunc(nw);

		// Moving other in front of urgent makes urgent miss its 09:00 deadline: the operator
		// returns false and records index 1, and without apply both routes stay as they were.
		assertFalse(f.moveTask(r2, 0, r1, 0, false));
		assertEquals(1, r1.lastRouteCheckError);
		assertEquals(asList(urgent), r1.taskSet);
		assertEquals(asList(other), r2.taskSet);

		// applied, the change stays
		assertFalse(f.moveTask(r1, 0, r2, 1, true));
		assertEquals(asList(other, urgent), r2.taskSet);
		assertTrue(r1.taskSet.isEmpty());
	}

	@Test
	public void optimizeAllRoutesLeavesFrozenTasksFirst() throws Exception {
		Network nw = network();
		Task frozen = task(nw, "MSCT", "DXCT", "08:00", "23:00");
		frozen.currentStatus = Task.taskStatus.STARTED;
		Task a = task(nw, "BLCT", "CSCT", "08:00", "23:00");
		Task b = task(nw, "CSCT", "DXCT", "08:00", "23:00");
		// The frozen task keeps first place; a then b is chosen because a ends at CSCT, where b
		// starts, while b then a needs two empty legs.
		Route r = route(nw, frozen, b, a);
		nw.routesOfShifts.get(0).add(r);
		new NFunc(nw).optimizeAllRoutes();
		assertEquals(asList(frozen, a, b), r.taskSet);
	}

	@Test
	public void solutionRestoresSavedPlanAndRanksPlans() throws Exception {
		Network nw = network();
		Task a = task(nw, "BLCT", "CSCT", "08:00", "23:00");
		Task d = task(nw, "MSCT", "DXCT", "08:00", "23:00");
		nw.taskSet.addAll(asList(a, d));
		Route r = route(nw, a);
		nw.routesOfShifts.get(0).add(r);
		// Each Solution snapshots the routes at construction, so later edits to r do not change
		// the saved plan.
		Solution withA = new Solution(nw, new Vector<Task>());
		r.taskSet.set(0, d);
		Solution withD = new Solution(nw, new Vector<Task>());
		r.taskSet.add(a);
		Solution both = new Solution(nw, new Vector<Task>());

		// more tasks first, then less empty distance (27.6 against 49.3)
		assertTrue(both.betterThan(withA));
		assertTrue(withA.betterThan(withD));
		assertFalse(withD.betterThan(withA));

		// Restoring writes the saved tasks back into the same route object; d, in the network but
		// in no saved route, comes back as waiting, although the snapshot was given no waiting
		// tasks.
		withA.restore();
		assertEquals(asList(a), r.taskSet);
		assertEquals(asList(d), nw.getWaitingTasks());
		r.taskSet.add(d);
		// Restore can be repeated: an edit made after the first restore is undone again.
		withA.restore();
		assertEquals(asList(a), r.taskSet);
	}
}
