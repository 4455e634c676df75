// The SAP system stand-in's function modules: their parameters and what each computes.
package standin.sap;

import static com.sap.conn.jco.JCoListMetaData.*;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * RFC_ABAP_INSTALL_AND_RUN, BAPI_TRANSACTION_COMMIT, STFC_CONNECTION, STFC_STRUCTURE,
 * STFC_CHANGING and Z_SUM_AMOUNTS.
 */
class Functions {

	private static JCoRecordMetaData rfctest() {
		return new JCoRecordMetaData("RFCTEST").add("RFCFLOAT", TYPE_FLOAT, 8, 0, "Float")
				.add("RFCCHAR1", TYPE_CHAR, 1, 0, "Character 1").add("RFCINT2", TYPE_INT2, 2, 0, "Integer 2")
				.add("RFCINT1", TYPE_INT1, 1, 0, "Integer 1").add("RFCICHAR4", TYPE_CHAR, 4, 0, "Character 4")
				.add("RFCINT4", TYPE_INT, 4, 0, "Integer 4").add("RFCHEX3", TYPE_BYTE, 3, 0, "Bytes 3")
				.add("RFCCHAR2", TYPE_CHAR, 2, 0, "Character 2").add("RFCTIME", TYPE_TIME, 6, 0, "Time")
				.add("RFCDATE", TYPE_DATE, 8, 0, "Date").add("RFCDATA1", TYPE_CHAR, 50, 0, "Data 1")
				.add("RFCDATA2", TYPE_CHAR, 50, 0, "Data 2");
	}

	/**
	 * Null for a function that does not exist.
	 */
	static JCoFunctionTemplate template(String name) {
		JCoListMetaData p = new JCoListMetaData(name);
		switch (name) {
		case "RFC_ABAP_INSTALL_AND_RUN" -> p.add("MODE", TYPE_CHAR, 1, 0, "Run mode", IMPORT | OPTIONAL)
				.add("PROGRAMNAME", TYPE_CHAR, 40, 0, "Program name", IMPORT | OPTIONAL)
				.add("ERRORMESSAGE", TYPE_CHAR, 255, 0, "Syntax error", EXPORT)
				.add("PROGRAM", new JCoRecordMetaData("PROGTAB").add("LINE", TYPE_CHAR, 72, 0, "Line"), "Program", TABLE)
				.add("WRITES", new JCoRecordMetaData("LISTZEILE").add("ZEILE", TYPE_CHAR, 256, 0, "Line"), "Written list", TABLE);
		// BAPI_TRANSACTION_COMMIT has no parameters in this stub, unlike SAP, whose module takes a
		// WAIT flag and returns a RETURN structure.
		case "BAPI_TRANSACTION_COMMIT" -> {
		}
		case "STFC_CONNECTION" -> p.add("REQUTEXT", TYPE_CHAR, 255, 0, "Request text", IMPORT)
				.add("ECHOTEXT", TYPE_CHAR, 255, 0, "Echo of the request text", EXPORT)
				.add("RESPTEXT", TYPE_CHAR, 255, 0, "Response text", EXPORT);
		case "STFC_STRUCTURE" -> p.add("IMPORTSTRUCT", rfctest(), "Import structure", IMPORT)
				.add("ECHOSTRUCT", rfctest(), "Echo of the import structure", EXPORT)
				.add("RESPTEXT", TYPE_CHAR, 255, 0, "Response text", EXPORT)
				.add("RFCTABLE", rfctest(), "Table the import structure is appended to", TABLE);
		case "STFC_CHANGING" -> p.add("START_VALUE", TYPE_INT, 4, 0, "Start value", IMPORT)
				.add("COUNTER", TYPE_INT, 4, 0, "Counter", CHANGING)
				.add("RESULT", TYPE_INT, 4, 0, "Start value plus counter", EXPORT);
		case "Z_SUM_AMOUNTS" -> p.add("TOTAL", TYPE_BCD, 17, 2, "Sum of the amounts", EXPORT)
				.add("COUNT", TYPE_NUM, 6, 0, "Number of items", EXPORT)
				.add("SUMMARY", TYPE_STRING, 0, 0, "Notes joined", EXPORT)
				.add("ITEMS", new JCoRecordMetaData("ZSUM_ITEM").add("POSNR", TYPE_NUM, 6, 0, "Item")
						.add("AMOUNT", TYPE_BCD, 15, 2, "Amount").add("NOTE", TYPE_STRING, 0, 0, "Note"), "Items", TABLE);
		default -> {
			return null;
		}
		}
		return new JCoFunctionTemplate(name, p);
	}

	static void run(Properties logon, SapSystem.Context context, JCoFunction f) throws JCoException {
		JCoParameterList in = f.getImportParameterList();
		JCoParameterList out = f.getExportParameterList();
		switch (f.getName()) {
		case "RFC_ABAP_INSTALL_AND_RUN" -> new Abap(logon, context, f).run();
		case "BAPI_TRANSACTION_COMMIT" -> context.commit();
		case "STFC_CONNECTION" -> {
			out.setValue("ECHOTEXT", in.getString("REQUTEXT"));
			out.setValue("RESPTEXT", "SAP system " + SapSettings.sid() + ", client "
					+ logon.getProperty(DestinationDataProvider.JCO_CLIENT) + ", user "
					+ logon.getProperty(DestinationDataProvider.JCO_USER).toUpperCase() + ", "
					+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		case "STFC_STRUCTURE" -> {
			JCoStructure struct = in.getStructure("IMPORTSTRUCT");
			JCoTable table = f.getTableParameterList().getTable("RFCTABLE");
			copy(struct, out.getStructure("ECHOSTRUCT"));
			table.appendRow();
			copy(struct, table);
			out.setValue("RESPTEXT", "SAP system " + SapSettings.sid() + ": RFCTABLE has " + table.getNumRows() + " rows");
		}
		case "STFC_CHANGING" -> {
			JCoParameterList changing = f.getChangingParameterList();
			int counter = (Integer) changing.getValue("COUNTER");
			out.setValue("RESULT", (Integer) in.getValue("START_VALUE") + counter);
			changing.setValue("COUNTER", counter + 1);
		}
		case "Z_SUM_AMOUNTS" -> {
			JCoTable items = f.getTableParameterList().getTable("ITEMS");
			BigDecimal total = BigDecimal.ZERO;
			StringJoiner notes = new StringJoiner("; ");
			for (int i = 0; i < items.getNumRows(); i++) {
				items.setRow(i);
				total = total.add((BigDecimal) items.getValue("AMOUNT"));
				if (!items.getString("NOTE").isEmpty()) {
					notes.add(items.getString("NOTE"));
				}
			}
			out.setValue("TOTAL", total);
			out.setValue("COUNT", items.getNumRows());
			out.setValue("SUMMARY", notes.toString());
		}
		default -> throw new JCoException("Function " + f.getName() + " does not exist");
		}
	}

	/**
	 * Copies each field of a record into the same-named field of another (a table's current row).
	 */
	private static void copy(JCoRecord from, JCoRecord to) {
		for (int i = 0; i < from.getMetaData().getFieldCount(); i++) {
			to.setValue(from.getMetaData().getName(i), from.getValue(i));
		}
	}
}
