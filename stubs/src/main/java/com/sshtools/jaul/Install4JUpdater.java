/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

import java.util.List;
import java.util.function.IntConsumer;

public final class Install4JUpdater {

	public final static class Install4JUpdaterBuilder {

		public static Install4JUpdaterBuilder builder() {
			return new Install4JUpdaterBuilder();
		}

		public Install4JUpdaterBuilder withApp(AppRegistry.App app, AutoPreferenceBasedUpdateableAppContext context) {
			return this;
		}

		public Install4JUpdaterBuilder withInProcess(boolean inProcess) {
			return this;
		}

		public Install4JUpdaterBuilder withConsoleMode() {
			return this;
		}

		public Install4JUpdaterBuilder onExit(IntConsumer onExit) {
			return this;
		}

		public Install4JUpdaterBuilder withArgs(List<String> args) {
			return this;
		}
	}

	private Install4JUpdater() {
	}
}
