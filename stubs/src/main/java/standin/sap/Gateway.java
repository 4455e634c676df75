// The SAP system stand-in's gateway, where registered server programs wait for tRFC units.
package standin.sap;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.conn.idoc.IDocDocumentList;

/**
 * Program ids registered by JCo servers; the SAP side sends its IDocs to the last registered one.
 */
public class Gateway {

	/**
	 * A registered server program, which takes a tRFC unit of IDocs.
	 */
	public interface Program {
		void receive(String tid, String queue, IDocDocumentList idocs);
	}

	private static final Map<String, Program> programs = new LinkedHashMap<>();

	public static synchronized void register(String progId, Program program) {
		programs.remove(progId);
		programs.put(progId, program);
		SapSystem.log("Gateway: program " + progId + " registered");
	}

	/**
	 * Removes the program id when this program is the one registered under it.
	 */
	public static synchronized void unregister(String progId, Program program) {
		if (programs.remove(progId, program)) {
			SapSystem.log("Gateway: program " + progId + " unregistered");
		}
	}

	/**
	 * The id of the program that units go to, or null when none is registered.
	 */
	static synchronized String registered() {
		String last = null;
		for (String progId : programs.keySet()) {
			last = progId;
		}
		return last;
	}

	/**
	 * Hands a unit to the registered program, which queues it; false when none is registered.
	 */
	static synchronized boolean send(String tid, String queue, IDocDocumentList idocs) {
		// Units go here whatever program id their destination names, unlike an SAP gateway.
		String progId = registered();
		if (progId == null) {
			return false;
		}
		programs.get(progId).receive(tid, queue, idocs);
		return true;
	}
}
