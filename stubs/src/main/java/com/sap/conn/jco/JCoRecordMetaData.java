// Stand-in for JCo's structure and table metadata.
package com.sap.conn.jco;

/**
 * The fields of a structure or of a table row, built by the SAP stand-in.
 */
public class JCoRecordMetaData extends JCoMetaData {

	public JCoRecordMetaData(String name) {
		super(name);
	}

	/**
	 * Adds a field of one of the TYPE_ codes but structure and table; length counts characters,
	 * digits or bytes.
	 */
	public JCoRecordMetaData add(String fieldName, int type, int length, int decimals, String description) {
		fields.add(new Field(fieldName, type, length, decimals, description, null, 0));
		return this;
	}
}
