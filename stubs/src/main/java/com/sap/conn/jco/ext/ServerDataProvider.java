// Stand-in for JCo's server data provider interface.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider {
	Properties getServerProperties(String name);

	void setServerDataEventListener(ServerDataEventListener listener);

	boolean supportsEvents();
}
