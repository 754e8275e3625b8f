/*
 * Runs after RegisterAction. It opens the verification URL in a browser, blocks until the
 * background registration ends, and when that registration succeeded writes the configuration into
 * the installation directory through an elevated remote call. It relies on the context variables
 * configuration, semaphore, registered and verification_uri_complete set earlier.
 */
package com.elvevik.windows.connect.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.Logger;
import com.elvevik.windows.connect.Configuration;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompleteRegisterAction extends AbstractInstallAction {
	
	/**
	 * It carries only the path and the ini text as strings, and rebuilds a Configuration from them
	 * when it runs in the elevated process.
	 */
	public static class SaveConfiguration implements RemoteCallable {

		private String ini;
		private String path;

		public SaveConfiguration() {
		}

		public SaveConfiguration(String path, String ini) {
			this.ini = ini;
			this.path = path;
		}
		
		@Override
		public Serializable execute() {
			// null is returned because the caller needs no result.
			new Configuration(Paths.get(path), ini).save();
			return null;
		}
		
	}

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		
		var cfg = (Configuration)context.getVariable("configuration");
		
		var sem = (Semaphore)context.getVariable("semaphore");
		var uri = (String)context.getVariable("verification_uri_complete");
		
		try {
			// A malformed URL is only logged; the wait below still proceeds.
			Util.showUrl(new URL(uri));
		} catch (MalformedURLException e) {
			Logger.getInstance().log(e);
		}
		
		// Wait for the registration to complete 
		try {
			// The registration thread releases this permit in its finally block, so the wait ends
			// on both success and failure.
			sem.acquire();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// A failed registration ends the action here, before anything is saved.
		if(!((AtomicBoolean)context.getVariable("registered")).get())
			return false;
		
		// Can't update a file owned by elevated users (e.g. administrators) when not running as that
		// user so we have to do this via a remote call to elevate it
		context.runElevated(
				new SaveConfiguration(
						context.getInstallationDirectory().toPath().resolve(Configuration.CONF).toString(), 
						cfg.document().asString()), 
				true);
		
		
		// Next is enabled only after the save call has returned.
		context.getWizardContext().setControlButtonEnabled(ControlButtonType.NEXT, true);
		
		return true;
		
	}

}
