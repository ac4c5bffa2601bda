/*
 * Declares process-wide static state (an id counter starting at 1, a registry map and a
 * desktop-checked flag) and ExNoDesktop, whose fixed message asks for a specific application.
 */
package arc.mf.dti.agent;

import java.util.HashMap;
import java.util.Map;

public class ApplicationManager {

	private static long idCounter = 1;
	private static Map registry = new HashMap();
	private static boolean desktopChecked = false;

	public static class ExNoDesktop extends Throwable {

		public ExNoDesktop() {
			super("Desktop integration is not supported with current JVM. A specific application must be specified.");
		}

	}
}
