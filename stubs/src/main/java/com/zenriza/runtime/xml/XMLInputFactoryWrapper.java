// Stand-in for the engine's helper that creates a StAX input factory of a given class.
package com.zenriza.runtime.xml;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;

public class XMLInputFactoryWrapper {

	/**
	 * Instantiates className, loaded by loader, through its no-argument constructor.
	 */
	public static XMLInputFactory newFactory(String className, ClassLoader loader) throws FactoryConfigurationError {
		try {
			return (XMLInputFactory) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new FactoryConfigurationError(e, "The XML input factory " + className
					+ " cannot be created.");
		}
	}
}
