/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

import java.util.function.Supplier;

public class Install4JUpdateService implements UpdateService {

	private final AutoPreferenceBasedUpdateableAppContext context;

	public Install4JUpdateService(AutoPreferenceBasedUpdateableAppContext context, Supplier<Install4JUpdater.Install4JUpdaterBuilder> updater) {
		this.context = context;
	}
}
