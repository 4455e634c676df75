// Stand-in for JCo's stateful call context.
package com.sap.conn.jco;

/**
 * Between begin and end, the calls of a destination share one context of the SAP stand-in; begin
 * and end may nest, the outermost end closes the context.
 */
public class JCoContext {

	public static void begin(JCoDestination destination) {
		destination.beginContext();
	}

	/**
	 * Ends the context; work not committed in it is rolled back.
	 */
	public static void end(JCoDestination destination) throws JCoException {
		destination.endContext();
	}
}
