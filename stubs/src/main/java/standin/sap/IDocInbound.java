// The SAP system stand-in's inbound IDoc store (sap.dir/inbound), fed by JCoIDoc.send.
package standin.sap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.jco.JCoIDoc;

/**
 * Gives each received IDoc a DOCNUM and keeps it as inbound/&lt;DOCNUM&gt;.xml.
 */
public class IDocInbound {

	/**
	 * Stores the IDocs of one tRFC unit; nothing when the TID was received before and not
	 * confirmed since. The documents keep their own DOCNUM.
	 */
	public static synchronized void receive(String tid, String queue, List<IDocDocument> documents)
			throws IOException {
		if (!SapSystem.receiveTID(tid)) {
			SapSystem.log("IDoc inbound: TID " + tid + " was received before, not processed again");
			return;
		}
		File dir = new File(SapSettings.dir(), "inbound");
		dir.mkdirs();
		// DOCNUM is one past the highest stored file, not from a number range as in SAP.
		long last = 0;
		for (String name : dir.list()) {
			if (name.matches("[0-9]{16}\\.xml")) {
				last = Math.max(last, Long.parseLong(name.substring(0, 16)));
			}
		}
		for (IDocDocument document : documents) {
			String docnum = String.format("%016d", ++last);
			String own = document.getIDocNumber();
			document.setControlField("DOCNUM", docnum);
			try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, docnum + ".xml")),
					StandardCharsets.UTF_8)) {
				JCoIDoc.getIDocFactory().getIDocXMLProcessor().render(document, out);
			} finally {
				document.setControlField("DOCNUM", own);
			}
			SapSystem.log("IDoc inbound: " + docnum + " (" + document.getControlField("IDOCTYP") + ") stored, TID "
					+ tid + (queue == null ? "" : ", queue " + queue));
		}
	}
}
