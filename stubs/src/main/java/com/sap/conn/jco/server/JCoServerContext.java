// Stand-in for the context of a call that a JCo server receives.
package com.sap.conn.jco.server;

public class JCoServerContext extends JCoServerContextInfo {

	protected JCoServerContext(String tid) {
		super(tid);
	}
}
