// Stand-in for an IDoc with its control record and segments.
package com.sap.conn.idoc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An IDoc: its control record EDI_DC40 (the fields that the jobs use) and its root segment.
 */
public class IDocDocument {

	/**
	 * The control record fields that the stand-in knows, in the order of EDI_DC40.
	 */
	static final String[] CONTROL_FIELDS = { "TABNAM", "MANDT", "DOCNUM", "DIRECT", "IDOCTYP", "CIMTYP", "MESTYP",
			"SNDPOR", "SNDPRT", "SNDPRN", "RCVPOR", "RCVPRT", "RCVPRN" };

	private final Map<String, String> control = new LinkedHashMap<>();
	private final IDocSegment root;
	final String type;
	final String extension;

	IDocDocument(IDocSegmentMetaData rootMetaData, String type, String extension) {
		for (String field : CONTROL_FIELDS) {
			control.put(field, "");
		}
		control.put("TABNAM", "EDI_DC40");
		control.put("IDOCTYP", type);
		control.put("CIMTYP", extension == null ? "" : extension);
		this.root = new IDocSegment(rootMetaData);
		this.type = type;
		this.extension = extension;
	}

	/**
	 * DOCNUM of the control record; empty until SAP has given one.
	 */
	public String getIDocNumber() {
		return control.get("DOCNUM");
	}

	/**
	 * MANDT of the control record.
	 */
	public void setClient(String client) {
		control.put("MANDT", client);
	}

	public IDocSegment getRootSegment() {
		return root;
	}

	/**
	 * A field of the control record (empty when not set); for the SAP stand-in, which selects and
	 * numbers IDocs by it.
	 */
	public String getControlField(String name) {
		String value = control.get(name);
		if (value == null) {
			throw new IllegalArgumentException("The control record EDI_DC40 has no field " + name);
		}
		return value;
	}

	/**
	 * Sets a field of the control record; for the SAP stand-in and the XML parser.
	 */
	public void setControlField(String name, String value) {
		getControlField(name);
		control.put(name, value == null ? "" : value);
	}
}
