// Stand-in for the IDoc library's type repository.
package com.sap.conn.idoc;

import java.util.ArrayList;
import java.util.List;

import standin.sap.IDocTypes;

/**
 * The IDoc types of the SAP stand-in (standin.sap.IDocTypes).
 */
public class IDocRepository {

	/**
	 * Made by JCoIDoc once the destination has logged on, and by the SAP stand-in itself.
	 */
	public IDocRepository() {
	}

	/**
	 * The basic type and the extension (null for none) that a type name stands for, or null when
	 * SAP knows no such type.
	 */
	String[] resolve(String name) {
		for (String[] type : IDocTypes.TYPES) {
			if (type[0].equals(name)) {
				return type[1].isEmpty() ? new String[] { name, null } : new String[] { type[1], name };
			}
		}
		return null;
	}

	/**
	 * The root segment of a basic type, with the segments of the extension when one is given.
	 */
	IDocSegmentMetaData getRootSegmentMetaData(String type, String extension) {
		String[] basic = resolve(type);
		if (basic == null || basic[1] != null) {
			throw new IllegalArgumentException("SAP has no basic IDoc type " + type);
		}
		if (extension != null && !extension.isEmpty()) {
			String[] extended = resolve(extension);
			if (extended == null || !type.equals(extended[0]) || extended[1] == null) {
				throw new IllegalArgumentException("SAP has no extension " + extension + " of IDoc type " + type);
			}
		} else {
			extension = null;
		}
		String root = extension == null ? type : extension;
		String description = "";
		for (String[] row : IDocTypes.TYPES) {
			if (row[0].equals(root)) {
				description = row[2];
			}
		}
		return new IDocSegmentMetaData(root, description, 1, 1, children(type, extension, ""),
				new IDocRecordMetaData(List.of()));
	}

	private IDocSegmentMetaData[] children(String type, String extension, String parent) {
		List<IDocSegmentMetaData> children = new ArrayList<>();
		for (String[] row : IDocTypes.SEGMENTS) {
			if (row[1].equals(parent) && (row[0].equals(type) || row[0].equals(extension))) {
				List<String[]> fields = new ArrayList<>();
				for (String[] field : IDocTypes.FIELDS) {
					if (field[0].equals(row[2])) {
						fields.add(field);
					}
				}
				children.add(new IDocSegmentMetaData(row[2], row[5], Long.parseLong(row[3]), Long.parseLong(row[4]),
						children(type, extension, row[2]), new IDocRecordMetaData(fields)));
			}
		}
		return children.toArray(new IDocSegmentMetaData[0]);
	}
}
