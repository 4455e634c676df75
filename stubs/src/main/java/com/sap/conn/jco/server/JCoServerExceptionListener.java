// Stand-in for JCo's server exception listener.
package com.sap.conn.jco.server;

public interface JCoServerExceptionListener {
	void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo ctx, Exception error);
}
