/*
 * Registers this machine as a node with a remote server over HTTPS and records the resulting
 * connection settings in an INI section. The builder collects settings, and the constructor
 * enforces the required ones. register() picks Basic authentication when a username is set, or
 * else an OAuth device-code flow whose token callback is registerNode. registerNode lists the
 * server's nodes and creates or updates the node for this name with fresh ed25519 keys. It then
 * adds that node to the user configuration, fetches the node port and rewrites the local INI
 * section.
 */
package com.elvevik.windows.connect;

import com.elvevik.oauth.client.CertManager;
import com.elvevik.oauth.client.Http;
import com.elvevik.oauth.client.JsonUtil;
import com.elvevik.oauth.client.OAuth2Objects;
import com.elvevik.oauth.client.OAuthClient;
import com.elvevik.oauth.client.ResponseException;
import com.elvevik.windows.connect.json.JsonSecureNodeClient;
import com.elvevik.windows.connect.json.JsonUUIDReference;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.Utils;
import com.sshtools.jini.INI;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Registration {

	/**
	 * Loaded once when the class initializes, from a bundle named after this class's fully
	 * qualified name; the keys used are registeringNode, connectingTo and enablingNode.
	 */
	public final static ResourceBundle BUNDLE = ResourceBundle.getBundle(Registration.class.getName());
	
	/**
	 * Scope requested in the OAuth flow.
	 */
	private final static String ALL_API_ACCESS = "allApiAccess"; 

	/**
	 * Receives progress text; this class formats the text before passing it and never supplies
	 * args.
	 */
	public interface Reporter {
		void message(String message, Object... args);
	}
	
	/**
	 * Every field starts empty, and build() turns missing required values into exceptions; the
	 * port defaults to 443.
	 */
	public final static class Builder {
		private Optional<INI> configuration = Optional.empty();
		private Optional<Reporter> reporter = Optional.empty();
		private Optional<String> name = Optional.empty();
		private Optional<String> hostname = Optional.empty();
		private Optional<String> username = Optional.empty();
		private Optional<char[]> password = Optional.empty();
		private Optional<CertManager> certManager = Optional.empty();
		private int port = 443;
		/**
		 * Receives the device code to show the user during the OAuth flow; it is required even
		 * when Basic authentication will be used.
		 */
		private Optional<Consumer<OAuth2Objects.DeviceCode>> onPrompt = Optional.empty();
		
		public Builder onPrompt(Consumer<OAuth2Objects.DeviceCode> onPrompt) {
			this.onPrompt = Optional.of(onPrompt);
			return this;
		}
		
		public Builder withConfiguration(INI configuration) {
			this.configuration = Optional.of(configuration);
			return this;
		}
		
		public Builder withReporter(Reporter reporter) {
			this.reporter = Optional.of(reporter);
			return this;
		}
		
		public Builder withName(String name) {
			this.name = Optional.of(name);
			return this;
		}
		
		public Builder withUsername(String username) {
			return withUsername(Optional.of(username));
		}
		
		/**
		 * Passing an empty Optional clears a username set earlier, which makes register() use
		 * OAuth.
		 */
		public Builder withUsername(Optional<String> username) {
			this.username = username;
			return this;
		}
		
		public Builder withPassword(char[] password) {
			return withPassword(Optional.of(password));
		}
		
		public Builder withPassword(Optional<char[]> password) {
			this.password = password;
			return this;
		}
		
		public Builder withPasswordString(Optional<String> password) {
			return withPassword(password.map(String::toCharArray));
		}
		
		public Builder withCertManager(CertManager certManager) {
			this.certManager = Optional.of(certManager);
			return this;
		}
		
		public Builder withHostname(String hostname) {
			this.hostname = Optional.of(hostname);
			return this;
		}
		
		public Builder withPort(int port) {
			this.port = port;
			return this;
		}
		
		public Registration build() {
			return new Registration(this);
		}
	}
	

	private final Optional<Reporter> reporter;
	private final String name;
	private final String hostname;
	private final int port;
	private final Optional<String> username;
	private final Optional<char[]> password;
	private final CertManager certManager;
	private final Consumer<OAuth2Objects.DeviceCode> onPrompt;
	private final INI configuration;

	/**
	 * Required values are checked in this order: hostname, cert manager, prompt, INI; the first
	 * one missing throws IllegalStateException. The default name is read from the environment
	 * once, here.
	 */
	private Registration(Builder bldr) {
		this.reporter = bldr.reporter;
		this.name = bldr.name.orElseGet(this::getName);
		this.hostname = bldr.hostname.orElseThrow(() -> new IllegalStateException("Hostname is required."));
		this.port = bldr.port;
		this.username = bldr.username;
		this.password = bldr.password;
		this.certManager = bldr.certManager.orElseThrow(() -> new IllegalStateException("Cert manager is required."));
		this.onPrompt = bldr.onPrompt.orElseThrow(() -> new IllegalStateException("Prompt is required."));
		this.configuration = bldr.configuration.orElseThrow(() -> new IllegalStateException("INI is required."));
	}

	/**
	 * Any failure after authentication comes from registerNode, which runs inside the chosen
	 * authentication path.
	 */
	public void register() throws IOException, ResponseException {
		reporter.ifPresent(r -> { 
			r.message(MessageFormat.format(BUNDLE.getString("registeringNode"), name));
			r.message(MessageFormat.format(BUNDLE.getString("connectingTo"), hostname, port));
		});
		var http = new Http.Builder().
				withHost(hostname, port).
				withDefaultClient(certManager).
				build();
		
		try {
	        // The password is only demanded in this branch. For example, username alice with
	        // password pw becomes the header value "Basic YWxpY2U6cHc=", the UTF-8 bytes of
	        // alice:pw in Base64; registerNode then gets null code and token.
	        if(username.isPresent()) {
	        	// Basic authentication
	        	registerNode(null, null, http.authenticate(
	        			"Basic " + Base64.getEncoder().encodeToString(((username.get() + ":" + password.map(String::new).orElseThrow(() -> new IllegalStateException("Password must be provided."))).getBytes("UTF-8")))));
	        }
	        else {
	    		// The token callback receives the authorized Http, so registration runs inside
	    		// authorize().
	    		new OAuthClient.Builder().
					withHttp(http).
					withScope(ALL_API_ACCESS).
					onPrompt(onPrompt).
					onToken(this::registerNode).
					build().
					authorize();
	        }
		}
		catch(IOException | ResponseException e) {
			throw e;
		}
	}

	/**
	 * Falls back to DEFAULT when COMPUTERNAME is unset.
	 */
	private String getName() {
		return StringUtils.defaultString(System.getenv("COMPUTERNAME"), "DEFAULT");
	}
	
	/**
	 * Its signature matches the OAuth token callback; the code and token arguments are not read
	 * here.
	 */
	private void registerNode(OAuth2Objects.DeviceCode code, OAuth2Objects.BearerToken token, Http http) throws IOException, ResponseException {
		/* Work out the name we will use to create our Secure Nodes resource. The default
		 * name is the local computer hostname, by this may be edited by the user during
		 * setup */
		String name = this.name;

		/* Get the list of available nodes */
		JsonObject secureNodesList = JsonUtil.parseJSON(http.get("/app/api/objects/secureNodes/list"));
		// Every API reply is checked through its success flag, with the message used as the error
		// text.
		if(!secureNodesList.getBoolean("success"))
			throw new IllegalStateException(StringUtils.defaultIfEmpty(secureNodesList.getString("message"), "Could not create Secure Node resource!"));
		
		JsonArray jsonNodes = secureNodesList.get("resource").asJsonArray();
		// Keyed by node name; toMap throws IllegalStateException if the server returns two nodes
		// with the same name.
		Map<String, JsonSecureNodeClient> nodes = jsonNodes.stream().map(JsonValue::asJsonObject).collect(Collectors.toMap(nd ->  nd.getString("name"), nd -> new JsonSecureNodeClient(nd)));
		
		try {
			/* Generate a new secure node resource for this machine. This is a SSH key pair that will be used to authenticate
			 * to the server */
			SshKeyPair remoteKey = SshKeyPairGenerator.generateKeyPair("ed25519");
			SecureRandom rnd = new SecureRandom();
			byte[] tmp = new byte[32];
			rnd.nextBytes(tmp);
			String passphrase = Utils.bytesToHex(tmp);
			
			// An existing entry with the same name is reused so that its uuid is kept, and only
			// new ones get created.
			JsonSecureNodeClient n = nodes.get(name);
			if(Objects.isNull(n))
				n = new JsonSecureNodeClient(name);

			/* The local key pair the client will authenticate with this server */
			SshKeyPair localKey = SshKeyPairGenerator.generateKeyPair("ed25519");
			// update returns the changed node, so the result must be reassigned.
			n = n.update(SshKeyUtils.getFormattedKey(remoteKey, passphrase),
					SshKeyUtils.getOpenSSHFormattedKey(remoteKey.getPublicKey()), 
					passphrase, 
					SshKeyUtils.getOpenSSHFormattedKey(localKey.getPublicKey()));
			
			// A fresh passphrase encrypts the local private key, so it differs from the one sent
			// to the server.
			rnd.nextBytes(tmp);
			passphrase = Utils.bytesToHex(tmp);
			
			// Register the secure node resource
			JsonObject s = JsonUtil.parseJSON(http.postJson("/app/api/objects/secureNodes", n.toJSON().toString()));
			if(!s.getBoolean("success"))
				throw new IllegalStateException(StringUtils.defaultIfEmpty(s.getString("message"), "Could not create Secure Node resource!"));
			
			// Enabled secure node resource for this computer in windows user configuration
			reporter.ifPresent(r -> r.message(BUNDLE.getString("enablingNode")));
			JsonObject serverConfig = JsonUtil.parseJSON(http.get("/app/api/objects/windowsUserConfiguration"));
			JsonObject serverConfigResource = serverConfig.get("resource").asJsonObject();
			JsonArray currentNodes = serverConfigResource.get("nodes").asJsonArray();
			// Keyed by uuid; duplicate uuids make toMap throw.
			Map<String, JsonUUIDReference> enabledNodes = currentNodes.stream().map(nd -> nd.asJsonObject()).collect(Collectors.toMap(nd -> nd.getString("uuid"),  nd -> new JsonUUIDReference(nd.getString("uuid"), nd.getString("name"))));
			// The node is only appended when absent, so registering again leaves the list
			// unchanged.
			if(!enabledNodes.containsKey(n.uuid())) {
				// Need to add ourselves
				var nodeRef = new JsonUUIDReference(n.uuid(), n.name());
				// Jakarta JSON values are immutable, so the config and its resource are rebuilt
				// with the extended nodes array.
				serverConfig = Json.createObjectBuilder(serverConfig).
						add("resource", 
								Json.createObjectBuilder(serverConfigResource).
								add("nodes", Json.createArrayBuilder(currentNodes).add(nodeRef.toJSON())).
								build()).build();
				serverConfigResource = serverConfig.get("resource").asJsonObject();
				enabledNodes.put(name, nodeRef);
			}
			// The resource is posted whether or not it was changed.
			s = JsonUtil.parseJSON(http.postJson("/app/api/objects/windowsUserConfiguration", serverConfigResource.toString()));
			if(!s.getBoolean("success"))
				throw new IllegalStateException(StringUtils.defaultIfBlank(s.getString("message"), "API error"));
			
			// Get secure node port
			s = JsonUtil.parseJSON(http.get("/app/api/objects/secureNodes/port"));
			if(!s.getBoolean("success"))
				throw new IllegalStateException(StringUtils.defaultIfEmpty(s.getString("message"), "Coud not determine Secure Node port!"));
				
			// Update the INI configuration file
			reporter.ifPresent(r -> { r.message("Configuring"); });
			// A Uuid from an earlier section with this name is kept; otherwise a random one is
			// used.
			String uuid = UUID.randomUUID().toString();
			if(configuration.containsSection(name)) {
				var sec = configuration.section(name);
				uuid = sec.get("Uuid", uuid);
				// The old section is dropped so stale keys do not survive into the recreated one.
				configuration.sections().remove(name);
			}
			
			var sec = configuration.create(name);
			sec.put("Uuid", uuid);
			sec.put("ReconnectInterval", 5000L);
			sec.put("Hostname", hostname);
			sec.put("Tenant", hostname);
			// parseInt throws NumberFormatException if the message is not a number.
			sec.put("Port", Integer.parseInt(s.getString("message")));
			sec.put("PublicKey", SshKeyUtils.getOpenSSHFormattedKey(localKey.getPublicKey()));
			sec.put("Passphrase", passphrase);
			sec.put("RemoteKey", n.publicKey());
			sec.put("PrivateKey", SshKeyUtils.getFormattedKey(localKey, passphrase));
		} 
		catch (SshException sshe) {
			// Key generation and formatting failures surface to callers as IOException.
			throw new IOException(sshe);
		}
	}
}
