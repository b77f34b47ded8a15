package uk.ac.wellelix.ningboport.planner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

/**
 * This class takes a file as real world planning.
 * 
 * Record format:
 * 
 * <pre>
 * 0 - vehicle number
 * 1 - driver ID
 * 2 - Port code
 * 3 - transferring port code
 * 4 - vehicle type
 * 5 - action recognized by CCTV
 * 6 - operating time
 * 7 - finishing time
 * 8 - commodity ID
 * 9 - planned operating time
 * 10 - booking estimated leaving time
 * 11 - commodity deadline
 * 12 - booking arriving time
 * </pre>
 * 
 * 
 */
public class RealWorldSolutionReader {

	private Network nw;
	private Vector<String[]> solutionFile = new Vector<String[]>();

	public RealWorldSolutionReader(Network nw) {

		this.nw = nw;

	}

	/**
	 * This method parse given file. Good lines should have 13 segments.
	 * 
	 * @param filename
	 * @throws IOException
	 */
	public boolean readSolution(String filename) throws IOException {
		// Previous rows are discarded so repeated calls start from an empty row list; commodities
		// and nodes already held by nw are kept.
		solutionFile.clear();

		BufferedReader br = new BufferedReader(new FileReader(filename));
		String lineStr;

		while ((lineStr = br.readLine()) != null) {
			String[] line = lineStr.split("\t");
			// Rows without exactly 13 tab-separated fields are printed and skipped. The removal
			// below drops the first kept row, so a header is only discarded if it also has 13
			// fields. If no row is kept, that removal throws.
			if (line.length != 13) {
				System.out.println("Error in line: " + lineStr);
				continue;
			}
			solutionFile.add(line);
		}
		br.close();

		// skip the first line (title line)
		solutionFile.remove(0);

		// parse commdoties, set start time and finish time

		parseCommodities();

		System.out.println(nw.commodities.size() + " commodity parsed from existing solution.");

		// Tasks are grouped into routes first, then nw.taskSet is rebuilt from them, so tasks that
		// fit no shift leave the task set.
		useParsedRoutesAsTaskSet(parseVehicleRoutes());

		// The parsed routes stay listed per shift but lose their tasks; the file supplies the task
		// set, not the plan.
		for (int i = 0; i < nw.routesOfShifts.size(); i++) {
			Vector<Route> rs = nw.routesOfShifts.get(i);
			for (int j = 0; j < rs.size(); j++) {
				rs.get(j).taskSet.clear();
			}
		}

		nw.classifyCommodities();

		return true;

	}

	/**
	 * One Task per row. Rows with an unknown port or an unreadable operating time are skipped. An
	 * unknown commodity ID creates a Commodity: availability comes from the planned time, else the
	 * first period start. The deadline comes from the commodity deadline, else the leaving time,
	 * else the end of the last shift.
	 */
	private void parseCommodities() {

		int flen = solutionFile.size();

		for (int i = 0; i < flen; i++) {
			String[] line = solutionFile.get(i);
			if (line.length != 13) {
				continue;
			}

			Task t = new Task();

			Commodity c = nw.getCommodityById(line[8]);
			Node src = nw.getNodeById(line[2]);
			Node dest = nw.getNodeById(line[3]);

			t.actualStartT = RoutingPlanner.readCalString(line[6]);

			if (src == null || dest == null || t.actualStartT == null) {
				continue;
			}

			if (c == null) {
				Calendar avail = RoutingPlanner.readCalString(line[9]);
				if (avail == null) {
					avail = (Calendar) nw.periodStartTimes[0].clone();
				}

				Calendar dead = RoutingPlanner.readCalString(line[11]);
				if (dead == null) {
					dead = RoutingPlanner.readCalString(line[10]);
				}
				if (dead == null) {
					dead = (Calendar) nw.periodEndTimes[nw.getNumberOfShifts() - 1].clone();
				}

				c = new Commodity(line[8], avail, dead, src, dest, 0, 0);

				nw.commodities.add(c);
			}

			t.cmdt = c;

			t.actualFinishT = RoutingPlanner.readCalString(line[7]);

			if (t.actualFinishT != null) {
				// A recorded finish past the deadline moves the deadline to finish plus 12 h, e.g.
				// a finish at 18:00 gives 06:00 next day.
				if (t.actualFinishT.after(t.cmdt.deadline)) {
					t.cmdt.deadline = (Calendar) t.actualFinishT.clone();
					t.cmdt.deadline.add(Calendar.HOUR, 12);
				}
			} else {
				// Use average consumption time
				t.actualFinishT = (Calendar) t.actualStartT.clone();
				// Without a finish time, the commodity's time consumption is added, truncated to
				// whole minutes.
				t.actualFinishT.add(Calendar.MINUTE,
						(int) nw.getCommodityTimeConsumption(c));
			}

			// Type 40 is a size-2 load, anything else size 1. A non-numeric field throws and
			// aborts the whole read.
			if (Integer.parseInt(line[4]) == 40) {
				t.size = 2;
				c.large++;
			} else {
				t.size = 1;
				c.small++;
			}

			// Action code 2 attaches a clone as gT and counts one extra small unit.
			if (Integer.parseInt(line[5]) == 2) {
				Task t2 = t.clone();
				t.gT = t2;
				c.small++;
			}

			t.vehicleID = line[0];
			t.driver = line[1];

			nw.taskSet.add(t);
		}

	}

