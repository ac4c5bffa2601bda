package arc.lock;

public class NamedLock$ExTimeout extends Exception {
	
	public NamedLock$ExTimeout ( String msg ) {
		super ( msg );
	}
}
