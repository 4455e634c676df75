/*
 * Command-line program that turns its leading arguments into connection properties, opens a
 * connection through the reverse factory, and then either describes and calls one function or
 * prints an IDoc type's segment tree. main collects properties until it reaches the word function
 * or idoc. From there, function or the recursive segment walk does the work. The connection is
 * closed in a finally block whichever branch runs. function prints the metadata of each parameter
 * list, sets values from the remaining arguments, executes, and prints export and changing values
 * and every table row.
 */
import com.zenriza.connector.sap.core.ISAPReverseAPI;
import com.zenriza.connector.sap.core.ISAPReverseAPI.*;
import com.zenriza.connector.sap.core.impl.SAPReverseFactory;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Does the design tool's part against the reverse API:
 * [file.properties] [jco.key=value...] function NAME [PARAM=value | STRUCT.FIELD=value...]
 * or [file.properties] [jco.key=value...] idoc TYPE [EXTENSION]
 */
public class ReverseExample {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		int i = 0;
		// The loop stops at the first argument equal to function or idoc, so i indexes that
		// keyword afterwards. If neither keyword appears, i ends at args.length and the args[i]
		// read inside the try throws, with the finally still closing the connection.
		for (; i < args.length && !args[i].equals("function") && !args[i].equals("idoc"); i++) {
			// An argument containing = is one key=value pair split at its first =, so a value may
			// itself contain =; e.g. jco.client=001 sets key jco.client to 001. Any other argument
			// is loaded as a properties file, and later arguments overwrite keys set earlier.
			if (args[i].contains("=")) {
				props.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			} else {
				try (Reader in = new FileReader(args[i])) {
					props.load(in);
				}
			}
		}
		ISAPReverseFactory factory = new SAPReverseFactory();
		ISAPConnection connection = factory.createConnection("reverse-example", props);
		System.out.println("TID " + connection.createTID() + ", valid " + connection.isValid());
		ISAPReverseAPI api = factory.createAPI(connection);
		try {
			if (args[i].equals("function")) {
				function(api, args, i + 1);
			} else {
				// With a third word after idoc, e.g. idoc ORDERS05 ZORDERS05, the second word is
				// passed as the extension; otherwise only the basic type is used.
				WIDocDocument document = args.length > i + 2 ? api.getIDocFactory().createIDocDocument(args[i + 1], args[i + 2])
						: api.getIDocFactory().createIDocDocument(args[i + 1]);
				segment(document.getRootSegment().getSegmentMetaData(), "");
			}
		} finally {
			// This runs even when the function or IDoc step throws, and the next line reports
			// isValid after closing.
			connection.close();
			System.out.println("closed, valid " + connection.isValid());
		}
	}

	static void function(ISAPReverseAPI api, String[] args, int i) throws Exception {
		IJCoFunction function = api.createFunction(args[i]);
		// createFunction gives null for an unknown name, so the method returns here without
		// setting values or executing.
		if (function == null) {
			System.out.println("SAP has no function " + args[i]);
			return;
		}
		// Any of the four lists may be null, and the null checks in the loop below skip such a
		// list.
		IJCoParameterList[] lists = { function.getImportParameterList(), function.getExportParameterList(),
				function.getChangingParameterList(), function.getTableParameterList() };
		for (IJCoParameterList list : lists) {
			IJCoListMetaData md = list == null ? null : list.getListMetaData();
			for (int f = 0; md != null && f < md.getFieldCount(); f++) {
				System.out.printf("%s %s(%d,%d) '%s'%s%s%s%s%s%s%n", md.getName(f), md.getTypeAsString(f), md.getLength(f),
						md.getDecimals(f), md.getDescription(f), md.isImport(f) ? " import" : "", md.isExport(f) ? " export" : "",
						md.isChanging(f) ? " changing" : "", md.isTable(f) ? " table" : "", md.isStructure(f) ? " structure" : "",
						md.isOptional(f) ? " optional" : "");
				// Table and structure parameters also get their row fields printed through fields,
				// beneath the parameter's own line.
				if (md.isTable(f)) {
					fields(list.getTable(md.getName(f)).getMetaData());
				} else if (md.isStructure(f)) {
					fields(list.getStructure(md.getName(f)).getMetaData());
				}
			}
		}
		// i++ skips the function name. Each remaining argument needs an =; without one, indexOf
		// returns -1 and substring throws.
		for (i++; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(args[i].indexOf('=') + 1);
			// The part before the first dot picks the list: the import list if it declares that
			// name, otherwise the changing list. For example, HEADER.ID=7 sets field ID of
			// structure HEADER.
			IJCoParameterList list = has(function.getImportParameterList(), name.split("\\.")[0])
					? function.getImportParameterList() : function.getChangingParameterList();
			if (name.contains(".")) {
				list.getStructure(name.split("\\.")[0]).setValue(name.split("\\.")[1], value);
			} else {
				list.setValue(name, value);
			}
		}
		function.execute();
		for (IJCoParameterList list : new IJCoParameterList[] { function.getExportParameterList(), function.getChangingParameterList() }) {
			IJCoParameterFieldIterator it = list == null ? null : list.getParameterFieldIterator();
			while (it != null && it.hasNextField()) {
				IJCoField field = it.nextField();
				System.out.println("= " + field.getName() + " " + field.getString());
			}
		}
		IJCoParameterList tables = function.getTableParameterList();
		for (int f = 0; tables != null && f < tables.getListMetaData().getFieldCount(); f++) {
			IJCoTable table = tables.getTable(tables.getListMetaData().getName(f));
			System.out.println("= " + tables.getListMetaData().getName(f) + " " + table.getNumRows() + " rows");
			// The size check keeps an empty table out, because a do-while body would otherwise run
			// once before nextRow is asked; firstRow and nextRow then visit each row.
			if (table.getNumRows() > 0) {
				table.firstRow();
				do {
					StringBuilder row = new StringBuilder(" ");
					for (int c = 0; c < table.getNumColumns(); c++) {
						row.append(' ').append(table.getMetaData().getName(c)).append('=').append(table.getString(table.getMetaData().getName(c)));
					}
					System.out.println(row);
				} while (table.nextRow());
			}
		}
	}

	/**
	 * Linear search over the list's metadata names; a null list gives false.
	 */
	static boolean has(IJCoParameterList list, String name) {
		for (int f = 0; list != null && f < list.getListMetaData().getFieldCount(); f++) {
			if (list.getListMetaData().getName(f).equals(name)) {
				return true;
			}
		}
		return false;
	}

	static void fields(IJCoMetaData md) {
		for (int f = 0; f < md.getFieldCount(); f++) {
			System.out.printf("  .%s %s(%d,%d) '%s'%n", md.getName(f), md.getTypeAsString(f), md.getLength(f), md.getDecimals(f),
					md.getDescription(f));
		}
	}

	/**
	 * Walks depth first. It prints the segment's line with its min..max occurrences, then its
	 * record fields, then each child two spaces deeper. A null record metadata prints no fields.
	 */
	static void segment(WIDocSegmentMetaData segment, String indent) {
		System.out.printf("%s%s %d..%d '%s'%n", indent, segment.getType(), segment.getMinOccurrence(), segment.getMaxOccurrence(),
				segment.getDescription());
		WIDocRecordMetaData record = segment.getRecordMetaData();
		for (int f = 0; record != null && f < record.getNumFields(); f++) {
			System.out.printf("%s  .%s %s(%d/%d/%d)%s '%s' %s/%s%n", indent, record.getName(f), record.getDataTypeName(f),
					record.getLength(f), record.getInternalLength(f), record.getOutputLength(f),
					record.isDatatypeDecimal(f) ? " decimal" : "", record.getDescription(f), record.getDataElementName(f),
					record.getDomainName(f));
		}
		for (WIDocSegmentMetaData child : segment.getChildren()) {
			segment(child, indent + "  ");
		}
	}
}
