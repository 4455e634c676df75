// Stand-in for the IDoc library's list iterator.
package com.sap.conn.idoc;

import java.util.Iterator;

public class IDocDocumentIterator {

	private final Iterator<IDocDocument> documents;

	IDocDocumentIterator(Iterator<IDocDocument> documents) {
		this.documents = documents;
	}

	public boolean hasNext() {
		return documents.hasNext();
	}

	public IDocDocument next() {
		return documents.next();
	}
}
