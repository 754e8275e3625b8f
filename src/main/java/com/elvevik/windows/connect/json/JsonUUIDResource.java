package com.elvevik.windows.connect.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

/**
 * A server resource with a UUID and a name. Jackson maps it as a bean; {@link #toJSON()} and
 * {@link #JsonUUIDResource(JsonObject)} convert the same bean to and from Jakarta JSON.
 */
public class JsonUUIDResource {

	static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	String uuid;
	String name;

	public JsonUUIDResource() {
	}

	public JsonUUIDResource(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	public JsonUUIDResource(JsonObject json) {
		try {
			MAPPER.readerForUpdating(this).readValue(json.toString());
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public JsonObject toJSON() {
		try {
			return Json.createReader(new StringReader(MAPPER.writeValueAsString(this))).readObject();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String uuid() {
		return uuid;
	}

	public String name() {
		return name;
	}
}
