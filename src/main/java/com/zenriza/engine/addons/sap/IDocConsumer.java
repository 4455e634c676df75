/*
 * Receives IDocs from SAP through a JCo IDoc server and writes each received list as an XML file,
 * reporting progress to a subclass through handleRequest. start() registers client and server
 * properties under random ids, starts the server and then blocks on this object's monitor.
 * Listener and handler callbacks run on server threads and end that wait either through stop() or
 * by letting the activity deadline lapse. When the server turns ALIVE and consumption is enabled,
 * an ABAP report is run to push out the selected IDocs. The count it reports, the received count
 * and the open transaction ids then decide when to stop. After the server stops, start() throws
 * the ABAP error, a stored exception or the collected server throwables.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.idoc.jco.JCoIDocServerContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class IDocConsumer {

	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Number of IDocs received so far, summed over every list passed to receive; it is compared
	 * with toConsume to decide completion.
	 */
	private volatile int consume = 0;
	/**
	 * Number of IDocs that SAP reported as selected, parsed by checkToConsume; it stays 0 until
	 * then, and triggerConsumation stops the server if it is still 0 after its run.
	 */
	volatile int toConsume;

	private JCoIDocServer server;

	/**
	 * When false, reaching ALIVE starts no ABAP report, so the consumer only takes IDocs SAP sends
	 * on its own until stop or timeout.
	 */
	boolean enableConsumation = false;

	public void setEnableConsumation(boolean enableConsumation) {
		this.enableConsumation = enableConsumation;
	}

	/**
	 * Transaction ids that are between checkTID and confirmTID; the set is synchronized because
	 * server threads add and remove ids while receive and triggerConsumation test whether it is
	 * empty.
	 */
	Set<String> tids = Collections.synchronizedSet(new HashSet<>());

	boolean refresh;
	/**
	 * Deadline in epoch milliseconds, pushed forward by activity(); start's wait loop recomputes
	 * its remaining time from it.
	 */
	long timeToStop;

	/**
	 * Every server callback calls this, so the timeout measures idle time since the last callback
	 * rather than total run time; a timeout of -1 sets no deadline.
	 */
	public synchronized void activity() {
		if (timeout != -1)
			timeToStop = System.currentTimeMillis() + timeout;
	}

	/**
	 * Set by stop(); start's wait loop exits once it is true.
	 */
	boolean stop = false;

	/**
	 * Called from callback threads; notifyAll wakes start(), which waits on this same monitor.
	 */
	public synchronized void stop() {
		stop = true;
		this.notifyAll();
	}

	private String host;
	private String clientStr;
	private String system;
	private String user;
	private String password;
	private String language;
	private String unicode;
	private String gateway;
	private String progId;
	private File outDir;
	private String mask;
	private boolean traceServer = false;
	private boolean traceClient = false;

	/**
	 * Sentinel values of errorAcceptance: -1 keeps no server throwables, -2 keeps every one and
	 * fails the run if any arrived, and zero or more is the number of throwables tolerated.
	 */
	private static final int CONTINUE_ON_ERROR = -1;
	private static final int STACK_INFINITE_ERROR = -2;
	private final boolean continueOnError;
	private final boolean stackInfiniteError;
	private final JCoServerExceptionsStack jCoServerExceptionsStack;
	private final int errorAcceptance;

	public IDocConsumer(final String host, final String clientStr, final String system, final String user,
	        final String password, final String unicode, final String gateway, final String progId, final File outDir,
	        final String mask, final int errorAcceptance) {
		this.host = host;
		this.clientStr = clientStr;
		this.system = system;
		this.user = user;
		this.password = password;
		this.language = "EN";
		this.unicode = unicode;
		this.gateway = gateway;
		this.progId = progId;
		this.outDir = outDir;
		this.mask = mask;
		continueOnError = CONTINUE_ON_ERROR == errorAcceptance;
		stackInfiniteError = STACK_INFINITE_ERROR == errorAcceptance;
		// No stack is built when errors are ignored, so the listeners and start() check it for
		// null.
		jCoServerExceptionsStack = continueOnError ? null : new JCoServerExceptionsStack(errorAcceptance);
		this.errorAcceptance = errorAcceptance;
	}

	/**
	 * Random keys under which start() registers the destination and server properties and removes
	 * them in its finally; being distinct per instance, two consumers never share entries.
	 */
	String destinationId = UUID.randomUUID().toString();
	String serverId = UUID.randomUUID().toString();

	private String IDOCTYP = null;
	private String RCVPOR = null;
	private String RCVPRT = null;
	private String RCVPRN = null;
	private String DOCNUM = null;
	private String QUEUE = null;

	private String error;

	private Exception exception;

	public void setQUEUE(String qUEUE) {
		QUEUE = qUEUE;
	}

	public void setDOCNUM(String dOCNUM) {
		DOCNUM = dOCNUM;
	}

	public void setIDOCTYP(String iDOCTYP) {
		IDOCTYP = iDOCTYP;
	}

	public void setRCVPOR(String rCVPOR) {
		RCVPOR = rCVPOR;
	}

	public void setRCVPRT(String rCVPRT) {
		RCVPRT = rCVPRT;
	}

	public void setRCVPRN(String rCVPRN) {
		RCVPRN = rCVPRN;
	}

	/**
	 * Treats a server that reached STOPPED as finished, and starts the ABAP push only once the
	 * server is ALIVE and able to receive.
	 */
	class MyJCoServerStateChangedListener implements JCoServerStateChangedListener {

		@Override
		public void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState) {
			activity();
			logger.debug(() -> newState.toString());
			if (newState == JCoServerState.STOPPED) {
				stop();
			}

			if (newState == JCoServerState.ALIVE) {
				triggerConsumation();
			}
		}

	}

	private String encoding = "UTF-8";
	private long timeout;
	private String UPDDAT;
	private String UPDTIM;
	private String MESTYP;

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	// Handler class
	class MyIDocHandler implements JCoIDocHandler {

		public void handleRequest(JCoServerContext serverCtx, IDocDocumentList idocList) {
			activity();
			receive(serverCtx, idocList);
		}
	}

	// Factory class
	class MyIDocHandlerFactory implements JCoIDocHandlerFactory {

		private JCoIDocHandler handler;

		MyIDocHandlerFactory() {
			handler = new MyIDocHandler();
		}

		/**
		 * The single handler built in the constructor is returned for every server context, so all
		 * calls go through the same consumer's counters.
		 */
		public JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx) {
			return handler;
		}
	}

	/**
	 * Implementation for listener interfaces {@link JCoServerErrorListener} and
	 * {@link JCoServerExceptionListener}.
	 */
	public class MyThrowableListener implements JCoServerErrorListener, JCoServerExceptionListener {

		/**
		 * Both listeners only log and stack the throwable; start() decides after the server stops
		 * whether the stack is thrown, and with errorAcceptance -1 throwables are only logged.
		 */
		public void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo ctx,
		        Error error) {
			logger.error("Error occured on {} connection {}", server.getProgramID(), connectionId, error);
			if (jCoServerExceptionsStack != null) {
				jCoServerExceptionsStack.pushError(error);
			}
		}

		public void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo ctx,
		        Exception error) {
			logger.warn("Exception occured on {} connection {}", server.getProgramID(), connectionId, error);
			if (jCoServerExceptionsStack != null) {
				jCoServerExceptionsStack.pushException(error);
			}
		}
	}

	// Handler class
	class MyTidHandler implements JCoServerTIDHandler {

		// remember the tid and always accept it
		public boolean checkTID(JCoServerContext serverCtx, String tid) {
			activity();
			logger.debug("checkTID called for TID={}", tid);
			tids.add(tid);
			return true;
		}

		// forget the tid; stop once every expected IDoc has been consumed
		public void confirmTID(JCoServerContext serverCtx, String tid) {
			activity();
			logger.debug("confirmTID called for TID={}", tid);
			tids.remove(tid);
			// Stops only when no transaction is still between checkTID and confirmTID and the
			// received count equals the count reported by SAP; receive() and triggerConsumation()
			// apply the same test.
			if (tids.isEmpty() && consume == toConsume) {
				stop();
			}
		}

		public void commit(JCoServerContext serverCtx, String tid) {
			activity();
			logger.debug("commit called for TID={}", tid);
		}

		public void rollback(JCoServerContext serverCtx, String tid) {
			activity();
			logger.debug("rollback called for TID={}", tid);
		}
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Blocks the calling thread for the whole run; it is synchronized so the waits below release
	 * the monitor that stop() and activity() need.
	 */
	synchronized public void start() throws Exception {

		final JCOProvider jcoProvider = getJcoProvider();
		try {

			// Cleared so an ABAP error left by an earlier start() on this instance does not fail
			// this run.
			error = null;
			Properties properties = new Properties();
			properties.setProperty("jco.client.ashost", host);
			properties.setProperty("jco.client.sysnr", system);
			properties.setProperty("jco.client.client", clientStr);
			properties.setProperty("jco.client.user", user);
			properties.setProperty("jco.client.passwd", password);
			properties.setProperty("jco.client.lang", language);
			// The client destination also serves as repository destination, and the server
			// properties below name the same id, so the server reads IDoc metadata through these
			// logon settings.
			properties.setProperty("jco.destination.repository_destination", destinationId);
			if (traceClient) {
				properties.setProperty("jco.client.trace", "1");
			}
			jcoProvider.addDestinationProperties(destinationId, properties);

			properties = new Properties();
			properties.setProperty("jco.server.gwhost", host);
			properties.setProperty("jco.server.gwserv", gateway);
			properties.setProperty("jco.server.progid", progId);
			properties.setProperty("jco.server.repository_destination", destinationId);
			properties.setProperty("jco.server.connection_count", "1");
			properties.setProperty("jco.server.unicode", unicode);
			if (traceServer) {
				properties.setProperty("jco.server.trace", "1");
			}
			jcoProvider.addServerProperties(serverId, properties);

			// The server is looked up only after both property sets are registered, because
			// getJcoIDocServer resolves it by serverId.
			server = getJcoIDocServer();
			server.setIDocHandlerFactory(new MyIDocHandlerFactory());
			server.setTIDHandler(new MyTidHandler());

			MyThrowableListener listener = new MyThrowableListener();
			server.addServerErrorListener(listener);
			server.addServerExceptionListener(listener);
			server.addServerStateChangedListener(new MyJCoServerStateChangedListener());

			server.setConnectionCount(1);
			server.start();

			// Example with timeout 60000: the first wait lasts up to 60 s; each wake recomputes t
			// from the deadline, so if callbacks moved timeToStop the loop waits again for the
			// remainder, and it leaves once t is 0 or less or stop is set.
			try {
				long t = timeout;
				do {
					if (timeout != -1) {
						wait(t);
						t = timeToStop - System.currentTimeMillis();
					} else
						wait();
				} while ((timeout == -1 || t > 0) && !stop);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to stop the server, so an interrupted
				// run still shuts down and cleans up.
				Thread.currentThread().interrupt();
			}

			if (server.getState() != JCoServerState.STOPPED) {
				server.stop();

				// wait for stop to finish
				while (server.getState() != JCoServerState.STOPPED) {
					wait(100);
				}
			}

			// Failures are reported in a fixed order: the ABAP error message first, then an
			// exception stored by triggerConsumation, then the server throwables.
			if (error != null && !error.isEmpty() && !error.isBlank()) {
				throw new EngineExceptionI(Messages.getString("IDocConsumer.4") + error);
			}
			if (exception != null) {
				throw exception;
			}
			if (jCoServerExceptionsStack != null) {
				final SQLException serverExceptions = jCoServerExceptionsStack.popThrowables();
				final int throwableCounter = jCoServerExceptionsStack.getThrowableCounter();
				if (serverExceptions != null) {
					// Example with errorAcceptance 2: two throwables leave the counter at 2 and
					// the run succeeds, while a third makes it 3 and the chain is thrown; with -2,
					// any throwable fails the run.
					if (stackInfiniteError || throwableCounter > errorAcceptance) {
						throw serverExceptions;
					}
				}
			}
		} finally {
			// Removal runs even when start fails, and each removal failure is only logged so it
			// cannot replace the exception from the try block.
			try {
				jcoProvider.removeDestinationProperties(destinationId);
			} catch (final Exception e) {
				logger.warn(String.format("Error while removing destination properties with ID : %s", destinationId), //
				        e);
			}
			try {
				jcoProvider.removeServerProperties(serverId);
			} catch (final Exception e) {
				logger.warn(String.format("Error while removing server properties with ID : %s", serverId), //
				        e);
			}
		}
	}

	/**
	 * Protected hooks so a subclass can supply the provider, the server and the destination.
	 */
	protected JCOProvider getJcoProvider() {
		return JCOProvider.getInstance();
	}

	protected JCoIDocServer getJcoIDocServer() throws JCoException {
		return JCoIDoc.getServer(serverId);
	}

	public void setTraceServer(boolean traceServer) {
		this.traceServer = traceServer;
	}

	public void setTraceClient(boolean traceClient) {
		this.traceClient = traceClient;
	}

	/**
	 * Callback for each received list: START before the file is written, then END after it is
	 * flushed, or ERROR with the cause if writing failed.
	 */
	public abstract void handleRequest(JCoServerContext serverCtx, IDocDocumentList idocList, final int status,
	        final Throwable throwable);

	public static final int START_IDOC_LIST = 0;
	public static final int END_IDOC_LIST = 1;
	public static final int ERROR_IDOC_LIST = 2;

	/**
	 * Appends one selection line only when value is non-empty; range parameters become "BETWEEN v
	 * AND v" unless the value already holds its own BETWEEN, and character values are quoted, a
	 * quote inside them doubled.
	 */
	private void addParam(JCoTable table, String name, String value, boolean lowandhigh, boolean isChar)
	        throws Exception {
		if (value != null && !value.isEmpty()) {
			table.appendRow();
			if (lowandhigh) {
				if (value.toUpperCase().contains(" BETWEEN ")) {
					table.setValue("LINE", "WITH " + name + " " + value);
				} else {
					String val = isChar ? "'" + value.replace("'", "''") + "'" : value;
					table.setValue("LINE", "WITH " + name + " BETWEEN " + val + " AND " + val);
				}
			} else {
				String val = isChar ? "'" + value.replace("'", "''") + "'" : value;
				table.setValue("LINE", "WITH " + name + " = " + val);

			}
		}
	}

	/**
	 * Reads the selected count from a message such as " '1.234' IDocs selected"; matches() needs
	 * the whole message to fit, the group keeps digits with dots and commas, and both separators
	 * are dropped, giving 1234. For any other text it returns false and leaves toConsume as it
	 * was.
	 */
	boolean checkToConsume(String message) {
		Pattern selectedPattern = Pattern.compile("[ ]*'([0-9,\\.]+)' IDocs selected[ ]*");
		Matcher selectedMatcher = selectedPattern.matcher(message);
		selectedMatcher.find();
		if (selectedMatcher.matches()) {
			if (logger.isDebugEnabled()) {
				logger.debug("{} IDocs selected", selectedMatcher.group(1));
			}
			toConsume = Integer.valueOf(selectedMatcher.group(1).replace(".", "").replace(",", ""));
			return true;
		}
		return false;
	}

	/**
	 * Runs from the state-change callback; it builds a one-off ABAP report that submits RSEOUT00
	 * with the selection lines from addParam and runs it through RFC_ABAP_INSTALL_AND_RUN.
	 */
	private void triggerConsumation() {

		if (enableConsumation) {

			try {

				JCoDestination destination = getJCoDestination();

				JCoFunction function = destination.getRepository().getFunction("RFC_ABAP_INSTALL_AND_RUN");

				if (function == null) {
					throw new RuntimeException("RFC_ABAP_INSTALL_AND_RUN not found in SAP.");
				}
				// Set Program that acts as template
				JCoTable table = function.getTableParameterList().getTable("PROGRAM");
				table.appendRow();
				// A random report name, so each run installs a distinct program.
				table.setValue("LINE", "REPORT Z" + UUID.randomUUID().toString() + ".");
				table.appendRow();
				table.setValue("LINE", "SUBMIT RSEOUT00 EXPORTING LIST TO MEMORY");

				addParam(table, "P_IDOCTP", IDOCTYP, false, true);
				addParam(table, "P_RCVPOR", RCVPOR, false, true);
				addParam(table, "P_RCVPRT", RCVPRT, false, true);

				addParam(table, "P_QUEUE", QUEUE, false, true);
				// DOCNUM is passed unquoted and as a range; the range parameters here may carry
				// their own BETWEEN clause instead of a single value.
				addParam(table, "DOCNUM", DOCNUM, true, false);
				addParam(table, "RCVPRN", RCVPRN, true, true);

				addParam(table, "UPDDAT", UPDDAT, true, true);
				addParam(table, "UPDTIM", UPDTIM, true, true);
				addParam(table, "MESTYP", MESTYP, true, true);

				// Closes the SUBMIT statement opened above, with the selection lines in between.
				table.appendRow();
				table.setValue("LINE", "AND RETURN.");

				for (int i = 0; i < table.getNumRows(); i++) {
					table.setRow(i);
					logger.debug(table.getValue(0));
				}

				function.execute(destination);

				// A non-blank ERRORMESSAGE ends the wait at once, and start() then throws it.
				error = function.getExportParameterList().getString("ERRORMESSAGE");
				if (error != null && !error.isEmpty() && !error.isBlank()) {
					stop();
				}
			} catch (Exception e) {
				String str = e.getMessage();

				if (str != null) {
					if (str.contains("No IDoc is ready for processing")) {
						logger.debug("No IDoc is ready for processing");
					} else if (!checkToConsume(str)) {
						exception = e;
					}
				} else {
					exception = e;
				}
				// With nothing counted, the server is stopped directly, and its STOPPED state then
				// calls stop() through the listener.
				if (toConsume == 0) {
					server.stop();
				} else if (tids.isEmpty() && consume == toConsume) {
					// every selected IDoc may have come before the count was read
					stop();
				}
			}
		}
	}

	private void receive(JCoServerContext serverCtx, IDocDocumentList idocList) {
		// Counted before writing, so a list whose file fails still counts toward toConsume.
		consume += idocList.size();
		handleRequest(serverCtx, idocList, START_IDOC_LIST, null);

		for (int i = 0; i < idocList.size(); i++) {
			IDocDocument doc = idocList.get(i);
			logger.debug("Receive Idoc:+{}", doc.getIDocNumber());
		}

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			IDocXMLProcessor xmlProcessor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();

			final String fileName;
			if (mask != null) {
				// Every "*" in the mask becomes the TID, e.g. out_*.xml with TID ABC gives
				// out_ABC.xml; without a mask the name is the IDoc type, an underscore, the TID
				// and .xml.
				fileName = mask.replace("*", serverCtx.getTID());
			} else {
				fileName = idocList.getIDocType() + "_" + serverCtx.getTID() + ".xml";
			}

			if (outDir != null) {
				fos = new FileOutputStream(outDir.getAbsolutePath() + File.separator + fileName);
			} else {
				fos = new FileOutputStream(fileName);
			}
			// The encoding defaults to UTF-8 and can be changed with setEncoding before start.
			osw = new OutputStreamWriter(fos, encoding);

			xmlProcessor.render(idocList, osw);
			osw.flush();
			handleRequest(serverCtx, idocList, END_IDOC_LIST, null);
		} catch (final Exception thr) {
			logger.warn("Error while receiving IDoc list", thr);
			handleRequest(serverCtx, idocList, ERROR_IDOC_LIST, thr);
			// A failed write ends the whole run, not only this list.
			stop();
		} finally {
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				logger.warn("Error while closing file", e);
			}
		}
		// Checked after the write so stop comes only once this list's file is done; the tid stays
		// in tids until confirmTID, which repeats the check.
		if (tids.isEmpty() && consume == toConsume) {
			stop();
		}

	}

	protected JCoDestination getJCoDestination() throws JCoException {
		return JCoDestinationManager.getDestination(destinationId);
	}

}
