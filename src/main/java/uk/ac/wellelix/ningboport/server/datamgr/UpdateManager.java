/*
 * Holds one session with its list of pending changes, in the order TaskUpdate indexes them by
 * sequence number.
 */
package uk.ac.wellelix.ningboport.server.datamgr;

import java.util.ArrayList;

import uk.ac.wellelix.ningboport.network.model.XMLSession;

/**
 * The pending changes of one session.
 */
public class UpdateManager {
	private XMLSession session;
	private ArrayList<SingleUpdateManager> task = new ArrayList<SingleUpdateManager>();

	public UpdateManager(XMLSession session) {
		this.session = session;
	}

	public XMLSession getSession() {
		return session;
	}

	/**
	 * Returns the live list, not a copy, so changes through it affect this manager directly;
	 * setTask swaps in another list.
	 */
	public ArrayList<SingleUpdateManager> getTask() {
		return task;
	}

	public void setTask(ArrayList<SingleUpdateManager> task) {
		this.task = task;
	}
}
