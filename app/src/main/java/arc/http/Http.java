package arc.http;

import app.client.Base64Encoder;

import java.io.IOException;

/**
 * HTTP helpers: the Basic credentials a request carries, and the refusal of a proxy that wants
 * them.
 */
public class Http {

	/**
	 * The Base64 of user:password. The domain is not used: a user name carries its own, as
	 * domain&#92;user. A null password counts as empty.
	 */
	public static String basicAuthorization(String domain, String user, String password) {
		return Base64Encoder.encode(user + ":" + (password == null ? "" : password));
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
