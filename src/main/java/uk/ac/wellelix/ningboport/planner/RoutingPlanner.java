/*
 * Command-line entry point. It builds a Network from the first file, reads the records of the
 * second into it, runs the VNS search, and prints every shift's routes. It then prints the
 * statistics and writes them to the third file. addToOutput collects text from anywhere in the run
 * into one static string, which is printed last.
 */
package uk.ac.wellelix.ningboport.planner;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import uk.ac.wellelix.ningboport.planner.algorithms.VNS;
import uk.ac.wellelix.ningboport.planner.statistics.StatisticsAnalyzer;

/**
 * The planner program: reads a network file and a record file, plans each vehicle's route per
 * shift and reports on the plan.
 * 
 * Usage: RoutingPlanner networkFile recordFile statisticsFile [maximumSeconds maximumShakeTime
 * shakeBase tabuEnabled firstImprove]
 */
public class RoutingPlanner {
	// the format of every date-time field
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	// the run's report
	private static String output = "";

	/**
	 * @return the time in the field, or null where it is empty or does not parse
	 */
	public static Calendar readCalString(String s) {
		// A fresh SimpleDateFormat is built on each call because that class is not thread-safe.
		// Non-lenient parsing makes out-of-range values such as month 13 or minute 60 fail and
		// return null instead of rolling over.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);
		try {
			// Calendar.getInstance uses the default time zone, so the same text parses to the same
			// wall-clock time on any machine.
			Calendar c = Calendar.getInstance();
			c.setTime(format.parse(s.trim()));
			return c;
		} catch (ParseException e) {
			return null;
		}
	}

	public static void addToOutput(String s) {
		// Appends with no separator, so callers supply their own line breaks.
		output += s;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("Usage: RoutingPlanner networkFile recordFile statisticsFile"
					+ " [maximumSeconds maximumShakeTime shakeBase tabuEnabled firstImprove]");
			System.exit(1);
		}

		Network nw = new Network(args[0]);
		// The record file is read into the same network before the search, so VNS works on that
		// state.
		new RealWorldSolutionReader(nw).readSolution(args[1]);

		VNS vns = new VNS(nw);
		// All five tuning arguments must be present; with four to seven arguments the extras are
		// ignored and the defaults 5, 5, 1, false, false are used. Boolean.parseBoolean yields
		// false for anything but "true" in any case.
		if (args.length >= 8) {
			vns.run(Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]),
					Boolean.parseBoolean(args[6]), Boolean.parseBoolean(args[7]));
		} else {
			vns.run(5, 5, 1, false, false);
		}

		for (int i = 0; i < nw.getNumberOfShifts(); i++) {
			System.out.println("===== Shift " + i + " =====");
			Vector<Route> rs = nw.routesOfShifts.get(i);
			for (int j = 0; j < rs.size(); j++) {
				System.out.println(rs.get(j));
			}
		}

		// Built after the search and printing, so the statistics describe the final routes.
		StatisticsAnalyzer sa = new StatisticsAnalyzer(nw);
		System.out.println(sa.getArcUsage());
		System.out.println(sa.getTaskCountStatistics());
		System.out.println(sa.getNodeThroughputDeadlineStatistics(Task.sortingMethod.DEADLINE));
		System.out.println(sa.getNodeThroughputStatistics());
		System.out.println(sa.getSolutionFlowVectorStatistics());
		System.out.println(sa.getRouteAppearanceRate());
		sa.outputStatistics(args[2]);
		System.out.println("Statistics written to " + args[2]);

		System.out.println(output);
	}
}
