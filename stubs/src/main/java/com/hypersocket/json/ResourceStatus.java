/* Stand-in for the Hypersocket JSON client library (not served on any registry): a status with the resource it is about. */
package com.hypersocket.json;

public class ResourceStatus<T> extends JsonRequestStatus {

	T resource;

	public T getResource() {
		return resource;
	}

	public void setResource(T resource) {
		this.resource = resource;
	}
}
