package com.zenriza.engine.addons.sap;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the SAP actions, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.zenriza.engine.addons.sap.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, when the class is initialised. A missing bundle fails there, not
	 * in getString.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A missing key gives the key between exclamation marks.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
