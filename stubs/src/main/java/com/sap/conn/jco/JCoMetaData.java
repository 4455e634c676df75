// Stand-in for JCo's field metadata.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * The typed fields of a record: name, type code, length, decimals and description by index.
 */
public class JCoMetaData {
	public static final int TYPE_CHAR = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_BCD = 2;
	public static final int TYPE_TIME = 3;
	public static final int TYPE_BYTE = 4;
	public static final int TYPE_NUM = 6;
	public static final int TYPE_FLOAT = 7;
	public static final int TYPE_INT = 8;
	public static final int TYPE_INT2 = 9;
	public static final int TYPE_INT1 = 10;
	/**
	 * JCo makes TYPE_STRUCTURE and TYPE_TABLE public; here both are package-private, so code
	 * outside this package cannot name them.
	 */
	static final int TYPE_STRUCTURE = 17;
	public static final int TYPE_STRING = 29;
	public static final int TYPE_XSTRING = 30;
	static final int TYPE_TABLE = 99;

	/**
	 * One field; record is the metadata of a structure or table field, flags those of a parameter.
	 */
	record Field(String name, int type, int length, int decimals, String description, JCoRecordMetaData record,
			int flags) {
	}

	final String name;
	final List<Field> fields = new ArrayList<>();

	JCoMetaData(String name) {
		this.name = name;
	}

	Field field(int index) {
		if (index < 0 || index >= fields.size()) {
			throw new IndexOutOfBoundsException("Field index " + index + " is out of range for " + name);
		}
		return fields.get(index);
	}

	/**
	 * Index of the named field, or an IllegalArgumentException naming the field and this record.
	 */
	int indexOf(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).name.equals(fieldName)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Field " + fieldName + " is not a member of " + name);
	}

	public int getFieldCount() {
		return fields.size();
	}

	public boolean hasField(String fieldName) {
		return fields.stream().anyMatch(f -> f.name.equals(fieldName));
	}

	public String getName(int index) {
		return field(index).name;
	}

	public int getType(int index) {
		return field(index).type;
	}

	public int getType(String fieldName) {
		return getType(indexOf(fieldName));
	}

	public String getTypeAsString(int index) {
		return switch (getType(index)) {
		case TYPE_CHAR -> "CHAR";
		case TYPE_DATE -> "DATE";
		case TYPE_BCD -> "BCD";
		case TYPE_TIME -> "TIME";
		case TYPE_BYTE -> "BYTE";
		case TYPE_NUM -> "NUM";
		case TYPE_FLOAT -> "FLOAT";
		case TYPE_INT -> "INT";
		case TYPE_INT2 -> "INT2";
		case TYPE_INT1 -> "INT1";
		case TYPE_STRUCTURE -> "STRUCTURE";
		case TYPE_STRING -> "STRING";
		case TYPE_XSTRING -> "XSTRING";
		default -> "TABLE";
		};
	}

	public int getLength(int index) {
		return field(index).length;
	}

	public int getDecimals(int index) {
		return field(index).decimals;
	}

	public String getDescription(int index) {
		return field(index).description;
	}
}
