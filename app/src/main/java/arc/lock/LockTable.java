/*
 * Keeps one static raw-typed HashMap shared at class level.
 */
package arc.lock;

import java.util.HashMap;
import java.util.Map;

public class LockTable {

	private static Map locks = new HashMap();
}
