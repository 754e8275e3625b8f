/* Stand-in for the Hypersocket JSON client library (not served on any registry): an HTTP error status. */
package com.hypersocket.json;

public class JsonStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonStatusException(String message) {
		super(message);
	}
}
