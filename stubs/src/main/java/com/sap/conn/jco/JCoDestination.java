// Stand-in for a JCo client destination.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;
import java.util.UUID;

import standin.sap.SapSystem;

/**
 * A named set of logon properties read from the registered destination data provider. An update
 * of the provider's entry is read at the next logon; a deletion makes the destination invalid.
 */
public class JCoDestination {
	private final String name;
	private Properties properties;
	private boolean valid = true;
	private SapSystem.Context context;
	private int contextDepth;

	JCoDestination(String name) throws JCoException {
		this.name = name;
		properties();
	}

	/**
	 * The logon properties, read again from the provider after an update.
	 */
	private synchronized Properties properties() throws JCoException {
		if (!valid) {
			throw new JCoException("Destination " + name + " has been deleted");
		}
		if (properties == null) {
			var provider = Environment.getDestinationDataProvider();
			Properties p = provider == null ? null : provider.getDestinationProperties(name);
			if (p == null) {
				throw new JCoException("Destination " + name + " does not exist");
			}
			properties = (Properties) p.clone();
		}
		return properties;
	}

	/**
	 * Told by the destination manager that the provider updated or deleted this destination.
	 */
	synchronized void changed(boolean deleted) {
		properties = null;
		valid = !deleted;
	}

	/**
	 * Logs on; fails with the SAP stand-in's message.
	 */
	public JCoRepository getRepository() throws JCoException {
		SapSystem.logon(properties());
		return new JCoRepository();
	}

	void execute(JCoFunction function) throws JCoException {
		Properties logon = properties();
		SapSystem.logon(logon);
		SapSystem.execute(logon, context, function);
	}

	void beginContext() {
		if (contextDepth++ == 0) {
			context = new SapSystem.Context();
		}
	}

	void endContext() {
		if (contextDepth > 0 && --contextDepth == 0) {
			context.end();
			context = null;
		}
	}

	public String createTID() throws JCoException {
		properties();
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
	}

	public void confirmTID(String tid) throws JCoException {
		properties();
		SapSystem.confirmTID(tid);
	}

	/**
	 * False once the provider has deleted this destination.
	 */
	public synchronized boolean isValid() {
		return valid;
	}
}
