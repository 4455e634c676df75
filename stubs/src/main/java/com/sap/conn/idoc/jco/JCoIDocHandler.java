// Stand-in for the IDoc library's handler of received IDocs.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServerContext;

public interface JCoIDocHandler {
	void handleRequest(JCoServerContext serverCtx, IDocDocumentList idocList);
}
