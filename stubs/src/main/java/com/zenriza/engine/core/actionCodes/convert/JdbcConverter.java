// Stand-in for the engine's helpers that set parsed values on JDBC statements.
package com.zenriza.engine.core.actionCodes.convert;

import com.zenriza.engine.core.api.impl.jdbc.JdbcWriterProperties;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Each method sets the value, or null of targetColType (a java.sql.Types code) when the null flag
 * is set.
 */
public class JdbcConverter {

	public static void convertShort(PreparedStatement ps, int index, short value, boolean isNull, int targetColType,
			JdbcWriterProperties props) throws SQLException {
		if (isNull) {
			ps.setNull(index, targetColType);
		} else {
			ps.setShort(index, value);
		}
	}

	public static void convertInteger(PreparedStatement ps, int index, int value, boolean isNull, int targetColType,
			JdbcWriterProperties props) throws SQLException {
		if (isNull) {
			ps.setNull(index, targetColType);
		} else {
			ps.setInt(index, value);
		}
	}

	public static void convertDouble(PreparedStatement ps, int index, double value, boolean isNull,
			int targetColType, JdbcWriterProperties props) throws SQLException {
		if (isNull) {
			ps.setNull(index, targetColType);
		} else {
			ps.setDouble(index, value);
		}
	}

	/**
	 * A null value is set as null even when the flag is not set.
	 */
	public static void convertNumber(PreparedStatement ps, int index, BigDecimal value, boolean isNull,
			int targetColType, JdbcWriterProperties props) throws SQLException {
		if (isNull || value == null) {
			ps.setNull(index, targetColType);
		} else {
			ps.setBigDecimal(index, value);
		}
	}

	/**
	 * Null bytes are set as null.
	 */
	public static void convertBytes(PreparedStatement ps, int index, byte[] bytes, int targetColType)
			throws SQLException {
		if (bytes == null) {
			ps.setNull(index, targetColType);
		} else {
			ps.setBytes(index, bytes);
		}
	}
}
