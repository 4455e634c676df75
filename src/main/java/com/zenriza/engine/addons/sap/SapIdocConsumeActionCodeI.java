/*
 * Runs an IDoc receiving server against an SAP gateway and writes the received IDocs into an
 * output directory, publishing how many were taken. prepare resolves the connection, gateway,
 * filter and output settings and creates the directory. executeSimpleCode optionally empties the
 * directory, then builds an IDocConsumer whose callback adds the size of each finished list to
 * nbIdoc, configures it and starts it. The count is published after every finished list and once
 * more in finalizeExecuteCode, so a value is published even when no list arrives.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.actionCodes.utils.Constant;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServerContext;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

/**
 * This action is used to receive Idoc from the SAP through a gateway and to
 * write them into an output directory.
 */
public class SapIdocConsumeActionCodeI extends SapAbstractActionCodeI {
	private String gateway;
	private String unicode;
	private String progId;
	private IDocConsumer consumer;
	private File outDir;
	private String encoding;

	public SapIdocConsumeActionCodeI() {
		super("Sap With Idoc", true);
	}

	/**
	 * Running total of all lists received by this instance; nothing in this class resets it
	 * between runs.
	 */
	int nbIdoc = 0;
	private String mask;
	private String idoctyp;
	private String rcvpor;
	private String rcvprt;
	private Boolean cleanDir;
	private String docnum;
	private String queueName;
	private Boolean enableConsumation;
	private Integer serverTimeout;
	private Boolean enableServerTrace;
	private Boolean enableClientTrace;
	private Integer number;
	/**
	 * Stays -1 until prepare reads ERROR_ACCEPTANCE_NUMBER, whose own default is also -1; the
	 * value goes to the consumer unchanged.
	 */
	private int errorAcceptance = -1;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	public int executeSimpleCode() throws EngineExceptionI {
		// prepare creates the directory, so this fails only if creation did not succeed or the
		// directory was removed since.
		if (!outDir.exists()) {
			throw new EngineExceptionI(Messages.getString("SapIdocConsumeActionCodeI.2") + outDir.getName() //$NON-NLS-1$
					+ Messages.getString("SapIdocConsumeActionCodeI.3")); //$NON-NLS-1$
		}
		if (cleanDir) {
			// Only plain files are deleted; subdirectories and their content stay, and the result
			// of each delete is not checked.
			for(File file : outDir.listFiles()) {
				if(file.isFile()) {
					file.delete();
				}
			}
		}


		consumer = new IDocConsumer(this.getHost(), this.getClientStr(), this.getSystem(), this.getUser(),
				this.getPassword(), unicode, gateway, progId, outDir, mask, errorAcceptance) {
			@Override
			public void handleRequest(JCoServerContext serverCtx, IDocDocumentList idocList, int status,
					Throwable error) {
				// Only END_IDOC_LIST, a list written out, updates the count; other statuses and any
				// error are ignored here.
				switch (status) {
				// Executed request: count the received IDocs
				case IDocConsumer.END_IDOC_LIST:
					// Updates the enclosing action's counter from inside the consumer callback.
					// Example: lists of 3 and then 2 IDocs leave nbIdoc at 5.
					SapIdocConsumeActionCodeI.this.nbIdoc += idocList.size();
					SapIdocConsumeActionCodeI.this.handleStatistic();
					break;
				default:
					break;
				}
			}
		};
		// Every filter and option is set on the consumer before start, so it runs with them from
		// the first request.
		consumer.setEncoding(encoding);
		consumer.setIDOCTYP(idoctyp);
		consumer.setRCVPOR(rcvpor);
		consumer.setRCVPRT(rcvprt);
		consumer.setDOCNUM(docnum);
		consumer.setQUEUE(queueName);
		consumer.setTimeout(serverTimeout);
		consumer.setEnableConsumation(enableConsumation);
		consumer.setTraceClient(enableClientTrace);
		consumer.setTraceServer(enableServerTrace);
		try {
			consumer.start();		
		} catch (InterruptedException e) {
			// Restore interrupted state...
			Thread.currentThread().interrupt();
			throw new EngineExceptionI(e);
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		}
		return 0;
	}

