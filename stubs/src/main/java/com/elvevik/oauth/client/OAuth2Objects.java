/* Stand-in for the Elvevik OAuth client library (not served on any registry): the objects of the OAuth 2.0 device authorization grant (RFC 8628). */
package com.elvevik.oauth.client;

public final class OAuth2Objects {

	private OAuth2Objects() {
	}

	public record DeviceCode(String device_code, String user_code, String verification_uri, String verification_uri_complete, int expires_in, int interval) {
	}

	public record BearerToken(String access_token, String token_type, int expires_in) {
	}
}
