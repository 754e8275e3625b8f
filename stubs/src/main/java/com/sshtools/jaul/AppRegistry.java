/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

import java.util.prefs.Preferences;

public final class AppRegistry {

	public final static class App {
		private final Class<?> clazz;

		private App(Class<?> clazz) {
			this.clazz = clazz;
		}

		/** The java.util.prefs node of the app's class. */
		public Preferences getAppPreferences() {
			return Preferences.userNodeForPackage(clazz).node(clazz.getSimpleName());
		}
	}

	private final static AppRegistry INSTANCE = new AppRegistry();

	public static AppRegistry get() {
		return INSTANCE;
	}

	public App get(Class<?> clazz) {
		return new App(clazz);
	}
}
