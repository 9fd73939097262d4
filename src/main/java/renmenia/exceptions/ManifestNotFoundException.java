/*
 * Checked exception that carries a message and, optionally, an underlying cause.
 */
package renmenia.exceptions;

public class ManifestNotFoundException extends Exception {

	public ManifestNotFoundException(String message) {
		super(message);
	}

	public ManifestNotFoundException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
