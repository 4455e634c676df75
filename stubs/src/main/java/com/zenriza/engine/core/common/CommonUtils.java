// Stand-in for the engine's common helpers.
package com.zenriza.engine.core.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

	private static final int HEAD_LENGTH = 1024;
	private static final Pattern ENCODING = Pattern
			.compile("^<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");

	/**
	 * Gives the encoding named by a byte order mark (UTF-8 or UTF-16) or else by the XML
	 * declaration, null when none is named. The stream is reset to where it was.
	 */
	public static String detectXmlCharsetEncoding(BufferedInputStream in) throws IOException {
		in.mark(HEAD_LENGTH);
		byte[] head;
		try {
			head = in.readNBytes(HEAD_LENGTH);
		} finally {
			in.reset();
		}
		if (startsWith(head, 0xEF, 0xBB, 0xBF)) {
			return "UTF-8";
		}
		// UTF-16 rather than UTF-16BE or UTF-16LE: that decoder reads the mark and its byte order.
		if (startsWith(head, 0xFE, 0xFF) || startsWith(head, 0xFF, 0xFE)) {
			return "UTF-16";
		}
		Matcher m = ENCODING.matcher(new String(head, StandardCharsets.ISO_8859_1));
		return m.find() ? m.group(1) : null;
	}

	private static boolean startsWith(byte[] head, int... bom) {
		if (head.length < bom.length) {
			return false;
		}
		for (int i = 0; i < bom.length; i++) {
			if ((head[i] & 0xFF) != bom[i]) {
				return false;
			}
		}
		return true;
	}
}
