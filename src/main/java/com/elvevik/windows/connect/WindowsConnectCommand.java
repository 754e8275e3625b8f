/*
 * A picocli command-line tool with two subcommands: configure registers this node with a remote
 * service and saves the settings, and verify locates cmd.exe and PowerShell under the Windows
 * directory and checks that the ActiveDirectory module is listed. Both subcommands reach the
 * parent's single Configuration through @ParentCommand and save it after changing it. Verify
 * records the PowerShell path and the output encoding that worked. With no subcommand, the tool
 * prints usage and exits with 2. main installs an exception handler that reads the verbose flag
 * and the command name only when an error happens, after parsing has filled them in.
 */
package com.elvevik.windows.connect;

import static java.util.Arrays.asList;

import com.elvevik.oauth.client.ConsoleUtil;
import com.elvevik.oauth.client.DefaultConsolePromptingCertManager;
import com.elvevik.windows.connect.WindowsConnectCommand.ConfigureNode;
import com.elvevik.windows.connect.WindowsConnectCommand.VerifyDependencies;
import com.elvevik.windows.connect.WindowsConnectCommand.Version;
import com.sshtools.common.logger.Log;
import com.sshtools.common.util.IOUtils;
import com.sshtools.jaul.ArtifactVersion;

import jakarta.json.Json;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue.ValueType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

@Command(name = "windows-connect", description = "Several commands for managing the Windows Connect service, such as registration and updates.", versionProvider = Version.class, mixinStandardHelpOptions = true, subcommands = { VerifyDependencies.class, ConfigureNode.class, })
public class WindowsConnectCommand implements Callable<Integer> {

	// The bundle's base name is this class's name, and subcommands use it for every user-facing
	// message.
	public final static ResourceBundle BUNDLE = ResourceBundle.getBundle(WindowsConnectCommand.class.getName());
	
	// This is read by ExceptionHandler through a supplier set up in main, so its value is the one
	// parsed for the current run.
	@Option(names = { "-X", "--verbose-exceptions" }, description = "Show verbose exception traces on errors.")
	private boolean verboseExceptions;
	
	@Spec
	CommandSpec spec;
	
	// There is one instance per command object, shared with subcommands through their parent
	// field, so values written by one step are saved together.
	private final Configuration configuration = new Configuration();

	@Command(name = "configure", description = "Configure a new node.", mixinStandardHelpOptions = true)
	public final static class ConfigureNode implements Callable<Integer> {
		
		@ParentCommand
		private WindowsConnectCommand parent;
		
		@Option(names = { "-P", "--port" }, description = "The port on which the service's web service is running.", defaultValue = "443")
		private int port;
		
		@Option(names = { "-i", "--ignore-ssl-trust", "--ignoreSSLErrors" }, description = "Ignore any SSL certificate errors.")
		private boolean ignoreSSLErrors;
		
		@Option(names = { "-u", "--username"}, description = "The user name of the administrative user. When not provided, OAuth authentication will be used (recommended)")
		private Optional<String> username;
		
		@Option(names = { "-p", "--password"}, description = "The password of the administrative user. Only used if username is provided.")
		private Optional<String> password;
		
		@Parameters(arity = "1", description = "The hostname of the service you want to connect this node to.")
		private String hostname;
		
		@Override
		public Integer call() throws Exception {
			// Non-administrators are stopped here with an IllegalStateException, before the
			// configuration is touched.
			checkUserPermissions();
			
			// The same document is given to Registration and captured by the certificate lambdas
			// below, so accepted certificates land in the file saved afterwards.
			var ini = parent.configuration.document();
			
			// The device code is printed to the console, and progress messages get a trailing
			// newline. Certificate checking is turned off when -i is given, because the flag is
			// passed negated. Certificates accepted earlier come from the AcceptedSSLCerts key,
			// and newly accepted ones are written back to that key.
			new Registration.Builder().
			withHostname(hostname).
			withPort(port).
			withConfiguration(ini).
			onPrompt(dc -> ConsoleUtil.defaultConsoleDeviceCodePrompt(Registration.BUNDLE, dc)).
			withPasswordString(password).
			withUsername(username).
			withReporter((msg, args) -> System.out.format(msg + "%n", args)).
			withCertManager(
					new DefaultConsolePromptingCertManager(
							Registration.BUNDLE, 
							!ignoreSSLErrors, 
							() -> asList(ini.getAllElse("AcceptedSSLCerts", new String[0])), 
							newCerts -> ini.putAll("AcceptedSSLCerts", newCerts.toArray(new String[0])))
			).build().register();
			// This line is reached only if register() returns normally; any exception skips the
			// save.
			parent.configuration.save();

			System.out.println(BUNDLE.getString("configure.saved"));
			
			return 0;
		}
	}
	
	@Command(name = "verify", description = "Verify PowerShell and Active Directory modules are installed.", mixinStandardHelpOptions = true)
	public final static class VerifyDependencies implements Callable<Integer> {
		
		@Option(names = { "-q", "--quiet"}, description = "Do not output any message about success.")
		private boolean quiet; 
		
		@ParentCommand
		private WindowsConnectCommand parent;

		@Override
		public Integer call() throws Exception {
			// Passing true allows one more full pass when both encodings fail. That second pass
			// throws instead of retrying.
			parent.verifyCommands(true);
			// quiet hides only the success line; a failed verification still surfaces as an
			// exception.
			if(!quiet)
				System.out.println(BUNDLE.getString("verified"));
			return 0;
		}
	}
	
	public static final class Version implements IVersionProvider {

		@Override
		public String[] getVersion() throws Exception {
			return version();
		
		}
	}

