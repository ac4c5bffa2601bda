package arc.mf.dti.agent;

import java.util.HashMap;
import java.util.Map;

public class ApplicationManager {

	private static long idCounter = 1;
	private static Map registry = new HashMap();
	private static boolean desktopChecked = false;

}
