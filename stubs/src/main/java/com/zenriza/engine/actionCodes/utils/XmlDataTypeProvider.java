// Stand-in for the engine's default data type converter, which prints values in XML Schema form.
package com.zenriza.engine.actionCodes.utils;

import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.zenriza.engine.core.actionCodes.convert.Unparser;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;

/**
 * Prints values in the lexical forms of XML Schema. Target types are JCo type codes, as the RFC
 * job passes them: DATE prints an xs:date, TIME an xs:time, any other target an xs:dateTime.
 */
public class XmlDataTypeProvider extends AbstractDataTypeConverter {

	private static final int DATE_TYPE = 1;
	private static final int TIME_TYPE = 3;

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

	@Override
	public Unparser getUnparser() {
		return new Unparser(this) {
			@Override
			public String printString(String str, int targetType) {
				return str;
			}

			@Override
			public String printFloat(Float f, int targetType) {
				return f.isInfinite() ? (f > 0 ? "INF" : "-INF") : f.toString();
			}

			@Override
			public String printDouble(Double d, int targetType) {
				return d.isInfinite() ? (d > 0 ? "INF" : "-INF") : d.toString();
			}

			@Override
			public String printDecimal(BigDecimal dec, int targetType) {
				return dec.toPlainString();
			}

			/**
			 * In the calendar's own time zone; only the date-time carries its offset.
			 */
			@Override
			public String printDateTime(Calendar cal, int targetType) {
				ZonedDateTime time = cal.toInstant().atZone(cal.getTimeZone().toZoneId());
				switch (targetType) {
				case DATE_TYPE:
					return DATE.format(time);
				case TIME_TYPE:
					return TIME.format(time);
				default:
					return DATE_TIME.format(time);
				}
			}

			@Override
			public String printBoolean(boolean b, int targetType) {
				return b ? "true" : "false";
			}

			@Override
			public String print(Object val, int valueType) {
				return val == null ? null : val.toString();
			}

			/**
			 * As xs:base64Binary.
			 */
			@Override
			public String printBytes(byte[] bytes, int targetType) {
				return Base64.getEncoder().encodeToString(bytes);
			}
		};
	}
}
