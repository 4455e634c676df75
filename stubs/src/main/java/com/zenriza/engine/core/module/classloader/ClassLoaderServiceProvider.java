// Stand-in for the engine's service that gives the class loader of a module.
package com.zenriza.engine.core.module.classloader;

/**
 * The stand-in knows one module, "default", whose class loader is the engine's own.
 */
public class ClassLoaderServiceProvider {

	private static final ClassLoaderServiceProvider INSTANCE = new ClassLoaderServiceProvider();

	public static ClassLoaderServiceProvider instance() {
		return INSTANCE;
	}

	public ClassLoader getClassLoader(String module) throws ClassLoaderServiceException {
		if ("default".equals(module)) {
			return ClassLoaderServiceProvider.class.getClassLoader();
		}
		throw new ClassLoaderServiceException("The module " + module + " is unknown.");
	}

	public static class ClassLoaderServiceException extends Exception {

		private static final long serialVersionUID = 1L;

		public ClassLoaderServiceException(String message) {
			super(message);
		}
	}
}
