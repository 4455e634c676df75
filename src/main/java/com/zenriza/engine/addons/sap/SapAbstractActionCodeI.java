/*
 * Collects SAP connection settings from bound parameters and turns them into a registered JCo
 * destination for the SAP actions that extend this class. prepare must run first: it fills the
 * fields and fails on a missing client, system, host, user or password. connect then reads those
 * fields through the getters to build the destination properties. Subclasses call super.prepare
 * before reading their own parameters, and call connect with a destination id of their own when
 * they execute.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.util.Properties;

public class SapAbstractActionCodeI extends ActionCodeTypeI {
	private String clientStr;
	private String system;
	private String host;
	private String user;
	private String password;
	private String language;
	private Boolean enableMs;
	private String r3Name;
	private String group;

	public String getClientStr() {
		return clientStr;
	}

	public String getSystem() {
		return system;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getLanguage() {
		return language;
	}

	public SapAbstractActionCodeI(String name, boolean isAddon) {

		super(name, isAddon);
	}

	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		// Each mandatory setting is checked right after it is read, so the first missing one
		// decides the error message and the later ones are never read.
		clientStr = this.getLocalStringBindedParameter(sourceRSet, "SAP_CLIENT");
		if (clientStr == null) {
			throw new EngineExceptionI(Messages.getString("SapAbstractActionCodeI.0"));
		}

		system = this.getLocalStringBindedParameter(sourceRSet, "SAP_SYSTEM");
		if (system == null) {
			throw new EngineExceptionI(Messages.getString("SapAbstractActionCodeI.1"));
		}

		host = this.getLocalStringBindedParameter(sourceRSet, "SAP_HOST");
		if (host == null) {
			throw new EngineExceptionI(Messages.getString("SapAbstractActionCodeI.2"));
		}

		user = this.getLocalStringBindedParameter(sourceRSet, "SAP_USER");
		if (user == null) {
			throw new EngineExceptionI(Messages.getString("SapAbstractActionCodeI.3"));
		}

		// An unencrypted password takes priority; only when it is absent is SAP_PASSWORD read and
		// passed through decryptString, and if neither is bound prepare fails.
		password = this.getLocalStringBindedParameter(sourceRSet, "SAP_UNCRYPTED_RPASSWORD", null);
		if (password == null) {
			String tmp = this.getLocalStringBindedParameter(sourceRSet, "SAP_PASSWORD", null);
			if (tmp != null) {
				password = decryptString(tmp);
			}
		}
		if (password == null) {
			throw new EngineExceptionI(Messages.getString("SapAbstractActionCodeI.4"));
		}
		// The remaining settings are optional: message-server mode defaults to false, and the R3
		// name, group and language stay null when unbound.
		enableMs = this.getLocalBooleanBindedParameter(sourceRSet, "SAP_ENABLE_MS", false);
		r3Name = this.getLocalStringBindedParameter(sourceRSet, "SAP_R3_NAME", null);
		group = this.getLocalStringBindedParameter(sourceRSet, "SAP_GROUP", null);
		language = this.getLocalStringBindedParameter(sourceRSet, "SAP_LANGUAGE", null);

		return 0;
	}

	public Boolean getEnableMs() {
		return enableMs;
	}

	public String getR3Name() {
		return r3Name;
	}

	public String getGroup() {
		return group;
	}

	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Runs the same reads and checks as prepare, but with no source row.
		return prepare(null);
	}

	/**
	 * Registers the connection properties of the action under the given
	 * destination id and returns the corresponding destination.
	 * 
	 * @param action
	 * @param destinationId
	 * @return the SAP destination
	 * @throws Exception
	 */
	protected static JCoDestination connect(SapAbstractActionCodeI action, String destinationId) throws Exception {
		Properties properties = new Properties();
		// Unboxes enableMs, so prepare must have run before connect. In message-server mode the
		// host is used as the message server, and a non-empty R3 name and group are added;
		// otherwise the host is the application server.
		if (action.getEnableMs()) {
			properties.setProperty(DestinationDataProvider.JCO_MSHOST, action.getHost());
			if (action.getR3Name() != null && !action.getR3Name().isEmpty()) {
				properties.setProperty(DestinationDataProvider.JCO_R3NAME, action.getR3Name());
			}
			if (action.getGroup() != null && !action.getGroup().isEmpty()) {
				properties.setProperty(DestinationDataProvider.JCO_GROUP, action.getGroup());
			}
		} else {
			properties.setProperty(DestinationDataProvider.JCO_ASHOST, action.getHost());
		}
		properties.setProperty(DestinationDataProvider.JCO_SYSNR, action.getSystem());
		properties.setProperty(DestinationDataProvider.JCO_CLIENT, action.getClientStr());
		properties.setProperty(DestinationDataProvider.JCO_USER, action.getUser());
		properties.setProperty(DestinationDataProvider.JCO_PASSWD, action.getPassword());
		// Language is optional in prepare, so it is set only when bound.
		if (action.getLanguage() != null) {
			properties.setProperty(DestinationDataProvider.JCO_LANG, action.getLanguage());
		}
		// Points the repository lookup at this same destination id, so metadata is fetched with
		// these credentials.
		properties.setProperty(DestinationDataProvider.JCO_REPOSITORY_DEST, destinationId);
		// Registration has to come before getDestination, which resolves the id through the
		// registered properties; SapIdocSenderActionCodeI and SapRfcActionCodeI remove them again
		// with removeDestinationProperties.
		JCOProvider.getInstance().addDestinationProperties(destinationId, properties);
		JCoDestination destination = JCoDestinationManager.getDestination(destinationId);
		// Fetching the repository here makes logon or connection problems raise from connect
		// instead of at first use.
		destination.getRepository();
		return destination;
	}

}
