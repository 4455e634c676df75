// Stand-in for JCo's destination change listener.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
	void updated(String name);

	void deleted(String name);
}
