package com.elvevik.windows.connect.json;

/**
 * A reference to a server resource by its UUID and name.
 */
public class JsonUUIDReference extends JsonUUIDResource {

	public JsonUUIDReference() {
	}

	public JsonUUIDReference(String uuid, String name) {
		super(uuid, name);
	}
}
