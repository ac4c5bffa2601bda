/*
 * Holds one static method that does nothing when called.
 */
package app.client;

public class NoOp {

	public static void doNothing() {
	}

}
