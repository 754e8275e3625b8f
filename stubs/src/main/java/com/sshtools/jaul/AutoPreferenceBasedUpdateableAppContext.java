/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

public class AutoPreferenceBasedUpdateableAppContext {

	private final Preferences preferences;
	private final boolean automaticUpdates;

	/** Automatic updates are read from the preferences' "automaticUpdates", else the given default. */
	public AutoPreferenceBasedUpdateableAppContext(Preferences preferences, Optional<Phase> phase, Supplier<String> version, ScheduledExecutorService scheduler, boolean automaticUpdates) {
		this.preferences = preferences;
		this.automaticUpdates = automaticUpdates;
	}

	public boolean isAutomaticUpdates() {
		return preferences.getBoolean("automaticUpdates", automaticUpdates);
	}
}
