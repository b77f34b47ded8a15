/*
 * Changes, in place, the status of one planner Task held in the server's shared list of pending
 * updates (Global), so every holder of that Task object sees the new status. A session is matched
 * by its content, driver name and vehicle ID compared with equals, not by object identity, so a
 * session rebuilt from an incoming request still finds its entry.
 */
package uk.ac.wellelix.ningboport.client.test;

import java.util.ArrayList;

import uk.ac.wellelix.ningboport.network.model.XMLSession;
import uk.ac.wellelix.ningboport.network.model.XMLTask;
import uk.ac.wellelix.ningboport.planner.Task;
import uk.ac.wellelix.ningboport.server.datamgr.UpdateManager;
import uk.ac.wellelix.ningboport.server.var.Global;

/**
 * Applies a task that a client reports to the pending updates of its session.
 */
public class TaskUpdate {
	/**
	 * Marks task number sequenceNo (counted from 0) of the session's pending updates as started
	 * or finished. The session is found by its driver name and vehicle ID.
	 */
	public void taskAction(XMLSession s, int sequenceNo, XMLTask.Action action) {
		ArrayList<UpdateManager> updateTasks = Global.getUpdateTasks();
		for (int i = 0; i < updateTasks.size(); i++) {
			UpdateManager um = updateTasks.get(i);
			// Every entry whose session matches is updated, not only the first. A sequenceNo at or
			// past that entry's list size skips the entry instead of throwing, and an unknown
			// session changes nothing.
			if (um.getSession().getDriverName().equals(s.getDriverName())
					&& um.getSession().getVehicleID().equals(s.getVehicleID())
					&& sequenceNo < um.getTask().size()) {
				Task t = um.getTask().get(sequenceNo).getTask();
				if (action == XMLTask.Action.start) {
					t.currentStatus = Task.taskStatus.STARTED;
				} else if (action == XMLTask.Action.finish) {
					t.currentStatus = Task.taskStatus.FINISHED;
				}
			}
		}
	}
}
