/*
 * Builds the shared inputs for the planner tests: the sample network, the same network with the
 * record file applied, and single tasks and routes made by hand. Clock strings are placed on one
 * fixed day through RoutingPlanner.readCalString, so tests compare times with at(...).
 */
package uk.ac.wellelix.ningboport.planner;

import java.io.IOException;
import java.util.Calendar;

/**
 * The sample network of examples/, and hand-made tasks on its first shift (2026-03-02 08:00 to
 * 20:00).
 */
class Fixtures {
	static Network network() throws IOException {
		return new Network("examples/network.txt");
	}

	static Network networkWithRecords() throws IOException {
		Network nw = network();
		// Reading the records fills the network's commodities, tasks and per-shift routes in
		// place, so the reader itself is not kept.
		new RealWorldSolutionReader(nw).readSolution("examples/records.txt");
		return nw;
	}

	static Calendar at(String time) {
		return RoutingPlanner.readCalString("2026-03-02 " + time);
	}

	/** A small container from src to dest, available and due at these times of 2026-03-02. */
	static Task task(Network nw, String src, String dest, String avail, String deadline) {
		Task t = new Task();
		t.size = 1;
		// The commodity ID is source + destination + deadline, e.g. BLCT, CSCT, 23:00 gives
		// BLCTCSCT23:00, which is how such tasks appear in route printouts.
		t.cmdt = new Commodity(src + dest + deadline, at(avail), at(deadline), nw.getNodeById(src),
				nw.getNodeById(dest), 1, 0);
		return t;
	}

	/** A route of the first shift. */
	static Route route(Network nw, Task... tasks) {
		// No check is run here, so task start and finish times stay unset until the caller runs
		// check().
		Route r = new Route(nw, 1, 0);
		for (Task t : tasks) {
			r.taskSet.add(t);
		}
		return r;
	}
}
