/*
 * Turns a connector-specific set of properties into JCo client and destination properties and
 * builds a connection from them, then wraps such a connection in the API object. createConnection
 * must run first, because createAPI only accepts the connection type it produces.
 */
package com.zenriza.connector.sap.core.impl;

import com.zenriza.connector.sap.core.ISAPReverseAPI;

import java.util.Properties;

public class SAPReverseFactory implements ISAPReverseAPI.ISAPReverseFactory {
	@Override
	public ISAPReverseAPI.ISAPConnection createConnection(String connectionId, Properties props) throws Exception {
		// Only the ten recognised keys are copied, each renamed, e.g. jco.ahost becomes
		// jco.client.ashost and jco.pwd becomes jco.client.passwd; any other key, and any
		// non-String key, is dropped.
		Properties jcoProps = new Properties();
		for (Object o : props.keySet()) {
			if (!(o instanceof String)) {
				continue;
			}
			
			if (o.equals("jco.mshost")) {
				jcoProps.setProperty("jco.client.mshost", props.getProperty((String)o));
			} else if (o.equals("jco.group")) { 
				jcoProps.setProperty("jco.client.group", props.getProperty((String)o));
			} else if (o.equals("jco.r3name")) {
				jcoProps.setProperty("jco.client.r3name", props.getProperty((String)o));
			} else if (o.equals("jco.ahost")) {
				jcoProps.setProperty("jco.client.ashost", props.getProperty((String)o));
			} else if (o.equals("jco.sysnr")) {
				jcoProps.setProperty("jco.client.sysnr", props.getProperty((String)o));
			} else if (o.equals("jco.client")) {
				jcoProps.setProperty("jco.client.client", props.getProperty((String)o));
			} else if (o.equals("jco.user")) {
				jcoProps.setProperty("jco.client.user", props.getProperty((String)o));
			} else if (o.equals("jco.pwd")) {
				jcoProps.setProperty("jco.client.passwd", props.getProperty((String)o));
			} else if (o.equals("jco.lang")) {
				jcoProps.setProperty("jco.client.lang", props.getProperty((String)o));
			} else if (o.equals("jco.repositoryDest")) {
				jcoProps.setProperty("jco.destination.repository_destination", props.getProperty((String)o));
			}
		}
		
		return new SAPReverserAPI.SAPConnection(connectionId, jcoProps);
	}

	@Override
	public ISAPReverseAPI createAPI(ISAPReverseAPI.ISAPConnection connection) {
		// The cast throws ClassCastException for any connection not built by createConnection.
		return new SAPReverserAPI((SAPReverserAPI.SAPConnection)connection);
	}
	

}
