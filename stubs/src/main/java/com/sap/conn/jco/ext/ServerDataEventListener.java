// Stand-in for JCo's server change listener.
package com.sap.conn.jco.ext;

public interface ServerDataEventListener {
	void updated(String name);

	void deleted(String name);
}
