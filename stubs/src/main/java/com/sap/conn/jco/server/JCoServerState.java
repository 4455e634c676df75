// Stand-in for JCo's server states.
package com.sap.conn.jco.server;

public enum JCoServerState {
	/**
	 * JCo also has DEAD, STOPPING and HALTED, which this stub lacks.
	 */
	STARTED, ALIVE, STOPPED
}
