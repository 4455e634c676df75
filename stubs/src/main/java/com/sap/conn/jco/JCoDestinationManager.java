// Stand-in for JCo's destination manager.
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one destination per name until the provider deletes it.
 */
public class JCoDestinationManager {
	private static final Map<String, JCoDestination> destinations = new HashMap<>();

	/**
	 * Reads the properties of the registered destination data provider for that name.
	 */
	public static synchronized JCoDestination getDestination(String name) throws JCoException {
		JCoDestination destination = destinations.get(name);
		if (destination == null) {
			destination = new JCoDestination(name);
			destinations.put(name, destination);
		}
		return destination;
	}

	/**
	 * Called by the listener that Environment hands the destination data provider: an updated
	 * destination reads its properties again at its next logon, a deleted one becomes invalid and
	 * is dropped.
	 */
	public static synchronized void destinationChanged(String name, boolean deleted) {
		JCoDestination destination = deleted ? destinations.remove(name) : destinations.get(name);
		if (destination != null) {
			destination.changed(deleted);
		}
	}
}
