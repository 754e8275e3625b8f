/* Stand-in for the Elvevik OAuth client library (not served on any registry): the OAuth 2.0 device authorization grant (RFC 8628) against the server of an Http. */
package com.elvevik.oauth.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class OAuthClient {

	public final static String DEVICE_AUTHORIZATION_PATH = "/oauth2/device_authorization";
	public final static String TOKEN_PATH = "/oauth2/token";
	public final static String CLIENT_ID = "elvevik-oauth-client";

	private final static ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public interface TokenHandler {
		void onToken(OAuth2Objects.DeviceCode code, OAuth2Objects.BearerToken token, Http http) throws IOException, ResponseException;
	}

	public final static class Builder {
		private Http http;
		private String scope;
		private Consumer<OAuth2Objects.DeviceCode> onPrompt;
		private TokenHandler onToken;

		public Builder withHttp(Http http) {
			this.http = http;
			return this;
		}

		public Builder withScope(String scope) {
			this.scope = scope;
			return this;
		}

		public Builder onPrompt(Consumer<OAuth2Objects.DeviceCode> onPrompt) {
			this.onPrompt = onPrompt;
			return this;
		}

		public Builder onToken(TokenHandler onToken) {
			this.onToken = onToken;
			return this;
		}

		public OAuthClient build() {
			return new OAuthClient(this);
		}
	}

	private final Builder bldr;

	private OAuthClient(Builder bldr) {
		this.bldr = bldr;
	}

	/**
	 * Requests a device code, hands it to the prompt, then polls for the token at the given interval until the
	 * user approves (the token handler is called with an Http that sends the token), refuses, or the code expires.
	 */
	public void authorize() throws IOException, ResponseException {
		var code = MAPPER.readValue(bldr.http.postForm(DEVICE_AUTHORIZATION_PATH, "client_id=" + CLIENT_ID + "&scope=" + encode(bldr.scope)), OAuth2Objects.DeviceCode.class);
		bldr.onPrompt.accept(code);
		var interval = Math.max(1, code.interval());
		var expiry = System.currentTimeMillis() + code.expires_in() * 1000L;
		OAuth2Objects.BearerToken token = null;
		while(token == null) {
			if(System.currentTimeMillis() > expiry)
				throw new IOException("The device code expired before it was approved.");
			try {
				Thread.sleep(interval * 1000L);
				token = MAPPER.readValue(bldr.http.postForm(TOKEN_PATH, "grant_type=" + encode("urn:ietf:params:oauth:grant-type:device_code") + "&device_code=" + encode(code.device_code()) + "&client_id=" + CLIENT_ID), OAuth2Objects.BearerToken.class);
			}
			catch(ResponseException re) {
				var error = JsonUtil.parseJSON(re.getBody()).getString("error", "");
				if(error.equals("slow_down"))
					interval += 5;
				else if(!error.equals("authorization_pending"))
					throw re;
			}
			catch(InterruptedException ie) {
				throw new InterruptedIOException(ie.getMessage());
			}
		}
		bldr.onToken.onToken(code, token, bldr.http.authenticate("Bearer " + token.access_token()));
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
