// Stand-in for the IDoc library's list of IDocs.
package com.sap.conn.idoc;

import java.util.ArrayList;
import java.util.List;

/**
 * IDocs of one type (and extension), as parsed from one IDoc-XML text or received in one unit.
 */
public class IDocDocumentList {

	private final List<IDocDocument> documents = new ArrayList<>();
	final String type;
	final String extension;

	IDocDocumentList(String type, String extension) {
		this.type = type;
		this.extension = extension;
	}

	public int size() {
		return documents.size();
	}

	public IDocDocument get(int index) {
		return documents.get(index);
	}

	/**
	 * The basic type, such as ORDERS05 (also for a list of an extension).
	 */
	public String getIDocType() {
		return type;
	}

	public IDocDocumentIterator iterator() {
		return new IDocDocumentIterator(documents.iterator());
	}

	void add(IDocDocument document) {
		documents.add(document);
	}
}
