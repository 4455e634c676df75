// Stand-in for the IDoc library's IDoc-XML parser and renderer.
package com.sap.conn.idoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * SAP's IDoc-XML: the type (or extension) as root element, an IDOC element per IDoc holding the
 * control record EDI_DC40 and the segments, one element per field that has a value.
 */
public class IDocXMLProcessor {

	IDocXMLProcessor() {
	}

	/**
	 * Reads the IDocs of one type; an IOException names the unknown type, segment or field, or
	 * the segment out of its parent, that it refuses.
	 */
	public IDocDocumentList parse(IDocRepository repository, InputStream in) throws IOException {
		try {
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			reader.nextTag();
			String[] rootType = repository.resolve(reader.getLocalName());
			if (rootType == null) {
				throw new IOException("IDoc-XML: SAP has no IDoc type " + reader.getLocalName());
			}
			IDocDocumentList list = new IDocDocumentList(rootType[0], rootType[1]);
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				int number = list.size() + 1;
				if (!reader.getLocalName().equals("IDOC")) {
					throw fail(number, "an IDOC element is expected, not " + reader.getLocalName());
				}
				Map<String, String> control = new LinkedHashMap<>();
				int event = reader.nextTag();
				if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("EDI_DC40")) {
					while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
						control.put(reader.getLocalName(), reader.getElementText());
					}
					event = reader.nextTag();
				}
				String type = control.getOrDefault("IDOCTYP", "");
				String extension = control.getOrDefault("CIMTYP", "");
				if (!type.isEmpty() && !type.equals(rootType[0])) {
					throw fail(number, "its control record names type " + type + ", not " + rootType[0]);
				}
				IDocDocument document;
				try {
					document = new IDocFactory().createIDocDocument(repository, rootType[0],
							extension.isEmpty() ? rootType[1] : extension);
					for (Map.Entry<String, String> field : control.entrySet()) {
						document.setControlField(field.getKey(), field.getValue());
					}
					document.setControlField("IDOCTYP", document.type);
					document.setControlField("CIMTYP", document.extension);
				} catch (IllegalArgumentException e) {
					throw fail(number, e.getMessage());
				}
				for (; event == XMLStreamConstants.START_ELEMENT; event = reader.nextTag()) {
					readSegment(reader, document.getRootSegment(), document, number);
				}
				list.add(document);
			}
			return list;
		} catch (XMLStreamException e) {
			throw new IOException("IDoc-XML cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the segment whose start element the reader is on, under its parent.
	 */
	private void readSegment(XMLStreamReader reader, IDocSegment parent, IDocDocument document, int number)
			throws IOException, XMLStreamException {
		String name = reader.getLocalName();
		IDocSegmentMetaData parentMetaData = parent.getSegmentMetaData();
		IDocSegmentMetaData metaData = parentMetaData.child(name);
		IDocSegmentMetaData root = document.getRootSegment().getSegmentMetaData();
		if (metaData == null) {
			throw fail(number, root.find(name) == null ? "IDoc type " + root.getType() + " has no segment " + name
					: "segment " + name + " is not allowed under " + parentMetaData.getType());
		}
		if (parent.count(name) >= metaData.getMaxOccurrence()) {
			throw fail(number, "segment " + name + " occurs more than " + metaData.getMaxOccurrence() + " time(s) under "
					+ parentMetaData.getType());
		}
		IDocSegment segment = parent.addChild(metaData);
		IDocRecordMetaData record = metaData.getRecordMetaData();
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			String child = reader.getLocalName();
			int index = record.indexOf(child);
			if (index >= 0) {
				String value = reader.getElementText();
				if (value.length() > record.getLength(index)) {
					throw fail(number, "the value '" + value + "' of " + name + "-" + child + " is longer than "
							+ record.getLength(index) + " characters");
				}
				segment.setValue(index, value);
			} else if (reader.getAttributeValue(null, "SEGMENT") != null || root.find(child) != null) {
				readSegment(reader, segment, document, number);
			} else {
				throw fail(number, "segment " + name + " has no field " + child);
			}
		}
	}

	private static IOException fail(int number, String message) {
		return new IOException("IDoc-XML, IDOC " + number + ": " + message);
	}

	/**
	 * Writes the IDocs of the list under their type (or extension) as root element.
	 */
	public void render(IDocDocumentList list, Writer out) throws IOException {
		List<IDocDocument> documents = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			documents.add(list.get(i));
		}
		render(list.extension == null ? list.type : list.extension, documents, out);
	}

	/**
	 * Writes one IDoc as a list of its own; for the SAP stand-in's stores.
	 */
	public void render(IDocDocument document, Writer out) throws IOException {
		render(document.extension == null ? document.type : document.extension, List.of(document), out);
	}

	private void render(String root, List<IDocDocument> documents, Writer out) throws IOException {
		String encoding = "UTF-8";
		if (out instanceof OutputStreamWriter) {
			encoding = Charset.forName(((OutputStreamWriter) out).getEncoding()).name();
		}
		try {
			XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
			writer.writeStartDocument(encoding, "1.0");
			writer.writeCharacters("\n");
			writer.writeStartElement(root);
			for (IDocDocument document : documents) {
				start(writer, 1, "IDOC", "BEGIN");
				start(writer, 2, "EDI_DC40", "SEGMENT");
				for (String field : IDocDocument.CONTROL_FIELDS) {
					field(writer, 3, field, document.getControlField(field));
				}
				end(writer, 2);
				for (IDocSegment segment : document.getRootSegment().children) {
					renderSegment(writer, 2, segment);
				}
				end(writer, 1);
			}
			end(writer, 0);
			writer.writeCharacters("\n");
			writer.writeEndDocument();
			writer.flush();
		} catch (XMLStreamException e) {
			throw new IOException("IDoc-XML cannot be written: " + e.getMessage(), e);
		}
	}

	private void renderSegment(XMLStreamWriter writer, int depth, IDocSegment segment) throws XMLStreamException {
		IDocRecordMetaData record = segment.getSegmentMetaData().getRecordMetaData();
		start(writer, depth, segment.getSegmentMetaData().getType(), "SEGMENT");
		for (int i = 0; i < record.getNumFields(); i++) {
			field(writer, depth + 1, record.getName(i), segment.getValue(i));
		}
		for (IDocSegment child : segment.children) {
			renderSegment(writer, depth + 1, child);
		}
		end(writer, depth);
	}

	private static void start(XMLStreamWriter writer, int depth, String name, String attribute)
			throws XMLStreamException {
		writer.writeCharacters("\n" + "\t".repeat(depth));
		writer.writeStartElement(name);
		writer.writeAttribute(attribute, "1");
	}

	private static void field(XMLStreamWriter writer, int depth, String name, String value)
			throws XMLStreamException {
		if (value != null && !value.isEmpty()) {
			writer.writeCharacters("\n" + "\t".repeat(depth));
			writer.writeStartElement(name);
			writer.writeCharacters(value);
			writer.writeEndElement();
		}
	}

	private static void end(XMLStreamWriter writer, int depth) throws XMLStreamException {
		writer.writeCharacters("\n" + "\t".repeat(depth));
		writer.writeEndElement();
	}
}
