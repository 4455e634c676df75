// Stand-in for JCo's function template.
package com.sap.conn.jco;

/**
 * The parameters of one function module, as the SAP stand-in declares them.
 */
public class JCoFunctionTemplate {
	final String name;
	final JCoListMetaData imports;
	final JCoListMetaData exports;
	final JCoListMetaData changing;
	final JCoListMetaData tables;

	/**
	 * Splits the flagged parameters into the import, export, changing and table lists.
	 */
	public JCoFunctionTemplate(String name, JCoListMetaData parameters) {
		this.name = name;
		imports = parameters.select(JCoListMetaData.IMPORT, name + " imports");
		exports = parameters.select(JCoListMetaData.EXPORT, name + " exports");
		changing = parameters.select(JCoListMetaData.CHANGING, name + " changing");
		tables = parameters.select(JCoListMetaData.TABLE, name + " tables");
	}

	/**
	 * A new function with its own parameter values.
	 */
	public JCoFunction getFunction() {
		return new JCoFunction(this);
	}
}
