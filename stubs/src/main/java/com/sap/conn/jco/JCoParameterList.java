// Stand-in for a JCo parameter list.
package com.sap.conn.jco;

/**
 * The import, export, changing or table parameters of one function.
 */
public class JCoParameterList extends JCoRecord {

	JCoParameterList(JCoListMetaData metaData) {
		super(metaData);
	}

	public JCoListMetaData getListMetaData() {
		return (JCoListMetaData) metaData;
	}

	public JCoParameterFieldIterator getParameterFieldIterator() {
		return new JCoParameterFieldIterator(this);
	}
}
