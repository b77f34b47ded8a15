/*
 * Bundles what a driver's client sends with each data request, with session and GPS fixed at
 * construction and the task optional.
 */
package uk.ac.wellelix.ningboport.network.model;

/**
 * A data request of a driver's client: its session, its GPS position and, where the client
 * reports one, a task.
 */
public class XMLDataRequest {
	private XMLSession session;
	private XMLGps gps;
	private XMLTask task;

	/**
	 * The task is not a constructor argument, so it stays null until setTask runs; a null getTask
	 * means the request reported no task.
	 */
	public XMLDataRequest(XMLSession session, XMLGps gps) {
		this.session = session;
		this.gps = gps;
	}

	public XMLSession getSession() {
		return session;
	}

	public XMLGps getGps() {
		return gps;
	}

	public XMLTask getTask() {
		return task;
	}

	public void setTask(XMLTask task) {
		this.task = task;
	}
}
