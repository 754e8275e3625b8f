/* Stand-in for the jaul update library (not served on any registry); there is no update server here, so nothing is checked. */
package com.sshtools.jaul;

public final class Logging {

	public interface Logger {
		void info(String msg);

		void error(String msg);

		void debug(String msg);

		void warning(String msg);
	}

	private static Logger logger;

	private Logging() {
	}

	public static void setLogger(Logger logger) {
		Logging.logger = logger;
	}
}
