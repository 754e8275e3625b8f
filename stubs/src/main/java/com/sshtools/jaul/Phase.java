/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

public enum Phase {
	STABLE
}
