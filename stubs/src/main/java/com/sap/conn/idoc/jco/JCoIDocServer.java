// Stand-in for the IDoc library's JCo server that receives IDocs.
package com.sap.conn.idoc.jco;

import java.util.Properties;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServer;

import standin.sap.Gateway;

/**
 * A server whose program id receives tRFC units of IDocs from the SAP stand-in's gateway.
 */
public class JCoIDocServer extends JCoServer {

	private JCoIDocHandlerFactory factory;
	private final Gateway.Program program = (tid, queue, idocs) -> post(() -> handle(tid, idocs));

	JCoIDocServer(Properties properties) {
		super(properties);
	}

	public void setIDocHandlerFactory(JCoIDocHandlerFactory factory) {
		this.factory = factory;
	}

	@Override
	protected void register() {
		Gateway.register(getProgramID(), program);
	}

	@Override
	protected void unregister() {
		Gateway.unregister(getProgramID(), program);
	}

	/**
	 * Runs one unit on the worker thread: checkTID, the handler, then commit and confirmTID, or
	 * rollback after a failure that goes to the listeners. A TID that checkTID refuses is skipped.
	 */
	private void handle(String tid, IDocDocumentList idocs) {
		trace("unit " + tid + " with " + idocs.size() + " IDoc(s)");
		JCoIDocServerContext context = new JCoIDocServerContext(tid);
		if (tidHandler != null && !tidHandler.checkTID(context, tid)) {
			return;
		}
		try {
			factory.getIDocHandler(context).handleRequest(context, idocs);
		} catch (RuntimeException | Error e) {
			report(context, e);
			if (tidHandler != null) {
				tidHandler.rollback(context, tid);
			}
			return;
		}
		if (tidHandler != null) {
			tidHandler.commit(context, tid);
			tidHandler.confirmTID(context, tid);
		}
	}
}
