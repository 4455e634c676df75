/*
 * Sends IDocs stored as XML in a file to SAP. executeSimpleCode registers and resolves a
 * destination under a random id held per instance, then parses the file against that destination's
 * IDoc repository. It sends either the whole list in one transaction or each IDoc in its own,
 * depending on the mode chosen in prepare. The destination properties are unregistered whatever
 * the outcome.
 */
package com.zenriza.engine.addons.sap;

import com.zenriza.engine.addons.sap.utils.JCOProvider;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoDestination;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.UUID;

public class SapIdocSenderActionCodeI extends SapAbstractActionCodeI {
	public SapIdocSenderActionCodeI() {
		super("Send Idoc", true);
	}

	public int executeSimpleCode() throws EngineExceptionI {
		try {
			destination = connect(this, destinationId);
			iDocRepository = JCoIDoc.getIDocRepository(destination);
			IDocFactory iDocFactory = JCoIDoc.getIDocFactory();

			IDocXMLProcessor processor = iDocFactory.getIDocXMLProcessor();

			IDocDocumentList iDocList;
			// The file stream is closed as soon as parsing ends, before any sending starts.
			try (FileInputStream in = new FileInputStream(inFile)) {
				iDocList = processor.parse(iDocRepository, in);
			}
			if (this.oneByOne) {
				// Each document gets its own TID: create, send, confirm. Three IDocs in the file
				// mean three separate transactions, so a failure on the third leaves the first two
				// already confirmed.
				IDocDocumentIterator iterator = iDocList.iterator();
				while (iterator.hasNext()) {
					IDocDocument doc = iterator.next();
					String tid = destination.createTID();
					JCoIDoc.send(doc, '0', destination, tid, queueName);
					destination.confirmTID(tid);
				}
			} else {
				// The whole list shares one TID, which is confirmed only after send returns.
				String tid = destination.createTID();
				JCoIDoc.send(iDocList, '0', destination, tid, queueName);
				destination.confirmTID(tid);
			}
		} catch (EngineExceptionI e) {
			// Engine exceptions pass through unchanged; any other exception is wrapped.
			throw e;
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		} finally {
			// Runs on success and on failure, so each execution starts from a fresh registration
			// under the same id.
			JCOProvider.getInstance().removeDestinationProperties(destinationId);
			destination = null;
			iDocRepository = null;
		}
		return 0;
	}

	/**
	 * Random per instance, so separate action instances register distinct destinations.
	 */
	String destinationId = UUID.randomUUID().toString();
	private JCoDestination destination;
	private IDocRepository iDocRepository;
	private String inFile;
	private boolean oneByOne = false;
	private String queueName = null;

	/**
	 * Prepare the different parameters.
	 */
	@Override
	public int prepare(ResultSet sourceRSet) throws EngineExceptionI {
		super.prepare(sourceRSet);
		inFile = this.getLocalStringBindedParameter(sourceRSet, "IN_FILE_NAME"); //$NON-NLS-1$
		if (inFile == null) {
			throw new EngineExceptionI(Messages.getString("SapIdocSenderActionCodeI.2") + "IN_FILE_NAME" //$NON-NLS-1$ //$NON-NLS-2$
					+ Messages.getString("SapIdocSenderActionCodeI.3")); //$NON-NLS-1$
		}

		// Only one IDoc per transaction is supported besides the whole list.
		int commitNb = this.getLocalIntegerBindedParameter(sourceRSet, "SAP_IDOC_TRANSACTION_COMMIT_NB", -1);
		// Example: 1 sends one by one, -1 or an unbound value sends the list at once, and 5 makes
		// prepare fail.
		if (commitNb == -1) {
			oneByOne = false;
		} else if (commitNb == 1) {
			oneByOne = true;
		} else {
			throw new EngineExceptionI(Messages.getString("SapIdocSenderActionCodeI.4") + "SAP_IDOC_TRANSACTION_COMMIT_NB"
					+ Messages.getString("SapIdocSenderActionCodeI.5"));
		}

		queueName = this.getLocalStringBindedParameter(sourceRSet, "SAP_RFC_QUEUE_NAME", null);

		return 0;
	}
}
