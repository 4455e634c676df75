/*
 * Runs ABAP source code in SAP through RFC_ABAP_INSTALL_AND_RUN as an action, optionally followed
 * by a BAPI commit. prepare reads the program name and the commit flag from the source row.
 * executeSimpleCode connects, loads the action text line by line into the PROGRAM table, and runs
 * it and the commit inside one JCo context. It then turns a non-blank ERRORMESSAGE into an
 * EngineExceptionI. The destination properties under this instance's random id are removed
 * whatever the outcome.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoTable;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class SapAbapExecuteActionCodeI extends SapAbstractActionCodeI {

	public SapAbapExecuteActionCodeI() {
		super("Sap With Rfc", true);
	}

	private String programName;
	boolean commit = true;

	@Override
	public int prepare(final ResultSet sourceRSet) throws EngineExceptionI {
		super.prepare(sourceRSet);
		programName = getLocalStringBindedParameter(sourceRSet, "SAP_PROGRAM_NAME", null);
		// Defaults to false when the parameter is absent, replacing the field's initial true.
		commit = getLocalBooleanBindedParameter(sourceRSet, "SAP_COMMIT", false);
		return 0;
	}

	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		try {
			final String programString = actionTxtCode;
			final JCoDestination destination = connect();
			final JCoFunctionTemplate tpl = destination.getRepository()
			        .getFunctionTemplate("RFC_ABAP_INSTALL_AND_RUN");
			final JCoFunction function = tpl.getFunction();
			final JCoTable program = function.getTableParameterList().getTable("PROGRAM");

			// Each newline-separated line of the action text becomes one row of the PROGRAM table.
			for (final String line : programString.split("\n")) {
				program.appendRow();
				program.setValue("LINE", line);
			}
			function.getImportParameterList().setValue("MODE", "F");
			if (programName != null) {
				function.getImportParameterList().setValue("PROGRAMNAME", programName); // optional
			}

			// The context keeps the program run and the commit on the same stateful session; end
			// runs even if either call fails.
			begin(destination);
			try {
				function.execute(destination);

				if (commit) {
					// Réalisation d'un Commit (mise à jour effective des données en base)
					final JCoFunction commitFunction = destination.getRepository()
					        .getFunctionTemplate("BAPI_TRANSACTION_COMMIT").getFunction();
					commitFunction.execute(destination);
				}
			} finally {
				end(destination);
			}

			final JCoTable writes = function.getTableParameterList().getTable("WRITES");
			if (writes.getNumRows() > 0) {
				for (int i = 0; i < writes.getNumRows(); i++) {
					writes.setRow(i);
				}
			}

			String error = function.getExportParameterList().getString("ERRORMESSAGE");
			if (error != null && !error.isEmpty() && !error.isBlank()) {
				throw new EngineExceptionI(Messages.getString("SapAbapExecuteActionCodeI.0") + error);
			}
		} catch (final EngineExceptionI e) {
			throw e;
		} catch (final Exception e) {
			throw new EngineExceptionI(e);
		} finally {
			try {
				removeDestinationProperties();
			} catch (final Exception e) {
				logger.warn("unexpected", e);
			}
		}
		return 0;
	}

	/**
	 * Delegates to the inherited connect with this action and its destination id.
	 */
	protected JCoDestination connect() throws Exception {
		return connect(this, destinationId);
	}

	protected void removeDestinationProperties() {
		JCOProvider.getInstance().removeDestinationProperties(destinationId);
	}

	protected void begin(JCoDestination destination) {
		JCoContext.begin(destination);
	}

	protected void end(JCoDestination destination) throws JCoException {
		JCoContext.end(destination);
	}

	/**
	 * Random per instance, so this action's destination properties are registered and removed
	 * under a distinct key.
	 */
	String destinationId = UUID.randomUUID().toString();

}
