package uk.ac.wellelix.ningboport.planner;

import java.util.Calendar;
import java.util.Vector;

import uk.ac.wellelix.ningboport.network.model.XMLSession;

/**
 * 
 * A route is a list of ta which a vehicle in the network will follow during a period.
 *
 */
public class Route implements Identical<Route> {
	/**
	 * This method compare whether this route has same port sequence (geographically identical) as another route.
	 */
	@Override
	public boolean geographicallyIdenticalTo(Route other) {
		// Commodities are compared pairwise in order, so the same ports in another order do not
		// match.
		if (this.taskSet.size() != other.taskSet.size()) {
			return false;
		}

		// get task set

		int tsize = this.taskSet.size();
		Vector<Task> t2 = other.taskSet;

		for (int i = 0; i < tsize; i++) {
			Commodity c1 = this.taskSet.get(i).cmdt;
			Commodity c2 = t2.get(i).cmdt;

			if (!c1.geographicallyIdenticalTo(c2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * -2 for no error found<br/>
	 * -1 for not able to get back to the depot in time<br/>
	 * >=0 for index of the task exceeding its commodity deadline<br/>
	 */
	public int lastRouteCheckError = -2;

	/*
	 * 0 - stands for fully assigned but not ready to checkout (go out of the
	 * gate/get loaded)
	 * 
	 * 1 - stands for actually checked out, task in session can not be reassigned 
	 * 
	 * 2 - stands for session suspended, task in session can be reassigned 
	 * 
	 * 3 - stands from session ended, task can not be reassigned anymore
	 */
	public static enum status {
		UNASSIGNED(0), ASSIGNED(1), SESSION_SUSPENDED(2), SESSION_ENDED(3);

		private int value;

		private status(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any value other than 0, 1 or 2, negatives included, maps to SESSION_ENDED.
		 */
		public static status convertFromInt(int i) {
			if (i == 0) {
				return status.UNASSIGNED;
			} else if (i == 1) {
				return status.ASSIGNED;
			} else if (i == 2) {
				return status.SESSION_SUSPENDED;
			} else {
				return status.SESSION_ENDED;
			}
		}
	}

	public int id;
	// Session ,which the route is assigned to. A route can only be assigned to
	// one and only session. if not assigned to session, set to null
	private XMLSession session;
	public int period;
	public Vector<Task> taskSet;
	public double loadedDistance;
	public double emptyDistance;
	public double softTimeWindowPenalty;
	public double waitTime;

	public status currentStatus = status.UNASSIGNED;

	private Network nw;

	public Route(Network nw, int id, int period) {

		this.taskSet = new Vector<Task>();
		this.nw = nw;
		this.id = id;
		this.period = period;

	}

	public void insert(int ta_index, int route_slot,
			Vector<Task> unassignedTaskSet) {
		// A slot past the end is clamped to an append; a negative slot throws.
		route_slot = route_slot > taskSet.size() ? taskSet.size() : route_slot;
		taskSet.add(route_slot, unassignedTaskSet.remove(ta_index));
	}

	public void insert(Task t, int route_slot, Vector<Task> unassignedTaskSet) {
		// If t is not in the unassigned set, indexOf gives -1 and the removal throws.
		this.insert(unassignedTaskSet.indexOf(t), route_slot, unassignedTaskSet);
	}

	public void remove(int ta_index, Vector<Task> unassignedTaskSet) {
		unassignedTaskSet.add(taskSet.remove(ta_index));
	}

	/**
	 * This method set the session this route is tend to be assigned to.
	 */
	public boolean setSession(XMLSession s) {
		// A session is accepted only once; later calls return false and leave the status
		// unchanged. Passing null sets ASSIGNED but leaves the slot free.
		if (session != null) {
			return false;
		}

		session = s;
		currentStatus = status.ASSIGNED;
		return true;
	}

	public XMLSession getSession() {
		return session;
	}

	/**
	 * Get the status this route is now, it has four!
	 * 
	 * UNASSIGNED, ASSIGNED, SESSION_SUSPENDED, SESSION_ENDED
	 * 
	 */
	public status getStatus() {
		return currentStatus;
	}

	/**
	 * Set the status of this route.
	 * 
	 * UNASSIGNED, ASSIGNED, SESSION_SUSPENDED, SESSION_ENDED
	 */
	public void setStatus(status s) {
		this.currentStatus = s;
	}

	public String outputPortSequence() {
		String out = "";
		for (int i = 0; i < taskSet.size(); i++) {
			Task t = taskSet.elementAt(i);
			out += "[" + t.cmdt.src.id + " " + t.cmdt.dest.id + "] ";
		}

		return out;

	}

	public int getTightness() {

		return 0;
	}

	@Override
	public String toString() {
		String statistics = "";
		String ports = "Ports: ";
		String tasks = "Tasks: ";
		String times = "Times: ";
		String timesActual = "Times(actual): ";

		// Printing runs check(), which rewrites times, distances and lastRouteCheckError. Routes
		// returning 0 or -1 are starred.
		if (this.check() <= 0) {
			statistics += "*";
			nw.updateObjectiveValues(this);
		}

		for (int i = 0; i < taskSet.size(); i++) {
			Task t = taskSet.elementAt(i);

			if (i == 0) {
				statistics += "Route: " + id + " driver: " + t.driver
						+ " vehicle: " + t.vehicleID;
				statistics += " ED: " + emptyDistance + " LD: "
						+ loadedDistance;
			}

			ports += "[" + t.cmdt.src.id + " " + t.cmdt.dest.id + "] ";
			tasks += t.cmdt.id + "(";

			if (t.size == 1) {
				tasks += "s";
			} else {
				tasks += "b";
			}

			if (t.gT != null) {
				tasks += "s";
			}

			if (t.freezed()) {
				tasks += "f";
			}

			tasks += ") ";
			times += "<";

			if (t.startT != null && t.finishT != null) {
				times += t.startT.getTime() + " " + t.finishT.getTime();
			} else {
				times += "Infeasible";
			}

			times += " " + t.getLateness() + " ";

			times += "> ";

			timesActual += "<";

			if (t.actualStartT != null && t.actualFinishT != null) {
				timesActual += t.actualStartT.getTime() + " "
						+ t.actualFinishT.getTime();
			}

			timesActual += "> ";
		}

		return statistics + "\n" + ports + "\n" + tasks + "\n" + times + "\n"
				+ timesActual + "\n";
	}

	/**
	 * Use this method to update the execution progress, tread ta as
	 * finished once the current time is after their planned start time.
	 * 
	 * @param ctime
	 */
	public void setFinishedTA(Calendar ctime) {

		// Nothing happens before this route's period starts. Task i becomes FINISHED once ctime
		// passes the previous task's startT (the period start for the first). The loop stops at
		// the first task whose finishT is still ahead. startT and finishT come from check().
		if (nw.periodStartTimes[period].after(ctime)) {
			return;
		}

		int size = this.taskSet.size();
		for (int i = 0; i < size; i++) {
			Task t = taskSet.get(i);
			Calendar startTime;
			if (i == 0) {
				startTime = nw.periodStartTimes[period];
			} else {
				startTime = this.taskSet.get(i - 1).startT;
			}

			if (ctime.after(startTime)) {
				// set freezed
				t.currentStatus = Task.taskStatus.FINISHED;
			}

			if (ctime.before(t.finishT)) {
				// ok, added enough
				break;
			}
		}

	}

	/**
	 * This method is to reset arriving time the session after delaying.
	 * 
	 * @param delayInMinutes
	 * @return true for delay set successfully.
	 */
	public boolean setRouteDelay(int delayInMinutes) {
		int size = this.taskSet.size();

		// An empty route throws here.
		if (!taskSet.get(0).freezed()) {
			System.out.println("Delay not set, incorrect delay.");
			return false;
		}

		int lastIndex = 0;
		for (int i = 0; i < size; i++) {
			Task t = taskSet.get(i);
			if (t.freezed()) {
				lastIndex = i;
			} else {
				break;
			}
		}

		// The delay goes on the last task of the leading frozen run. check() adds each task's
		// lateness to the clock, so every later task shifts.
		taskSet.get(lastIndex).setLateness(delayInMinutes);

		return true;
	}

	@Override
	public Route clone() {
		// Tasks are cloned one by one, while nw and the session are shared. lastRouteCheckError is
		// not copied and starts at -2.
		Route r = new Route(this.nw, id, period);
		r.session = this.session;
		r.emptyDistance = this.emptyDistance;
		r.loadedDistance = this.loadedDistance;
		r.softTimeWindowPenalty = this.softTimeWindowPenalty;
		r.waitTime = this.waitTime;
		r.currentStatus = this.currentStatus;

		int taskSetSize = this.taskSet.size();

		for (int i = 0; i < taskSetSize; i++) {
			r.taskSet.add(this.taskSet.get(i).clone());
		}

		return r;
	}

	/**
	 * Check the feasibility of current route set, check if all ta can be finished on time and if driving time constraints can be met.
	 * 
	 * @return 1 for feasible, 3 for feasible but exceeding the period with an
	 *         emergent last task, 0 for route time infeasible, -1 for time
	 *         window infeasible
	 */
	public int check() {
		// Simulates from period start: an empty leg from the depot, a wait until availTime, then
		// load, loaded drive and unload for each task, then a return to the depot after the last
		// one. Cost fields are reset so each call recomputes them.
		Calendar currentTime = (Calendar) this.nw.periodStartTimes[period].clone();
		Calendar endTime = nw.periodEndTimes[period];

		softTimeWindowPenalty = 0;
		waitTime = 0;
		emptyDistance = 0;
		loadedDistance = 0;

		int taskSetSize = taskSet.size();

		for (int i = 0; i < taskSetSize; i++) {

			Task currentTa = taskSet.elementAt(i);

			// reset emergent status
			currentTa.emergent = false;

			Commodity c = currentTa.cmdt;
			int srcI = c.src.index;
			int destI = c.dest.index;
			int depotI = nw.depot.index;

			// Head segment
			if (i == 0) {
				currentTime.add(Calendar.MINUTE,
						(int) nw.travelingTimes[depotI][srcI]);
				emptyDistance += nw.travelingDistances[depotI][srcI];
			} else {
				// Not first ta eventually
				Commodity c2 = taskSet.elementAt(i - 1).cmdt;
				// No empty leg when the previous destination is this source.
				if (!c.src.equals(c2.dest)) {
					currentTime.add(Calendar.MINUTE,
							(int) nw.travelingTimes[c2.dest.index][srcI]);
					emptyDistance += nw.travelingDistances[c2.dest.index][srcI];
				}
			}

			if (currentTime.compareTo(c.availTime) < 0) {
				// The vehicle is too early at his source port, update the wait
				// time firstly
				waitTime += (c.availTime.getTimeInMillis() - currentTime.getTimeInMillis()) / 1000 / 60;
				// then update currentTime to reflect avail time(wait time added
				// to his actual driving time)
				currentTime = (Calendar) c.availTime.clone();
			}

			// startT is taken after any wait. The emergent test below uses it: a deadline 300 min
			// away leaves 180 after the 2 h residue, so the task is emergent if travel with queue
			// exceeds 180.
			currentTa.startT = (Calendar) currentTime.clone();

			// check if current ta will be emergent based on its planed starting
			// time, hard code 2 hours as residue time
			currentTa.emergent = (int) (((c.deadline.getTimeInMillis() - currentTime.getTimeInMillis()) / 1000 / 60) - 120) < nw.travelingTimesWithQueue[srcI][destI];

			// loading, travel
			currentTime.add(Calendar.MINUTE, c.src.loadTime);
			currentTime.add(Calendar.MINUTE,
					(int) nw.travelingTimes[srcI][destI]);
			loadedDistance += nw.travelingDistances[srcI][destI];
			// unloading
			currentTime.add(Calendar.MINUTE, c.dest.unloadTime);

			// Cumulated time too much
			if (currentTime.compareTo(c.deadline) > 0) {
				// Exceed commodity deadline
				lastRouteCheckError = i;
				// The deadline is tested at unload finish, before any depot return. finishT is not
				// refreshed for this task or for later ones.
				return -1;
			}

			currentTa.finishT = (Calendar) currentTime.clone();

			if (i == taskSetSize - 1) {
				// this route has traveled through all the ta, and need to
				// be back to the depot
				currentTime.add(Calendar.MINUTE,
						(int) nw.travelingTimes[destI][depotI]);
				emptyDistance += nw.travelingDistances[destI][depotI];
			}

			// Running past period end gives 0, except that on the last task, with the depot
			// return included, an emergent task gives 3.
			if (currentTime.compareTo(endTime) > 0) {
				if (i != taskSetSize - 1) {
					// The vehicle is no time to drive from ta the depot!
					lastRouteCheckError = -1;
					return 0;
				} else {
					if (currentTa.emergent) {
						// the vehicle is almost too late to drive back, it
						// needs to drive to his final ta in period, but
						// unfortunately its driving time exceeded the period
						// limit and current task is too urgent for re-planning.
						// It can still be accept as a feasible solution though.
						return 3;
					}
					lastRouteCheckError = -1;
					return 0;
				}
			}
			// TAKES LATENESS HANDLING DELAYS GLOBALLY!
			currentTime.add(Calendar.MINUTE, currentTa.getLateness());
		}

		// it is ok
		lastRouteCheckError = -2;
		return 1;
	}

}
