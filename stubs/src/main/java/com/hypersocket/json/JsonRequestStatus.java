/* Stand-in for the Hypersocket JSON client library (not served on any registry): the status that the server's API answers with. */
package com.hypersocket.json;

public class JsonRequestStatus {

	boolean success;
	String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
