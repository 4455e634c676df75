// Stand-in for JCo's record of typed fields.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.StringJoiner;

/**
 * Base of parameter lists, structures and tables: one value per field of the metadata, held in
 * the field's type (String for CHAR, NUM and STRING, LocalDate, LocalTime, BigDecimal with the
 * field's decimals, Double, Integer, byte[], JCoStructure, JCoTable). setValue converts to that
 * type, the getters convert back; a value that does not fit fails with IllegalArgumentException.
 */
public class JCoRecord {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	final JCoMetaData metaData;
	Object[] values;

	JCoRecord(JCoMetaData metaData) {
		this.metaData = metaData;
		this.values = initialValues(metaData);
	}

	static Object[] initialValues(JCoMetaData metaData) {
		Object[] v = new Object[metaData.getFieldCount()];
		for (int i = 0; i < v.length; i++) {
			JCoMetaData.Field f = metaData.field(i);
			v[i] = switch (f.type()) {
			case JCoMetaData.TYPE_CHAR, JCoMetaData.TYPE_STRING -> "";
			case JCoMetaData.TYPE_NUM -> "0".repeat(f.length());
			case JCoMetaData.TYPE_BCD -> BigDecimal.ZERO.setScale(f.decimals());
			case JCoMetaData.TYPE_FLOAT -> 0.0;
			case JCoMetaData.TYPE_INT, JCoMetaData.TYPE_INT1, JCoMetaData.TYPE_INT2 -> 0;
			case JCoMetaData.TYPE_BYTE, JCoMetaData.TYPE_XSTRING -> new byte[f.length()];
			case JCoMetaData.TYPE_STRUCTURE -> new JCoStructure(f.record());
			case JCoMetaData.TYPE_TABLE -> new JCoTable(f.record());
			default -> null; // DATE and TIME: initial, read as null
			};
		}
		return v;
	}

	/**
	 * The values of the current row; a table overrides it.
	 */
	Object[] values() {
		return values;
	}

	public JCoMetaData getMetaData() {
		return metaData;
	}

	public void setValue(String name, Object value) {
		int i = metaData.indexOf(name);
		JCoMetaData.Field f = metaData.field(i);
		try {
			values()[i] = value == null ? initialValues(metaData)[i] : convert(f, value);
		} catch (RuntimeException e) {
			// A value that does not convert fails here with IllegalArgumentException, unlike JCo,
			// whose setValue throws its ConversionException, a JCoRuntimeException, so code that
			// catches ConversionException will not see these failures from this stub.
			throw new IllegalArgumentException("Field " + name + " of type " + metaData.getTypeAsString(i)
					+ " cannot take the value '" + text(value) + "'", e);
		}
	}

	private static Object convert(JCoMetaData.Field f, Object value) {
		String s = text(value);
		switch (f.type()) {
		case JCoMetaData.TYPE_CHAR:
			s = s.stripTrailing();
			return s.length() > f.length() ? s.substring(0, f.length()) : s;
		case JCoMetaData.TYPE_NUM:
			s = s.trim();
			if (!s.matches("\\d*") || s.length() > f.length()) {
				throw new IllegalArgumentException("not " + f.length() + " digits");
			}
			return "0".repeat(f.length() - s.length()) + s;
		case JCoMetaData.TYPE_DATE:
			if (value instanceof Date || value instanceof Calendar) {
				return instant(value).toLocalDate();
			}
			s = s.trim();
			return s.isEmpty() || s.equals("00000000") ? null
					: LocalDate.parse(s, s.length() == 8 ? DateTimeFormatter.BASIC_ISO_DATE : DateTimeFormatter.ISO_LOCAL_DATE);
		case JCoMetaData.TYPE_TIME:
			if (value instanceof Date || value instanceof Calendar) {
				return instant(value).toLocalTime().withNano(0);
			}
			s = s.trim();
			return s.isEmpty() ? null : LocalTime.parse(s, s.length() == 6 ? DateTimeFormatter.ofPattern("HHmmss") : TIME);
		case JCoMetaData.TYPE_BCD:
			return new BigDecimal(s.trim()).setScale(f.decimals(), RoundingMode.HALF_UP);
		case JCoMetaData.TYPE_FLOAT:
			return value instanceof Number n ? n.doubleValue() : Double.parseDouble(s.trim());
		case JCoMetaData.TYPE_INT, JCoMetaData.TYPE_INT1, JCoMetaData.TYPE_INT2:
			int i = value instanceof Number n ? new BigDecimal(s).intValueExact() : Integer.parseInt(s.trim());
			int min = f.type() == JCoMetaData.TYPE_INT1 ? 0 : f.type() == JCoMetaData.TYPE_INT2 ? Short.MIN_VALUE : Integer.MIN_VALUE;
			int max = f.type() == JCoMetaData.TYPE_INT1 ? 255 : f.type() == JCoMetaData.TYPE_INT2 ? Short.MAX_VALUE : Integer.MAX_VALUE;
			if (i < min || i > max) {
				throw new IllegalArgumentException("out of range");
			}
			return i;
		case JCoMetaData.TYPE_BYTE, JCoMetaData.TYPE_XSTRING:
			byte[] b = value instanceof byte[] bytes ? bytes.clone() : HexFormat.of().parseHex(s.trim());
			return f.type() == JCoMetaData.TYPE_BYTE ? Arrays.copyOf(b, f.length()) : b;
		case JCoMetaData.TYPE_STRING:
			return s;
		default:
			throw new IllegalArgumentException("a structure or table is not set by value");
		}
	}

