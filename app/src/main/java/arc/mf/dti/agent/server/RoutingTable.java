/*
 * Keeps a static routes map, plus ExNoRoute, whose message is fixed whatever session is passed.
 */
package arc.mf.dti.agent.server;

import java.util.HashMap;
import java.util.Map;

public class RoutingTable {

	private static Map routes = new HashMap ();

	public static class ExNoRoute extends Throwable {

		public ExNoRoute(String session) {
			super("No route for session");
		}

	}
}
