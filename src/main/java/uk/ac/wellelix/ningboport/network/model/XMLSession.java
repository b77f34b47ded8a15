/*
 * Mutable session description; TaskUpdate finds a session's pending updates by comparing
 * driverName and vehicleID with equals. The two time fields default to 0 until they are set.
 */
package uk.ac.wellelix.ningboport.network.model;

/**
 * The session of a driver's client, as its requests send it.
 */
public class XMLSession {
	private String driverName;
	private String vehicleID;
	// epoch milliseconds
	private long startTime;
	/**
	 * Uses the same unit as startTime, and nothing here checks that it comes after startTime.
	 */
	private long expireTime;

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(String vehicleID) {
		this.vehicleID = vehicleID;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
}
