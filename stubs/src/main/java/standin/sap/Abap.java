// The SAP system stand-in's ABAP subset, run by RFC_ABAP_INSTALL_AND_RUN.
package standin.sap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs the PROGRAM rows of one call: statements end with a period, lines starting with * and text
 * after " are comments. REPORT / PROGRAM name, WRITE [/] 'text' (one WRITES row each) and SUBMIT
 * RSEOUT00 ... AND RETURN. The whole program is checked first; a syntax error sets ERRORMESSAGE
 * and nothing runs.
 */
class Abap {

	/**
	 * The tokens of a statement (literals with their quotes) and the line where it starts.
	 */
	private record Statement(int line, List<String> tokens) {
		String word(int i) {
			return i < tokens.size() ? tokens.get(i).toUpperCase() : "";
		}
	}

	private final Properties logon;
	private final SapSystem.Context context;
	private final JCoFunction function;
	private final JCoTable writes;
	private String name;

	Abap(Properties logon, SapSystem.Context context, JCoFunction function) {
		this.logon = logon;
		this.context = context;
		this.function = function;
		this.writes = function.getTableParameterList().getTable("WRITES");
		this.name = function.getImportParameterList().getString("PROGRAMNAME");
	}

	void run() throws JCoException {
		JCoTable program = function.getTableParameterList().getTable("PROGRAM");
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < program.getNumRows(); i++) {
			program.setRow(i);
			lines.add(program.getString("LINE"));
		}
		writes.clear();
		List<Statement> statements = new ArrayList<>();
		String error = parse(lines, statements);
		for (int i = 0; error == null && i < statements.size(); i++) {
			error = step(statements.get(i), false);
		}
		if (name.isEmpty()) {
			name = "<temporary program>";
		}
		if (error != null) {
			function.getExportParameterList().setValue("ERRORMESSAGE", error);
			SapSystem.log("RUN " + name + " refused: " + error);
			return;
		}
		SapSystem.log("RUN " + name + " (client " + logon.getProperty(DestinationDataProvider.JCO_CLIENT) + ", user "
				+ logon.getProperty(DestinationDataProvider.JCO_USER).toUpperCase() + ")");
		for (Statement s : statements) {
			step(s, true);
		}
		context.work.add("program " + name);
	}

	/**
	 * Splits the lines into statements; returns a syntax error, or null.
	 */
	private static String parse(List<String> lines, List<Statement> statements) {
		List<String> tokens = new ArrayList<>();
		int start = 0;
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			for (int i = 0, j; i < line.length() && !line.startsWith("*") && line.charAt(i) != '"'; i = j) {
				char c = line.charAt(i);
				j = i + 1;
				if (Character.isWhitespace(c)) {
					continue;
				}
				if (tokens.isEmpty()) {
					start = n + 1;
				}
				if (c == '.') {
					if (!tokens.isEmpty()) {
						statements.add(new Statement(start, tokens));
					}
					tokens = new ArrayList<>();
					continue;
				}
				if (c == '\'' || c == '`') {
					// a literal runs to its closing quote; a doubled quote stands for one
					while (j >= line.length() || line.charAt(j) != c || (j + 1 < line.length() && line.charAt(j + 1) == c)) {
						if (j >= line.length()) {
							return "Syntax error in line " + (n + 1) + ": the literal " + line.substring(i) + " is not closed";
						}
						j += line.charAt(j) == c ? 2 : 1;
					}
					j++;
				} else {
					while (j < line.length() && !Character.isWhitespace(line.charAt(j)) && "'`\".".indexOf(line.charAt(j)) < 0) {
						j++;
					}
				}
				tokens.add(line.substring(i, j));
			}
		}
		return tokens.isEmpty() ? null
				: "Syntax error in line " + start + ": the statement " + tokens.get(0) + " is not concluded by a period";
	}

	private static boolean literal(String token) {
		return token.startsWith("'") || token.startsWith("`");
	}

	/**
	 * A literal's text without its quotes, or the token itself.
	 */
	private static String value(String token) {
		if (!literal(token)) {
			return token;
		}
		String q = token.substring(0, 1);
		return token.substring(1, token.length() - 1).replace(q + q, q);
	}

	/**
	 * Checks a statement, and runs it when run is true; returns a syntax error, or null.
	 */
	private String step(Statement s, boolean run) throws JCoException {
		List<String> t = s.tokens;
		String error = "Syntax error in line " + s.line + ": ";
		switch (s.word(0)) {
		case "REPORT", "PROGRAM" -> {
			if (t.size() != 2) {
				return error + t.get(0) + " expects one program name";
			}
			if (name.isEmpty()) {
				name = t.get(1).toUpperCase();
			}
		}
		case "WRITE" -> {
			int i = s.word(1).equals("/") ? 2 : 1;
			if (t.size() > i + 1 || (t.size() == i + 1 && !literal(t.get(i)))) {
				return error + "WRITE expects [/] 'text'";
			}
			if (run) {
				String text = t.size() == i ? "" : value(t.get(i));
				writes.appendRow();
				writes.setValue("ZEILE", text);
				SapSystem.log("  WRITE " + text);
			}
		}
		case "SUBMIT" -> {
			// This stub knows no program but RSEOUT00, where an SAP system has many to submit.
			if (!s.word(1).equals("RSEOUT00")) {
				return error + "program " + (t.size() > 1 ? t.get(1) : "") + " does not exist";
			}
			if (!s.word(t.size() - 2).equals("AND") || !s.word(t.size() - 1).equals("RETURN")) {
				return error + "SUBMIT RSEOUT00 must end with AND RETURN";
			}
			Map<String, String[]> criteria = new LinkedHashMap<>();
			for (int i = 2; i < t.size() - 2; i++) {
				if (!s.word(i).equals("WITH")) {
					continue;
				}
				String op = s.word(i + 2);
				if (op.equals("=") && i + 3 < t.size() - 2) {
					criteria.put(s.word(i + 1), new String[] { value(t.get(i + 3)) });
					i += 3;
				} else if (op.equals("BETWEEN") && s.word(i + 4).equals("AND") && i + 5 < t.size() - 2) {
					criteria.put(s.word(i + 1), new String[] { value(t.get(i + 3)), value(t.get(i + 5)) });
					i += 5;
				} else {
					return error + "WITH " + s.word(i + 1) + " expects = value or BETWEEN low AND high";
				}
			}
			if (run) {
				int count;
				try {
					count = IDocOutbound.select(criteria);
				} catch (IllegalArgumentException e) {
					throw new JCoException("RSEOUT00 failed in line " + s.line + ": " + e.getMessage(), e);
				}
				context.idocsSelected = true;
				throw new JCoException(count == 0 ? "No IDoc is ready for processing" : "'" + count + "' IDocs selected");
			}
		}
		default -> {
			return error + "the statement " + t.get(0) + " is unknown";
		}
		}
		return null;
	}
}
