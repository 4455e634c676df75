// Stand-in for the engine's helper that creates a StAX output factory of a given class.
package com.zenriza.runtime.xml;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;

public class XMLOutputFactoryWrapper {

	/**
	 * Instantiates className, loaded by loader, through its no-argument constructor.
	 */
	public static XMLOutputFactory newFactory(String className, ClassLoader loader) throws FactoryConfigurationError {
		try {
			return (XMLOutputFactory) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new FactoryConfigurationError(e, "The XML output factory " + className
					+ " cannot be created.");
		}
	}
}
