/*
 * Tests the ABAP and IDoc data type providers by parsing text with each type's parser and writing
 * the result onto a PreparedStatement. That statement is a java.lang.reflect.Proxy that records
 * only the last setter's name and value. A third test prints one fixed Calendar and some decimals
 * back through each provider's unparser. The set helpers chain getParser, parse and
 * setJdbcStatement, and return what the proxy recorded.
 */
package com.zenriza.engine.addons.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.actionCodes.convert.AbstractParser;
import com.zenriza.engine.core.actionCodes.convert.ParserProvider;
import com.zenriza.engine.core.actionCodes.convert.Unparser;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ABAP and IDoc types read from text onto a JDBC statement through the provider's parsers, and
 * printed back through its unparser.
 */
class DataTypeProvidersTest {

	/**
	 * The last setter called on the statement and the value it got, e.g. "setTime 09:30:05".
	 */
	private String lastSet;
	/**
	 * Every call on this proxy records the method name and its second argument, then returns null;
	 * args[0] is the parameter index. Byte arrays are shown as ASCII text, so the expected AB01
	 * for the RAW types means the text's characters arrive as the bytes.
	 */
	private final PreparedStatement statement = (PreparedStatement) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> {
				Object value = args[1] instanceof byte[] ? new String((byte[]) args[1], StandardCharsets.US_ASCII)
						: args[1];
				lastSet = method.getName() + " " + value;
				return null;
			});

	/**
	 * Calendar months are zero-based, hence Calendar.JANUARY; every printed form below is cut from
	 * this one instant.
	 */
	private final Calendar time = new GregorianCalendar(2024, Calendar.JANUARY, 31, 9, 30, 5);

	private String set(ParserProvider provider, int type, String text) throws EngineExceptionI, SQLException {
		return set(provider.getParser(type), text);
	}

	private <T> String set(AbstractParser<T> parser, String text) throws EngineExceptionI, SQLException {
		// The same parser parses and writes, at index 1 with Types.OTHER; lastSet then holds the
		// setter this call used.
		parser.setJdbcStatement(statement, 1, parser.parse(text), false, Types.OTHER, null);
		return lastSet;
	}

	@Test
	void abapTypesReachTheStatement() throws Exception {
		ABAPDataTypeProvider abap = new ABAPDataTypeProvider();
		ParserProvider parsers = abap.getParserProvider();
		// Compact ABAP forms: HHMMSS time and YYYYMMDD date become JDBC time and date, while NUM
		// stays a string and keeps its leading zeros.
		assertEquals("setTime 09:30:05", set(parsers, abap.getDataType("TIME"), "093005"));
		assertEquals("setDate 2024-01-31", set(parsers, abap.getDataType("DATE"), "20240131"));
		assertEquals("setString 000120", set(parsers, abap.getDataType("NUM"), "000120"));
		assertEquals("setBigDecimal 1234.50", set(parsers, abap.getDataType("BCD"), "1234.50"));
		assertEquals("setInt -7", set(parsers, abap.getDataType("INT2"), "-7"));
		assertEquals("setDouble 2.5", set(parsers, abap.getDataType("FLOAT"), "2.5"));
		// Type names match by case: the lower-case time gives no parser.
		assertNull(parsers.getParser(abap.getDataType("time")));
	}

	@Test
	void idocTypesReachTheStatement() throws Exception {
		IDOCDataTypeProvider idoc = new IDOCDataTypeProvider();
		ParserProvider parsers = idoc.getParserProvider();
		assertEquals("setTime 09:30:05", set(parsers, idoc.getDataType("TIMS"), "093005"));
		assertEquals("setDate 2024-01-31", set(parsers, idoc.getDataType("DATS"), "20240131"));
		// All-zero IDoc times and dates are written as SQL null; the number recorded is setNull's
		// second argument, the SQL type.
		assertEquals("setNull 1111", set(parsers, idoc.getDataType("TIMS"), "000000"));
		assertEquals("setNull 1111", set(parsers, idoc.getDataType("DATS"), "00000000"));
		assertEquals("setString 000010", set(parsers, idoc.getDataType("NUMC"), "000010"));
		// Surrounding blanks are trimmed before integer parsing. INT1 and INT2 go through
		// setShort, INT4 through setInt.
		assertEquals("setShort 12", set(parsers, idoc.getDataType("INT1"), " 12 "));
		assertEquals("setShort -300", set(parsers, idoc.getDataType("INT2"), "-300 "));
		assertEquals("setInt 70000", set(parsers, idoc.getDataType("INT4"), " 70000"));
		for (String type : List.of("CURR", "QUAN", "DEC")) {
			assertEquals("setBigDecimal 12.500", set(parsers, idoc.getDataType(type), "12.500"), type);
		}
		for (String type : List.of("RAW", "LRAW", "RAWSTRING")) {
			assertEquals("setBytes AB01", set(parsers, idoc.getDataType(type), "AB01"), type);
		}
	}

	@Test
	void valuesPrintBackInEachProvidersFormats() throws Exception {
		ABAPDataTypeProvider abap = new ABAPDataTypeProvider();
		Unparser abapOut = abap.getUnparser();
		assertEquals("20240131", abapOut.printDateTime(time, abap.getDataType("DATE")));
		assertEquals("093005", abapOut.printDateTime(time, abap.getDataType("TIME")));
		// CHAR gets the date and time joined as YYYYMMDDHHMMSS.
		assertEquals("20240131093005", abapOut.printDateTime(time, abap.getDataType("CHAR")));
		// 1E+3 prints as plain 1000, with no exponent.
		assertEquals("1000", abapOut.printDecimal(new BigDecimal("1E+3"), abap.getDataType("BCD")));

		IDOCDataTypeProvider idoc = new IDOCDataTypeProvider();
		Unparser idocOut = idoc.getUnparser();
		assertEquals("20240131", idocOut.printDateTime(time, idoc.getDataType("DATS")));
		assertEquals("093005", idocOut.printDateTime(time, idoc.getDataType("TIMS")));
		// ACCP prints only the year and month, as six digits.
		assertEquals("202401", idocOut.printDateTime(time, idoc.getDataType("ACCP")));
		assertEquals("12.500", idocOut.printDecimal(new BigDecimal("12.500"), idoc.getDataType("QUAN")));
	}
}
