/*
 * Integration test of GPSTest's GPS queries against the database that DBManager's settings name.
 * loadRows runs the schema, empties both tables and inserts two sessions with their GPS rows once
 * for the whole class; every test reads that data and none changes it. The expected counts follow
 * from the five rows: three of D01 at 100, 200 and 300 and two of D02 at 150 and 250.
 */
package uk.ac.wellelix.ningboport.client.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.wellelix.ningboport.server.db.DBManager;

/**
 * GPSTest against the MariaDB of DBManager's settings, loaded with the shipped schema: an open
 * session of D01 in V01 with GPS rows at times 100, 200 and 300, and an expired one of D02 in V02
 * with rows at 150 and 250.
 */
public class GPSQueriesTest {
	private static int openSession;

	@BeforeClass
	public static void loadRows() throws Exception {
		// Connects directly through DriverManager with DBManager's constants rather than a
		// DBManager instance, so the connection closes at the end of the try block.
		try (Connection c = DriverManager.getConnection(DBManager.URL, DBManager.USER, DBManager.PASSWORD);
				InputStream schema = GPSQueriesTest.class.getResourceAsStream("/schema.sql")) {
			Statement st = c.createStatement();
			// Strips each "--" comment up to its line end, then splits on semicolons, so a
			// semicolon inside a statement's text would split it wrongly; blank pieces left by the
			// split are skipped.
			for (String sql : new String(schema.readAllBytes()).replaceAll("--.*", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
			// Gps rows are deleted before Session rows, so that Gps rows pointing at a session are
			// gone before their session.
			st.execute("DELETE FROM Gps");
			st.execute("DELETE FROM Session");
			// Expiry one hour ahead keeps D01's session open for the whole test, while the D02
			// session expired a second ago, which is what getLastGPS's test relies on.
			openSession = session(c, "D01", "V01", System.currentTimeMillis() + 3600000, 100, 200, 300);
			session(c, "D02", "V02", System.currentTimeMillis() - 1000, 150, 250);
		}
	}

	private static int session(Connection c, String driver, String vehicle, long expire, long... times)
			throws Exception {
		PreparedStatement ps = c.prepareStatement("INSERT INTO Session (session_driverName, "
				+ "session_vehicleID, startTime, expireTime) VALUES (?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS);
		ps.setString(1, driver);
		ps.setString(2, vehicle);
		// Times are bound as strings; the start time 50 lies before every GPS time.
		ps.setString(3, "50");
		ps.setString(4, Long.toString(expire));
		ps.executeUpdate();
		// The generated key is the new session's id, used as gps_sessionID for its rows and
		// returned for the getLastGPS check.
		ResultSet keys = ps.getGeneratedKeys();
		keys.next();
		int id = keys.getInt(1);
		ps = c.prepareStatement("INSERT INTO Gps (gps_sessionID, longitude, latitude, gps_time) VALUES (?, ?, ?, ?)");
		for (long time : times) {
			ps.setInt(1, id);
			ps.setDouble(2, 121.5);
			ps.setDouble(3, 29.9);
			ps.setString(4, Long.toString(time));
			ps.executeUpdate();
		}
		return id;
	}

	@Test
	public void getAllGPSFiltersByDriverVehicleAndTime() {
		// No-argument constructor, no filters: all five rows.
		assertEquals(5, new GPSTest().getAllGPS().size());
		ArrayList<GPSManager> d01 = new GPSTest("D01", "", 0, 0).getAllGPS();
		assertEquals(3, d01.size());
		assertEquals("V01", d01.get(0).getVehicleID());
		assertEquals(2, new GPSTest("", "V02", 0, 0).getAllGPS().size());
		// both bounds exclusive
		assertEquals(3, new GPSTest("", "", 100, 300).getAllGPS().size());
		assertEquals(2, new GPSTest("", "", 0, 200).getAllGPS().size());
		assertEquals(2, new GPSTest("", "", 200, 0).getAllGPS().size());
		// Only D01's row at 200 lies strictly between 150 and 250.
		assertEquals(1, new GPSTest("D01", "V01", 150, 250).getAllGPS().size());
		// empty filters built at run time, as when read from a request, leave the search open
		assertEquals(5, new GPSTest(new String(""), new String(""), 0, 0).getAllGPS().size());
	}

	@Test
	public void getSearchedGPSGivesMatchingRowsAsXML() {
		String xml = new GPSTest("D02", "", 0, 0).getSearchedGPS();
		assertTrue(xml.startsWith("<?xml version='1.0' encoding='UTF-8'?><nbp><gps><sessionID>"));
		// Splitting on the tag and subtracting one counts its occurrences, here one per matching
		// row.
		assertEquals(2, xml.split("<gps>").length - 1);
		assertTrue(xml.contains("<driverName>D02</driverName><vehicleID>V02</vehicleID>"));
		assertFalse(xml.contains("D01"));
		xml = new GPSTest(new String(""), new String(""), 0, 0).getSearchedGPS();
		assertEquals(5, xml.split("<gps>").length - 1);
	}

	@Test
	public void getLastGPSGivesLastRowOfOpenSessions() {
		GPSTest gps = new GPSTest();
		String xml = gps.getLastGPS();
		// Only the open session's latest row is expected, at time 300; the expired D02 session
		// gives none.
		assertEquals(1, gps.getLastGPSList().size());
		assertEquals(openSession, gps.getLastGPSList().get(0).getSessionID());
		assertEquals(300, gps.getLastGPSList().get(0).getTime());
		assertTrue(xml.contains("<sessionID>" + openSession + "</sessionID>"));
		assertFalse(xml.contains("D02"));
	}
}
