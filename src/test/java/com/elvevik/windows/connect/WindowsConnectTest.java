package com.elvevik.windows.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.oauth.client.DefaultConsolePromptingCertManager;
import com.elvevik.standin.ElvevikServer;
import com.elvevik.standin.Install4jHost;
import com.hypersocket.json.JsonClient;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.jini.INI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests run in method-name order, so nodes and files one test leaves on the shared server or in
 * WindowsConnectService.CONF are still there for a later test.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class WindowsConnectTest {

	static final Path WINDOWS = Paths.get("..", "stubs", "windows").toAbsolutePath().normalize();
	/**
	 * The server's threads add lines while the test thread streams the list, so it must allow
	 * reads during writes. It collects output from every test because the server starts only once.
	 */
	static final List<String> OUT = new CopyOnWriteArrayList<>();
	static int port;
	static int nodePort;

	@TempDir
	File dir;

	record Result(int code, String out, String err) {
	}

	@BeforeAll
	static void startServer() throws Exception {
		// Nodes left from an earlier run would not be known to this run's server, so the service
		// test starts only with nodes this run registers.
		FileUtils.deleteDirectory(WindowsConnectService.CONF);
		port = freePort();
		nodePort = freePort();
		// Each node session prints "first" and then "last", which the service test counts.
		new ElvevikServer(port, nodePort, "admin", "secret", "echo first; echo last", OUT::add).start();
	}

	/**
	 * Binding port 0 makes the system pick an unused port. The socket is closed before the port
	 * number is handed on.
	 */
	static int freePort() throws Exception {
		try(var socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/* Runs windows-connect as a process in dir, with the given environment and console input */
	Result run(Map<String, String> env, String input, String... args) throws Exception {
		// Runs the command in a fresh JVM with the same class path, so its exit code, stdout and
		// stderr can be checked.
		var cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), WindowsConnectCommand.class.getName()));
		cmd.addAll(List.of(args));
		var builder = new ProcessBuilder(cmd).directory(dir);
		// Drops the inherited Windows variables so each test decides them through env.
		// COMPUTERNAME gives the node name and windir gives the Windows folder.
		builder.environment().keySet().removeAll(List.of("windir", "SystemDrive", "SystemRoot", "COMPUTERNAME"));
		builder.environment().putAll(env);
		var process = builder.start();
		// Closing stdin gives end of input, so a prompt that reads it gets an answer or end of
		// input and does not wait.
		try(var in = process.getOutputStream()) {
			in.write(input.getBytes());
		}
		var out = new String(process.getInputStream().readAllBytes());
		return new Result(process.waitFor(), out, new String(process.getErrorStream().readAllBytes()));
	}

	/* Opens the verification URL, as the user who signs in does */
	static void open(String url) {
		var uri = URI.create(url);
		try {
			// A GET on the verification URL with its query approves the user code. Adding deny=1
			// to the query refuses it.
			new JsonClient(uri.getHost(), uri.getPort(), true, false).doGet(uri.getPath() + "?" + uri.getQuery());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void configureWithoutServerPrintsOneLine() throws Exception {
		// Nothing listens on a fresh free port, so the connection fails. The process must exit
		// with 1 and print exactly one line on stderr.
		var result = run(Map.of(), "", "configure", "127.0.0.1", "-P", String.valueOf(freePort()), "-u", "a", "-p", "b", "-i");
		assertEquals(1, result.code());
		assertTrue(result.err().matches("windows-connect: [^\\n]+\\n"), result.err());
	}

	@Test
	void configureTwiceSavesTheNodeAndEnablesItOnce() throws Exception {
		// A second run must neither fail nor add the node to the Windows configuration again.
		for(int i = 0; i < 2; i++) {
			var result = run(Map.of("COMPUTERNAME", "TWICE"), "", "configure", "127.0.0.1", "-P", String.valueOf(port), "-u", "admin", "-p", "secret", "-i");
			assertEquals(0, result.code(), result.err());
			assertTrue(result.out().endsWith(WindowsConnectCommand.BUNDLE.getString("configure.saved") + "\n"), result.out());
		}
		var section = INI.fromFile(dir.toPath().resolve("conf.d/nodes.ini")).section("TWICE");
		assertEquals(nodePort, section.getInt("Port"));
		SshKeyUtils.getPrivateKey(section.get("PrivateKey"), section.get("Passphrase"));
		var client = new JsonClient("127.0.0.1", port, true, false);
		client.setPermanentHeader("Authorization", "Basic YWRtaW46c2VjcmV0");
		var windows = client.doGet("/app/api/objects/windowsUserConfiguration");
		// Splitting on the quoted name gives one more part than there are occurrences. For
		// example, one occurrence gives 2 parts, so the count is 1.
		assertEquals(1, windows.split("\"TWICE\"").length - 1, windows);
	}

	@Test
	void configureFailsForARefusedCertificateOrAWrongPassword() throws Exception {
		// This run has no -i, so the self-signed certificate is prompted for, and "n" on stdin
		// refuses it.
		var refused = run(Map.of(), "n\n", "configure", "127.0.0.1", "-P", String.valueOf(port), "-u", "admin", "-p", "secret");
		assertEquals(1, refused.code());
		assertTrue(refused.err().contains(Registration.BUNDLE.getString("certificate.rejected")), refused.err());
		var wrong = run(Map.of(), "", "configure", "127.0.0.1", "-P", String.valueOf(port), "-u", "admin", "-p", "wrong", "-i");
		assertEquals(1, wrong.code());
		assertTrue(wrong.err().contains("401"), wrong.err());
	}

	@Test
	void deviceCodeRegistration() throws Exception {
		var ini = INI.create();
		// The prompt opens the complete URL itself, which approves the code without a user. A
		// non-strict cert manager trusts any certificate.
		new Registration.Builder().withHostname("127.0.0.1").withPort(port).withName("DEVICE").withConfiguration(ini).
			onPrompt(code -> open(code.verification_uri_complete())).
			withCertManager(new DefaultConsolePromptingCertManager(Registration.BUNDLE, false, List::of, certs -> {})).build().register();
		assertEquals(nodePort, ini.section("DEVICE").getInt("Port"));
	}

	@Test
	void verifySavesPowerShellOrFailsWithoutActiveDirectory() throws Exception {
		var result = run(Map.of("windir", WINDOWS.toString()), "", "verify");
		assertEquals(0, result.code(), result.err());
		assertEquals(WINDOWS.resolve("System32/WindowsPowerShell/v1.0/powershell.exe").toString(), INI.fromFile(dir.toPath().resolve("conf.d/nodes.ini")).get("PowerShellPath"));

		var system32 = dir.toPath().resolve("windows/System32");
		var powershell = system32.resolve("WindowsPowerShell/v1.0/powershell.exe");
		Files.createDirectories(powershell.resolveSibling("Modules/Other"));
		Files.copy(WINDOWS.resolve("System32/cmd.exe"), system32.resolve("cmd.exe"));
		Files.copy(WINDOWS.resolve("System32/WindowsPowerShell/v1.0/powershell.exe"), powershell);
		result = run(Map.of("windir", system32.getParent().toString()), "", "verify");
		assertEquals(1, result.code());
		assertEquals("windows-connect: " + WindowsConnectCommand.BUNDLE.getString("verify.noPowershellModules") + "\n", result.err());
	}

	@Test
	void install4jActionsRegisterOrFailWhenRefusedOrGivenABadPort() throws Exception {
		// Install4jHost runs in this JVM and reads System.in, where "y" accepts the certificate.
		// The input is set again before the second call because the first call consumed it.
		System.setIn(new ByteArrayInputStream("y\n".getBytes()));
		assertTrue(Install4jHost.install("127.0.0.1", String.valueOf(port), dir, (uri, code) -> open(uri)));
		assertEquals(nodePort, INI.fromFile(dir.toPath().resolve("conf.d/nodes.ini")).section("DEFAULT").getInt("Port"));
		System.setIn(new ByteArrayInputStream("y\n".getBytes()));
		assertFalse(Install4jHost.install("127.0.0.1", String.valueOf(port), dir, (uri, code) -> open(uri + "&deny=1")));
		// A non-numeric port must fail within 10 seconds instead of hanging.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Install4jHost.install("127.0.0.1", "x", dir, (uri, code) -> {})));
	}

	@Test
	void basicRegistrationWritesBothFilesAndKeepsThemWhenItFails() {
		// The first registration writes BASIC.json and BASIC.key. The second must fail but leave
		// both files in place.
		new BasicRegistration("127.0.0.1", port, true, "admin", "secret").registerNode("BASIC");
		var registration = new BasicRegistration("127.0.0.1", port, true, "admin", "secret");
		/* The password is changed on the server before the node is registered */
		registration.password = "changed";
		assertThrows(IllegalStateException.class, () -> registration.registerNode("BASIC"));
		assertTrue(new File(WindowsConnectService.CONF, "BASIC.json").exists());
		assertTrue(new File(WindowsConnectService.CONF, "BASIC.key").exists());
	}

	/* After basicRegistrationWritesBothFilesAndKeepsThemWhenItFails, by name */
	@Test
	void serviceRunsTheCommandInEachNodeAndIsRefusedAsUnknown() throws Exception {
		var configuration = new Configuration();
		var ini = configuration.document();
		new Registration.Builder().withHostname("127.0.0.1").withPort(port).withName("SERVICE").withConfiguration(ini).withUsername("admin").withPassword("secret".toCharArray()).
			onPrompt(code -> {}).withCertManager(chain -> {}).build().register();
		// With a 100 ms reconnect interval, SERVICE dials in many times within the wait below.
		ini.section("SERVICE").put("ReconnectInterval", 100);
		ini.put("PowerShellPath", WINDOWS.resolve("System32/WindowsPowerShell/v1.0/powershell.exe").toString());
		var key = SshKeyPairGenerator.generateKeyPair("ed25519");
		// STRANGER has a new key that the server never registered, so the server refuses its host
		// key.
		var stranger = ini.create("STRANGER");
		stranger.put("Hostname", "127.0.0.1");
		stranger.put("Port", nodePort);
		stranger.put("PrivateKey", SshKeyUtils.getFormattedKey(key, "x"));
		stranger.put("Passphrase", "x");
		stranger.put("RemoteKey", SshKeyUtils.getOpenSSHFormattedKey(key.getPublicKey()));
		stranger.put("ReconnectInterval", 60000);
		configuration.save();

		WindowsConnectService.main(new String[0]);
		var end = System.currentTimeMillis() + 60000;
		// Waits up to 60 seconds for eight completed SERVICE sessions.
		while(OUT.stream().filter("SERVICE: last"::equals).count() < 8 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		var service = String.join(",", OUT.stream().filter(line -> line.startsWith("SERVICE: ")).toList());
		// The lines of one session come in order. A trailing lone "first" is allowed because a
		// session may still be running, as in "SERVICE: first,SERVICE: last,SERVICE: first".
		assertTrue(service.matches("(SERVICE: first,SERVICE: last,?){8,}(SERVICE: first)?"), service);
		// BASIC was registered by the earlier test and must also have run the command.
		assertTrue(OUT.contains("BASIC: last"), OUT.toString());
		assertTrue(OUT.contains("Refused a node whose host key is not registered"), OUT.toString());
	}
}
