/*
 * Pairs an action with the planner Task it applies to, both fixed at construction; TaskUpdate
 * reaches the Task through getTask and changes its status.
 */
package uk.ac.wellelix.ningboport.server.datamgr;

import uk.ac.wellelix.ningboport.network.model.XMLTask;
import uk.ac.wellelix.ningboport.planner.Task;

/**
 * One pending change for a driver: a task and what is done with it.
 */
public class SingleUpdateManager {
	private XMLTask.Action action;
	private Task task;

	public SingleUpdateManager(XMLTask.Action action, Task task) {
		this.action = action;
		this.task = task;
	}

	public XMLTask.Action getAction() {
		return action;
	}

	public Task getTask() {
		return task;
	}
}
