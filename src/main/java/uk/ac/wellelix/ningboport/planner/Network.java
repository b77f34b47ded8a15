/*
 * Loads the port network from a tab-separated file and then holds all of the planner's state:
 * nodes and distance and time matrices indexed by Node.index, commodities, tasks, and one route
 * list per shift. After loading, callers fill commodities and taskSet and run classifyCommodities.
 * They then pull the tasks of a period with getPeriodTaskSet and give unused ones back with
 * returnPeriodTasks. A task is waiting when it is neither in a route nor in takenTasks, and
 * Solution snapshots and restores exactly that state.
 */
package uk.ac.wellelix.ningboport.planner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

/**
 * The port network: its periods (shifts), nodes, the depot, the travelling distances and times
 * between nodes, and the commodities, tasks and routes planned on it.
 * 
 * Network file format, one record a line, fields separated by tabs, times in the format of
 * RoutingPlanner.readCalString:
 * 
 * <pre>
 * period	start time	end time
 * node	node ID	load time	unload time
 * depot	node ID
 * arc	from node ID	to node ID	distance	travelling time	travelling time with queue
 * </pre>
 * 
 * Times are in minutes. Periods are numbered in the order of their lines, nodes likewise.
 */
public class Network {
	/**
	 * The order of this list defines each Node.index, so reordering or removing nodes after
	 * loading would put the matrices out of step.
	 */
	public Vector<Node> nodes = new Vector<Node>();
	public Node depot;
	public Vector<Commodity> commodities = new Vector<Commodity>();
	public Vector<Task> taskSet = new Vector<Task>();
	/**
	 * One empty list per period is added by the constructor, so index p here matches
	 * periodStartTimes[p].
	 */
	public Vector<Vector<Route>> routesOfShifts = new Vector<Vector<Route>>();
	public Calendar[] periodStartTimes;
	public Calendar[] periodEndTimes;
	/**
	 * All three matrices are indexed [from][to] by Node.index. A pair with no arc line stays 0,
	 * and [a][b] and [b][a] are filled only by separate arc lines.
	 */
	public double[][] travelingDistances;
	public double[][] travelingTimes;
	public double[][] travelingTimesWithQueue;
	// per period, the commodities whose deadline falls in it
	public Vector<Vector<Commodity>> mandatoryCommodities = new Vector<Vector<Commodity>>();
	// per period, the commodities available before it ends and due after it
	public Vector<Vector<Commodity>> optionalCommodities = new Vector<Vector<Commodity>>();

	// tasks handed out by getPeriodTaskSet and not given back yet
	Vector<Task> takenTasks = new Vector<Task>();

	public Network(String filename) throws IOException {
		Vector<Calendar> starts = new Vector<Calendar>();
		Vector<Calendar> ends = new Vector<Calendar>();
		// Arc lines are kept until the whole file is read because an arc may name a node declared
		// further down, and the matrices can only be sized once the node count is known.
		Vector<String[]> arcs = new Vector<String[]>();
		String depotID = null;

		BufferedReader br = new BufferedReader(new FileReader(filename));
		String lineStr;
		while ((lineStr = br.readLine()) != null) {
			// A line without tabs gives a one-element array. An unknown record type is printed and
			// skipped, and a blank line is skipped silently, so neither stops the load.
			String[] line = lineStr.split("\t");
			if (line[0].equals("period")) {
				// readCalString returns null for a field that does not parse, and that null is
				// stored as the period bound.
				starts.add(RoutingPlanner.readCalString(line[1]));
				ends.add(RoutingPlanner.readCalString(line[2]));
			} else if (line[0].equals("node")) {
				Node n = new Node(line[1], Integer.parseInt(line[2]), Integer.parseInt(line[3]));
				// The index is the node's position among node lines; for example, the third node
				// line gets index 2.
				n.index = nodes.size();
				nodes.add(n);
			} else if (line[0].equals("depot")) {
				depotID = line[1];
			} else if (line[0].equals("arc")) {
				arcs.add(line);
			} else if (!lineStr.trim().isEmpty()) {
				System.out.println("Error in line: " + lineStr);
			}
		}
		br.close();

		// Start and end come from the same period line, so both arrays have the same length and
		// the same numbering.
		periodStartTimes = starts.toArray(new Calendar[0]);
		periodEndTimes = ends.toArray(new Calendar[0]);
		for (int i = 0; i < periodStartTimes.length; i++) {
			routesOfShifts.add(new Vector<Route>());
		}

		// Looked up only after all lines are read, so the depot line may come before its node
		// line; depot is null when there is no depot line or its ID names no node.
		depot = getNodeById(depotID);

		int n = nodes.size();
		travelingDistances = new double[n][n];
		travelingTimes = new double[n][n];
		travelingTimesWithQueue = new double[n][n];
		for (int i = 0; i < arcs.size(); i++) {
			String[] arc = arcs.get(i);
			int from = getNodeById(arc[1]).index;
			int to = getNodeById(arc[2]).index;
			// A second arc line for the same pair overwrites the values of the first.
			travelingDistances[from][to] = Double.parseDouble(arc[3]);
			travelingTimes[from][to] = Double.parseDouble(arc[4]);
			travelingTimesWithQueue[from][to] = Double.parseDouble(arc[5]);
		}
	}

	public int getNumberOfShifts() {
		return periodStartTimes.length;
	}

