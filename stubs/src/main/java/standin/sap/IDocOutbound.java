// The SAP system stand-in's outbound IDoc store and the dispatch that RSEOUT00 starts.
package standin.sap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.JCoIDoc;

/**
 * The IDocs waiting for dispatch: IDoc-XML files in sap.dir/outbound, made by the user, one IDoc
 * each; a dispatched file moves to outbound/sent.
 */
public class IDocOutbound {

	private static final List<File> selectedFiles = new ArrayList<>();
	private static final List<IDocDocumentList> selectedLists = new ArrayList<>();
	private static String queue;

	/**
	 * Selects the waiting IDocs (sap.dir/outbound) whose control record matches every criterion:
	 * name (P_IDOCTP for IDOCTYP, P_RCVPOR for RCVPOR, P_RCVPRT for RCVPRT, else the control field
	 * of that name, such as DOCNUM, RCVPRN or MESTYP) to one value (=) or two (BETWEEN low AND high),
	 * quotes already removed; P_QUEUE names the queue to send on. Returns how many were selected;
	 * they are sent only by dispatchSelected. IllegalArgumentException for a name that the control
	 * record lacks.
	 */
	public static synchronized int select(Map<String, String[]> criteria) {
		selectedFiles.clear();
		selectedLists.clear();
		queue = criteria.containsKey("P_QUEUE") ? criteria.get("P_QUEUE")[0] : null;
		File[] files = new File(SapSettings.dir(), "outbound").listFiles(f -> f.isFile() && f.getName().endsWith(".xml"));
		if (files == null) {
			return 0;
		}
		Arrays.sort(files);
		int count = 0;
		for (File file : files) {
			IDocDocumentList list;
			try (InputStream in = new FileInputStream(file)) {
				list = JCoIDoc.getIDocFactory().getIDocXMLProcessor().parse(new IDocRepository(), in);
			} catch (IOException e) {
				SapSystem.log("RSEOUT00: outbound/" + file.getName() + " skipped: " + e.getMessage());
				continue;
			}
			boolean matches = list.size() > 0;
			for (int i = 0; i < list.size(); i++) {
				matches &= matches(list.get(i), criteria);
			}
			if (matches) {
				selectedFiles.add(file);
				selectedLists.add(list);
				count += list.size();
			}
		}
		SapSystem.log("RSEOUT00: " + count + " IDoc(s) selected by " + criteria.keySet());
		return count;
	}

	private static boolean matches(IDocDocument document, Map<String, String[]> criteria) {
		for (Map.Entry<String, String[]> criterion : criteria.entrySet()) {
			String name = criterion.getKey();
			if (name.equals("P_QUEUE")) {
				continue;
			}
			String field = name.equals("P_IDOCTP") ? "IDOCTYP" : name.startsWith("P_") ? name.substring(2) : name;
			String value = document.getControlField(field).trim();
			String[] bounds = criterion.getValue();
			if (compare(value, bounds[0].trim()) < 0 || compare(value, bounds[bounds.length - 1].trim()) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares as numbers when both are digits (DOCNUM 42 is 0000000000000042), else as text.
	 */
	private static int compare(String a, String b) {
		if (a.matches("[0-9]+") && b.matches("[0-9]+")) {
			return new BigInteger(a).compareTo(new BigInteger(b));
		}
		return a.compareTo(b);
	}

	/**
	 * Sends the IDocs of the last selection, one tRFC unit per IDoc, to the program registered at
	 * the gateway; called once the RFC call that selected them has returned. With no program
	 * registered they stay waiting.
	 */
	public static synchronized void dispatchSelected() {
		File sent = new File(new File(SapSettings.dir(), "outbound"), "sent");
		for (int i = 0; i < selectedFiles.size(); i++) {
			File file = selectedFiles.get(i);
			String tid = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
			if (Gateway.registered() == null) {
				SapSystem.log("RSEOUT00: no program registered at the gateway, outbound/" + file.getName() + " waits");
				continue;
			}
			try {
				sent.mkdirs();
				Files.move(file.toPath(), new File(sent, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				SapSystem.log("RSEOUT00: outbound/" + file.getName() + " not sent: " + e);
				continue;
			}
			SapSystem.log("RSEOUT00: outbound/" + file.getName() + " sent to program " + Gateway.registered()
					+ " as TID " + tid + (queue == null ? "" : " on queue " + queue));
			Gateway.send(tid, queue, selectedLists.get(i));
		}
		selectedFiles.clear();
		selectedLists.clear();
	}
}
