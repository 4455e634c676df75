// Stand-in for the engine's value printer of a data type converter.
package com.zenriza.engine.core.actionCodes.convert;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Prints values as text; targetType is a type code of the converter that made the unparser.
 */
public abstract class Unparser {

	public Unparser(AbstractDataTypeConverter converter) {
	}

	public abstract String printString(String str, int targetType);

	public abstract String printFloat(Float f, int targetType);

	public abstract String printDouble(Double d, int targetType);

	public abstract String printDecimal(BigDecimal dec, int targetType);

	public abstract String printDateTime(Calendar cal, int targetType);

	public abstract String printBoolean(boolean b, int targetType);

	public abstract String print(Object val, int valueType);

	public abstract String printBytes(byte[] bytes, int targetType);
}