	private void handleStatistic() {
		// Published as a Long even though the counter is an int.
		this.publishVariable("SAP_NB_CONSUMED_IDOC", new Long(nbIdoc), "Long", false);
	}

	public int finalizeExecuteCode() throws EngineExceptionI {
		// Publishes the final count, which also covers runs where no list completed.
		handleStatistic();
		return 0;
	}

	/**
	 * Prepare the different parameters.
	 */
	@Override
	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		super.prepare(sourceRSet);
		gateway = this.getLocalStringBindedParameter(sourceRSet, "SAP_GATEWAY", null); //$NON-NLS-1$
		if (gateway == null) {
			throw new EngineExceptionI(Messages.getString("SapIdocConsumeActionCodeI.4")); //$NON-NLS-1$
		}
		// unicode falls back to 1 when unbound.
		unicode = this.getLocalStringBindedParameter(sourceRSet, "SAP_UNICODE", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		progId = this.getLocalStringBindedParameter(sourceRSet, "SAP_PROG_ID", null); //$NON-NLS-1$
		if (progId == null) {
			throw new EngineExceptionI(Messages.getString("SapIdocConsumeActionCodeI.5")); //$NON-NLS-1$
		}
		encoding = this.getLocalStringBindedParameter(sourceRSet, "OUT_FILE_ENCODING", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		String fileName = this.getLocalStringBindedParameter(sourceRSet, "OUT_FILE_NAME"); //$NON-NLS-1$
		// Without OUT_FILE_NAME, the engine's temporary folder becomes the output directory and
		// mask stays null. Otherwise the name part becomes the mask and its absolute parent the
		// directory. Example: /data/idoc/in_*.xml gives mask in_*.xml and directory /data/idoc.
		if (fileName == null) {
			fileName = this.getStringParameter(this.runtimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER);
			outDir = new File(fileName);
		} else {
			mask = new File(fileName).getName();
			outDir = new File(fileName).getAbsoluteFile().getParentFile();
		}
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		cleanDir = this.getLocalBooleanBindedParameter(sourceRSet, "SAP_CLEAN_DIR", false);

		idoctyp = this.getLocalStringBindedParameter(sourceRSet, "SAP_IDOCTYP", null); //$NON-NLS-1$
		if (idoctyp == null) {
			throw new EngineExceptionI(Messages.getString("SapIdocConsumeActionCodeI.6")); //$NON-NLS-1$
		}
		rcvpor = this.getLocalStringBindedParameter(sourceRSet, "SAP_RECEIVER_PORT", null); //$NON-NLS-1$
		if (rcvpor == null) {
			throw new EngineExceptionI(Messages.getString("SapIdocConsumeActionCodeI.7")); //$NON-NLS-1$
		}
		rcvprt = this.getLocalStringBindedParameter(sourceRSet, "SAP_RECEIVER_PARTNER_TYPE", null); //$NON-NLS-1$
		if (rcvprt == null) {
			throw new EngineExceptionI(Messages.getString("SapIdocConsumeActionCodeI.8")); //$NON-NLS-1$
		}
		docnum = this.getLocalStringBindedParameter(sourceRSet, "SAP_DOCNUM", null); //$NON-NLS-1$
		queueName = this.getLocalStringBindedParameter(sourceRSet, "SAP_QUEUE", null); //$NON-NLS-1$
		// Consumption is on by default and both traces are off; serverTimeout defaults to 10000
		// and is passed to setTimeout as is.
		enableConsumation = this.getLocalBooleanBindedParameter(sourceRSet, "SAP_CONSUME", true);
		enableServerTrace = this.getLocalBooleanBindedParameter(sourceRSet, "SAP_SERVER_TRACE", false);
		enableClientTrace = this.getLocalBooleanBindedParameter(sourceRSet, "SAP_CLIENT_TRACE", false);
		serverTimeout = this.getLocalIntegerBindedParameter(sourceRSet, "SAP_SERVER_TIMEOUT", 10000);
		number = this.getLocalIntegerBindedParameter(sourceRSet, "SAP_IDOC_NUMBER", -1);
		errorAcceptance = this.getLocalIntegerBindedParameter(sourceRSet, "ERROR_ACCEPTANCE_NUMBER", -1);
		return 0;
	}
}
