package com.elvevik.windows.connect.json;

import jakarta.json.JsonObject;

import java.util.UUID;

/**
 * A secure node as the server holds it: the key pair the server authenticates with
 * (private key, public key and passphrase) and the public key of the node itself (remote key).
 */
public class JsonSecureNodeClient extends JsonUUIDResource {

	String privateKey;
	String publicKey;
	String passphrase;
	String remoteKey;

	public JsonSecureNodeClient() {
	}

	public JsonSecureNodeClient(String name) {
		super(UUID.randomUUID().toString(), name);
	}

	public JsonSecureNodeClient(JsonObject json) {
		super(json);
	}

	public JsonSecureNodeClient update(String privateKey, String publicKey, String passphrase, String remoteKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.passphrase = passphrase;
		this.remoteKey = remoteKey;
		return this;
	}

	public String publicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getRemoteKey() {
		return remoteKey;
	}

	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}
}
