/*
 * Checked exception that can be built empty, from a message, from any cause, or from a message
 * plus a UnirestException cause.
 */
package renmenia.exceptions;

import com.mashape.unirest.http.exceptions.UnirestException;

public class NetworkException extends Exception {
	private static final long serialVersionUID = -6615749818419951284L;

	public NetworkException() {
	}

	public NetworkException(Exception e) {
		super(e);
	}

	public NetworkException(String m) {
		super(m);
	}

	public NetworkException(String m, UnirestException e) {
		super(m, e);
	}

}
