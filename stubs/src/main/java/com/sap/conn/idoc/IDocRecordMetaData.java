// Stand-in for the IDoc library's segment field metadata.
package com.sap.conn.idoc;

import java.util.List;

/**
 * The fields of one segment, in their order; an IDoc field holds text, so its internal length is
 * that of a Unicode text of its length.
 */
public class IDocRecordMetaData {

	/**
	 * Rows of standin.sap.IDocTypes.FIELDS: segment, field, DDIC type, length, decimals, data
	 * element, domain, description.
	 */
	private final List<String[]> fields;

	IDocRecordMetaData(List<String[]> fields) {
		this.fields = fields;
	}

	public int getNumFields() {
		return fields.size();
	}

	public String getName(int index) {
		return fields.get(index)[1];
	}

	public String getDescription(int index) {
		return fields.get(index)[7];
	}

	/**
	 * The DDIC type name, such as CHAR, NUMC, QUAN or DATS.
	 */
	public String getDataTypeName(int index) {
		return fields.get(index)[2];
	}

	public IDocDatatype getDatatype(int index) {
		switch (getDataTypeName(index)) {
		case "NUMC":
			return IDocDatatype.NUMERIC;
		case "CURR":
		case "QUAN":
		case "DEC":
			return IDocDatatype.DECIMAL;
		case "DATS":
			return IDocDatatype.DATE;
		case "TIMS":
			return IDocDatatype.TIME;
		default:
			return IDocDatatype.STRING;
		}
	}

	public int getLength(int index) {
		return Integer.parseInt(fields.get(index)[3]);
	}

	public int getInternalLength(int index) {
		return 2 * getLength(index);
	}

	public int getOutputLength(int index) {
		return getLength(index);
	}

	public String getDataElementName(int index) {
		return fields.get(index)[5];
	}

	public String getDomainName(int index) {
		return fields.get(index)[6];
	}

	/**
	 * The index of a field, or -1 when the segment has none of that name.
	 */
	int indexOf(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (getName(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
