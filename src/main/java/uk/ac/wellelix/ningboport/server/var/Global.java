/*
 * Holds, for the whole process, the static list of pending updates per session. getUpdateTasks
 * returns that live list, which TaskUpdate scans and changes, and setUpdateTasks replaces it with
 * another list.
 */
package uk.ac.wellelix.ningboport.server.var;

import java.util.ArrayList;

import uk.ac.wellelix.ningboport.server.datamgr.UpdateManager;

/**
 * The server's shared state.
 */
public class Global {
	// the pending updates of every session
	private static ArrayList<UpdateManager> updateTasks = new ArrayList<UpdateManager>();

	public static ArrayList<UpdateManager> getUpdateTasks() {
		return updateTasks;
	}

	public static void setUpdateTasks(ArrayList<UpdateManager> tasks) {
		updateTasks = tasks;
	}
}
