// Stand-in for JCo's destination data provider interface.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Holds fewer property constants than JCo's interface, which also declares JCO_SAPROUTER.
 */
public interface DestinationDataProvider {
	String JCO_ASHOST = "jco.client.ashost";
	String JCO_MSHOST = "jco.client.mshost";
	String JCO_R3NAME = "jco.client.r3name";
	String JCO_GROUP = "jco.client.group";
	String JCO_SYSNR = "jco.client.sysnr";
	String JCO_CLIENT = "jco.client.client";
	String JCO_USER = "jco.client.user";
	String JCO_PASSWD = "jco.client.passwd";
	String JCO_LANG = "jco.client.lang";
	String JCO_REPOSITORY_DEST = "jco.destination.repository_destination";

	Properties getDestinationProperties(String name);

	void setDestinationDataEventListener(DestinationDataEventListener listener);

	boolean supportsEvents();
}
