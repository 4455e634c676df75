// Stand-in for a JCo server registered at an SAP gateway.
package com.sap.conn.jco.server;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

import standin.sap.SapSettings;

/**
 * A server made from jco.server.* properties (gwhost, gwserv, progid, repository_destination,
 * connection_count, unicode, trace). One worker thread runs its state changes and the units it
 * receives, in order; the listeners are called on that thread.
 */
public abstract class JCoServer {

	protected final Properties properties;
	protected JCoServerTIDHandler tidHandler;
	private final List<JCoServerErrorListener> errorListeners = new CopyOnWriteArrayList<>();
	private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
	private final List<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private volatile JCoServerState state = JCoServerState.STOPPED;
	private boolean stopping;

	protected JCoServer(Properties properties) {
		this.properties = (Properties) properties.clone();
	}

	public String getProgramID() {
		return properties.getProperty("jco.server.progid");
	}

	/**
	 * Kept as jco.server.connection_count; the one worker thread serves every connection.
	 */
	public void setConnectionCount(int count) {
		properties.setProperty("jco.server.connection_count", String.valueOf(count));
	}

	public void setTIDHandler(JCoServerTIDHandler handler) {
		this.tidHandler = handler;
	}

	public void addServerErrorListener(JCoServerErrorListener listener) {
		errorListeners.add(listener);
	}

	public void addServerExceptionListener(JCoServerExceptionListener listener) {
		exceptionListeners.add(listener);
	}

	public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
		stateListeners.add(listener);
	}

	/**
	 * Returns at once; the worker thread then checks the gateway host and service and logs on to
	 * the repository destination, registers the program id and reports ALIVE. A failure goes to the
	 * exception listeners and the server stays STARTED, not registered, until stop().
	 */
	public synchronized void start() {
		if (state != JCoServerState.STOPPED) {
			return;
		}
		state = JCoServerState.STARTED;
		stopping = false;
		tasks.clear();
		post(() -> {
			changeState(JCoServerState.STOPPED, JCoServerState.STARTED);
			open();
		});
		Thread worker = new Thread(this::work, "JCoServer " + getProgramID());
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Unregisters the program id; the worker reports STOPPED after the units queued before and
	 * then ends. Returns at once, so a listener may call it.
	 */
	public void stop() {
		synchronized (this) {
			if (state == JCoServerState.STOPPED || stopping) {
				return;
			}
			stopping = true;
		}
		unregister();
		post(() -> changeState(state, JCoServerState.STOPPED));
	}

	public JCoServerState getState() {
		return state;
	}

	/**
	 * Registers the program id at the SAP stand-in's gateway.
	 */
	protected abstract void register();

	protected abstract void unregister();

	/**
	 * Queues a task for the worker thread.
	 */
	protected void post(Runnable task) {
		tasks.add(task);
	}

	/**
	 * Hands an error to the error listeners, anything else to the exception listeners.
	 */
	protected void report(JCoServerContextInfo context, Throwable failure) {
		trace("failure: " + failure);
		// Always the program id followed by -1 in this stub, unlike JCo, which passes the id of
		// the connection the failure came from.
		String connection = getProgramID() + "-1";
		if (failure instanceof Error) {
			for (JCoServerErrorListener listener : errorListeners) {
				listener.serverErrorOccurred(this, connection, context, (Error) failure);
			}
		} else {
			Exception exception = failure instanceof Exception ? (Exception) failure : new Exception(failure);
			for (JCoServerExceptionListener listener : exceptionListeners) {
				listener.serverExceptionOccurred(this, connection, context, exception);
			}
		}
	}

	/**
	 * Writes a line to the standard error when jco.server.trace is 1.
	 */
	protected void trace(String line) {
		if ("1".equals(properties.getProperty("jco.server.trace"))) {
			// JCo writes this trace to its trace files; this stub prints it instead.
			System.err.println("JCo server " + getProgramID() + ": " + line);
		}
	}

	private void work() {
		while (state != JCoServerState.STOPPED) {
			try {
				Runnable task = tasks.take();
				try {
					task.run();
				} catch (RuntimeException | Error e) {
					report(null, e);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void open() {
		try {
			String host = properties.getProperty("jco.server.gwhost");
			String service = properties.getProperty("jco.server.gwserv");
			String sysnr = SapSettings.sysnr();
			if (!SapSettings.host().equals(host) || !("sapgw" + sysnr).equals(service) && !("33" + sysnr).equals(service)) {
				throw new JCoException("Connect to SAP gateway failed: partner '" + host + ":" + service + "' not reached");
			}
			String destination = properties.getProperty("jco.server.repository_destination");
			if (destination == null) {
				throw new JCoException("Server " + getProgramID() + " has no jco.server.repository_destination");
			}
			JCoDestinationManager.getDestination(destination).getRepository();
			if (getProgramID() == null || getProgramID().isBlank()) {
				throw new JCoException("Server has no jco.server.progid");
			}
			register();
			changeState(state, JCoServerState.ALIVE);
		} catch (JCoException e) {
			report(null, e);
		}
	}

	private void changeState(JCoServerState oldState, JCoServerState newState) {
		state = newState;
		trace(oldState + " -> " + newState);
		for (JCoServerStateChangedListener listener : stateListeners) {
			listener.serverStateChangeOccurred(this, oldState, newState);
		}
	}
}