	private static java.time.ZonedDateTime instant(Object dateOrCalendar) {
		Date d = dateOrCalendar instanceof Calendar c ? c.getTime() : (Date) dateOrCalendar;
		return d.toInstant().atZone(ZoneId.systemDefault());
	}

	private static String text(Object value) {
		return value instanceof BigDecimal d ? d.toPlainString()
				: value instanceof byte[] b ? HexFormat.of().withUpperCase().formatHex(b) : String.valueOf(value);
	}

	private IllegalArgumentException cannot(int index, String as) {
		// The typed getters below report a field that cannot be read in the asked form with this
		// IllegalArgumentException, unlike JCo, which throws its ConversionException there.
		return new IllegalArgumentException("Field " + metaData.getName(index) + " of type "
				+ metaData.getTypeAsString(index) + " cannot be read as " + as);
	}

	/**
	 * The value in its Java type; dates and times as java.util.Date, null when initial.
	 */
	public Object getValue(int index) {
		Object v = values()[index];
		ZoneId zone = ZoneId.systemDefault();
		if (v instanceof LocalDate d) {
			return Date.from(d.atStartOfDay(zone).toInstant());
		}
		if (v instanceof LocalTime t) {
			return Date.from(t.atDate(LocalDate.EPOCH).atZone(zone).toInstant());
		}
		return v instanceof byte[] b ? b.clone() : v;
	}

	public Object getValue(String name) {
		return getValue(metaData.indexOf(name));
	}

	/**
	 * Text of the value: dates yyyy-MM-dd, times HH:mm:ss, bytes in hex, a structure its fields'
	 * texts joined by a space; empty for an initial date or time.
	 */
	public String getString(int index) {
		Object v = values()[index];
		if (v instanceof JCoTable) {
			throw cannot(index, "text");
		}
		if (v instanceof JCoStructure s) {
			StringJoiner text = new StringJoiner(" ");
			for (int i = 0; i < s.metaData.getFieldCount(); i++) {
				text.add(s.getString(i));
			}
			return text.toString();
		}
		return v == null ? "" : v instanceof LocalTime t ? TIME.format(t) : text(v);
	}

	public String getString(String name) {
		return getString(metaData.indexOf(name));
	}

	public int getInt(int index) {
		Object v = values()[index];
		if (v instanceof Number n) {
			return n.intValue();
		}
		if (v instanceof String s) {
			return s.isBlank() ? 0 : Integer.parseInt(s.trim());
		}
		throw cannot(index, "an int");
	}

	public double getDouble(int index) {
		return getBigDecimal(index).doubleValue();
	}

	public BigDecimal getBigDecimal(int index) {
		Object v = values()[index];
		if (v instanceof BigDecimal d) {
			return d;
		}
		if (v instanceof Number || v instanceof String) {
			String s = v.toString().trim();
			return new BigDecimal(s.isEmpty() ? "0" : s);
		}
		throw cannot(index, "a number");
	}

	public Date getDate(int index) {
		Object v = getValue(index);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		throw cannot(index, "a date");
	}

	public Date getTime(int index) {
		return getDate(index);
	}

	public byte[] getByteArray(int index) {
		Object v = getValue(index);
		if (v instanceof byte[] b) {
			return b;
		}
		throw cannot(index, "bytes");
	}

	public JCoStructure getStructure(int index) {
		if (values()[index] instanceof JCoStructure s) {
			return s;
		}
		throw cannot(index, "a structure");
	}

	public JCoStructure getStructure(String name) {
		return getStructure(metaData.indexOf(name));
	}

	public JCoTable getTable(int index) {
		if (values()[index] instanceof JCoTable t) {
			return t;
		}
		throw cannot(index, "a table");
	}

	public JCoTable getTable(String name) {
		return getTable(metaData.indexOf(name));
	}

	/**
	 * Gives every field its initial value; a table loses its rows.
	 */
	public void clear() {
		values = initialValues(metaData);
	}
}
