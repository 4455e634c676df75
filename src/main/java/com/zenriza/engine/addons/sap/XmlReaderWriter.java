/*
 * Streams an XML document event by event from an input stream to an optional output stream, and
 * hands each event to a tree of XmlReaderWriter handlers chosen by element path. readWrite keeps
 * an absolute path of the open elements, built from each element's defType attribute or from its
 * qualified name. The current handler keeps a path relative to the element that made it current.
 * When that relative path matches a key given to addReadWrite, the registered handler becomes
 * current until its element closes, and control then goes back to the handler stored in prec.
 * Subclasses override handleStart, handleEvent, handleStop and handleWrite to react to events or
 * to filter them.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.core.RuntimeContext;
import com.zenriza.engine.core.common.CommonUtils;
import com.zenriza.runtime.xml.XMLInputFactoryWrapper;
import com.zenriza.runtime.xml.XMLOutputFactoryWrapper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class XmlReaderWriter {

	XMLEventFactory m_eventFactory = XMLEventFactory.newInstance();

	public static void main(String[] args) throws Exception {

		// ms is the root handler; its keys are matched against its own relative path, which starts
		// at the document root, so they carry the full element path.
		XmlReaderWriter ms = new XmlReaderWriter();
		ms.addReadWrite("/jco/com.stambia.appl.sap.bapi", new XmlReaderWriter() {
			public void handleWrite(XMLEvent event) throws XMLStreamException {
				super.handleWrite(event);
			}

		});
		ms.addReadWrite("/jco/com.stambia.appl.sap.bapi/com.stambia.appl.sap.bapi.tableContainer",
				new XmlReaderWriter() {

					// An empty handleWrite means no event delivered to this handler is copied to
					// the output.
					public void handleWrite(XMLEvent event) throws XMLStreamException {

					}

					@Override
					public void handleEvent(XMLEvent event) {

					}

				});
		ms.addReadWrite("/jco/com.stambia.appl.sap.bapi/com.stambia.appl.sap.bapi.importParameterContainer",
				new XmlReaderWriter() {

					@Override
					public void handleEvent(XMLEvent event) {

					}

				});
		readWrite(new FileInputStream("E:\\Work\\stambiaRuntime\\temp\\_J1O9NGvvEeCTsoBZ9wbMDA.xml"), System.out, ms,
				null, null, null, null);
	}

	/**
	 * When an element carries defType, in this namespace or unqualified, its value replaces the
	 * element name as the path segment.
	 */
	static QName defTypeName = new QName("http://www.stambia.com/md", "defType");
	static QName defTypeName2 = new QName(null, "defType");
	private Path currentPath;

	/**
	 * A singly linked chain from the innermost segment up to the root, whose segment is "", so a
	 * path with the single segment "jco" prints as "/jco".
	 */
	class Path {
		Path parent;
		String segmentName;

		public Path(String name) {
			this.segmentName = name;
		}

		private Path addSegment(String name) {
			Path path = new Path(name);
			path.parent = this;
			return path;
		}

		/**
		 * Returns the parent and detaches this node, so any Path still pointing at the node
		 * afterwards prints only its own segment.
		 */
		private Path removeLastSegment() {

			Path p = parent;
			this.parent = null;
			return p;

		}

		public String toString() {
			String tmp = "";
			if (parent != null) {
				tmp += parent.toString() + "/";
			}
			tmp += segmentName;
			return tmp;
		}

		/**
		 * A deep copy, so later removeLastSegment calls on the original chain cannot alter it.
		 */
		public Path copy() {
			Path copy = new Path(segmentName);
			if (parent != null) {
				copy.parent = parent.copy();
			}
			return copy;
		}

		/**
		 * Keeps only the last depth segments and puts a new "" root above them. For example,
		 * copy(2) of "/a/b/c" gives "/b/c".
		 */
		public Path copy(int depth) {
			Path copy = new Path(segmentName);
			if (parent != null && depth > 1) {
				copy.parent = parent.copy(--depth);
			} else {
				copy.parent = new Path("");
			}
			return copy;
		}

		/**
		 * Depth difference gives the segments below startPath. For "/a/b/c" (4) minus "/a" (2),
		 * depth is 2 and the result is "/b/c".
		 */
		public Path makeRelative(Path startPath) {
			int depth = getDepth() - startPath.getDepth();
			return copy(depth);
		}

		/**
		 * The root is counted too: "" is 1 and "/a/b" is 3.
		 */
		private int getDepth() {
			if (parent != null) {
				return parent.getDepth() + 1;
			}
			return 1;
		}

	}

	Path startPath;
	Path relativePath;

	/**
	 * Child handlers, keyed by a path relative to where this handler became current.
	 */
	Map<String, XmlReaderWriter> read = new HashMap<String, XmlReaderWriter>();
	/**
	 * The handler that was current when this one took over; control returns to it when this
	 * handler's element ends.
	 */
	XmlReaderWriter prec;
	XMLEventWriter writer;
	XMLEventReader reader;
	String encoding;

	public static RuntimeContext rc;

	/**
	 * Throws InterruptedException if the thread is interrupted between events. The reader and then
	 * the writer are closed in every case, even if closing the reader throws.
	 */
	public static void readWrite(final InputStream _is, final OutputStream os, final XmlReaderWriter _rw,
			final String _inEncoding, final String _outEncoding, final String xmlInPutFactoryClassName,
			final String xmlOutPutFactoryClassName) throws FactoryConfigurationError, Exception {
		XMLEventReader reader = null;
		XMLEventWriter writer = null;
		try {
			// Path is an inner class, so it needs an enclosing instance.
			Path absolutePath = _rw.new Path("");
			XMLInputFactory xif;
			if (xmlInPutFactoryClassName != null) {
				try {
					// A named factory class is loaded through the handler's class loader, and the
					// default factory is used if it cannot be configured.
					xif = XMLInputFactoryWrapper.newFactory(xmlInPutFactoryClassName, _rw.getClass().getClassLoader());
				} catch (FactoryConfigurationError e) {
					xif = XMLInputFactory.newFactory();
				}
			} else {
				xif = XMLInputFactory.newFactory();
			}
			// do not resolve external entities from the input document
			if (xif.isPropertySupported(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES)) {
				xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			}

			String inEncoding = null;

			BufferedInputStream is = new BufferedInputStream(_is);
			if (_inEncoding != null) {
				inEncoding = _inEncoding;
			} else {
				inEncoding = CommonUtils.detectXmlCharsetEncoding(is);
			}
			// The input encoding comes from the argument, else from detection on the buffered
			// stream, else from the platform default. The output encoding then defaults to the
			// input encoding, so neither is empty.
			inEncoding = inEncoding != null && !inEncoding.isEmpty() ? inEncoding
					: Charset.defaultCharset().name();
			final String outEncoding = _outEncoding != null && !_outEncoding.isEmpty() ? _outEncoding
					: (inEncoding != null && !inEncoding.isEmpty()) ? inEncoding : Charset.defaultCharset().name();

			reader = xif.createXMLEventReader(is, inEncoding);
			// Without an output stream the writer stays null and write skips every event, so the
			// pass only drives the handlers.
			if (os != null) {
				XMLOutputFactory xof;
				if (xmlOutPutFactoryClassName != null) {
					try {
						xof = XMLOutputFactoryWrapper.newFactory(xmlOutPutFactoryClassName,
								_rw.getClass().getClassLoader());
					} catch (FactoryConfigurationError e) {
						xof = XMLOutputFactory.newFactory();
					} catch (NoSuchMethodError e) {
						xof = XMLOutputFactory.newInstance();
					}
				} else {
					xof = XMLOutputFactory.newFactory();
				}
				writer = xof.createXMLEventWriter(os, outEncoding);
			}
			XmlReaderWriter endReader;
			XmlReaderWriter currentReadWrite = _rw;
			currentReadWrite.writer = writer;
			currentReadWrite.reader = reader;
			while (reader.hasNext()) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				XMLEvent event = (XMLEvent) reader.next();
				if (event.isStartDocument()) {
					// the copied declaration names the encoding the output is written in
					StartDocument doc = (StartDocument) event;
					event = doc.standaloneSet()
							? _rw.m_eventFactory.createStartDocument(outEncoding, doc.getVersion(), doc.isStandalone())
							: _rw.m_eventFactory.createStartDocument(outEncoding, doc.getVersion());
				}
				if (event.isStartElement()) {

					StartElement elt = event.asStartElement();
					Attribute attr = elt.getAttributeByName(defTypeName);
					if (attr == null) {
						attr = elt.getAttributeByName(defTypeName2);
					}
					// For example, <b:item defType="x"> adds "x". Without defType the same element
					// adds "b:item", and an unprefixed item adds "item".
					if (attr != null) {
						absolutePath = absolutePath.addSegment(attr.getValue());
						currentReadWrite.relativePath = currentReadWrite.relativePath.addSegment(attr.getValue());
					}

					else {
						String segment = null;
						if ((elt.getName().getPrefix() != null) && !elt.getName().getPrefix().isEmpty()) {
							segment = elt.getName().getPrefix() + ":" + elt.getName().getLocalPart();
						} else {
							segment = elt.getName().getLocalPart();

						}
						absolutePath = absolutePath.addSegment(segment);
						currentReadWrite.relativePath = currentReadWrite.relativePath.addSegment(segment);
					}

					// The lookup uses the current handler's own map. A newly current child's
					// relative path starts at "", so its key "/y" matches a direct child element y
					// of the element that activated it.
					XmlReaderWriter rw = currentReadWrite.getReader(currentReadWrite.relativePath.toString());
					if (rw != null) {
						rw.prec = currentReadWrite;
						currentReadWrite = rw;
						// This is a copy because removeLastSegment later detaches nodes of
						// absolutePath, which would change a shared chain.
						currentReadWrite.startPath = absolutePath.copy();
						currentReadWrite.writer = writer;
						currentReadWrite.reader = reader;
					}
					// Only the element that activated a handler triggers its handleStart. The
					// root's startPath stays "", which no element path equals, so the root never
					// gets handleStart or handleStop and is never popped.
					if (currentReadWrite.startPath.toString().equals(absolutePath.toString())) {
						currentReadWrite.handleStart(event);
					}
				}
				// This is captured before an end element pops the handler, so the closing tag of a
				// handler's element still goes to that handler's handleEvent and handleWrite.
				endReader = currentReadWrite;
				if (event.isEndElement()) {
					// At this point absolutePath still includes the closing element.
					if (absolutePath.toString().equals(currentReadWrite.startPath.toString())) {
						absolutePath = absolutePath.removeLastSegment();
						currentReadWrite.handleStop(event);
						currentReadWrite = currentReadWrite.prec;
						// The parent's relative path gained this segment when the child took over;
						// the child's own path was never extended for that element.
						currentReadWrite.relativePath = currentReadWrite.relativePath.removeLastSegment();
					} else {
						absolutePath = absolutePath.removeLastSegment();
						currentReadWrite.relativePath = currentReadWrite.relativePath.removeLastSegment();
					}

				}

				endReader.handleEvent(event);

				endReader.handleWrite(event);
				if (writer != null) {
					writer.flush();
				}

			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	private XmlReaderWriter getReader(String path) {
		return read.get(path);
	}

	public void addReadWrite(String path, XmlReaderWriter rw) {
		read.put(path, rw);
	}

	public void handleStart(XMLEvent event) throws Exception {

	}

	public void handleEvent(XMLEvent event) throws Exception {

	}

	public void handleStop(XMLEvent event) throws Exception {

	}

	public void handleWrite(XMLEvent event) throws XMLStreamException {
		write(event);
	}

	/**
	 * EndElement and Attribute events pass through the private hooks before they are added.
	 */
	private void write(XMLEvent event) throws XMLStreamException {
		if (writer != null) {

			if (event instanceof EndElement) {

				handleWriteElement();

			} else if (event instanceof Attribute) {

				handleWriteAttribute();

			}
			writer.add(event);
		}

	}

	private void handleWriteElement() {

	}

	private void handleWriteAttribute() {

	}

	private Characters getNewCharactersEvent(Characters event) {
		if (event.getData().equalsIgnoreCase("Name1")) {
			return m_eventFactory.createCharacters(Calendar.getInstance().getTime().toString());
		}
		return event;
	}

	/**
	 * init is called from the constructor, so an override runs before the subclass's own field
	 * initializers.
	 */
	public XmlReaderWriter() {
		startPath = new Path("");
		relativePath = new Path("");
		init();
	}

	public void init() {

	}
}
