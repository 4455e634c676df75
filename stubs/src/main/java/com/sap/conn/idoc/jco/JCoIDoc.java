// Stand-in for the IDoc library's entry points over JCo.
package com.sap.conn.idoc.jco;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import standin.sap.IDocInbound;

public class JCoIDoc {
	private static final Map<String, JCoIDocServer> servers = new HashMap<>();

	static {
		// a server whose properties the provider updates or deletes is made anew by the next getServer
		Environment.addServerDataEventListener(new ServerDataEventListener() {
			public void updated(String name) {
				forget(name);
			}

			public void deleted(String name) {
				forget(name);
			}
		});
	}

	private static synchronized void forget(String name) {
		servers.remove(name);
	}

	/**
	 * Logs on through the destination; the types are the SAP stand-in's.
	 */
	public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
		destination.getRepository();
		return new IDocRepository();
	}

	public static IDocFactory getIDocFactory() {
		return new IDocFactory();
	}

	/**
	 * Sends one IDoc as the tRFC (or, with a queue, qRFC) unit tid; the version is not looked at.
	 */
	public static void send(IDocDocument document, char version, JCoDestination destination, String tid, String queue)
			throws JCoException {
		send(List.of(document), destination, tid, queue);
	}

	public static void send(IDocDocumentList list, char version, JCoDestination destination, String tid, String queue)
			throws JCoException {
		List<IDocDocument> documents = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			documents.add(list.get(i));
		}
		send(documents, destination, tid, queue);
	}

	private static void send(List<IDocDocument> documents, JCoDestination destination, String tid, String queue)
			throws JCoException {
		destination.getRepository();
		try {
			IDocInbound.receive(tid, queue, documents);
		} catch (IOException e) {
			throw new JCoException("The IDocs cannot be stored: " + e.getMessage(), e);
		}
	}

	/**
	 * The server of that name, made from the properties that the registered server data provider
	 * gives for the name, and kept until the provider changes them.
	 */
	public static synchronized JCoIDocServer getServer(String name) throws JCoException {
		JCoIDocServer server = servers.get(name);
		if (server == null) {
			ServerDataProvider provider = Environment.getServerDataProvider();
			Properties properties = provider == null ? null : provider.getServerProperties(name);
			if (properties == null) {
				throw new JCoException("Server configuration for " + name + " is not available");
			}
			server = new JCoIDocServer(properties);
			servers.put(name, server);
		}
		return server;
	}
}
