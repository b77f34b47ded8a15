/*
 * Declares a public class with no fields, constructors or methods.
 */
package uk.ac.wellelix.ningboport.planner;

public class VehicleManager {
}
