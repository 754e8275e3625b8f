/*
 * Stand-in for the install4j installer, the host of RegisterAction and CompleteRegisterAction, which can't be had
 * here. It does the host's part and no more: an InstallerContext that answers what the two actions call, console
 * mode as with an installer started with -c, and the installer's screen that shows the sign-in URL and code.
 * Usage: Install4jHost HOSTNAME PORT INSTALLATION_DIRECTORY
 */
package com.elvevik.standin;

import com.elvevik.windows.connect.install4j.CompleteRegisterAction;
import com.elvevik.windows.connect.install4j.RegisterAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class Install4jHost {

	public static void main(String[] args) throws UserCanceledException {
		var ok = install(args[0], args[1], new File(args[2]), (uri, code) -> System.out.println("Sign in at " + uri + " (code " + code + ")"));
		System.out.println(ok ? "The node is registered." : "The registration failed.");
		System.exit(ok ? 0 : 1);
	}

	/** Runs RegisterAction, shows the sign-in URL and code on the screen, then runs CompleteRegisterAction. */
	public static boolean install(String hostname, String port, File installationDirectory, BiConsumer<String, String> screen) throws UserCanceledException {
		InstallerUtil.setConsole(true);
		var variables = new ConcurrentHashMap<String, Object>();
		InvocationHandler host = (proxy, method, args) -> switch(method.getName()) {
			case "getInstallationDirectory" -> installationDirectory;
			case "setVariable" -> variables.put((String)args[0], args[1]);
			case "getVariable" -> variables.get(args[0]);
			case "getProgressInterface", "getWizardContext" -> Proxy.newProxyInstance(Install4jHost.class.getClassLoader(), new Class<?>[] { method.getReturnType() }, Proxy.getInvocationHandler(proxy));
			case "setDetailMessage" -> {
				System.out.println(args[0]);
				yield null;
			}
			case "runElevated" -> ((RemoteCallable)args[0]).execute();
			case "setControlButtonEnabled" -> null;
			default -> throw new UnsupportedOperationException(method.getName());
		};
		var context = (InstallerContext)Proxy.newProxyInstance(Install4jHost.class.getClassLoader(), new Class<?>[] { InstallerContext.class }, host);
		var register = new RegisterAction();
		register.setHostname(hostname);
		register.setPort(port);
		if(!register.install(context))
			return false;
		screen.accept((String)variables.get("verification_uri_complete"), (String)variables.get("user_code"));
		return new CompleteRegisterAction().install(context);
	}
}
