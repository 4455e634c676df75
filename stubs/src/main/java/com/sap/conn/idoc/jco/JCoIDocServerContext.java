// Stand-in for the context of an IDoc call that an IDoc server receives.
package com.sap.conn.idoc.jco;

import com.sap.conn.jco.server.JCoServerContext;

public class JCoIDocServerContext extends JCoServerContext {

	JCoIDocServerContext(String tid) {
		super(tid);
	}
}
