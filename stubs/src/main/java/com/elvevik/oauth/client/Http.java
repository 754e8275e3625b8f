/* Stand-in for the Elvevik OAuth client library (not served on any registry): an HTTPS client for one host and port, whose trust the CertManager decides. */
package com.elvevik.oauth.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Http {

	public final static class Builder {
		private String host;
		private int port;
		private CertManager certManager;

		public Builder withHost(String host, int port) {
			this.host = host;
			this.port = port;
			return this;
		}

		/** Trust as the cert manager decides, or as the JDK does when it is null. */
		public Builder withDefaultClient(CertManager certManager) {
			this.certManager = certManager;
			return this;
		}

		public Http build() {
			try {
				var ssl = SSLContext.getDefault();
				if(Objects.nonNull(certManager)) {
					ssl = SSLContext.getInstance("TLS");
					ssl.init(null, new TrustManager[] { new X509TrustManager() {
						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
							certManager.checkServerTrusted(chain);
						}

						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
							throw new java.security.cert.CertificateException("Not a server.");
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					} }, null);
				}
				return new Http(HttpClient.newBuilder().sslContext(ssl).build(), URI.create("https://" + host + ":" + port), Map.of());
			} catch (GeneralSecurityException gse) {
				throw new IllegalStateException(gse);
			}
		}
	}

	private final HttpClient client;
	private final URI base;
	private final Map<String, String> headers;

	private Http(HttpClient client, URI base, Map<String, String> headers) {
		this.client = client;
		this.base = base;
		this.headers = headers;
	}

	/** An Http that sends the given Authorization header with each request. */
	public Http authenticate(String authorization) {
		return header("Authorization", authorization);
	}

	/** An Http that sends the given header with each request. */
	public Http header(String name, String value) {
		var all = new HashMap<>(headers);
		all.put(name, value);
		return new Http(client, base, all);
	}

	public String get(String path) throws IOException, ResponseException {
		return send(request(path).GET());
	}

	public String postJson(String path, String json) throws IOException, ResponseException {
		return send(request(path).header("Content-Type", "application/json").POST(BodyPublishers.ofString(json)));
	}

	public String postForm(String path, String form) throws IOException, ResponseException {
		return send(request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form)));
	}

	private HttpRequest.Builder request(String path) {
		var req = HttpRequest.newBuilder(base.resolve(path));
		headers.forEach(req::header);
		return req;
	}

	private String send(HttpRequest.Builder request) throws IOException, ResponseException {
		try {
			var response = client.send(request.build(), BodyHandlers.ofString());
			if(response.statusCode() >= 400)
				throw new ResponseException(response.statusCode(), response.body());
			return response.body();
		} catch (InterruptedException ie) {
			throw new InterruptedIOException(ie.getMessage());
		}
	}
}
