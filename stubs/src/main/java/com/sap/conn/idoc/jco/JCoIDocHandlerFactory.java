// Stand-in for the IDoc library's handler factory.
package com.sap.conn.idoc.jco;

public interface JCoIDocHandlerFactory {
	JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx);
}
