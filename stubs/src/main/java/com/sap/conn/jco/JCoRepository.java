// Stand-in for JCo's function repository.
package com.sap.conn.jco;

import standin.sap.SapSystem;

/**
 * The function modules of the SAP stand-in, reached once the destination has logged on.
 */
public class JCoRepository {

	JCoRepository() {
	}

	/**
	 * Null when SAP has no such function.
	 */
	public JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException {
		return SapSystem.functionTemplate(name);
	}

	public JCoFunction getFunction(String name) throws JCoException {
		JCoFunctionTemplate template = getFunctionTemplate(name);
		return template == null ? null : template.getFunction();
	}
}
