package com.elvevik.windows.connect;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hypersocket.json.JsonClient;
import com.hypersocket.json.JsonRequestStatus;
import com.hypersocket.json.JsonStatusException;
import com.elvevik.windows.connect.json.JsonNodeList;
import com.elvevik.windows.connect.json.JsonSecureNodeClient;
import com.elvevik.windows.connect.json.JsonUUIDReference;
import com.elvevik.windows.connect.json.JsonUUIDResource;
import com.elvevik.windows.connect.json.JsonWindowsUserConfiguration;
import com.elvevik.windows.connect.json.JsonWindowsUsersConfigurationStatus;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses minimal API calls to perform registration.
 */
public class BasicRegistration {

	static ObjectMapper mapper = new ObjectMapper();
	
	String hostname;
	int port;
	boolean ignoreSSLErrors;
	String username;
	String password;

	/**
	 * Construct a new Basic Registration instance.
	 * 
	 * @param hostname hostname of the server
	 * @param port port of the server
	 * @param ignoreSSLErrors ignore SSL errors
	 * @param username admin username
	 * @param password admin password
	 */
	public BasicRegistration(String hostname, int port, boolean ignoreSSLErrors, String username, String password) {
		// The list call checks both credentials and API permissions. Fields are set only when it
		// succeeds.
		try {
			JsonClient client = new JsonClient(hostname, port, ignoreSSLErrors, false);
			// Basic credentials are "user:password" encoded as UTF-8 and then Base64, for example
			// "a:b" becomes "YTpi".
			client.setPermanentHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8")));
			String result = client.doGet("/app/api/objects/secureNodes/list");
			// Ignoring unknown properties lets the status-only class read the full list response.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			JsonRequestStatus status = mapper.readValue(result, JsonRequestStatus.class);
			if(!status.isSuccess()) {
				throw new IllegalStateException("API permissions error!");
			}
			
			this.hostname = hostname;
			this.port = port;
			this.ignoreSSLErrors = ignoreSSLErrors;
			this.username = username;
			this.password = password;
		
		} catch (IOException | JsonStatusException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public void registerNode(String name) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		boolean registered = false;
		try {
			JsonClient client = new JsonClient(hostname, port, ignoreSSLErrors, false);
			client.setPermanentHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8")));

			/** Get current nodes */
			String json = client.doGet("/app/api/objects/secureNodes/list");
			JsonNodeList jsonNodes = mapper.readValue(json, JsonNodeList.class);
			// Collectors.toMap throws IllegalStateException if two nodes share a name, and that
			// exception is not caught below.
			Map<String, JsonSecureNodeClient> nodes = Arrays.asList(jsonNodes.getResource()).stream().collect(Collectors.toMap(JsonUUIDResource::getName, item -> item));
			
			SshKeyPair remoteKey = SshKeyPairGenerator.generateKeyPair("ed25519");
			SecureRandom rnd = new SecureRandom();
			// 32 random bytes give a 64-character hex passphrase.
			byte[] tmp = new byte[32];
			rnd.nextBytes(tmp);
			String passphrase = Utils.bytesToHex(tmp);
			
			// An existing node with this name keeps its UUID and gets new keys. An unknown name
			// gets a random UUID.
			JsonSecureNodeClient node = nodes.get(name);
			if(Objects.isNull(node)) {
				node = new JsonSecureNodeClient();
				node.setUuid(UUID.randomUUID().toString());
				node.setName(name);
			}
			
			node.setPrivateKey(SshKeyUtils.getFormattedKey(remoteKey, passphrase));
			node.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(remoteKey.getPublicKey()));
			node.setPassphrase(passphrase);
			
			// Only the public half of this pair goes to the server. The private half is written to
			// CONF at the end.
			SshKeyPair localKey = SshKeyPairGenerator.generateKeyPair("ed25519");
			node.setRemoteKey(SshKeyUtils.getOpenSSHFormattedKey(localKey.getPublicKey()));
			
			// A fresh passphrase is drawn for the local private key saved below, so it differs
			// from the one sent to the server with the remote key. Reusing tmp overwrites the
			// earlier bytes.
			rnd.nextBytes(tmp);
			passphrase = Utils.bytesToHex(tmp);
			
			/** Register the node */
			json = mapper.writeValueAsString(node);
			String result = client.doPost("/app/api/objects/secureNodes", json);
			JsonRequestStatus status = mapper.readValue(result, JsonRequestStatus.class);
			if(!status.isSuccess()) {
				throw new IllegalStateException(StringUtils.defaultIfEmpty(status.getMessage(), "Could not create Secure Node resource!"));
			}
			// The server now holds the new keys, so from here on a failure also removes the local
			// files.
			registered = true;
			
			/** Get the Secure Node port */
			result = client.doGet("/app/api/objects/secureNodes/port");
			status = mapper.readValue(result, JsonRequestStatus.class);
			if(!status.isSuccess()) {
				throw new IllegalStateException(StringUtils.defaultIfEmpty(status.getMessage(), "Coud not determine Secure Node port!"));
			}
			
			NodeConfiguration config = new NodeConfiguration();
			config.setName(name);
			config.setReconnectInterval(5000);
			config.setHostname(hostname);
			// The port comes back as the status message text and must parse as an int.
			config.setPort(Integer.parseInt(status.getMessage()));
			config.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(localKey.getPublicKey()));
			config.setPassphrase(passphrase);
			// Each side holds the other's public key. The node record gets localKey, and the
			// config gets remoteKey.
			config.setRemoteKey(node.getPublicKey());
			
			/** Enable the node */
			System.out.println("Enabling node in Windows Domain configuration");
			JsonWindowsUsersConfigurationStatus serverConfig = client.doGet("/app/api/objects/windowsUserConfiguration", JsonWindowsUsersConfigurationStatus.class);
			// Duplicate node names here also throw IllegalStateException from toMap.
			Map<String, JsonUUIDReference> enabledNodes = serverConfig.getResource().getNodes().stream().collect(Collectors.toMap(JsonUUIDReference::getName, item -> item));
			
			// A name that is already enabled keeps its existing reference, even if that reference
			// holds a different UUID.
			if(!enabledNodes.containsKey(name)) {
				enabledNodes.put(name, new JsonUUIDReference(node.getUuid(), node.getName()));
			}
			serverConfig.getResource().setNodes(enabledNodes.values());

			/** Post the server configuration */
			json = mapper.writeValueAsString(serverConfig.getResource());
			result = client.doPost("/app/api/objects/windowsUserConfiguration", json);
			status = mapper.readValue(result, JsonRequestStatus.class);
			if(!status.isSuccess()) {
				throw new IllegalStateException(StringUtils.defaultIfBlank(status.getMessage(), "API error"));
			}

			WindowsConnectService.CONF.mkdirs();
			SshKeyUtils.savePrivateKey(localKey, passphrase, "", new File(WindowsConnectService.CONF, name + ".key"));
			FileUtils.writeStringToFile(new File(WindowsConnectService.CONF, name + ".json"), mapper.writeValueAsString(config), "UTF-8");
		} catch (IOException | JsonStatusException | SshException | URISyntaxException e) {
			/** Once the server holds the new keys, the old files no longer work */
			if(registered) {
				new File(WindowsConnectService.CONF, name + ".key").delete();
				new File(WindowsConnectService.CONF, name + ".json").delete();
			}
			// Only the message is kept, not the cause.
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static final void main(String[] args) {
		try {
			if(args.length < 5) {
				System.out.println("Not enough arguments");
				System.exit(1);
			}
			
			String hostname = args[0];
			int port = Integer.parseInt(args[1]);
			boolean ignoreSSLErrors = Boolean.parseBoolean(args[2]);
			String username = args[3];
			String password = args[4];
			
			System.out.println("Connecting to " + username + "@" + hostname + ":" + port);
			BasicRegistration br = new BasicRegistration(hostname, port, ignoreSSLErrors, username, password);
			// Only an unset variable falls back to "DEFAULT". An empty value is used as it is.
			String name = StringUtils.defaultString(System.getenv("COMPUTERNAME"), "DEFAULT");
			System.out.println("Registering node as " + name);
			br.registerNode(name);
			System.out.println("Complete");
			System.exit(0);
		} catch(Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	
	}
}
