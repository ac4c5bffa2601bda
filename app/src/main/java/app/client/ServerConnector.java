package app.client;

import arc.http.Http;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

/**
 * Holds one shared RemoteServer in static state. Call connect first: the server starts null and
 * every other method uses it.
 */
public class ServerConnector {

	private static RemoteServer server = null;
	private static boolean protocolChecked = false;

	public static void connect(String host, int port, boolean encrypted) {
		ServerEndpoint se = new ServerEndpointBuilder().setHostName(host).setPort(port).setEncrypted(encrypted).build();
		server = new RemoteServer(se);
		server.enablePooling();

		// Reset so that checkProtocol probes again against the newly built server.
		protocolChecked = false;
		detectProxy(server);
	}

	/**
	 * Runs at most once per connect. A failed or thrown check still counts as done and is not
	 * retried until the next connect.
	 */
	public static void checkProtocol(String sessionToken) {
		//-- Check if Protocol was already done or not..
		if (protocolChecked) {
			return;
		}

		try {
			//-- Check the current protocol is working or not!
			System.out.println("DTI: Checking Internet Protocol Version..");
			try {
				ServerConnection conn = openSession(sessionToken);
				try {

					//-- Do a Ping, which will check Protocol Incompatibilities..
					conn.pingWithData(0L);

				} finally {
					conn.disconnect();
				}
			} catch (ServerClient.ExSessionInvalid e) {

				//-- The current protocol failed, so find the address in use..
				InetAddress currentAddress = null;
				try {
					currentAddress = server.getServerInfo().getInetAddress();
				} catch (Throwable t) {
				}

				//-- Use alternate protocol now (decided by the current protocol..)
				String replacementProtocol = null;
				String oldProtocol = null;
				int protocol = -1;
				// An IPv4 address means IPv6 is tried next. Any other address, including one that
				// could not be read (null), means IPv4 is tried.
				if (currentAddress != null && currentAddress instanceof Inet4Address) {
					protocol = 6;
					oldProtocol = "IPv4";
					replacementProtocol = "IPv6";
				} else {
					protocol = 4;
					oldProtocol = "IPv6";
					replacementProtocol = "IPv4";
				}

				try {
					System.out.println("DTI: Default Internet Protocol " + oldProtocol + " not working for host " + server.getServerInfo().getHostAddress() + " Trying " + replacementProtocol + "...");

					RemoteServer alternateServer = new RemoteServer(server.getServerInfo().withIpVersion(protocol));

					try {
						alternateServer.enablePooling();
						ServerConnection conn = openSession(alternateServer, sessionToken);
						try {

							//-- Do a Ping, which will check Protocol Incompatibilities..
							conn.pingWithData(0L);

						} finally {
							conn.disconnect();
						}
						//-- Successfully reconnected! Let's change the protocol to the new one...
						System.out.println("DTI: Changing Internet Protocol (to match browser): " + replacementProtocol);
						// The old server is closed and replaced only after a ping on the alternate
						// server succeeds. Otherwise the original server stays in use.
						server.closePool();
						server = alternateServer;
					} catch (ServerClient.ExSessionInvalid e2) {
						//-- The alternate protocol failed as well..
						System.out.println("DTI: Failed with alternate protocol..");
					}

				} catch (Throwable t) {
					System.out.println("DTI: Failed to check alternate protocol: " + t.getMessage());
				}
			} catch (Throwable t) {
			}
		} finally {
			// Set in finally so that any failure in the probe still marks the check as done.
			protocolChecked = true;
		}
	}

	private static void detectProxy(RemoteServer remoteServer) {

		System.out.println("DTI: Detecting proxy settings..");

		try {
			URL url = remoteServer.getServerInfo().getUrl();
			List proxies = ProxySelector.getDefault().select(url.toURI());

			for (int i = 0; i < proxies.size(); i++) {
				Proxy proxy = (Proxy) proxies.get(i);
				System.out.println("DTI: Found proxy: " + proxy);

				// Only the first HTTP proxy with a socket address is used. DIRECT and SOCKS
				// entries are skipped.
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress addr = (InetSocketAddress) proxy.address();
					useProxy(addr);

					//-- Successfully detected proxy: HTTP..
					System.out.println("DTI: Using HTTP proxy: " + proxy);
					break;
				}
			}

		} catch (Throwable t) {
			System.out.println("Failed to detect proxy settings:");
			t.printStackTrace();
		}
	}

	public static void useProxy(InetSocketAddress addr) {
		server.setAddress(addr);
	}

	/**
	 * True only when the ping raises the proxy-authentication exception. Any other failure is
	 * logged and reported as false.
	 */
	public static boolean isProxyAuthRequired(String sessionToken) {
		checkProtocol(sessionToken);

		// Without a host there is nothing to ping, so no authentication can be required.
		if (server.hasHost() == false) {
			return false;
		}

		System.out.println("DTI: Checking if proxy authentication required..");
		//-- Ping the server to find out whether the proxy asks for authentication.
		try {

			ServerConnection conn = openSession(sessionToken);
			try {
				conn.pingWithData(0L);
			} finally {
				conn.disconnect();
			}

		} catch (Http.ExProxyAuthenticationRequired e) {
			System.out.println("DTI: Proxy authentication *is* required.");
			return true;
		} catch (Throwable t) {
			System.out.println("DTI: Proxy checking error:");
			t.printStackTrace();
			return false;
		}

		System.out.println("DTI: Proxy authentication is not required.");
		return false;
	}

	/**
	 * The credentials are kept only if the follow-up check no longer asks for authentication.
	 * Otherwise they are cleared.
	 */
	public static boolean loginWithProxy(String sessionToken, String proxyUsername, String proxyPassword) {

		//-- Set auth params and then Try Request & Session again:
		server.setCredentials(proxyUsername, proxyPassword);

		if (isProxyAuthRequired(sessionToken)) {
			//-- Still required, so reset the proxy credentials.
			server.setCredentials(null, null);
			return false;
		}
		return true;
	}

	public static void setAuthToken(String sessionToken) {
		server.setSessionId(sessionToken);
	}

	public static ServerConnection openSession(String sessionToken) {
		return openSession(server, sessionToken);
	}

	/**
	 * Any failure while opening the connection or resuming the session is rethrown as it is, though
	 * not declared, so that callers can catch its type. A connection opened before it is let go.
	 */
	private static ServerConnection openSession(RemoteServer rmtServer, String sessionToken) {
		ServerConnection conn = null;
		try {
			conn = rmtServer.acquireConnection();
			conn.resumeSession(sessionToken);
		} catch (Throwable t) {
			if (conn != null) {
				try {
					conn.disconnectSession(true);
				} catch (Throwable t2) {
				}
			}
			throw sneakyThrow(t);
		}
		return conn;
	}

	//-- Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
