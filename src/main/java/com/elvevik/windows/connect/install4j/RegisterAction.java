/*
 * Starts device-code registration on a background thread and returns as soon as a device code is
 * published or registration fails. Two semaphores coordinate the threads. authCodeSem is released
 * by the prompt callback after it stores the verification URI and user code in context variables,
 * or on failure. authCompleteSem is released when the thread ends either way, and
 * CompleteRegisterAction waits on it. The shared AtomicBoolean records success.
 */
package com.elvevik.windows.connect.install4j;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.Logger;
import com.elvevik.oauth.client.DefaultConsolePromptingCertManager;
import com.elvevik.oauth.client.ResponseException;
import com.elvevik.windows.connect.Configuration;
import com.elvevik.windows.connect.Registration;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegisterAction extends AbstractInstallAction {

	/**
	 * These defaults are installer variable expressions, resolved by the getters.
	 */
	private String hostname = "${installer:hostname}";
	private String port = "${installer:port}";
	
	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		var cfg = new Configuration(context.getInstallationDirectory().toPath().resolve(Configuration.CONF));
		var ini = cfg.document();

		// Each semaphore starts with one permit that is taken at once, so a later acquire blocks
		// until the thread releases it.
		var authCodeSem = new Semaphore(1);
		var ok = new AtomicBoolean(true);
		var authCompleteSem = new Semaphore(1);
		
		try {
			authCodeSem.acquire();
			authCompleteSem.acquire();
			
			var thread = new Thread(() -> {
				try {
					
					new Registration.Builder().
					withHostname(getHostname()).
					withPort(Integer.parseInt(getPort())).
					withConfiguration(ini).
					onPrompt(code -> {
						context.setVariable("verification_uri", code.verification_uri());
						context.setVariable("verification_uri_complete", code.verification_uri_complete());
						context.setVariable("user_code", code.user_code());
						authCodeSem.release();
					}).
					withReporter((msg, args) -> context.getProgressInterface().setDetailMessage(String.format(msg,  args))).
					withCertManager(
							new DefaultConsolePromptingCertManager()
					).build().register();

				} catch(IOException | ResponseException | RuntimeException ioe) {
					// ok is cleared before the release so the waiting thread sees the failure when
					// it wakes.
					ok.set(false);
					Logger.getInstance().log(ioe);
					authCodeSem.release();
				} finally {
					authCompleteSem.release();
				}
			}, "Register");
			
			// Put the configuration, semaphore and outcome in the context so our UI can update itself and save the configuration
			thread.start();
			// These are set before waiting, so they are in place when the action returns and the
			// UI reads them.
			context.setVariable("configuration", cfg);
			context.setVariable("semaphore", authCompleteSem);
			context.setVariable("registered", ok);
			authCodeSem.acquire();
			
			// true only means a device code was published; the registration itself may still be
			// pending.
			return ok.get();
		}
		catch(InterruptedException ie) {
			throw new IllegalStateException();
		}
	}

	public String getHostname() {
		// Installer variables are substituted first, then any text override for the property is
		// applied.
		return (java.lang.String) replaceWithTextOverride("hostname", replaceVariables(hostname), String.class);
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return (java.lang.String) replaceWithTextOverride("port", replaceVariables(port), String.class);
	}

	public void setPort(String port) {
		this.port = port;
	}
}
