/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

public class ToolboxUpdateService implements UpdateService {

	private final AutoPreferenceBasedUpdateableAppContext context;

	public ToolboxUpdateService(AutoPreferenceBasedUpdateableAppContext context, AppRegistry.App app) {
		this.context = context;
	}
}
