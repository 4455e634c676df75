// Stand-in for the IDoc library's factory.
package com.sap.conn.idoc;

/**
 * Creates IDocs of the repository's types and hands out the XML processor.
 */
public class IDocFactory {

	/**
	 * Made by JCoIDoc.getIDocFactory.
	 */
	public IDocFactory() {
	}

	public IDocXMLProcessor getIDocXMLProcessor() {
		return new IDocXMLProcessor();
	}

	/**
	 * An empty IDoc of a basic type; IllegalArgumentException naming the type when SAP has none.
	 */
	public IDocDocument createIDocDocument(IDocRepository repository, String type) {
		return createIDocDocument(repository, type, null);
	}

	/**
	 * An empty IDoc of a basic type with an extension (none when null or empty).
	 */
	public IDocDocument createIDocDocument(IDocRepository repository, String type, String extension) {
		IDocSegmentMetaData root = repository.getRootSegmentMetaData(type, extension);
		return new IDocDocument(root, type, extension == null || extension.isEmpty() ? null : extension);
	}
}
