// Stand-in for a JCo function.
package com.sap.conn.jco;

/**
 * One call of a function module: its parameter values, sent to the SAP stand-in by execute.
 */
public class JCoFunction {
	private final String name;
	private final JCoParameterList imports;
	private final JCoParameterList exports;
	private final JCoParameterList changing;
	private final JCoParameterList tables;

	JCoFunction(JCoFunctionTemplate template) {
		name = template.name;
		imports = list(template.imports);
		exports = list(template.exports);
		changing = list(template.changing);
		tables = list(template.tables);
	}

	private static JCoParameterList list(JCoListMetaData metaData) {
		return metaData == null ? null : new JCoParameterList(metaData);
	}

	/**
	 * The function module's name, read by the SAP stand-in.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Each list is null when the function has no parameter of that kind.
	 */
	public JCoParameterList getImportParameterList() {
		return imports;
	}

	public JCoParameterList getExportParameterList() {
		return exports;
	}

	public JCoParameterList getChangingParameterList() {
		return changing;
	}

	public JCoParameterList getTableParameterList() {
		return tables;
	}

	/**
	 * Logs on and runs the function in the destination's context, or in a context of its own.
	 */
	public void execute(JCoDestination destination) throws JCoException {
		destination.execute(this);
	}
}