	static String[] version() {
		// The single-element array is the shape IVersionProvider expects for one version line.
		return new String[] { ArtifactVersion.getVersion("windows-connect", "com.elvevik", "elvevik-windows-connect-client") };
	}
	
	public WindowsConnectCommand() {
	}

	// The method resolves the Windows root, requires both executables to exist, then probes
	// PowerShell's module list by decoding with ISO-8859-1 first and UTF-8 second. It stores the
	// working encoding and the PowerShell path, then saves.
	public void verifyCommands(boolean installModules) throws IOException {
		var ini = configuration.document();
		
		// Fallback order: windir, then SystemDrive with Windows appended, so "C:" becomes
		// "C:\Windows", then SystemRoot.
		String windowsRoot = System.getenv("windir");
		if(StringUtils.isBlank(windowsRoot)) {
			windowsRoot = System.getenv("SystemDrive");
			if(StringUtils.isBlank(windowsRoot)) 
				windowsRoot = System.getenv("SystemRoot");
			else
				windowsRoot = windowsRoot + File.separator + "Windows";
			
		}
		// The trailing separator lets the paths below be built by plain concatenation, for example
		// C:\Windows\System32\cmd.exe.
		windowsRoot = windowsRoot + File.separator;
		
		if(Log.isInfoEnabled()) {
			Log.info("Windows root is {}", windowsRoot);
		}
						
		var commandProgram = windowsRoot + "System32" + File.separator + "cmd.exe";
		var powershellProgram = windowsRoot + "System32" + File.separator + "WindowsPowerShell" + File.separator + "v1.0" + File.separator + "powershell.exe";
		var powershellEncoding = "ISO-8859-1";

		var cmd = Paths.get(commandProgram);
		// If cmd.exe is missing, the check fails right away with the path in the message; it is
		// only checked for existence, never run.
		if(!Files.exists(cmd)) {
			throw new IllegalStateException(MessageFormat.format(BUNDLE.getString("verify.noCmd"), commandProgram));
		}
		
		cmd = Paths.get(powershellProgram);
		if(!Files.exists(cmd)) {
			throw new IllegalStateException(MessageFormat.format(BUNDLE.getString("verify.noPowershell"), powershellProgram));
		}
			
		// UTF-8 is kept only when ISO-8859-1 fails and UTF-8 succeeds.
		if(!testPowershell(powershellProgram, powershellEncoding)) {
			if(!testPowershell(powershellProgram, "UTF-8")) {
				if(installModules) {
					verifyCommands(false);
				}
				else
					throw new IllegalStateException(BUNDLE.getString("verify.noPowershellModules"));
			}
			else
				powershellEncoding = "UTF-8";
		}
		
		ini.put("PowerShellEncoding", powershellEncoding);
		ini.put("PowerShellPath", powershellProgram);
		configuration.save();
	}

	/* Checks whether PowerShell lists the ActiveDirectory module when its output is read with the given encoding */
	private boolean testPowershell(String powershellProgram, String powershellEncoding) {
		try {
			// The whole pipeline is passed as one argument, so PowerShell runs it and prints the
			// module list as JSON on stdout.
			var process = new ProcessBuilder(powershellProgram, "Get-Module -ListAvailable | ConvertTo-Json").start();
			
			try {
				// All of stdout is decoded with the given encoding before parsing. Only
				// IOException is swallowed below, so JSON parse errors and the
				// IllegalStateExceptions here reach the caller.
				var output = parseJSON(IOUtils.readStringFromStream(process.getInputStream(), powershellEncoding));
				if(output.getValueType() != ValueType.ARRAY)
					throw new IllegalStateException("Expected JSON array in Get-Module output");
					
				for(var node : output.asJsonArray()) {
					if(node.getValueType() != ValueType.OBJECT)
						throw new IllegalStateException("Expected JSON object in Get-Module array");
					var obj = node.asJsonObject();
					var in = obj.getJsonString("Name");
					// Entries without a Name string are skipped, and the name match ignores case.
					if(Objects.nonNull(in) && in.getString().equalsIgnoreCase("ActiveDirectory"))
						return true;
				}
				
				return false;
			}
			finally {
				try {
					// waitFor in finally reaps the process whether the method returns early or
					// throws; an interrupt is ignored.
					process.waitFor();
				} catch (InterruptedException e) {
				}
			}
		}
		catch(IOException ioe) {
		}
		// This is reached when starting or reading the process raised an IOException.
		return false;
	}
	
	@Override
	public Integer call() throws Exception {
		// With no subcommand the tool prints usage, and exit code 2 marks that nothing was run.
		CommandLine.usage(this, System.out);
		return 2;
	}
	
	public static void main(final String[] args) throws Exception {
		var cmd = new WindowsConnectCommand();
		// The suppliers are evaluated only when an exception occurs, after execute has filled
		// verboseExceptions and spec.
		System.exit(new picocli.CommandLine(cmd)
					.setExecutionExceptionHandler(
						new ExceptionHandler(
											() -> cmd.verboseExceptions,
											() -> cmd.spec.commandLine().getCommandName()))
				.execute(args));
	}


	protected static JsonStructure parseJSON(String json) {
		// try-with-resources closes the reader after reading one JSON object or array.
		try (JsonReader rdr = Json.createReader(new StringReader(json))) {
			return rdr.read();
		}
	}
	
	private static void checkUserPermissions() {
		// Membership in the admin group is enough; otherwise full admin rights are required.
		if(!com.install4j.api.Util.isAdminGroup()) {
			if(!com.install4j.api.Util.hasFullAdminRights()) {
				throw new IllegalStateException(BUNDLE.getString("needAdmin"));
			}
		}
	}
}
