/*
 * Wraps any name object so that two locks are equal and hash alike whenever their names are.
 */
package arc.lock;

public class NamedLock {

	private Object name;
	
	public NamedLock ( Object name ) {
		
		this.name = name;
	}
	
	public Object getName () {
		
		return this.name;
	}
	
	@Override
	public boolean equals ( Object o ) {
				
		// A null argument fails instanceof and returns false, while a null name throws.
		if ( !(o instanceof NamedLock) ) return false;
		NamedLock lock = (NamedLock)o;
		return this.name.equals ( lock.getName() );
	}
	
	@Override
	public int hashCode () {
		
		return this.name.hashCode();
	}

	public static class ExTimeout extends Exception {

		public ExTimeout ( String msg ) {
			super ( msg );
		}
	}
}
