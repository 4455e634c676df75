// Stand-in for JCo's checked exception.
package com.sap.conn.jco;

/**
 * Failure of a call to SAP, of a logon or of a destination look-up.
 */
public class JCoException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike JCo's JCoException, this one carries no error group or key, only a message and a
	 * cause.
	 */
	public JCoException(String message) {
		super(message);
	}

	public JCoException(String message, Throwable cause) {
		super(message, cause);
	}
}
