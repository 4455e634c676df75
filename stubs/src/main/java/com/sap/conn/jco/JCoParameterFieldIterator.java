// Stand-in for JCo's parameter field iterator.
package com.sap.conn.jco;

/**
 * Walks the fields of a parameter list in order.
 */
public class JCoParameterFieldIterator {
	private final JCoParameterList list;
	private int next;

	JCoParameterFieldIterator(JCoParameterList list) {
		this.list = list;
	}

	public boolean hasNextField() {
		return next < list.metaData.getFieldCount();
	}

	/**
	 * The next field, or null after the last.
	 */
	public JCoField nextField() {
		return hasNextField() ? new JCoField(list, next++) : null;
	}
}
