// Stand-in for the IDoc library's segment metadata.
package com.sap.conn.idoc;

/**
 * A segment of an IDoc type with its children; the root segment is named after the type and has
 * no field.
 */
public class IDocSegmentMetaData {

	private final String type;
	private final String description;
	private final long minOccurrence;
	private final long maxOccurrence;
	private final IDocSegmentMetaData[] children;
	private final IDocRecordMetaData record;

	IDocSegmentMetaData(String type, String description, long minOccurrence, long maxOccurrence,
			IDocSegmentMetaData[] children, IDocRecordMetaData record) {
		this.type = type;
		this.description = description;
		this.minOccurrence = minOccurrence;
		this.maxOccurrence = maxOccurrence;
		this.children = children;
		this.record = record;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public long getMinOccurrence() {
		return minOccurrence;
	}

	public long getMaxOccurrence() {
		return maxOccurrence;
	}

	public IDocSegmentMetaData[] getChildren() {
		return children.clone();
	}

	public IDocRecordMetaData getRecordMetaData() {
		return record;
	}

	/**
	 * The child segment of that type, or null.
	 */
	IDocSegmentMetaData child(String childType) {
		for (IDocSegmentMetaData child : children) {
			if (child.type.equals(childType)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The segment of that type anywhere below this one, or null.
	 */
	IDocSegmentMetaData find(String segmentType) {
		for (IDocSegmentMetaData child : children) {
			IDocSegmentMetaData found = child.type.equals(segmentType) ? child : child.find(segmentType);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
