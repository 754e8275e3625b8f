/* Stand-in for the Hypersocket JSON client library (not served on any registry): HTTPS requests to a server's JSON API, on the Http of the OAuth client stand-in. */
package com.hypersocket.json;

import com.elvevik.oauth.client.Http;
import com.elvevik.oauth.client.ResponseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;

public class JsonClient {

	private final static ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private Http http;

	/**
	 * @param ignoreSSLErrors trust any certificate
	 * @param debug not used by this stand-in
	 */
	public JsonClient(String hostname, int port, boolean ignoreSSLErrors, boolean debug) {
		this.http = new Http.Builder().withHost(hostname, port).withDefaultClient(ignoreSSLErrors ? chain -> {} : null).build();
	}

	/** Sends the header with every request from now on. */
	public void setPermanentHeader(String name, String value) {
		http = http.header(name, value);
	}

	public String doGet(String path) throws IOException, JsonStatusException {
		try {
			return http.get(path);
		} catch (ResponseException re) {
			throw new JsonStatusException(re.getMessage());
		}
	}

	public <T> T doGet(String path, Class<T> type) throws IOException, JsonStatusException, URISyntaxException {
		return MAPPER.readValue(doGet(path), type);
	}

	public String doPost(String path, String json) throws IOException, JsonStatusException, URISyntaxException {
		try {
			return http.postJson(path, json);
		} catch (ResponseException re) {
			throw new JsonStatusException(re.getMessage());
		}
	}
}
