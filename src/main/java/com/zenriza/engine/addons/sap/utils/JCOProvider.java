/*
 * Keeps SAP JCo connection settings in memory and serves them to JCo. A single instance, created
 * when the class loads and registered as both the destination and the server data provider, holds
 * property maps keyed by name. JCo hands each provider a listener, and the add and remove methods
 * update a map and then report the change through that listener. Registration errors are only
 * logged, and getInstance still returns the instance, because it is assigned before registering.
 */
package com.zenriza.engine.addons.sap.utils;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JCOProvider {

	private static final Logger logger = LogManager.getLogger(JCOProvider.class);

	static JCOProvider INSTANCE;
	static {
		try {
			INSTANCE = new JCOProvider();
			INSTANCE.new DestinationProvider().register();
			INSTANCE.new ServerProvider().register();
		} catch (Exception e) {
			logger.warn("unexpected", e);
		}
	}

	public static JCOProvider getInstance() {
		return INSTANCE;
	}

	// properties for connecting to SAP host
	Map<String, Properties> destination = new ConcurrentHashMap<String, Properties>();

	// properties for accepting incoming RFC calls
	Map<String, Properties> server = new ConcurrentHashMap<String, Properties>();

	/**
	 * JCo sets this through the providers; until then, changes are stored without any
	 * notification.
	 */
	ServerDataEventListener serverListener;
	private DestinationDataEventListener destinationListener;

	class DestinationProvider implements DestinationDataProvider {

		public Properties getDestinationProperties(String name) {
			return destination.get(name);
		}

		/**
		 * Names already stored before JCo supplied the listener are announced here, by iterating
		 * over a snapshot of the keys.
		 */
		public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
			destinationListener = eventListener;
			// in case you already have your destination, notify the listener at once
			for (String name : destination.keySet().toArray(new String[0])) {
				destinationListener.updated(name);
			}
		}

		public boolean supportsEvents() {
			return true;
		}

		public void register() {
			if (Environment.isDestinationDataProviderRegistered()) {
				System.out.println("by who");
			}
			Environment.registerDestinationDataProvider(this);

		}

		/**
		 * Entries are removed, each with a deleted event, only when a listener was set; otherwise
		 * the map keeps them.
		 */
		public void unregister() {
			if (destinationListener != null) {
				for (String name : destination.keySet().toArray(new String[0])) {
					JCOProvider.this.removeDestinationProperties(name);
				}

			}

			Environment.unregisterDestinationDataProvider(this);
		}
	}

	class ServerProvider implements ServerDataProvider {

		public Properties getServerProperties(String serverName) {
			return server.get(serverName);
		}

		public void setServerDataEventListener(ServerDataEventListener listener) {
			serverListener = listener;
		}

		public boolean supportsEvents() {
			return true;
		}

		/**
		 * Unlike the destination provider, existing server names are announced after registration
		 * here, and only if JCo has already supplied a listener.
		 */
		public void register() {

			Environment.registerServerDataProvider(this);
			if (serverListener != null) {
				for (String str : server.keySet()) {
					serverListener.updated(str);
				}

			}
		}

		public void unregister() {
			if (serverListener != null) {
				for (String name : server.keySet().toArray(new String[0])) {
					JCOProvider.this.removeServerProperties(name);
				}
			}
			Environment.unregisterServerDataProvider(this);
		}
	}

	/**
	 * Synchronized so that the maps and the events reported to JCo's listeners stay in order; the
	 * map is filled before the listener hears of it, as JCo may read it again at once.
	 */
	public synchronized void addDestinationProperties(String name, Properties properties) {
		destination.put(name, properties);
		if (destinationListener != null) {
			destinationListener.updated(name);
		}
	}

	/**
	 * JCo is told of the deletion before the entry leaves the map.
	 */
	public synchronized void removeDestinationProperties(String name) {
		if (destinationListener != null) {
			destinationListener.deleted(name);
		}
		destination.remove(name);
	}

	public synchronized void addServerProperties(String name, Properties properties) {
		server.put(name, properties);
		if (serverListener != null) {
			serverListener.updated(name);
		}
	}

	public synchronized void removeServerProperties(String name) {
		if (serverListener != null) {
			serverListener.deleted(name);
		}
		server.remove(name);
	}

}
