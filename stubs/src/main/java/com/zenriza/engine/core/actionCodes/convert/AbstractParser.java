// Stand-in for the engine's parser of one data type: text to value, then onto a JDBC statement.
package com.zenriza.engine.core.actionCodes.convert;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.api.impl.jdbc.JdbcWriterProperties;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;

/**
 * Reads the text of one data type into a value, and sets such a value on a JDBC statement.
 * targetColType is a java.sql.Types code, used when null is set.
 */
public abstract class AbstractParser<T> {

	public abstract T parse(String value) throws EngineExceptionI;

	public abstract void setJdbcStatement(PreparedStatement ps, int index, T value, boolean isNull, int targetColType,
			JdbcWriterProperties props) throws SQLException;

	/**
	 * Applied by the date and time parsers to the text before they parse it; null stands for no
	 * value.
	 */
	public String preTransformation(String str) {
		return str;
	}

	/**
	 * Text as is.
	 */
	public static final AbstractParser<String> defaultStringParser = new AbstractParser<String>() {
		@Override
		public String parse(String value) {
			return value;
		}

		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, String value, boolean isNull, int targetColType,
				JdbcWriterProperties props) throws SQLException {
			if (isNull || value == null) {
				ps.setNull(index, targetColType);
			} else {
				ps.setString(index, value);
			}
		}
	};

	public static final AbstractParser<BigDecimal> defaultBigDecimalParser = new AbstractParser<BigDecimal>() {
		@Override
		public BigDecimal parse(String value) {
			return value == null ? null : new BigDecimal(value);
		}

		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, BigDecimal value, boolean isNull,
				int targetColType, JdbcWriterProperties props) throws SQLException {
			JdbcConverter.convertNumber(ps, index, value, isNull, targetColType, props);
		}
	};

	public static final AbstractParser<Integer> defaultIntegerParser = new AbstractIntegerParser() {
		@Override
		public Integer parse(String value) {
			return value == null ? null : Integer.valueOf(value);
		}
	};

	public static final AbstractParser<Double> defaultDoubleParser = new AbstractParser<Double>() {
		@Override
		public Double parse(String value) {
			return value == null ? null : Double.valueOf(value);
		}

		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, Double value, boolean isNull, int targetColType,
				JdbcWriterProperties props) throws SQLException {
			JdbcConverter.convertDouble(ps, index, value == null ? 0 : value, isNull || value == null, targetColType,
					props);
		}
	};

	/**
	 * Base of the parsers to Short: a null value is set as null.
	 */
	public abstract static class AbstractShortParser extends AbstractParser<Short> {
		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, Short value, boolean isNull, int targetColType,
				JdbcWriterProperties props) throws SQLException {
			JdbcConverter.convertShort(ps, index, value == null ? 0 : value, isNull || value == null, targetColType,
					props);
		}
	}

	/**
	 * Base of the parsers to Integer: a null value is set as null.
	 */
	public abstract static class AbstractIntegerParser extends AbstractParser<Integer> {
		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, Integer value, boolean isNull,
				int targetColType, JdbcWriterProperties props) throws SQLException {
			JdbcConverter.convertInteger(ps, index, value == null ? 0 : value, isNull || value == null, targetColType,
					props);
		}
	}

	/**
	 * Reads dates with the given format, after preTransformation; null text or a null
	 * preTransformation gives null.
	 */
	public static class DefaultDateParser extends AbstractParser<java.sql.Date> {
		private final DateFormat format;

		public DefaultDateParser(DateFormat format) {
			this.format = format;
		}

		@Override
		public java.sql.Date parse(String value) throws EngineExceptionI {
			String text = value == null ? null : preTransformation(value);
			return text == null ? null : new java.sql.Date(parseDate(format, text).getTime());
		}

		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, java.sql.Date value, boolean isNull,
				int targetColType, JdbcWriterProperties props) throws SQLException {
			if (isNull || value == null) {
				ps.setNull(index, targetColType);
			} else {
				ps.setDate(index, value);
			}
		}
	}

	/**
	 * Reads times of day with the given format, after preTransformation; null text or a null
	 * preTransformation gives null.
	 */
	public static class DefaultTimeParser extends AbstractParser<java.sql.Time> {
		private final DateFormat format;

		public DefaultTimeParser(DateFormat format) {
			this.format = format;
		}

		@Override
		public java.sql.Time parse(String value) throws EngineExceptionI {
			String text = value == null ? null : preTransformation(value);
			return text == null ? null : new java.sql.Time(parseDate(format, text).getTime());
		}

		@Override
		public void setJdbcStatement(PreparedStatement ps, int index, java.sql.Time value, boolean isNull,
				int targetColType, JdbcWriterProperties props) throws SQLException {
			if (isNull || value == null) {
				ps.setNull(index, targetColType);
			} else {
				ps.setTime(index, value);
			}
		}
	}

	private static java.util.Date parseDate(DateFormat format, String text) throws EngineExceptionI {
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new EngineExceptionI("The text " + text + " cannot be read as a date or time.", e);
		}
	}
}
