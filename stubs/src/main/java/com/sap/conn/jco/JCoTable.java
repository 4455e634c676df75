// Stand-in for a JCo table.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the fields its metadata names; the record methods read and write the current row.
 */
public class JCoTable extends JCoRecord {
	private final List<Object[]> rows = new ArrayList<>();
	private int row = -1;

	JCoTable(JCoRecordMetaData metaData) {
		super(metaData);
	}

	@Override
	Object[] values() {
		if (row < 0 || row >= rows.size()) {
			throw new IllegalStateException("Table " + metaData.name + " has no current row");
		}
		return rows.get(row);
	}

	public JCoRecordMetaData getRecordMetaData() {
		return (JCoRecordMetaData) metaData;
	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumColumns() {
		return metaData.getFieldCount();
	}

	public void setRow(int row) {
		if (row < 0 || row >= rows.size()) {
			throw new IndexOutOfBoundsException("Table " + metaData.name + " has no row " + row);
		}
		this.row = row;
	}

	public void firstRow() {
		row = rows.isEmpty() ? -1 : 0;
	}

	/**
	 * Moves to the next row; false, and no move, at the last row.
	 */
	public boolean nextRow() {
		if (row + 1 >= rows.size()) {
			return false;
		}
		row++;
		return true;
	}

	/**
	 * Appends a row of initial values and makes it the current row.
	 */
	public void appendRow() {
		appendRows(1);
	}

	/**
	 * Appends rows of initial values; the first of them becomes the current row.
	 */
	public void appendRows(int count) {
		row = rows.size();
		for (int i = 0; i < count; i++) {
			rows.add(initialValues(metaData));
		}
	}

	/**
	 * Deletes every row.
	 */
	@Override
	public void clear() {
		rows.clear();
		row = -1;
	}
}
