package uk.ac.wellelix.ningboport.planner;

/**
 * 
 * In this class, we perform geographical equal check.
 *
 */
public interface Identical<T> {
	/**
	 * This interface provide geographical equal check methods.
	 * 
	 */
	public boolean geographicallyIdenticalTo (T object);
}
