// Stand-in for JCo's parameter list metadata.
package com.sap.conn.jco;

/**
 * The parameters of a function, each with its kind flags; built by the SAP stand-in.
 */
public class JCoListMetaData extends JCoMetaData {
	public static final int IMPORT = 1;
	public static final int EXPORT = 2;
	public static final int CHANGING = 4;
	public static final int TABLE = 8;
	public static final int OPTIONAL = 16;

	public JCoListMetaData(String name) {
		super(name);
	}

	/**
	 * Adds a parameter of one of the TYPE_ codes, flags made of IMPORT, EXPORT, CHANGING, OPTIONAL.
	 */
	public JCoListMetaData add(String fieldName, int type, int length, int decimals, String description, int flags) {
		fields.add(new Field(fieldName, type, length, decimals, description, null, flags));
		return this;
	}

	/**
	 * Adds a structure parameter, or a table parameter when flags hold TABLE.
	 */
	public JCoListMetaData add(String fieldName, JCoRecordMetaData record, String description, int flags) {
		int type = (flags & TABLE) != 0 ? TYPE_TABLE : TYPE_STRUCTURE;
		fields.add(new Field(fieldName, type, 0, 0, description, record, flags));
		return this;
	}

	/**
	 * The parameters that have the given flag, under the given list name; null when there is none.
	 */
	JCoListMetaData select(int flag, String listName) {
		JCoListMetaData list = new JCoListMetaData(listName);
		fields.stream().filter(f -> (f.flags() & flag) != 0).forEach(list.fields::add);
		return list.fields.isEmpty() ? null : list;
	}

	public boolean isImport(int index) {
		return (field(index).flags() & IMPORT) != 0;
	}

	public boolean isExport(int index) {
		return (field(index).flags() & EXPORT) != 0;
	}

	public boolean isChanging(int index) {
		return (field(index).flags() & CHANGING) != 0;
	}

	public boolean isTable(int index) {
		return getType(index) == TYPE_TABLE;
	}

	public boolean isStructure(int index) {
		return getType(index) == TYPE_STRUCTURE;
	}

	public boolean isOptional(int index) {
		return (field(index).flags() & OPTIONAL) != 0;
	}
}
