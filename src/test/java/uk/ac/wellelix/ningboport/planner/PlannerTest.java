/*
 * Exercises the planner's input and output end to end. It covers reading the record file into a
 * Network, parsing time strings, checking routes for feasibility, and tracking execution with
 * freezing and delays. It also covers the StatisticsAnalyzer reports and the RoutingPlanner
 * command-line program. Most cases start from Fixtures and assert exact counts and distances taken
 * from the sample files, so these change whenever those files change. The main-program case swaps
 * System.out for a buffer and restores it in finally, so a failure cannot leave output redirected.
 */
package uk.ac.wellelix.ningboport.planner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.ac.wellelix.ningboport.planner.Fixtures.at;
import static uk.ac.wellelix.ningboport.planner.Fixtures.network;
import static uk.ac.wellelix.ningboport.planner.Fixtures.networkWithRecords;
import static uk.ac.wellelix.ningboport.planner.Fixtures.route;
import static uk.ac.wellelix.ningboport.planner.Fixtures.task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.wellelix.ningboport.planner.statistics.StatisticsAnalyzer;

public class PlannerTest {
	/**
	 * A fresh folder per test, deleted afterwards, holds the statistics files the reports write.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsRecordFileIntoNetwork() throws Exception {
		Network nw = networkWithRecords();

		// the header and the row of 7 fields are skipped
		assertEquals(35, nw.commodities.size());
		// One task more than commodities, because C023 yields two tasks.
		assertEquals(36, nw.taskSet.size());
		assertEquals(2, nw.getTasksForCommodity(nw.getCommodityById("C023")).size());

		// type 40 with action 2: a large container and a second, small one
		Commodity c008 = nw.getCommodityById("C008");
		Task t008 = nw.getTasksForCommodity(c008).get(0);
		assertEquals(1, c008.large);
		assertEquals(1, c008.small);
		assertEquals(2, t008.size);
		assertNotNull(t008.gT);
		assertEquals("D01", t008.driver);

		// an empty deadline falls back on the leaving time; an empty finishing time on the start
		// plus load 12, travel 27 and unload 15 minutes
		assertEquals(RoutingPlanner.readCalString("2026-03-03 17:00").getTime(),
				nw.getCommodityById("C034").deadline.getTime());
		// Start plus 12 + 27 + 15 = 54 minutes lands at 10:14, so the record's start was 09:20.
		assertEquals(RoutingPlanner.readCalString("2026-03-03 10:14").getTime(),
				nw.getTasksForCommodity(nw.getCommodityById("C016")).get(0).actualFinishT.getTime());

		// a route per vehicle and shift, emptied
		for (Vector<Route> rs : nw.routesOfShifts) {
			// Four routes per shift, one per vehicle; reading the records only fills the task pool
			// and leaves every route without tasks.
			assertEquals(4, rs.size());
			for (Route r : rs) {
				assertTrue(r.taskSet.isEmpty());
			}
		}

		// C012 is due in the second shift and available in the first
		Commodity c012 = nw.getCommodityById("C012");
		// Shift lists are indexed from 0, so C012 is optional at index 0 and mandatory only at
		// index 1.
		assertTrue(nw.optionalCommodities.get(0).contains(c012));
		assertTrue(nw.mandatoryCommodities.get(1).contains(c012));
		assertFalse(nw.mandatoryCommodities.get(0).contains(c012));
	}

	@Test
	public void readCalStringGivesNullOnEmptyOrBadFields() {
		// Surrounding spaces are trimmed; an empty string, an out-of-range month or another layout
		// all give null instead of an exception.
		assertEquals(8, RoutingPlanner.readCalString(" 2026-03-02 08:00 ").get(Calendar.HOUR_OF_DAY));
		assertNull(RoutingPlanner.readCalString(""));
		assertNull(RoutingPlanner.readCalString("2026-13-02 08:00"));
		assertNull(RoutingPlanner.readCalString("02/03/2026"));
	}

	@Test
	public void checksRoutes() throws Exception {
		Network nw = network();
		Task a = task(nw, "BLCT", "CSCT", "08:00", "12:00");
		Route feasible = route(nw, a);
		// check() returns 1 for a feasible route and fills each task's times: here the start is 10
		// minutes after availability, and the trip takes 47 minutes.
		assertEquals(1, feasible.check());
		assertEquals(at("08:10").getTime(), a.startT.getTime());
		assertEquals(at("08:57").getTime(), a.finishT.getTime());
		assertTrue(feasible.toString().startsWith("Route: 1 driver: null vehicle: null ED: 27.6 LD: 13.6\n"));

		// past its deadline: the error names the task, and the printed route is starred with the
		// distances of the whole route
		Route late = route(nw, task(nw, "BLCT", "CSCT", "08:00", "08:50"));
		// -1 means a deadline was missed: the task finishes at 08:57, after its 08:50 deadline,
		// and lastRouteCheckError holds its index 0.
		assertEquals(-1, late.check());
		assertEquals(0, late.lastRouteCheckError);
		assertTrue(late.toString().startsWith("*Route: 1 driver: null vehicle: null ED: 27.6 LD: 13.6\n"));

		// past the shift's end before the last task
		Route overShift = route(nw, a, task(nw, "CSCT", "MSCT", "19:50", "23:59"),
				task(nw, "MSCT", "BLCT", "08:00", "23:59"));
		// 0 means the shift's end was passed with tasks still to run; lastRouteCheckError is then
		// -1 instead of a task index.
		assertEquals(0, overShift.check());
		assertEquals(-1, overShift.lastRouteCheckError);
		assertTrue(overShift.toString().startsWith("*"));

		// a last task past the shift's end is refused, unless it is too urgent to re-plan
		Route lastOverShift = route(nw, a, task(nw, "CSCT", "MSCT", "19:50", "23:59"));
		assertEquals(0, lastOverShift.check());
		assertEquals(-1, lastOverShift.lastRouteCheckError);
		// With the last deadline at 21:30 instead of 23:59, the same route is accepted with code
		// 3.
		assertEquals(3, route(nw, a, task(nw, "CSCT", "MSCT", "19:50", "21:30")).check());
	}

	@Test
	public void tracksExecutionProgress() throws Exception {
		Network nw = network();
		Task a = task(nw, "BLCT", "CSCT", "08:00", "23:00");
		Task b = task(nw, "CSCT", "MSCT", "09:00", "23:00");
		Route r = route(nw, a, b);
		r.check();
		// Refused here because no task of the route has been marked finished yet.
		assertFalse(r.setRouteDelay(30));

		// 07:00 is before a starts at 08:10, so nothing freezes; 08:30 is after that start, so a
		// freezes while b does not.
		r.setFinishedTA(at("07:00"));
		assertFalse(a.freezed());
		r.setFinishedTA(at("08:30"));
		assertTrue(a.freezed());
		assertFalse(b.freezed());

		// Once a task is frozen the delay is accepted and recorded as a's lateness in minutes.
		assertTrue(r.setRouteDelay(30));
		assertEquals(30, a.getLateness());
		// a finishes at 08:57, so b starts after the delay instead of at its 09:00
		r.check();
		assertEquals(at("09:27").getTime(), b.startT.getTime());
		assertTrue(r.toString().contains("Tasks: BLCTCSCT23:00(sf) CSCTMSCT23:00(s)"));
	}

	@Test
	public void reportsStatistics() throws Exception {
		Network nw = networkWithRecords();
		StatisticsAnalyzer sa = new StatisticsAnalyzer(nw);
		assertTrue(sa.getArcUsage().contains("\nBLCT\t0\t0\t5\t4\t2\t\n"));
		assertTrue(sa.getTaskCountStatistics().endsWith("1\t6\t10\n2\t14\t12\n3\t16\t0\n"));
		assertTrue(sa.getNodeThroughputDeadlineStatistics(Task.sortingMethod.DEADLINE)
				.startsWith("Node Throughput(Deadline)\n0\t0\t0\t\n2\t3\t4\t\n"));

		// BLCT to CSCT three times, back once, then on to MSCT: the flows cancel and chain to
		// the imbalance, 2 containers out of BLCT
		Task toC = nw.getTasksForCommodity(nw.getCommodityById("C002")).get(0);
		Task backToB = nw.getTasksForCommodity(nw.getCommodityById("C003")).get(0);
		Task toM = nw.getTasksForCommodity(nw.getCommodityById("C017")).get(0);
		Vector<Route> shift = nw.routesOfShifts.get(0);
		// Net flow: BLCT to CSCT is 3 - 1 = 2, and 1 of those goes on to MSCT, so the report lists
		// one container for each pair and a total of 2.
		shift.get(0).taskSet.addAll(asList(toC, toC, backToB));
		shift.get(1).taskSet.addAll(asList(toC, toM));
		assertEquals("|----------- 0 -----------|\n[BLCT CSCT]\t1\n[BLCT MSCT]\t1\ntotal:\t2\n\n",
				sa.getShiftFlowVectorStatistics(0));
		assertTrue(sa.getNodeThroughputStatistics().startsWith("---: Task in :---\n0\t0\t0\t\n1\t0\t0\t\n3\t0\t0\t\n"));

		// Copying route 1's tasks into route 2 makes the same task sequence appear twice, which
		// the appearance rate counts.
		shift.get(2).taskSet.addAll(shift.get(1).taskSet);
		assertTrue(sa.getRouteAppearanceRate().contains("Route: [BLCT CSCT] [CSCT MSCT] \t2\n"));

		File out = tmp.newFile("statistics.txt");
		// The written file starts with the node throughput block and also holds the flow vector of
		// the solution.
		sa.outputStatistics(out.getPath());
		String written = new String(Files.readAllBytes(out.toPath()));
		assertTrue(written.startsWith("---: Task in :---"));
		assertTrue(written.contains("-----: end of FlowVector(solution) :----"));
	}

	@Test
	public void plannerProgramPrintsPlanAndReports() throws Exception {
		File stats = new File(tmp.getRoot(), "statistics.txt");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed));
		try {
			// After the network, record and statistics paths come run settings as strings; the
			// printout must echo sec:1 and mshaketime: 2.
			RoutingPlanner.main(new String[] { "examples/network.txt", "examples/records.txt",
					stats.getPath(), "1", "2", "1", "false", "false" });
		} finally {
			System.setOut(stdout);
		}
		String out = printed.toString();
		for (String part : new String[] { "===== Shift 2 =====", "\nRoute: ", "arc usage",
				"Task count for each period", "Node Throughput(Deadline)", "---: Task in :---",
				"FlowVector(solution)", "Route appearance rate", "sec:1 mshaketime: 2", "twoOpt" }) {
			assertTrue(part, out.contains(part));
		}
		// The statistics file is written in addition to the printed report.
		assertTrue(stats.length() > 0);
	}
}
