// Stand-in for an IDoc segment.
package com.sap.conn.idoc;

import java.util.ArrayList;
import java.util.List;

/**
 * A segment with its field values (text, as IDoc fields are) and its child segments in order.
 */
public class IDocSegment {

	private final IDocSegmentMetaData metaData;
	private final String[] values;
	final List<IDocSegment> children = new ArrayList<>();

	IDocSegment(IDocSegmentMetaData metaData) {
		this.metaData = metaData;
		this.values = new String[metaData.getRecordMetaData().getNumFields()];
	}

	public IDocSegmentMetaData getSegmentMetaData() {
		return metaData;
	}

	/**
	 * The value of a field by index, or null when it was not set.
	 */
	String getValue(int index) {
		return values[index];
	}

	void setValue(int index, String value) {
		values[index] = value;
	}

	/**
	 * Appends a child segment of a type that the metadata allows here.
	 */
	IDocSegment addChild(IDocSegmentMetaData childMetaData) {
		IDocSegment child = new IDocSegment(childMetaData);
		children.add(child);
		return child;
	}

	/**
	 * How many child segments of that type this one has.
	 */
	long count(String type) {
		return children.stream().filter(c -> c.metaData.getType().equals(type)).count();
	}
}
