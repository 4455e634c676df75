// Stand-in for JCo's server error listener.
package com.sap.conn.jco.server;

public interface JCoServerErrorListener {
	void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo ctx, Error error);
}
