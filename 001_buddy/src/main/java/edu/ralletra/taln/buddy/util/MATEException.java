/*
 * Checked exception whose four constructors pass a message, a cause, both or neither straight to
 * Exception.
 */
package edu.ralletra.taln.buddy.util;

public class MATEException extends Exception {

	public MATEException() {
		super();
	}

	public MATEException(String message, Throwable cause) {
		super(message, cause);
	}

	public MATEException(String message) {
		super(message);
	}

	public MATEException(Throwable cause) {
		super(cause);
	}

}
