/* Stand-in for the Elvevik OAuth client library (not served on any registry): trusts what the JDK trusts and the certificates accepted before, else asks on the console and remembers a certificate the user accepts. */
package com.elvevik.oauth.client;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultConsolePromptingCertManager implements CertManager {

	private final Optional<ResourceBundle> bundle;
	private final boolean strict;
	private final Supplier<List<String>> accepted;
	private final Consumer<List<String>> save;
	private final Set<String> acceptedNow = new HashSet<>();

	public DefaultConsolePromptingCertManager() {
		this(null, true, List::of, certs -> {});
	}

	/**
	 * @param bundle bundle with "certificate.prompt" and "certificate.rejected"
	 * @param strict when false, any certificate is trusted
	 * @param accepted the fingerprints accepted before
	 * @param save receives all accepted fingerprints when one is added
	 */
	public DefaultConsolePromptingCertManager(ResourceBundle bundle, boolean strict, Supplier<List<String>> accepted, Consumer<List<String>> save) {
		this.bundle = Optional.ofNullable(bundle);
		this.strict = strict;
		this.accepted = accepted;
		this.save = save;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain) throws CertificateException {
		if(!strict)
			return;
		try {
			var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			((X509TrustManager)factory.getTrustManagers()[0]).checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
			return;
		}
		catch(CertificateException ce) {
		}
		catch(GeneralSecurityException gse) {
			throw new CertificateException(gse);
		}
		String fingerprint;
		try {
			fingerprint = HexFormat.ofDelimiter(":").formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
		} catch (GeneralSecurityException gse) {
			throw new CertificateException(gse);
		}
		var all = new ArrayList<>(accepted.get());
		if(all.contains(fingerprint) || acceptedNow.contains(fingerprint))
			return;
		System.out.println(MessageFormat.format(text("certificate.prompt", "The certificate of the server, {0}, is not trusted. Its SHA-256 fingerprint is {1}. Accept it? [y/N]"), chain[0].getSubjectX500Principal(), fingerprint));
		if(!readLine().trim().toLowerCase().startsWith("y"))
			throw new CertificateException(text("certificate.rejected", "The certificate of the server was rejected."));
		acceptedNow.add(fingerprint);
		all.add(fingerprint);
		save.accept(all);
	}

	private String text(String key, String otherwise) {
		return bundle.map(b -> b.getString(key)).orElse(otherwise);
	}

	private static String readLine() throws CertificateException {
		try {
			var line = new StringBuilder();
			int ch;
			while((ch = System.in.read()) != -1 && ch != '\n')
				line.append((char)ch);
			return line.toString();
		}
		catch(IOException ioe) {
			throw new CertificateException(ioe);
		}
	}
}
