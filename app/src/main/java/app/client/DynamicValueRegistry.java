/*
 * Keeps a static map from names to ValueProducer objects. register adds an entry and replaces any
 * earlier one with the same name. getProducer returns the entry, or throws an Exception naming the
 * missing key, undeclared through rethrow.
 */
package app.client;

import java.util.HashMap;
import java.util.Map;

public class DynamicValueRegistry {

	public static ValueProducer getProducer(String name) {
		try {
			ValueProducer m = (ValueProducer) producers.get(name);
			if (m == null) {
				throw new Exception("DynamicValue.Producer '" + name + "' has not been registered");
			} else {
				return m;
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public static void register(String name, ValueProducer producer) {
		producers.put(name, producer);
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static Map producers = new HashMap();

}
