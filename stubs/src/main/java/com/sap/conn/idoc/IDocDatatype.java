// Stand-in for the IDoc library's field datatypes.
package com.sap.conn.idoc;

public enum IDocDatatype {
	STRING, NUMERIC, DECIMAL, DATE, TIME, BINARY
}
