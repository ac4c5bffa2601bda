package arc.lock;

public class Lock$ExTimeout extends Exception {

	public Lock$ExTimeout ( String message ) {
		super ( message );
	}
}
