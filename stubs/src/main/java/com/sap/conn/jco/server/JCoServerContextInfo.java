// Stand-in for what JCo tells listeners of a server call.
package com.sap.conn.jco.server;

public class JCoServerContextInfo {

	private final String tid;

	protected JCoServerContextInfo(String tid) {
		this.tid = tid;
	}

	/**
	 * The transaction id of the tRFC unit being processed.
	 */
	public String getTID() {
		return tid;
	}
}
