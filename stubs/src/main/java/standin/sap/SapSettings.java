// Settings of the SAP system stand-in, read from system properties.
package standin.sap;

import java.io.File;

/**
 * Each value is read when asked for, so a test can change a setting between two logons.
 */
public class SapSettings {

	public static String host() {
		return System.getProperty("sap.host", "localhost");
	}

	public static String sysnr() {
		return System.getProperty("sap.sysnr", "00");
	}

	public static String sid() {
		return System.getProperty("sap.sid", "NPL");
	}

	public static String client() {
		return System.getProperty("sap.client", "001");
	}

	public static String user() {
		return System.getProperty("sap.user", "DEVELOPER");
	}

	public static String password() {
		return System.getProperty("sap.password", "secret");
	}

	public static File dir() {
		return new File(System.getProperty("sap.dir", System.getProperty("java.io.tmpdir") + "/sap-standin"));
	}
}
