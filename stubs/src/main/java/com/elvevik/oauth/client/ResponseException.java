/* Stand-in for the Elvevik OAuth client library (not served on any registry): an HTTP error status. */
package com.elvevik.oauth.client;

public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String body;

	public ResponseException(int status, String body) {
		super("The server answered with status " + status + ": " + body);
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
