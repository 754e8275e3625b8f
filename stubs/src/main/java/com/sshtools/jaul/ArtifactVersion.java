/* Stand-in for the jaul update library (not served on any registry): the version of an artifact from its Maven descriptor. */
package com.sshtools.jaul;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class ArtifactVersion {

	private ArtifactVersion() {
	}

	/** The version in META-INF/maven/GROUP/ARTIFACT/pom.properties on the class path, else "DEV_VERSION". */
	public static String getVersion(String app, String group, String artifact) {
		try(var in = ArtifactVersion.class.getResourceAsStream("/META-INF/maven/" + group + "/" + artifact + "/pom.properties")) {
			if(in == null)
				return "DEV_VERSION";
			var properties = new Properties();
			properties.load(in);
			return properties.getProperty("version");
		}
		catch(IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
}
