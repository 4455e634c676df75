// Stand-in for JCo's environment, which keeps the data providers.
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestinationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one destination and one server data provider, and hands each, when it supports events,
 * the listener through which it reports changes.
 */
public class Environment {
	private static volatile DestinationDataProvider destinationProvider;
	private static volatile ServerDataProvider serverProvider;
	private static final List<ServerDataEventListener> serverListeners = new CopyOnWriteArrayList<>();

	public static boolean isDestinationDataProviderRegistered() {
		return destinationProvider != null;
	}

	/**
	 * Refuses a second provider with an IllegalStateException.
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationProvider != null) {
			throw new IllegalStateException("A destination data provider is already registered");
		}
		destinationProvider = provider;
		if (provider.supportsEvents()) {
			provider.setDestinationDataEventListener(new DestinationDataEventListener() {
				public void updated(String name) {
					JCoDestinationManager.destinationChanged(name, false);
				}

				public void deleted(String name) {
					JCoDestinationManager.destinationChanged(name, true);
				}
			});
		}
	}

	public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationProvider != provider) {
			throw new IllegalStateException("This destination data provider is not registered");
		}
		destinationProvider = null;
	}

	/**
	 * Refuses a second provider with an IllegalStateException.
	 */
	public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
		if (serverProvider != null) {
			throw new IllegalStateException("A server data provider is already registered");
		}
		serverProvider = provider;
		if (provider.supportsEvents()) {
			provider.setServerDataEventListener(new ServerDataEventListener() {
				public void updated(String name) {
					serverListeners.forEach(l -> l.updated(name));
				}

				public void deleted(String name) {
					serverListeners.forEach(l -> l.deleted(name));
				}
			});
		}
	}

	public static synchronized void unregisterServerDataProvider(ServerDataProvider provider) {
		if (serverProvider != provider) {
			throw new IllegalStateException("This server data provider is not registered");
		}
		serverProvider = null;
	}

	/**
	 * The registered destination provider, or null; read by JCoDestinationManager.
	 */
	public static DestinationDataProvider getDestinationDataProvider() {
		return destinationProvider;
	}

	/**
	 * The registered server provider, or null; read by JCoIDoc.getServer.
	 */
	public static ServerDataProvider getServerDataProvider() {
		return serverProvider;
	}

	/**
	 * Lets the JCo server stand-in hear of the server provider's updates and deletions.
	 */
	public static void addServerDataEventListener(ServerDataEventListener listener) {
		serverListeners.add(listener);
	}
}