	/**
	 * @return the node with this id, or null
	 */
	public Node getNodeById(String id) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).id.equals(id)) {
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * @return the commodity with this id, or null
	 */
	public Commodity getCommodityById(String id) {
		for (int i = 0; i < commodities.size(); i++) {
			if (commodities.get(i).id.equals(id)) {
				return commodities.get(i);
			}
		}
		return null;
	}

	/**
	 * Minutes a task of this commodity takes: loading at the source, travelling, unloading at
	 * the destination.
	 */
	public double getCommodityTimeConsumption(Commodity c) {
		// For example, a source loadTime of 10, travelingTimes of 35 and a destination unloadTime
		// of 15 give 60 minutes; travelingTimesWithQueue is not used here.
		return c.src.loadTime + travelingTimes[c.src.index][c.dest.index] + c.dest.unloadTime;
	}

	/**
	 * Fills for each period the mandatory commodities (deadline after the period start, at its
	 * end at the latest) and the optional ones (available before the period ends, due later).
	 */
	public void classifyCommodities() {
		// Cleared first, so calling again after commodities change rebuilds both lists instead of
		// appending a second set of periods.
		mandatoryCommodities.clear();
		optionalCommodities.clear();
		for (int p = 0; p < getNumberOfShifts(); p++) {
			Vector<Commodity> mandatory = new Vector<Commodity>();
			Vector<Commodity> optional = new Vector<Commodity>();
			for (int i = 0; i < commodities.size(); i++) {
				Commodity c = commodities.get(i);
				// Example for a period 08:00 to 16:00. A deadline of 16:00 is not after the end
				// but is after the start, so the commodity is mandatory. A deadline of 18:00 with
				// availTime 15:00 makes it optional, and availTime 16:00 leaves it out. A deadline
				// of exactly 08:00 is in neither list. A commodity can be optional in earlier
				// periods and mandatory in the period of its deadline.
				if (c.deadline.after(periodEndTimes[p])) {
					if (c.availTime.before(periodEndTimes[p])) {
						optional.add(c);
					}
				} else if (c.deadline.after(periodStartTimes[p])) {
					mandatory.add(c);
				}
			}
			mandatoryCommodities.add(mandatory);
			optionalCommodities.add(optional);
		}
	}

	public Vector<Task> getTasksForCommodity(Commodity c) {
		Vector<Task> tasks = new Vector<Task>();
		for (int i = 0; i < taskSet.size(); i++) {
			// Matches by reference, so only tasks pointing at this very Commodity object are
			// returned.
			if (taskSet.get(i).cmdt == c) {
				tasks.add(taskSet.get(i));
			}
		}
		return tasks;
	}

	/**
	 * The tasks of taskSet that are in no route and not taken out.
	 */
	Vector<Task> getWaitingTasks() {
		// Works on a copy, so taskSet is untouched. Task does not override equals, so removeAll
		// drops tasks by identity.
		Vector<Task> waiting = new Vector<Task>(taskSet);
		waiting.removeAll(takenTasks);
		for (int i = 0; i < routesOfShifts.size(); i++) {
			Vector<Route> rs = routesOfShifts.get(i);
			for (int j = 0; j < rs.size(); j++) {
				waiting.removeAll(rs.get(j).taskSet);
			}
		}
		return waiting;
	}

	/**
	 * Takes out of the network, and returns, the waiting tasks whose commodity is mandatory (or
	 * optional) in this period. A task taken out is not handed out again until it is returned
	 * with returnPeriodTasks.
	 */
	public Vector<Task> getPeriodTaskSet(int period, boolean mandatory) {
		Vector<Commodity> cs = mandatory ? mandatoryCommodities.get(period)
				: optionalCommodities.get(period);
		Vector<Task> tasks = new Vector<Task>();
		Vector<Task> waiting = getWaitingTasks();
		for (int i = 0; i < waiting.size(); i++) {
			// Commodity does not override equals, so contains matches the task's commodity object
			// by identity.
			if (cs.contains(waiting.get(i).cmdt)) {
				tasks.add(waiting.get(i));
			}
		}
		// Marking the tasks taken stops a later call for another period, or for the other mode,
		// from handing out the same task. They stay taken even if the caller does not place them,
		// until returnPeriodTasks gives them back.
		takenTasks.addAll(tasks);
		return tasks;
	}

	public void returnPeriodTasks(Vector<Task> tasks) {
		// Drops every occurrence of each given task; tasks that were not taken are ignored.
		takenTasks.removeAll(tasks);
	}

	/**
	 * Checks the routes of the shift and sums their empty distance with penalty and their loaded
	 * distance.
	 */
	public String getShiftObjectiveValues(int shift) {
		double empty = 0;
		double loaded = 0;
		Vector<Route> rs = routesOfShifts.get(shift);
		for (int i = 0; i < rs.size(); i++) {
			Route r = rs.get(i);
			// check() refreshes emptyDistance and softTimeWindowPenalty from the current task
			// list. The penalty is added into the ED figure rather than reported on its own.
			r.check();
			empty += r.emptyDistance + r.softTimeWindowPenalty;
			loaded += r.loadedDistance;
		}
		return "ED: " + empty + " LD: " + loaded;
	}

	/**
	 * Sets the empty and loaded distance of the whole route, from the depot through each task
	 * and back to the depot, without checking any time.
	 */
	public void updateObjectiveValues(Route r) {
		r.emptyDistance = 0;
		r.loadedDistance = 0;
		// Example with depot X and tasks A→B then C→E: empty is X→A + B→C + E→X and loaded is A→B
		// + C→E. softTimeWindowPenalty is left unchanged.
		int last = depot.index;
		for (int i = 0; i < r.taskSet.size(); i++) {
			Commodity c = r.taskSet.get(i).cmdt;
			r.emptyDistance += travelingDistances[last][c.src.index];
			r.loadedDistance += travelingDistances[c.src.index][c.dest.index];
			last = c.dest.index;
		}
		r.emptyDistance += travelingDistances[last][depot.index];
	}
}
