/*
 * Stand-in for the Elvevik server, which can't be had here (a server that commands other machines). Over HTTPS on
 * 127.0.0.1 it serves the part of the API that registration calls, signing in with Basic or the OAuth 2.0 device
 * code, and keeps the secure nodes and one Windows user configuration in memory. On its secure node port it plays
 * the SSH client of each registered node that dials in: it runs one command in the node's shell, prints each line
 * that comes back prefixed by the node's name, and disconnects.
 */
package com.elvevik.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.elvevik.oauth.client.JsonUtil;
import com.elvevik.oauth.client.OAuthClient;
import com.sshtools.client.AuthenticationProtocolClient;
import com.sshtools.client.ClientStateListener;
import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.synergy.nio.SshEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ElvevikServer {

	private final static String API = "/app/api/objects/";
	private final static String VERIFY_PATH = "/oauth2/verify";

	private final int port;
	private final int nodePort;
	private final String basicAuthorization;
	private final String command;
	private final Consumer<String> out;
	private final Map<String, JsonObject> nodes = new ConcurrentHashMap<>();
	private final Map<String, String> userCodes = new ConcurrentHashMap<>();
	private final Map<String, Long> deviceCodes = new ConcurrentHashMap<>();
	private final Set<String> approved = ConcurrentHashMap.newKeySet();
	private final Set<String> denied = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private volatile JsonObject windowsConfiguration = Json.createObjectBuilder().add("uuid", UUID.randomUUID().toString()).add("name", "Windows").add("enabled", true).add("nodes", JsonValue.EMPTY_JSON_ARRAY).add("importGroups", JsonValue.EMPTY_JSON_ARRAY).build();

	public ElvevikServer(int port, int nodePort, String user, String password, String command, Consumer<String> out) {
		this.port = port;
		this.nodePort = nodePort;
		this.basicAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
		this.command = command;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		var options = new HashMap<>(Map.of("--port", "8443", "--node-port", "2222", "--user", "admin", "--password", "secret", "--command", "whoami"));
		for(int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i], args[i + 1]);
		new ElvevikServer(Integer.parseInt(options.get("--port")), Integer.parseInt(options.get("--node-port")), options.get("--user"), options.get("--password"), options.get("--command"), System.out::println).start();
		System.out.println("Elvevik server stand-in on https://127.0.0.1:" + options.get("--port") + ", secure node port " + options.get("--node-port"));
	}

	public void start() throws Exception {
		var https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		var engine = new SshEngine();
		engine.getContext().addListeningInterface("127.0.0.1", nodePort, (ctx, socket) -> nodeContext(ctx.getEngine()), true);
		engine.startup();
	}

	/* A self-signed certificate for localhost and 127.0.0.1, made with the JDK's keytool */
	private static SSLContext sslContext() throws Exception {
		var store = File.createTempFile("elvevik-server", ".p12");
		store.delete();
		store.deleteOnExit();
		var keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "server", "-keyalg", "EC",
				"-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").
				redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
		if(keytool.waitFor() != 0)
			throw new IOException("keytool could not make the certificate.");
		var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
		var ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	private void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var post = exchange.getRequestMethod().equals("POST");
		var body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		if(path.equals(OAuthClient.DEVICE_AUTHORIZATION_PATH) && post) {
			var deviceCode = UUID.randomUUID().toString();
			var userCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
			userCodes.put(userCode, deviceCode);
			deviceCodes.put(deviceCode, System.currentTimeMillis() + 600_000);
			var uri = "https://127.0.0.1:" + port + VERIFY_PATH;
			send(exchange, 200, Json.createObjectBuilder().add("device_code", deviceCode).add("user_code", userCode).add("verification_uri", uri).
					add("verification_uri_complete", uri + "?user_code=" + userCode).add("expires_in", 600).add("interval", 1).build());
		}
		else if(path.equals(VERIFY_PATH)) {
			var query = form(exchange.getRequestURI().getRawQuery());
			var userCode = query.getOrDefault("user_code", "");
			if(userCodes.containsKey(userCode)) {
				var deny = query.containsKey("deny");
				(deny ? denied : approved).add(userCodes.remove(userCode));
				out.accept((deny ? "Denied" : "Approved") + " the device with the code " + userCode);
				send(exchange, 200, "The device with the code " + userCode + (deny ? " is refused." : " is signed in.") + " You may close this page.");
			}
			else
				send(exchange, 404, "Unknown code.");
		}
		else if(path.equals(OAuthClient.TOKEN_PATH) && post)
			token(exchange, form(body).getOrDefault("device_code", ""));
		else if(!path.startsWith(API))
			send(exchange, 404, "Not found.");
		else if(!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization")))
			send(exchange, 401, status(false, "Unauthorized.", JsonValue.NULL));
		else if(path.equals(API + "secureNodes/list"))
			send(exchange, 200, status(true, "", Json.createArrayBuilder(nodes.values()).build()));
		else if(path.equals(API + "secureNodes") && post) {
			var node = JsonUtil.parseJSON(body);
			nodes.put(node.getString("uuid"), node);
			out.accept("Registered the secure node " + node.getString("name"));
			send(exchange, 200, status(true, "", node));
		}
		else if(path.equals(API + "secureNodes/port"))
			send(exchange, 200, status(true, String.valueOf(nodePort), JsonValue.NULL));
		else if(path.equals(API + "windowsUserConfiguration")) {
			if(post)
				windowsConfiguration = JsonUtil.parseJSON(body);
			send(exchange, 200, status(true, "", windowsConfiguration));
		}
		else
			send(exchange, 404, status(false, "Not found.", JsonValue.NULL));
	}

	/* The token endpoint of the device authorization grant, RFC 8628 section 3.5 */
	private void token(HttpExchange exchange, String deviceCode) throws IOException {
		var expiry = deviceCodes.get(deviceCode);
		String error = null;
		if(expiry == null)
			error = "invalid_grant";
		else if(System.currentTimeMillis() > expiry)
			error = "expired_token";
		else if(denied.remove(deviceCode))
			error = "access_denied";
		else if(!approved.remove(deviceCode))
			error = "authorization_pending";
		if(error != null) {
			send(exchange, 400, Json.createObjectBuilder().add("error", error).build());
			return;
		}
		deviceCodes.remove(deviceCode);
		var token = UUID.randomUUID().toString();
		tokens.add(token);
		send(exchange, 200, Json.createObjectBuilder().add("access_token", token).add("token_type", "Bearer").add("expires_in", 3600).build());
	}

	private boolean isAuthorized(String authorization) {
		return basicAuthorization.equals(authorization) || (authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7)));
	}

	private SshClientContext nodeContext(SshEngine engine) throws IOException, SshException {
		var ctx = new SshClientContext(engine);
		var node = new AtomicReference<JsonObject>();
		ctx.setHostKeyVerification((host, key) -> {
			try {
				for(var candidate : nodes.values()) {
					if(SshKeyUtils.getPublicKey(candidate.getString("remoteKey")).equals(key)) {
						node.set(candidate);
						ctx.setUsername(candidate.getString("name"));
						ctx.addAuthenticator(new KeyPairAuthenticator(SshKeyUtils.getPrivateKey(candidate.getString("privateKey"), candidate.getString("passphrase"))));
						return true;
					}
				}
			}
			catch(Exception e) {
				throw new SshException(e);
			}
			out.accept("Refused a node whose host key is not registered");
			return false;
		});
		ctx.addStateListener(new ClientStateListener() {
			@Override
			public void ready(SshConnection con) {
				new Thread(() -> runCommand(con, node.get().getString("name"))).start();
			}

			@Override
			public void authenticate(AuthenticationProtocolClient auth, SshConnection con, Set<String> methods, boolean partial) {
				out.accept("The node " + node.get().getString("name") + " refused the login");
				con.disconnect();
			}
		});
		return ctx;
	}

	private void runCommand(SshConnection con, String name) {
		try {
			var session = new SessionChannelNG(con);
			con.openChannel(session);
			if(session.getOpenFuture().waitForever().isSuccess()) {
				var in = session.getInputStream();
				session.startShell().waitForever();
				session.getOutputStream().write((command + "\nexit\n").getBytes(UTF_8));
				try(var reader = new BufferedReader(new InputStreamReader(in, UTF_8))) {
					reader.lines().forEach(line -> out.accept(name + ": " + line));
				}
				session.close();
			}
		}
		catch(IOException | RuntimeException e) {
			out.accept("The session with " + name + " failed: " + e);
		}
		finally {
			con.disconnect();
		}
	}

	private static Map<String, String> form(String text) {
		var values = new HashMap<String, String>();
		for(var pair : (text == null ? "" : text).split("&")) {
			var idx = pair.indexOf('=');
			if(idx > 0)
				values.put(URLDecoder.decode(pair.substring(0, idx), UTF_8), URLDecoder.decode(pair.substring(idx + 1), UTF_8));
		}
		return values;
	}

	private static JsonObject status(boolean success, String message, JsonValue resource) {
		return Json.createObjectBuilder().add("success", success).add("message", message).add("resource", resource).build();
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		var bytes = body.toString().getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body instanceof JsonValue ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try(var out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
