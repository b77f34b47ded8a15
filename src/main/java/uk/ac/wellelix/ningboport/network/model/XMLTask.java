/*
 * Pairs a sequence number with an Action and fixes both at construction; the Status enum is
 * declared alongside, but no field here holds it.
 */
package uk.ac.wellelix.ningboport.network.model;

/**
 * A task reported by a driver's client: its number in the driver's sequence and what was done.
 */
public class XMLTask {
	/**
	 * TaskUpdate turns start and finish into Task.taskStatus STARTED and FINISHED and leaves the
	 * status unchanged for add.
	 */
	public static enum Action {
		add, start, finish
	}

	public static enum Status {
		planned, started, finished
	}

	private int sequenceID;
	private Action action;

	public XMLTask(int sequenceID, Action action) {
		this.sequenceID = sequenceID;
		this.action = action;
	}

	public int getSequenceID() {
		return sequenceID;
	}

	public Action getAction() {
		return action;
	}
}
