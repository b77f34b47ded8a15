/*
 * Mutable holder for the three login fields, filled through setters. All three start null, and
 * each setter stores the string it is given without checking it.
 */
package uk.ac.wellelix.ningboport.network.model;

/**
 * The login a driver's client sends.
 */
public class XMLLogin {
	private String username;
	private String password;
	private String vehicleID;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(String vehicleID) {
		this.vehicleID = vehicleID;
	}
}
