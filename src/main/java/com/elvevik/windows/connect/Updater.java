/*
 * Builds the application's update service and exposes it through getService. The static block
 * sends the update library's log output to the application's own Log before any Updater is
 * created. The factory methods catch any exception thrown during construction, log it and return
 * an empty Optional, so the app carries on without automatic updates. The constructor looks up the
 * registered app definition and builds a preference-backed context on the stable phase. It uses an
 * installer-based service when the jaul.useInstall4JUpdater system property is true, and a toolbox
 * service otherwise.
 */
package com.elvevik.windows.connect;

import com.sshtools.common.logger.Log;
import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.AutoPreferenceBasedUpdateableAppContext;
import com.sshtools.jaul.Install4JUpdateService;
import com.sshtools.jaul.Install4JUpdater;
import com.sshtools.jaul.Logging;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.ToolboxUpdateService;
import com.sshtools.jaul.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Updater {
	
	static {
		Logging.setLogger(new Logging.Logger() {
			
			@Override
			public void info(String msg) {
				Log.info(msg);
			}
			
			@Override
			public void error(String msg) {
				Log.error(msg);
			}
			
			@Override
			public void debug(String msg) {
				Log.debug(msg);
			}
			
			@Override
			public void warning(String msg) {
				Log.warn(msg);
			}
			
			public boolean isDebug() {
				return Log.isDebugEnabled();
			}
		});
	}

	private final UpdateService service;

	public static Optional<Updater> updater(boolean debug, boolean unattended) {
		// Each call creates its own single-thread scheduled executor for the update context.
		return updater(debug, unattended, Executors.newSingleThreadScheduledExecutor());
	}
	
	public static Optional<Updater> updater(boolean debug, boolean unattended, ScheduledExecutorService executor) {
		try {
			return Optional.of(new Updater(executor, debug, unattended));
		}
		catch(Exception e) {
			// With debug logging on, the full stack trace is logged; otherwise only the exception
			// message is.
			if(Log.isDebugEnabled()) {
				Log.error("Failed to initialise update system. This app must be updated manually.", e);
			}
			else {
				Log.error("Failed to initialise update system. This app must be updated manually. {}", e.getMessage());
			}
			return Optional.empty();
		}
	}
	
	public Updater(ScheduledExecutorService sched, boolean debug, boolean unattended) {
		  var appDef = AppRegistry.get().get(WindowsConnectService.class);
		  var ctx  =  new AutoPreferenceBasedUpdateableAppContext(appDef.getAppPreferences(),
		       Optional.of(Phase.STABLE), () -> WindowsConnectCommand.version()[0], sched, true);
	
		if (Boolean.getBoolean("jaul.useInstall4JUpdater"))
			service = new Install4JUpdateService(ctx, () -> {
				  
				  var bldr = 
					  Install4JUpdater.Install4JUpdaterBuilder.builder()
				  .withApp(appDef, ctx)
				  .withInProcess(!Boolean.getBoolean("jaul.dev"))
				  .withConsoleMode()
				  .onExit((rs) -> {
					  // Only a zero installer exit status ends this process; any other status is
					  // logged and the app keeps running.
					  if(rs == 0) {
						  if(Log.isInfoEnabled())
							  Log.info("Restarting application");
						  System.exit(rs);
					  }
					  else
						  Log.info("Installer exited with non-zero status {}", rs);
				  });
				  
				  var args = new ArrayList<String>();
				  
				  if(unattended)
					  args.add("-q");
				  
				  // Debug mode adds console output and writes the installer's debug log to
				  // logs/updating.log and to stderr.
				  if(debug)
					  args.addAll(Arrays.asList("-console", "-Dinstall4j.log=logs/updating.log", "-Dinstall4j.logToStderr=true", "-Dinstall4j.debug=true"));
	
				  bldr.withArgs(args);
				  
				  return bldr;
			 
			  });
		else {
			service = new ToolboxUpdateService(ctx, appDef);
		}
				
		Log.info("Updates: {}", ctx.isAutomaticUpdates() ? "Automatic" : "Manual");
	}

	public UpdateService getService() {
		return service;
	}
	
}
