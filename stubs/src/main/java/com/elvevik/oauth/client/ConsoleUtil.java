/* Stand-in for the Elvevik OAuth client library (not served on any registry): console prompts. */
package com.elvevik.oauth.client;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class ConsoleUtil {

	private ConsoleUtil() {
	}

	/** Prints the bundle's "deviceCode.prompt" with the verification URI, the user code and the complete verification URI. */
	public static void defaultConsoleDeviceCodePrompt(ResourceBundle bundle, OAuth2Objects.DeviceCode code) {
		System.out.println(MessageFormat.format(bundle.getString("deviceCode.prompt"), code.verification_uri(), code.user_code(), code.verification_uri_complete()));
	}
}
