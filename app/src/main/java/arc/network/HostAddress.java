package arc.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HostAddress {

	/**
	 * resolve the address for a host name, using a cache of looked up
	 * addresses.
	 */
	public static synchronized InetAddress resolve(int family, String host) throws HostAddress.ExHostUnknown {

		InetAddress add = (InetAddress) addressCache.get(host);
		if (add == null) {
			add = lookupAddress(family, host);
			if (add == null) {
				return null;
			}
			addressCache.put(host, add);
		}
		if (family == 0) {
			return add;
		} else {

			//
			// If we're looking for a specific family but the cached address
			// isn't of that family, then we need to look up the name. The
			// cached value is not updated.
			//
			if (family == 4) {
				if (add instanceof Inet4Address) {
					return add;
				}
			} else if (family == 6) {
				if (add instanceof Inet6Address) {
					return add;
				}
			}
			return lookupAddress(family, host);
		}
	}

	/**
	 * just look up the name, specifying a family if required
	 */
	public static InetAddress lookupAddress(int family, String host) throws HostAddress.ExHostUnknown {
		try {
			InetAddress[] adds = InetAddress.getAllByName(host);
			int loop = 0;
			switch (family) {
			case 4:
				while (loop < adds.length) {
					if (adds[loop] instanceof Inet4Address) {
						return adds[loop];
					}
					loop++;
				}
				break;
			case 6:
				while (loop < adds.length) {
					if (adds[loop] instanceof Inet6Address) {
						return adds[loop];
					}
					loop++;
				}
				break;
			default:
				return adds[0];
			}
		} catch (UnknownHostException uhe) {
			throw new HostAddress.ExHostUnknown(host);
		}
		throw new HostAddress.ExHostUnknown(host);
	}

	private static Map addressCache = new HashMap();

	public static class ExHostUnknown extends UnknownHostException {

		public ExHostUnknown(String hostName) {
			super ("DNS entry not found for host: " + hostName);
		}

	}
}
