/*
 * Collects throwables reported by the JCo server listeners up to a limit, and hands them back as
 * one chain of SQLExceptions.
 */
package com.zenriza.engine.addons.sap;

import java.sql.SQLException;
import java.util.Stack;

final class JCoServerExceptionsStack {

	private final Integer maximumErrorsNumber;

	private final Stack<Throwable> throwables;
	private int throwableCounter;

	JCoServerExceptionsStack(final int maximumErrorsNumber) {
		this.throwables = new Stack<>();
		// A negative limit is stored as null, meaning unbounded.
		this.maximumErrorsNumber = maximumErrorsNumber < 0 ? null : maximumErrorsNumber;
	}

	final void pushError(final Error error) {
		pushThrowable(error);
	}

	final void pushException(final Exception exception) {
		pushThrowable(exception);
	}

	private void pushThrowable(final Throwable throwable) {
		// With limit 2, pushes are kept while the counter is 0, 1 or 2, so three are stored and
		// the counter stops at 3, one above the limit, which is what start() tests.
		if (maximumErrorsNumber == null || throwableCounter <= maximumErrorsNumber) {
			throwables.push(throwable);
			throwableCounter++;
		}
	}

	/**
	 * Empties the stack and wraps each throwable; the newest is popped first and each new head
	 * links to the previous one, so pushes A, B, C return A→B→C. Returns null when nothing was
	 * stored, and the counter is not reset.
	 */
	final SQLException popThrowables() {
		SQLException chainedException = null;
		while (!throwables.isEmpty()) {
			final Throwable throwable = throwables.pop();
			final SQLException sqlException = new SQLException(throwable);
			if (chainedException == null) {
				chainedException = sqlException;
			} else {
				sqlException.setNextException(chainedException);
				chainedException = sqlException;
			}
		}
		return chainedException;
	}

	final int getThrowableCounter() {
		return throwableCounter;
	}
}
