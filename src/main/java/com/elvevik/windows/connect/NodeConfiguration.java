package com.elvevik.windows.connect;

/**
 * A node as {@link BasicRegistration} saves it in conf.d/NAME.json. Its private key is in conf.d/NAME.key.
 */
public class NodeConfiguration {

	String name;
	long reconnectInterval;
	String hostname;
	int port;
	String publicKey;
	String passphrase;
	String remoteKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(long reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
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
