// Stand-in for JCo's server state listener.
package com.sap.conn.jco.server;

public interface JCoServerStateChangedListener {
	void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
