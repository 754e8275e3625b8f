/* Stand-in for the Elvevik OAuth client library (not served on any registry): decides whether Http trusts a server's certificate. */
package com.elvevik.oauth.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

@FunctionalInterface
public interface CertManager {

	/** Returns when the chain is trusted, else throws. */
	void checkServerTrusted(X509Certificate[] chain) throws CertificateException;
}
