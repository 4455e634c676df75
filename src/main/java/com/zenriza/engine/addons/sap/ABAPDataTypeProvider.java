/*
 * Turns a fixed set of type names into integer codes, then uses each code to pick a parser that
 * reads a text field into a Java value and an unparser that prints a Java value back as text. The
 * codes from getDataType are the values that getParser and the Unparser's targetType switches
 * test. The two SimpleDateFormat fields are shared by the date and time parsers and by
 * printDateTime, so reading and writing use the same compact digit layouts.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.core.actionCodes.convert.AbstractDataTypeConverter;
import com.zenriza.engine.core.actionCodes.convert.AbstractParser;
import com.zenriza.engine.core.actionCodes.convert.ParserProvider;
import com.zenriza.engine.core.actionCodes.convert.Unparser;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ABAPDataTypeProvider extends AbstractDataTypeConverter {


   /**
    * The codes are constant expressions, which lets the switch statements below use them as case
    * labels; no type takes the code 5.
    */
   public final int BCD_TYPE= 2;
   public final int BYTE_TYPE= 4;
   public final int CHAR_TYPE= 0;
   public final int DATE_TYPE= 1;
   public final int FLOAT_TYPE= 7;
   public final int INT_TYPE= 8;
   public final int INT1_TYPE= 10;
   public final int INT2_TYPE= 9;
   public final int NUM_TYPE= 6;

   public final int STRING_TYPE= 29;
   public final int TIME_TYPE= 3;
    public final int XSTRING_TYPE= 30;
  /**
   * Matching is exact and case-sensitive, so "char" or " CHAR" returns -1, as do null, empty and
   * unknown names; getParser sends -1 to its default branch.
   */
  public int getDataType(String dataType) {
    if (dataType==null || dataType.isEmpty())
      return -1;
    
    if (dataType.equals("BCD"))
      return BCD_TYPE;
    if (dataType.equals("BYTE"))
      return BYTE_TYPE;
    if (dataType.equals("CHAR"))
      return CHAR_TYPE;
    if (dataType.equals("DATE"))
      return DATE_TYPE;
    if (dataType.equals("FLOAT"))
      return FLOAT_TYPE;
    if (dataType.equals("INT"))
      return INT_TYPE;
    if (dataType.equals("INT1"))
      return INT1_TYPE;
    if (dataType.equals("INT2"))
      return INT2_TYPE;
    if (dataType.equals("NUM"))
      return NUM_TYPE;
    if (dataType.equals("STRING"))
      return STRING_TYPE;
    if (dataType.equals("TIME"))
      return TIME_TYPE;
    if (dataType.equals("XSTRING"))
      return XSTRING_TYPE;
    return -1;
  }

    /**
     * Each call builds a new provider bound to this converter, and getParser returns null for -1
     * or any code it does not list.
     */
    public ParserProvider getParserProvider() {
        return new ParserProvider(this) {
            public AbstractParser getParser(int dataType) {
                switch (dataType) {
                    // XSTRING is read as plain text, the same way as STRING.
                    case XSTRING_TYPE:
                        return AbstractParser.defaultStringParser;
                    case DATE_TYPE:
                        return dateParser;
                    case TIME_TYPE:
                        return timeParser;
                    // NUM is grouped with the text types, so it is not handed to the integer
                    // parser.
                    case NUM_TYPE:
                    case CHAR_TYPE:
                    case STRING_TYPE:
                        return AbstractParser.defaultStringParser;
                    case BCD_TYPE:
                        return AbstractParser.defaultBigDecimalParser;
                    case INT_TYPE:
                    case INT1_TYPE:
                    case INT2_TYPE:
                        return AbstractParser.defaultIntegerParser;
                    case FLOAT_TYPE:
                        return AbstractParser.defaultDoubleParser;
                    default:
                        return null;
                }
            }
        };
    }


    /**
     * Both formats are instance fields read by the parsers below and by printDateTime, so changing
     * a pattern changes reading and writing together.
     */
    DateFormat stf= new SimpleDateFormat("HHmmss");
    DateFormat sdf= new SimpleDateFormat("yyyyMMdd");
    /**
     * Dates are read as eight digits: year, then month, then day.
     */
    AbstractParser dateParser= new AbstractParser.DefaultDateParser(sdf);
    /**
     * Times read as six digits, so 093005 parses to the time of day 09:30:05.
     */
    AbstractParser timeParser= new AbstractParser.DefaultTimeParser(stf);

    @Override
    public Unparser getUnparser() throws EngineExceptionI {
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
                // toPlainString avoids exponent notation, so a value built from 1E+3 prints as
                // 1000.
                return dec.toPlainString();
            }

            @Override
            public String printDateTime(Calendar cal, int targetType) {
                // DATE and TIME targets get their compact digit formats; any other target gets
                // both, as the time stamp yyyyMMddHHmmss.
                switch (targetType){
                    case DATE_TYPE:
                        return sdf.format(cal.getTime());

                    case TIME_TYPE:
                        return stf.format(cal.getTime());
                }
                // The eight date digits come first, then the six time digits, fourteen digits in
                // all.
                return sdf.format(cal.getTime()) + stf.format(cal.getTime());
            }

            public String printBoolean(boolean b, int targetType) {
                // A CHAR target prints true or false; an INT target prints 1 or 0.
                if (isString(targetType)) {
                    return b?"true":"false";
                }
                return b?"1":"0";
            }

            public String print(Object val, int valueType) {
                return null;
            }

            public String printBytes(byte[] bytes, int targetType) {
                // Decodes the bytes with the platform's default charset.
                return new String(bytes);
            }

        };

    }

    /**
     * True only for the four text codes XSTRING, STRING, NUM and CHAR; printBoolean uses this to
     * choose between words and digits.
     */
    private boolean isString(int type) {

        switch (type) {
            case XSTRING_TYPE:
            case STRING_TYPE:
            case NUM_TYPE:
            case CHAR_TYPE:
                return true;
        }
        return false;
    }
}
