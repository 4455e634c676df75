package com.zenriza.engine.addons.sap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.XMLEvent;

import org.junit.jupiter.api.Test;

/**
 * XmlReaderWriter routes each subtree to the handler registered for its path, where a defType
 * stands for the element name and a nested handler's path is relative to its parent's element.
 */
class XmlReaderWriterTest {

	@Test
	void subtreesGoToTheHandlersOfTheirPaths() throws Exception {
		List<String> seen = new ArrayList<>();
		XmlReaderWriter root = new XmlReaderWriter();
		// /doc/T takes both a and x, because either md:defType or a plain defType of T stands for
		// the element name.
		root.addReadWrite("/doc/T", new XmlReaderWriter() {
			@Override
			public void init() {
				// This path is relative to the T element, so it matches a c directly below that
				// element but not a c under b.
				addReadWrite("/c", new XmlReaderWriter() {
					@Override
					public void handleStart(XMLEvent event) {
						seen.add("c" + event.asStartElement().getAttributeByName(new QName("n")).getValue());
					}
				});
			}

			@Override
			public void handleStart(XMLEvent event) {
				seen.add(event.asStartElement().getName().getLocalPart());
			}

			@Override
			public void handleStop(XMLEvent event) {
				seen.add("/");
			}
		});
		// An empty handleWrite drops the subtree: drop and its c are missing from the output,
		// while the subtrees of the other handlers are still written.
		root.addReadWrite("/doc/drop", new XmlReaderWriter() {
			@Override
			public void handleWrite(XMLEvent event) {
			}
		});
		String in = "<doc xmlns:md='http://www.stambia.com/md'><a md:defType='T'><b><c n='1'/></b><c n='2'/></a>"
				+ "<x defType='T'><c n='3'/></x><drop><c n='4'/></drop><keep/></doc>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlReaderWriter.readWrite(new ByteArrayInputStream(in.getBytes(UTF_8)), out, root, null, "UTF-8", null, null);
		// c1 lies at /b/c below its handler's element, so no handler takes it
		assertEquals(List.of("a", "c2", "/", "x", "c3", "/"), seen);
		// The XML declaration is stripped before comparing. Empty elements come out as start and
		// end tag pairs.
		assertEquals("<doc xmlns:md=\"http://www.stambia.com/md\"><a md:defType=\"T\"><b><c n=\"1\"></c></b><c n=\"2\"></c>"
				+ "</a><x defType=\"T\"><c n=\"3\"></c></x><keep></keep></doc>",
				out.toString(UTF_8).replaceFirst("<\\?xml[^>]*\\?>", ""));
	}
}
