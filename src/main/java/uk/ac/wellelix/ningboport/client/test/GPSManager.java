/*
 * Holds one GPS row together with the driver, vehicle and validity window of its session, as the
 * GPS queries in GPSQueriesTest return it. The constructor sets every field once and only getters
 * read them, so an instance never changes after it is built.
 */
package uk.ac.wellelix.ningboport.client.test;

/**
 * One GPS record together with its session. Times are epoch milliseconds.
 */
public class GPSManager {
	private int sessionID;
	private double longitude;
	private double latitude;
	private String driverName;
	private String vehicleID;
	private long startTime;
	private long expireTime;
	private long time;

	/**
	 * Arguments are stored exactly as given, with no check that time lies between startTime and
	 * expireTime or that the strings are non-null.
	 */
	public GPSManager(int sessionID, double longitude, double latitude, String driverName,
			String vehicleID, long startTime, long expireTime, long time) {
		this.sessionID = sessionID;
		this.longitude = longitude;
		this.latitude = latitude;
		this.driverName = driverName;
		this.vehicleID = vehicleID;
		this.startTime = startTime;
		this.expireTime = expireTime;
		this.time = time;
	}

	public int getSessionID() {
		return sessionID;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public long getTime() {
		return time;
	}
}
