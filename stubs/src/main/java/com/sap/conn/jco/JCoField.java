// Stand-in for one field of a JCo record.
package com.sap.conn.jco;

/**
 * A view of one field of a record.
 */
public class JCoField {
	private final JCoRecord record;
	private final int index;

	JCoField(JCoRecord record, int index) {
		this.record = record;
		this.index = index;
	}

	public String getName() {
		return record.metaData.getName(index);
	}

	public String getString() {
		return record.getString(index);
	}
}
