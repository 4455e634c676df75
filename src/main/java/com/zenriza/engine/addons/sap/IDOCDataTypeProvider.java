/*
 * Maps twenty-four type names to the codes 1 to 24, then uses those codes to choose how a text
 * field is read into a Java value and how a Java value is printed back as text. getDataType turns
 * a name into a code, the provider's getParser returns the parser for that code, and the
 * Unparser's methods take the same code as their target type. The SimpleDateFormat fields are
 * instance state shared by the date and time parsers and by printDateTime, so both directions use
 * the same digit layouts. All-zero dates and times become null before parsing, and integer fields
 * have surrounding blanks trimmed first.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.zenriza.engine.core.actionCodes.convert.AbstractParser;
import com.zenriza.engine.core.actionCodes.convert.JdbcConverter;
import com.zenriza.engine.core.actionCodes.convert.ParserProvider;
import com.zenriza.engine.core.actionCodes.convert.Unparser;
import com.zenriza.engine.core.api.impl.jdbc.JdbcWriterProperties;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IDOCDataTypeProvider extends AbstractDataTypeConverter {

    /**
     * The codes run from 1 to 24 with no gaps, one for each name in getDataType, and they are
     * private, so callers get them only through getDataType.
     */
    private static final int ACCP_TYPE = 1;
    private static final int CHAR_TYPE = 2;
    private static final int CLNT_TYPE = 3;
    private static final int CUKY_TYPE = 4;
    private static final int CURR_TYPE = 5;
    private static final int DATS_TYPE = 6;
    private static final int DEC_TYPE = 7;
    private static final int FLTP_TYPE = 8;
    private static final int INT1_TYPE = 9;
    private static final int INT2_TYPE = 10;
    private static final int INT4_TYPE = 11;
    private static final int LANG_TYPE = 12;
    private static final int LCHR_TYPE = 13;
    private static final int LRAW_TYPE = 14;
    private static final int NUMC_TYPE = 15;
    private static final int PREC_TYPE = 16;
    private static final int QUAN_TYPE = 17;
    private static final int RAW_TYPE = 18;
    private static final int RAWSTRING_TYPE = 19;
    private static final int SSTRING_TYPE = 20;
    private static final int STRING_TYPE = 21;
    private static final int TIMS_TYPE = 22;
    private static final int VARC_TYPE = 23;
    private static final int UNIT_TYPE = 24;


    /**
     * Matching is exact and case-sensitive: null, empty or unrecognized names return -1, which
     * getParser sends to its default branch.
     */
    public int getDataType(String dataType) {
        if (dataType == null || dataType.isEmpty())
            return -1;

        if (dataType.equals("ACCP"))
            return ACCP_TYPE;
        if (dataType.equals("CHAR"))
            return CHAR_TYPE;
        if (dataType.equals("CLNT"))
            return CLNT_TYPE;
        if (dataType.equals("CUKY"))
            return CUKY_TYPE;
        if (dataType.equals("CURR"))
            return CURR_TYPE;
        if (dataType.equals("DATS"))
            return DATS_TYPE;
        if (dataType.equals("DEC"))
            return DEC_TYPE;
        if (dataType.equals("FLTP"))
            return FLTP_TYPE;
        if (dataType.equals("INT1"))
            return INT1_TYPE;
        if (dataType.equals("INT2"))
            return INT2_TYPE;
        if (dataType.equals("INT4"))
            return INT4_TYPE;
        if (dataType.equals("LANG"))
            return LANG_TYPE;
        if (dataType.equals("LCHR"))
            return LCHR_TYPE;
        if (dataType.equals("LRAW"))
            return LRAW_TYPE;
        if (dataType.equals("NUMC"))
            return NUMC_TYPE;
        if (dataType.equals("PREC"))
            return PREC_TYPE;
        if (dataType.equals("QUAN"))
            return QUAN_TYPE;
        if (dataType.equals("RAW"))
            return RAW_TYPE;
        if (dataType.equals("RAWSTRING"))
            return RAWSTRING_TYPE;
        if (dataType.equals("SSTRING"))
            return SSTRING_TYPE;
        if (dataType.equals("STRING"))
            return STRING_TYPE;
        if (dataType.equals("TIMS"))
            return TIMS_TYPE;
        if (dataType.equals("VARC"))
            return VARC_TYPE;
        if (dataType.equals("UNIT"))
            return UNIT_TYPE;
        return -1;
    }

    static AbstractParser<Short> shortParser= new AbstractParser<Short>() {
        @Override
        public Short parse(String value) throws EngineExceptionI {
            return Short.parseShort(value);
        }

        @Override
        public void setJdbcStatement(PreparedStatement ps, int index, Short value, boolean isNull, int targetColType, JdbcWriterProperties converter) throws SQLException {
            JdbcConverter.convertShort(ps, index, value!=null?value.shortValue():(short) 0, value==null, targetColType, converter);
        }
    };

    static AbstractParser<Integer> integerParser= new AbstractParser<Integer>() {
        @Override
        public Integer parse(String value) throws EngineExceptionI {
            return Integer.parseInt(value);
        }

        @Override
        public void setJdbcStatement(PreparedStatement ps, int index, Integer value, boolean isNull, int targetColType, JdbcWriterProperties converter) throws SQLException {
            JdbcConverter.convertInteger(ps, index, value!=null?value.intValue():0, value==null, targetColType, converter);
        }
    };

    static AbstractParser<Double> doubleParser= new AbstractParser<Double>() {
        @Override
        public Double parse(String value) throws EngineExceptionI {
            return Double.parseDouble(value);
        }

        @Override
        public void setJdbcStatement(PreparedStatement ps, int index, Double value, boolean isNull, int targetColType, JdbcWriterProperties converter) throws SQLException {
            JdbcConverter.convertDouble(ps, index, value!=null?value.doubleValue():0.0, value==null, targetColType, converter);
        }
    };

    public static void main(String argv[]) {
        BigDecimal bd= new BigDecimal("1000");

    }

    static AbstractParser<BigDecimal> bigDecimalParser= new AbstractParser<BigDecimal>() {

        @Override
        public BigDecimal parse(String value) throws EngineExceptionI {
            return new BigDecimal (value);
        }

        @Override
        public void setJdbcStatement(PreparedStatement ps, int index, BigDecimal value, boolean isNull, int targetColType, JdbcWriterProperties converter) throws SQLException {
            JdbcConverter.convertNumber(ps, index, value, isNull, targetColType, converter);
        }
    };

    /**
     * Shared with printDateTime for DATS targets, so dates are read and written as the eight
     * digits yyyyMMdd.
     */
    DateFormat sdf= new SimpleDateFormat("yyyyMMdd");
    AbstractParser<Date> dateParser= new AbstractParser.DefaultDateParser(sdf) {
        // The string "00000000" is replaced by null here, and any other string is returned
        // unchanged for the yyyyMMdd pattern.
        public String preTransformation(String str) {
            if (str.equals("00000000"))
                return null;
            return str;
        }
    };
    /**
     * stf reads TIMS fields and prints TIMS targets; spf is used only to print ACCP targets, and
     * sdefaultf to print every other target in printDateTime.
     */
    DateFormat stf= new SimpleDateFormat("HHmmss");
    DateFormat spf= new SimpleDateFormat("yyyyMM");
    /**
     * getDateTimeInstance uses the default style and the default locale, so the text it produces
     * depends on the host's locale settings.
     */
    DateFormat sdefaultf= SimpleDateFormat.getDateTimeInstance();
    AbstractParser<Time> timeParser= new AbstractParser.DefaultTimeParser(stf) {
        // As with dates, "000000" becomes null and any other value goes to HHmmss, so 140509 reads
        // as 14:05:09.
        public String preTransformation(String str) {
            if (str.equals("000000"))
                return null;
            return str;
        }
    };

    /**
     * Serves the RAW, LRAW and RAWSTRING codes in getParser.
     */
    AbstractParser<byte[]> byteParser= new AbstractParser<byte[]>() {

        @Override
        public byte[] parse(String value) throws EngineExceptionI {
            // getBytes without a charset encodes the text with the platform default charset; the
            // string is taken as it is, not read as hex or any other notation.
            return value.getBytes();
        }

        @Override
        public void setJdbcStatement(PreparedStatement ps, int index, byte[] value, boolean isNull, int targetColType, JdbcWriterProperties converter) throws SQLException {
            JdbcConverter.convertBytes(ps, index, value, targetColType);
        }
    };

    /**
     * True for exactly the twelve text codes that getParser sends to the default string parser;
     * printBoolean uses it to choose words or digits.
     */
    private boolean isString(int type) {

        switch (type) {
            case ACCP_TYPE:
            case CHAR_TYPE:
            case CLNT_TYPE:
            case CUKY_TYPE:
            case LANG_TYPE:
            case LCHR_TYPE:
            case NUMC_TYPE:
            case PREC_TYPE:
            case SSTRING_TYPE:
            case STRING_TYPE:
            case VARC_TYPE:
            case UNIT_TYPE:
                return true;
        }
        return false;
    }

    /**
     * Each call builds a new provider; most branches return shared parser objects, but INT1/INT2
     * and INT4 create a fresh anonymous parser on every call.
     */
    public ParserProvider getParserProvider() {
        return new ParserProvider(this) {
            public AbstractParser getParser(int dataType) {
                switch (dataType) {
                    case ACCP_TYPE:
                    case CHAR_TYPE:
                    case CLNT_TYPE:
                    case CUKY_TYPE:
                    case LANG_TYPE:
                    case LCHR_TYPE:
                    case NUMC_TYPE:
                    case PREC_TYPE:
                    case SSTRING_TYPE:
                    case STRING_TYPE:
                    case VARC_TYPE:
                    case UNIT_TYPE:
                        return AbstractParser.defaultStringParser;
                    // DATS and TIMS use the instance parsers that turn all-zero values into null.
                    case DATS_TYPE:
                        return dateParser;
                    case TIMS_TYPE:
                        return timeParser;
                    // Amounts, quantities and decimals become BigDecimal, so no digits are lost to
                    // binary floating point.
                    case CURR_TYPE:
                    case QUAN_TYPE:
                    case DEC_TYPE:
                        return AbstractParser.defaultBigDecimalParser;
                    case INT1_TYPE:
                    case INT2_TYPE:
                        // trim strips surrounding blanks, so " 42 " parses to 42, while values
                        // outside -32768 to 32767 or with other characters throw
                        // NumberFormatException; INT1 shares this parser and accepts the same full
                        // short range.
                        return new AbstractParser.AbstractShortParser() {
                            @Override
                            public Short parse(String value) throws EngineExceptionI {
                                return Short.parseShort(value.trim());
                            }
                        };
                    case INT4_TYPE:
                        // The same trimming applies to four-byte integers: "  -17" parses to -17,
                        // and a value beyond the int range throws NumberFormatException.
                        return new AbstractParser.AbstractIntegerParser() {
                            @Override
                            public Integer parse(String value) throws EngineExceptionI {
                                return Integer.parseInt(value.trim());
                            }
                        };
                    case FLTP_TYPE:
                        return AbstractParser.defaultDoubleParser;
                    case RAW_TYPE:
                    case LRAW_TYPE:
                    case RAWSTRING_TYPE:
                        return byteParser;
                    default:
                        // Unknown codes get no parser.
                        return null;
                }
            }
        };
    }

    @Override
    public Unparser getUnparser() throws EngineExceptionI {
        // Each call returns a new Unparser whose methods reuse the shared format fields; the
        // targetType they receive is a code from getDataType.
        return new Unparser(this) {

            public String printString(String str, int targetType) {
                return str;
            }

            @Override
            public String printFloat(Float d, int targetType) {
                return d.toString();
            }

            public String printDouble(Double d, int targetType) {
                return d.toString();
            }

            @Override
            public String printDecimal(BigDecimal dec, int targetType) {
                // toPlainString keeps trailing fractional zeros and avoids exponents: new
                // BigDecimal("1.50") prints 1.50, and 1E+3 prints 1000.
                return dec.toPlainString();
            }

            @Override
            public String printDateTime(Calendar cal, int targetType) {
                // DATS gives eight digits and TIMS six (14:05:09 prints 140509), ACCP gives year
                // and month as six digits in the form yyyyMM, and any other target gets the
                // locale's default date-time text.
                switch (targetType) {
                    case DATS_TYPE:
                        return sdf.format(cal.getTime());
                    case TIMS_TYPE:
                        return stf.format(cal.getTime());
                    case ACCP_TYPE:
                        return spf.format(cal.getTime());
                    default:
                        return sdefaultf.format(cal.getTime());
                }
            }

            public String printBoolean(boolean b, int targetType) {
                // A CHAR or NUMC target gets true or false, while an INT4 or DEC target gets 1 or
                // 0.
                if (isString(targetType)) {
                    return b ? "true" : "false";
                }
                return b ? "1" : "0";
            }

            public String print(Object val, int valueType) {
                return null;
            }

            public String printBytes(byte[] bytes, int targetType) {
                // Decodes with the platform default charset, the reverse of byteParser's getBytes
                // on the same host.
                return new String(bytes);
            }

        };
    }

}
