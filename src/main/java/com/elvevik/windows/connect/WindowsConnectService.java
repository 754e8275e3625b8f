package com.elvevik.windows.connect;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.common.logger.Log;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.server.DefaultServerChannelFactory;
import com.sshtools.server.InMemoryPublicKeyAuthenticator;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.ssh.ChannelNG;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * The Windows Connect service. For each configured node it dials out to the server's secure node port
 * and acts there as SSH server, whose sessions run PowerShell. It dials again after the node's
 * reconnect interval whenever the connection fails or closes.
 */
public class WindowsConnectService {

	public final static File CONF = Configuration.CONF_DIR.toFile();

	record Node(String name, String hostname, int port, SshKeyPair hostKey, String remoteKey, long reconnectInterval) {
	}

	private final SshEngine engine = new SshEngine();
	private final String executable;

	public WindowsConnectService(String executable) throws IOException {
		this.executable = executable;
		engine.startup();
	}

	public static void main(String[] args) throws Exception {
		var ini = new Configuration().document();
		var service = new WindowsConnectService(ini.get("PowerShellPath", "powershell.exe"));
		Updater.updater(false, true);
		for(var sections : ini.sections().values()) {
			for(var sec : sections) {
				service.start(new Node(sec.key(), sec.get("Hostname"), sec.getInt("Port"), SshKeyUtils.getPrivateKey(sec.get("PrivateKey"), sec.get("Passphrase")), sec.get("RemoteKey"), sec.getLong("ReconnectInterval", 5000)));
			}
		}
		var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		for(var json : Objects.requireNonNullElse(CONF.listFiles((dir, name) -> name.endsWith(".json")), new File[0])) {
			var cfg = mapper.readValue(json, NodeConfiguration.class);
			service.start(new Node(cfg.getName(), cfg.getHostname(), cfg.getPort(), SshKeyUtils.getPrivateKey(new File(CONF, cfg.getName() + ".key"), cfg.getPassphrase()), cfg.getRemoteKey(), cfg.getReconnectInterval()));
		}
	}

	/**
	 * Starts the thread that keeps the node connected.
	 */
	public void start(Node node) {
		new Thread(() -> {
			while(true) {
				try {
					connect(node);
				}
				catch(IOException | SshException e) {
					Log.error("Node {} could not connect to {}:{}. {}", node.name(), node.hostname(), node.port(), e.getMessage());
				}
				Log.info("Node {} connects again in {} ms", node.name(), node.reconnectInterval());
				try {
					Thread.sleep(node.reconnectInterval());
				}
				catch(InterruptedException ie) {
					return;
				}
			}
		}, "Node-" + node.name()).start();
	}

	private void connect(Node node) throws IOException, SshException {
		var ctx = new SshServerContext(engine);
		ctx.addHostKey(node.hostKey());
		ctx.getAuthenticationMechanismFactory().addProvider(new InMemoryPublicKeyAuthenticator().addAuthorizedKey(node.name(), SshKeyUtils.getPublicKey(node.remoteKey())));
		ctx.setChannelFactory(new DefaultServerChannelFactory() {
			@Override
			protected ChannelNG<SshServerContext> createSessionChannel(SshConnection con) {
				return new SecureNodeSessionChannel(con, executable);
			}
		});
		Log.info("Node {} connecting to {}:{}", node.name(), node.hostname(), node.port());
		var future = engine.connect(node.hostname(), node.port(), ctx);
		future.waitForever();
		if(!future.isSuccess())
			throw new IOException(Objects.toString(future.getLastError(), "Connection failed."));
		var con = future.getConnection();
		if(con.getAuthenticatedFuture().waitForever().isSuccess())
			Log.info("Node {} is connected to {}:{}", node.name(), node.hostname(), node.port());
		con.getDisconnectFuture().waitForever();
		Log.info("Node {} is disconnected", node.name());
	}
}
