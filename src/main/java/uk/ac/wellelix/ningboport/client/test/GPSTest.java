package uk.ac.wellelix.ningboport.client.test;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import uk.ac.wellelix.ningboport.server.db.DBManager;

/**
 * Reads GPS records together with their sessions from the database, optionally
 * filtered by driver name, vehicle ID and a time range.
 */

public class GPSTest {
	// all the gps recordings. It should be empty before loading data from
	// database.
	private ArrayList<GPSManager> gpsList = new ArrayList<GPSManager>();

	// the last gps recordings of each unexpired session
	private ArrayList<GPSManager> lastGPSList = new ArrayList<GPSManager>();

	// these data is needed, if there are some query arguments
	private String search_driverName = "";
	/**
	 * An empty search_vehicleID leaves vehicle matching open; a value of 0 for startDate or
	 * endDate leaves that side of the time range open.
	 */
	private String search_vehicleID = "";
	private long startDate = 0; // don't know the form for sure
	private long endDate = 0; // don't know hte form for sure

	public GPSTest() {
		// empty
	}

	// after initialization, we can get data from it.
	public GPSTest(String driverName, String vehicleID, long startDate,
			long endDate) {
		// These values are only read by getAllGPS and getSearchedGPS; getLastGPS ignores them.
		this.search_driverName = driverName;
		this.search_vehicleID = vehicleID;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	// get all gps recordings and put the data into the ArrayList gpsList
	public ArrayList<GPSManager> getAllGPS() {
		// make sure it is empty.
		setGPSList(new ArrayList<GPSManager>());
		// Each call opens its own DBManager and releases it with destory before returning.
		DBManager m = new DBManager();
		ResultSet rs = m.getRs("SELECT * FROM Gps");
		try {
			// get data from Gps together with Session
			while (rs.next()) {

				double longitude = rs.getDouble("longitude");
				double latitude = rs.getDouble("latitude");
				int sessionID = rs.getInt("gps_sessionID");
				// Runs one Session query per Gps row. A Gps row whose session is not found is
				// dropped.
				ResultSet rss = m
						.getRs("SELECT * FROM Session WHERE sessionID = "
								+ sessionID);
				// gps_time is stored as text and must parse as a long. It is later given to Date,
				// so it is read as epoch milliseconds.
				long time = Long.parseLong(rs.getString("gps_time"));
				if (rss.next()) {
					String driverName = rss.getString("session_driverName");
					String vehicleID = rss.getString("session_vehicleID");
					long startTime = Long.parseLong(rss
							.getString("startTime"));
					long expireTime = Long.parseLong(rss
							.getString("expireTime"));

					boolean isDriver = false;
					boolean isVehicle = false;
					boolean isTime = false;
					
					if (!"".equals(search_driverName)){
						// A null search_driverName matches no row here.
						isDriver = (search_driverName != null && search_driverName.equals(driverName));
					} else {
						isDriver = true;
					}
					
					if (!"".equals(search_vehicleID)){
						isVehicle = (search_vehicleID != null && search_vehicleID.equals(vehicleID));
					} else { 
						isVehicle = true;
					}
					
					// Both bounds are exclusive. With startDate 100 and endDate 200, times 101 to
					// 199 pass, and 100 and 200 do not.
					if (startDate == 0 &&  endDate == 0){
						isTime = true;
					} else if (startDate == 0){
						if (time < endDate){
							isTime = true;
						}
					} else if (endDate == 0){
						if (time > startDate){
							isTime = true;
						}
					} else {
						if (time > startDate && time < endDate){
							isTime = true;
						}
					}
					
					if (isDriver && isVehicle && isTime){
						GPSManager gm = new GPSManager(sessionID, longitude,
								latitude, driverName, vehicleID, startTime,
								expireTime, time);
						gpsList.add(gm);
					}

				}
			}
		} catch (SQLException e) {
			// On an SQLException, the rows collected so far are still returned.
			e.printStackTrace();
		}

		// Copy all the gps data from database to another variable which will
		// be returned.
		ArrayList<GPSManager> gpss = new ArrayList<GPSManager>();
		
		// The caller gets new GPSManager objects, so changing them does not affect gpsList.
		for (int i = 0; i < gpsList.size(); i++) {

			// add new GPS
			gpss.add(new GPSManager(gpsList.get(i).getSessionID(), gpsList
					.get(i).getLongitude(), gpsList.get(i).getLatitude(),
					gpsList.get(i).getDriverName(), gpsList.get(i)
							.getVehicleID(), gpsList.get(i).getStartTime(),
					gpsList.get(i).getExpireTime(), gpsList.get(i).getTime()));
		}
		
		// don't forget to destroy
		m.destory();

		return gpss;
	}
	
	// get the matching gps recordings into gpsList and return them as XML
	public String getSearchedGPS() {
		// make sure it is empty.
		setGPSList(new ArrayList<GPSManager>());
		DBManager m = new DBManager();
		ResultSet rs = m.getRs("SELECT * FROM Gps");
		try {
			// get data from Gps together with Session
			while (rs.next()) {

				double longitude = rs.getDouble("longitude");
				double latitude = rs.getDouble("latitude");
				int sessionID = rs.getInt("gps_sessionID");
				ResultSet rss = m
						.getRs("SELECT * FROM Session WHERE sessionID = "
								+ sessionID);
				long time = Long.parseLong(rs.getString("gps_time"));
				if (rss.next()) {
					String driverName = rss.getString("session_driverName");
					String vehicleID = rss.getString("session_vehicleID");
					long startTime = Long.parseLong(rss
							.getString("startTime"));
					long expireTime = Long.parseLong(rss
							.getString("expireTime"));

					boolean isDriver = false;
					boolean isVehicle = false;
					boolean isTime = false;
					
					if (!"".equals(search_driverName)){
						// Unlike getAllGPS, there is no null check here. A null search_driverName
						// or search_vehicleID throws NullPointerException.
						isDriver = (search_driverName.equals(driverName));
					} else {
						isDriver = true;
					}
					
					if (!"".equals(search_vehicleID)){
						isVehicle = (search_vehicleID.equals(vehicleID));
					} else { 
						isVehicle = true;
					}
					
					if (startDate == 0 &&  endDate == 0){
						isTime = true;
					} else if (startDate == 0){
						if (time < endDate){
							isTime = true;
						}
					} else if (endDate == 0){
						if (time > startDate){
							isTime = true;
						}
					} else {
						if (time > startDate && time < endDate){
							isTime = true;
						}
					}
					
					if (isDriver && isVehicle && isTime){
						GPSManager gm = new GPSManager(sessionID, longitude,
								latitude, driverName, vehicleID, startTime,
								expireTime, time);
						gpsList.add(gm);
					}

				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		int l = gpsList.size();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<nbp>");
		
		for (int i = 0; i < l; i++) {
			sb.append("<gps>");
			
			sb.append("<sessionID>" + gpsList.get(i).getSessionID()
					+ "</sessionID>");
			sb.append("<longitude>" + gpsList.get(i).getLongitude()
					+ "</longitude>");
			sb.append("<latitude>" + gpsList.get(i).getLatitude()
					+ "</latitude>");
			sb.append("<driverName>" + escape(gpsList.get(i).getDriverName())
					+ "</driverName>");
			sb.append("<vehicleID>"	+ escape(gpsList.get(i).getVehicleID())
					+ "</vehicleID>");
			// Times are written as Date.toString text in the JVM default time zone, not as raw
			// milliseconds.
			sb.append("<startTime>" + new Date(gpsList.get(i).getStartTime()).toString()
					+ "</startTime>");
			sb.append("<expireTime>"
					+ new Date(gpsList.get(i).getExpireTime()).toString() + "</expireTime>");
			sb.append("<Time>"
					+ new Date(gpsList.get(i).getTime()).toString() + "</Time>");
			
			sb.append("</gps>");
		}
		
		sb.append("</nbp>");
		
		// don't forget to destroy
		m.destory();

		return sb.toString();
	}

	// get the last recordings
	public String getLastGPS() {
		// make sure it is empty.
		setLastGPSList(new ArrayList<GPSManager>());
		// The clock is read once, so every session is checked against the same instant.
		long currentTime = System.currentTimeMillis();
		DBManager m = new DBManager();
		// get the joint set of the last gps recordings of each of existing
		// session and records of Session
		ResultSet rs = m
				.getRs("SELECT sessionID,gpsID,longitude,latitude,session_driverName,session_vehicleID,startTime,expireTime,gps_time FROM (SELECT MAX(gpsID) AS last FROM Gps GROUP BY gps_sessionID) AS t, Session, Gps WHERE (sessionID = gps_sessionID AND gpsID = last);");
		try {
			while (rs.next()) {
				// check whether it is expired. expire_time should be in a form
				// convertible with currentTime. otherwise a convertion code is
				// needed.
				long expireTime = Long
						.parseLong(rs.getString("expireTime"));
				// A session whose expireTime equals the current time counts as expired and is left
				// out.
				if (expireTime > currentTime){
					long time = Long.parseLong(rs.getString("gps_time"));
					double longitude = rs.getDouble("longitude");
					double latitude = rs.getDouble("latitude");
					int sessionID = rs.getInt("sessionID");
					String driverName = rs.getString("session_driverName");
					String vehicleID = rs.getString("session_vehicleID");
					long startTime = Long.parseLong(rs
							.getString("startTime"));
					GPSManager gm = new GPSManager(sessionID, longitude, latitude,
							driverName, vehicleID, startTime, expireTime, time);
					lastGPSList.add(gm);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		int l = lastGPSList.size();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<nbp>");
		
		for (int i = 0; i < l; i++) {
			// write data into XML format.
			sb.append("<gps>");
			
			sb.append("<sessionID>" + lastGPSList.get(i).getSessionID()
					+ "</sessionID>");
			sb.append("<longitude>" + lastGPSList.get(i).getLongitude()
					+ "</longitude>");
			sb.append("<latitude>" + lastGPSList.get(i).getLatitude()
					+ "</latitude>");
			sb.append("<driverName>" + escape(lastGPSList.get(i).getDriverName())
					+ "</driverName>");
			sb.append("<vehicleID>"	+ escape(lastGPSList.get(i).getVehicleID())
					+ "</vehicleID>");
			sb.append("<startTime>" + new Date(lastGPSList.get(i).getStartTime()).toString()
					+ "</startTime>");
			sb.append("<expireTime>"
					+ new Date(lastGPSList.get(i).getExpireTime()).toString() + "</expireTime>");
			sb.append("<Time>"
					+ new Date(lastGPSList.get(i).getTime()).toString() + "</Time>");
			
			sb.append("</gps>");
			
		}
		
		sb.append("</nbp>");
		// don't forget to destroy it
		m.destory();

		return sb.toString();
	}
	
	// Driver names and vehicle IDs come from the clients, so XML's special characters are escaped.
	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * This returns the live list, so changes made by the caller show up in later reads.
	 */
	public ArrayList<GPSManager> getLastGPSList(){
		return lastGPSList;
	}
	
	public void setLastGPSList(ArrayList<GPSManager> gl){
		lastGPSList = gl;
	}
	
	public void addLastGPSList(GPSManager gm){
		lastGPSList.add(gm);
	}

	// get the gps recordings
	public ArrayList<GPSManager> getGPSList() {
		return gpsList;
	}
	
	/**
	 * getAllGPS and getSearchedGPS replace this list when they start, so anything added earlier
	 * through addGPS is lost.
	 */
	public void setGPSList(ArrayList<GPSManager> gl){
		gpsList = gl;
	}

	// add new recordings into the list
	public void addGPS(GPSManager gm) {
		gpsList.add(gm);
	}

}
