// Stand-in for a JCo structure.
package com.sap.conn.jco;

/**
 * One record of the fields its metadata names.
 */
public class JCoStructure extends JCoRecord {

	JCoStructure(JCoRecordMetaData metaData) {
		super(metaData);
	}

	public JCoRecordMetaData getRecordMetaData() {
		return (JCoRecordMetaData) metaData;
	}
}
