// The SAP system stand-in: logon, function modules and the ABAP subset, called in-process by the JCo replacement.
package standin.sap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * One SAP system whose settings come from SapSettings.
 */
public class SapSystem {
	/**
	 * Kept only in memory and lost with the JVM, unlike SAP, which stores received TIDs in a
	 * table.
	 */
	private static final Set<String> tids = new HashSet<>();

	/**
	 * The work of one stateful context (or of one call outside a context) until it is committed.
	 */
	public static class Context {
		final List<String> work = new ArrayList<>();
		/** Set by a call that selected outbound IDocs, which are dispatched once it is over. */
		boolean idocsSelected;

		void commit() {
			log("COMMIT WORK" + (work.isEmpty() ? ": nothing to commit" : ": " + String.join(", ", work)));
			work.clear();
		}

		/**
		 * Ends the context: work not committed is rolled back.
		 */
		public void end() {
			// Rollback here only logs and clears the list of names; no data is undone.
			if (!work.isEmpty()) {
				log("ROLLBACK: " + String.join(", ", work) + " (the context ended without a commit)");
				work.clear();
			}
		}
	}

	/**
	 * Checks the logon properties (jco.client.*) against the settings; the message says which one
	 * is wrong.
	 */
	public static void logon(Properties p) throws JCoException {
		String ashost = p.getProperty(DestinationDataProvider.JCO_ASHOST);
		String mshost = p.getProperty(DestinationDataProvider.JCO_MSHOST);
		String r3name = p.getProperty(DestinationDataProvider.JCO_R3NAME);
		String sysnr = p.getProperty(DestinationDataProvider.JCO_SYSNR);
		String host = ashost != null ? ashost : mshost;
		if (host == null) {
			throw new JCoException("No application server host (jco.client.ashost) or message server host (jco.client.mshost) given");
		}
		if (!host.equalsIgnoreCase(SapSettings.host()) || !SapSettings.sysnr().equals(sysnr)) {
			throw new JCoException("partner '" + host + ":sapgw" + sysnr + "' not reached");
		}
		if (ashost == null && r3name != null && !r3name.equals(SapSettings.sid())) {
			throw new JCoException("partner '" + host + ":sapms" + r3name + "' not reached: the message server serves system "
					+ SapSettings.sid());
		}
		if (!SapSettings.client().equals(p.getProperty(DestinationDataProvider.JCO_CLIENT))) {
			throw new JCoException("client " + p.getProperty(DestinationDataProvider.JCO_CLIENT) + " is not available in this system");
		}
		if (!SapSettings.user().equalsIgnoreCase(p.getProperty(DestinationDataProvider.JCO_USER, ""))
				|| !SapSettings.password().equals(p.getProperty(DestinationDataProvider.JCO_PASSWD))) {
			throw new JCoException("name or password incorrect (repeat logon)");
		}
	}

	/**
	 * The template of a function module, or null when there is no such function.
	 */
	public static JCoFunctionTemplate functionTemplate(String name) {
		return Functions.template(name);
	}

	/**
	 * Runs a function for a logged-on user in the given context, or in one of its own (ended, so
	 * rolled back, at the call's end) when context is null. IDocs that the call selected are
	 * dispatched last, after its work is over.
	 */
	public static void execute(Properties logon, Context context, JCoFunction function) throws JCoException {
		Context c = context != null ? context : new Context();
		try {
			Functions.run(logon, c, function);
		} finally {
			if (context == null) {
				c.end();
			}
			if (c.idocsSelected) {
				c.idocsSelected = false;
				IDocOutbound.dispatchSelected();
			}
		}
	}

	/**
	 * Records a tRFC transaction id as received; false when it was received before (and not
	 * confirmed since), so its unit must not be processed twice.
	 */
	public static synchronized boolean receiveTID(String tid) {
		return tids.add(tid);
	}

	/**
	 * Forgets a transaction id once the client has confirmed it.
	 */
	public static synchronized void confirmTID(String tid) {
		tids.remove(tid);
	}

	/**
	 * Writes one line of the stand-in's log to standard error, prefixed "SAP: ", and appends it
	 * to sap.log in the stand-in's folder.
	 */
	public static synchronized void log(String line) {
		System.err.println("SAP: " + line);
		File dir = SapSettings.dir();
		try {
			dir.mkdirs();
			Files.writeString(new File(dir, "sap.log").toPath(), line + System.lineSeparator(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("SAP: cannot write sap.log: " + e);
		}
	}
}
