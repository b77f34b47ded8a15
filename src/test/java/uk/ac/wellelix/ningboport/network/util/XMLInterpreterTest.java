/*
 * Checks that XMLInterpreter turns login and data-request XML into model objects, and that a data
 * request carrying a task action changes the status of the matching task held in Global. The
 * data-request case relies on order. A plain request first yields the session. TaskTestData then
 * seeds Global's update tasks from that session. Later requests with start and finish act on that
 * seeded task. A request whose vehicle ID differs from the seeded session's must leave the task
 * unchanged.
 */
package uk.ac.wellelix.ningboport.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.ac.wellelix.ningboport.client.test.TaskTestData;
import uk.ac.wellelix.ningboport.network.model.XMLDataRequest;
import uk.ac.wellelix.ningboport.network.model.XMLLogin;
import uk.ac.wellelix.ningboport.network.model.XMLTask;
import uk.ac.wellelix.ningboport.planner.Task;
import uk.ac.wellelix.ningboport.server.var.Global;

public class XMLInterpreterTest {
	/**
	 * Session and GPS fragments shared by every request; the vehicle V01 here is what ties a
	 * reported task to the one seeded from this session.
	 */
	private static final String SESSION = "<session><driverName>D01</driverName>"
			+ "<startDate>1000</startDate><expireDate>2000</expireDate>"
			+ "<vehicleID>V01</vehicleID></session>"
			+ "<gps><latitude>29.87</latitude><longitude>121.55</longitude></gps>";

	private static String request(String task) {
		return "<?xml version='1.0' encoding='UTF-8'?><nbp>" + SESSION + task + "</nbp>";
	}

	private static String task(int sequenceID, String action) {
		return "<task><sequenceID>" + sequenceID + "</sequenceID><action>" + action
				+ "</action></task>";
	}

	@Test
	public void readsLogin() {
		XMLLogin login = XMLInterpreter.inteXmlLoginComm("<nbp><login><username>li</username>"
				+ "<password>secret</password><vehicleID>V01</vehicleID></login></nbp>").getLogin();
		assertEquals("li", login.getUsername());
		assertEquals("secret", login.getPassword());
		assertEquals("V01", login.getVehicleID());

		// A login cut off after its opening tags still yields a login object, with every field
		// left null instead of an exception.
		login = XMLInterpreter.inteXmlLoginComm("<nbp><login><username>li").getLogin();
		assertNull(login.getUsername());
		assertNull(login.getVehicleID());
	}

	@Test
	public void dataRequestUpdatesTheSessionsPendingTask() {
		XMLDataRequest plain = XMLInterpreter.inteXmlDataRequest(request(""));
		assertNull(plain.getTask());
		assertEquals("D01", plain.getSession().getDriverName());
		assertEquals(2000, plain.getSession().getExpireTime());
		assertEquals(121.55, plain.getGps().getLongitude(), 1e-9);

		// Seeds Global with update tasks for this session; the first task of the first update is
		// the one every later request addresses.
		TaskTestData.generateTestData(plain.getSession());
		Task pending = Global.getUpdateTasks().get(0).getTask().get(0).getTask();
		assertTrue(!pending.freezed());

		// Sequence ID 0 addresses the seeded task; the start action both sets it STARTED and makes
		// it frozen.
		XMLDataRequest started = XMLInterpreter.inteXmlDataRequest(request(task(0, "start")));
		assertEquals(0, started.getTask().getSequenceID());
		assertEquals(XMLTask.Action.start, started.getTask().getAction());
		assertEquals(Task.taskStatus.STARTED, pending.currentStatus);
		assertTrue(pending.freezed());

		XMLInterpreter.inteXmlDataRequest(request(task(0, "finish")));
		assertEquals(Task.taskStatus.FINISHED, pending.currentStatus);

		// another vehicle's report leaves the task alone
		pending.currentStatus = Task.taskStatus.PLANNED;
		XMLInterpreter.inteXmlDataRequest(request(task(0, "start")).replace("V01", "V02"));
		assertEquals(Task.taskStatus.PLANNED, pending.currentStatus);
	}
}
