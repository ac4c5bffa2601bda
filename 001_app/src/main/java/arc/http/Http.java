package arc.http;

import app.client.Base64Encoder;

import java.io.IOException;

/**
 * HTTP helpers: the Basic credentials a request carries, and the refusal of a proxy that wants
 * them.
 */
public class Http {

	/**
	 * The Base64 of user:password, the user written domain\\user when a domain is given. A null
	 * password counts as empty.
	 */
	public static String basicAuthorization(String domain, String user, String password) {
		String name = domain == null || domain.isEmpty() ? user : domain + "\\" + user;
		return Base64Encoder.encode(name + ":" + (password == null ? "" : password));
	}

	/**
	 * The proxy answered 407: it asks for (other) credentials.
	 */
	public static class ExProxyAuthenticationRequired extends IOException {

		public ExProxyAuthenticationRequired(String challenge) {
			super("Proxy authentication required" + (challenge == null ? "" : ": " + challenge));
		}
	}
}
