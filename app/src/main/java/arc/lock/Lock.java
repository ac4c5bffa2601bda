/*
 * Declares a lock with a private locked flag starting false, plus a checked timeout exception that
 * carries only a message.
 */
package arc.lock;

public class Lock {

	// ==================================================
	// Data.
	// ==================================================

	private boolean locked = false;

	// ==================================================
	// Methods.
	// ==================================================

	public Lock ( ) {
		
	}

	public static class ExTimeout extends Exception {

		public ExTimeout ( String message ) {
			super ( message );
		}
	}
}
