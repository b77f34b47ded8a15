-- ningboport database: driver sessions and their GPS records. Times are text of epoch milliseconds.
CREATE TABLE IF NOT EXISTS Session (
  sessionID INT AUTO_INCREMENT PRIMARY KEY,
  session_driverName VARCHAR(64) NOT NULL,
  session_vehicleID VARCHAR(64) NOT NULL,
  startTime VARCHAR(20) NOT NULL,
  expireTime VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS Gps (
  gpsID INT AUTO_INCREMENT PRIMARY KEY,
  gps_sessionID INT NOT NULL,
  longitude DOUBLE NOT NULL,
  latitude DOUBLE NOT NULL,
  gps_time VARCHAR(20) NOT NULL,
  FOREIGN KEY (gps_sessionID) REFERENCES Session (sessionID)
);