	/**
	 * This method takes the route list parsed from find the actual route
	 * ingorning time period specified.
	 */
	private Vector<Route> parseVehicleRoutes() {
		int numberOfShifts = nw.getNumberOfShifts();
		// A shallow copy: tasks are consumed from it while nw.taskSet keeps the same Task objects.
		Vector<Task> nwTaskSet = (Vector<Task>) nw.taskSet.clone();
		int routeID = 0;
		Vector<Task> vehicleTaskSet;
		Task currentTask;
		Route r;
		int periodNumber;
		String currentVehicleID;
		Calendar shiftStart;
		Calendar shiftEnd;

		Vector<Route> routesParsed = new Vector<Route>();

		while (!nwTaskSet.isEmpty()) {

			// The id is per vehicle, so all shift routes of one vehicle share it.
			routeID++;

			// get current vehicleID & related tas
			currentVehicleID = nwTaskSet.get(0).vehicleID;
			vehicleTaskSet = new Vector<Task>();

			// assemble tasks with vehicleID equals to the seed
			for (int i = 0; i < nwTaskSet.size(); i++) {
				if (nwTaskSet.get(i).vehicleID.equals(currentVehicleID)) {
					// i-- revisits the index that the removal shifted down.
					vehicleTaskSet.add(nwTaskSet.remove(i--));
				}
			}

			if (vehicleTaskSet.size() == 0)
				continue;

			// assemble route
			// First, sort tas according to their start time, earliest first
			Task.sortBy = Task.sortingMethod.ACTUAL_STARTING_TIME;
			// sortBy is static and affects every later Task sort.
			Collections.sort(vehicleTaskSet);

			periodNumber = 0;
			shiftStart = nw.periodStartTimes[periodNumber];
			shiftEnd = nw.periodEndTimes[periodNumber];
			// create a route firstly
			r = new Route(nw, routeID, periodNumber);
			routesParsed.add(r);

			while (!vehicleTaskSet.isEmpty()) {
				currentTask = vehicleTaskSet.get(0);

				// Tasks finishing before the current shift starts are dropped.
				if (currentTask.actualFinishT.before(shiftStart)) {
					vehicleTaskSet.remove(0);
					continue;
				}

				// Only one period is advanced per task, so a task finishing beyond the next shift
				// still joins that next shift's route.
				if (currentTask.actualFinishT.after(shiftEnd)) {
					// Start a new route
					periodNumber++;
					// Remaining tasks of this vehicle are dropped.
					if (periodNumber >= numberOfShifts) {
						// This task is over shift, stop the process
						break;
					}

					shiftStart = nw.periodStartTimes[periodNumber];
					shiftEnd = nw.periodEndTimes[periodNumber];
					r = new Route(nw, routeID, periodNumber);
					routesParsed.add(r);
				}

				currentTask = vehicleTaskSet.remove(0);
				r.taskSet.add(currentTask);
			}
		}

		// Each shift's route list is replaced by the parsed routes of that period.
		for (int i = 0; i < numberOfShifts; i++) {
			Vector<Route> rs = nw.routesOfShifts.get(i);
			rs.clear();
			for (int j = 0; j < routesParsed.size(); j++) {
				if (routesParsed.get(j).period == i) {
					rs.add(routesParsed.get(j));
				}
			}
		}

		System.out.println("Got " + routesParsed.size() + " routes from the real world file.");

		return routesParsed;
	}

	/**
	 * This method used routesParsed as check.
	 * 
	 * @param routesParsed
	 */
	public void useParsedRoutesAsTaskSet(Vector<Route> routesParsed) {
		nw.taskSet.clear();

		// add tasks
		for (int i = 0; i < routesParsed.size(); i++) {
			nw.taskSet.addAll(routesParsed.get(i).taskSet);
		}
		System.out.println("Number of tasks: " + nw.taskSet.size());
	}

}
