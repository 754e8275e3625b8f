/* Stand-in for the Hypersocket JSON client library (not served on any registry): a status with the resource it is about. */
package com.hypersocket.json;

public class JsonResourceStatusTemplate<T> extends ResourceStatus<T> {
}
